/*
 * Gives tooltips short alpha fades in place of TooltipManager's default show and hide actions: a
 * shown table starts at alpha 0.2 and fades in over 0.1 s, and a hidden one fades to 0.2 over 0.2
 * s and is then removed.
 */
package com.dranerel.koloniigo.utils;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.*;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.ui.Tooltip;
import com.badlogic.gdx.scenes.scene2d.ui.TooltipManager;

public class FadeTooltipManager extends TooltipManager{
	
	private static Application app;
	private static FadeTooltipManager instance;

	@Override
	protected void showAction(Tooltip tooltip) {
		tooltip.getTable().getColor().a = 0.2f;
		tooltip.getTable().setScale(1f);
		tooltip.getTable().addAction(fadeIn(.1f, Interpolation.fade));
	}

	@Override
	protected void hideAction(Tooltip tooltip) {
		tooltip.getTable()
			.addAction(sequence(alpha(0.2f, 0.2f, Interpolation.fade), removeActor()));
	}
	
	public static TooltipManager getInstance () {
		// Rebuilt whenever Gdx.app changes, so each Application object gets its own manager.
		if (app == null || app != Gdx.app) {
			app = Gdx.app;
			instance = new FadeTooltipManager();
		}
		return instance;
	}
}
