package com.dranerel.koloniigo.misc;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Tooltip;
import com.badlogic.gdx.scenes.scene2d.ui.TooltipManager;

/**
 * A tooltip that stays where it was shown instead of following the mouse.
 */
public class TooltipWithoutMouseMove extends Tooltip {
	public TooltipWithoutMouseMove(String text, TooltipManager manager, Skin skin) {
		super(text, manager, skin);
	}

	@Override
	public boolean mouseMoved(InputEvent event, float x, float y) {
		return false;
	}
}
