/*
 * Queues the texture atlas and the UI skin, then advances loading a little each frame. While
 * loading, it draws the loading image with a pulsing overlay whose width follows the load
 * progress. Once loading is done it records the finish time, fades the image, and then switches to
 * MenuScreen.
 */
package com.dranerel.koloniigo;

import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.TimeUtils;
import com.dranerel.koloniigo.utils.RainbowBackground;

public class LoadingScreen extends ScreenAdapter {
	/**
	 * Long.MIN_VALUE marks that loading has not finished yet.
	 */
	private long finishedLoadingTick = Long.MIN_VALUE;
	
	private Koloniigo game;
	private Texture textureLoading;
	
	private final int LOGO_WIDTH = 512;
	private final int LOGO_HEIGHT = 256;
	private final float LOGO_SCALE = 1.0f;
	private final float FINISH_LOADING_DELAY_TIME = 0; // milisecond
	private final float FINISH_LOADING_FADE_OUT_TIME = 0; // milisecond
	
	public LoadingScreen(Koloniigo koloniigo) {
		this.game = koloniigo;
		// Relies on Koloniigo.create having already finished loading this texture.
		textureLoading = game.getAssetManager().get("loading.png");
		
		game.getAssetManager().load("pack.atlas", TextureAtlas.class);
		game.getAssetManager().load(game.SKIN_PATH, Skin.class);
	}
	
	@Override
	public void render(float delta) {
		RainbowBackground.glClear();
		
		// The first frame where update returns true only records the time. The switch to the menu
		// happens on a later frame, once elapsed time exceeds delay plus fade, which is any time
		// over 0 ms with both set to 0.
		if (game.getAssetManager().update()) {
			if (finishedLoadingTick == Long.MIN_VALUE)
				finishedLoadingTick = TimeUtils.millis();
			else if (TimeUtils.millis() - finishedLoadingTick > FINISH_LOADING_FADE_OUT_TIME + FINISH_LOADING_DELAY_TIME) {
				game.setScreen(new MenuScreen(game));
				return;
			}
		}
		
		game.updateRendererMatrix();
		game.getBatch().begin();
		
		// Update flashing brightness
		float brightness = (float) (((Math.sin(Math.PI * TimeUtils.millis() / 500.0) + 1) / 2.0) * 0.5 + 0.5);
		
		if (finishedLoadingTick == Long.MIN_VALUE) {// Loading
			float progress = game.getAssetManager().getProgress();
			game.getBatch().draw(textureLoading, -LOGO_WIDTH/2, -LOGO_HEIGHT/2, LOGO_WIDTH, LOGO_HEIGHT);
			game.getBatch().setColor(new Color(brightness, brightness, brightness, 1));
			// Width and the right texture coordinate both scale by progress, so the image is
			// cropped rather than stretched. For example, progress 0.5 draws the left half, 256
			// wide.
			game.getBatch().draw(textureLoading, -LOGO_WIDTH/2, -LOGO_HEIGHT/2,
					LOGO_WIDTH*progress*LOGO_SCALE, LOGO_HEIGHT,
					0f, 1f, progress, 0f);
			// Resets the tint because the batch color stays in effect for later draws.
			game.getBatch().setColor(new Color(1, 1, 1, 1));
		} else { // AssetManager finished loading
			float tickElapsed = TimeUtils.millis() - finishedLoadingTick;
			// Alpha stays at 1 during the delay, then falls linearly to 0 over the fade time; with no
			// fade time it is 0 at once.
			game.getBatch().setColor(new Color(brightness, brightness, brightness,
					tickElapsed < FINISH_LOADING_DELAY_TIME ? 1 : FINISH_LOADING_FADE_OUT_TIME == 0 ? 0 : 1 - (tickElapsed - FINISH_LOADING_DELAY_TIME) / FINISH_LOADING_FADE_OUT_TIME));
			game.getBatch().draw(textureLoading, -LOGO_WIDTH/2, -LOGO_HEIGHT/2, LOGO_WIDTH, LOGO_HEIGHT);
			game.getBatch().setColor(new Color(1, 1, 1, 1));
		}
			
		game.getBatch().end();
	}
}
