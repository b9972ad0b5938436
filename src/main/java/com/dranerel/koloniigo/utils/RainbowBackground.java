package com.dranerel.koloniigo.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.utils.TimeUtils;

/**
 * Clears the screen with a colour whose hue goes once around the colour wheel every HUE_PERIOD
 * milliseconds.
 */
public class RainbowBackground {
	static final long HUE_PERIOD = 10000;

	public static void glClear() {
		Color color = ColorUtils.fromHsv((TimeUtils.millis() % HUE_PERIOD) / (float) HUE_PERIOD, 0.5f, 1f);
		Gdx.gl.glClearColor(color.r, color.g, color.b, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
	}
}
