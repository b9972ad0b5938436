/*
 * Builds scene2d widgets from the game's skin and from regions of the pack.atlas texture atlas,
 * which must already be loaded in the game's asset manager; padLockStack also checks Storage to
 * overlay a lock on content not yet unlocked.
 */
package com.dranerel.koloniigo.utils;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.dranerel.koloniigo.Koloniigo;

public class GUIUtils {

	public static TextureRegionDrawable getTextureRegionDrawable(Koloniigo game, String textureName) {
		return new TextureRegionDrawable(game.getAssetManager().get("pack.atlas", TextureAtlas.class).findRegion(textureName));
	}

	public static ImageButton createImageButton(Koloniigo game, String imageName) {
		// The skin's ButtonStyle is copied into a new style, so setting the icon leaves the shared
		// skin style untouched.
		ImageButton.ImageButtonStyle buttonStyle = new ImageButton.ImageButtonStyle(game.getSkin().get(Button.ButtonStyle.class));
		buttonStyle.imageUp = getTextureRegionDrawable(game, imageName);
		return new ImageButton(buttonStyle);
	}
	
	public static Table addTextBelow(Koloniigo game, Actor actor, String text){
		Table table = new Table(game.getSkin());
		table.add(actor).row();
		table.add(text);
		return table;
	}
	
	public static Actor padLockStack(Koloniigo game, Actor actor, String statusName){
		Stack stack = new Stack();
		stack.add(actor);
		if(Storage.getInstance().isLocked(statusName)){
			Image lock = new Image(getTextureRegionDrawable(game, "ui/locked"));
			lock.setTouchable(Touchable.disabled);
			lock.setScale(0.5f);
			stack.add(lock);
			// Clearing the actor's listeners makes it unresponsive; a later Storage.unlock does
			// not restore them, so the stack must be built again.
			actor.clearListeners();
		}
		return stack;
	}
	
}
