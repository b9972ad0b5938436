/*
 * Checks camera control on a two-human match that is built fresh before each test: wheel and pinch
 * zoom about the pointer within limits, and drag panning clamped to the world. Input is fed
 * straight into the game's InputMultiplexer inside one render-thread call, so each sequence runs
 * between two frames.
 */
package com.dranerel.koloniigo.system;

import static com.dranerel.koloniigo.GameHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.math.Vector3;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class CameraTest {
	@BeforeClass
	public static void open() throws Exception {
		start();
	}

	@Before
	public void twoHumans() throws Exception {
		match("{human: true}, {human: true}", building(800, 600, 0, 30, "CAPITAL"), building(1200, 600, 1, 30, "CAPITAL"));
	}

	/**
	 * Updates the camera first so that unproject uses its current position and zoom.
	 */
	private static Vector3 worldUnder(int x, int y) {
		game.getCamera().update();
		return game.getCamera().unproject(new Vector3(x, y, 0));
	}

	@Test
	public void wheelAndPinchZoomAboutThePointerWithinLimits() throws Exception {
		InputMultiplexer input = game.getInputMultiplexer();
		OrthographicCamera camera = game.getCamera();
		run(() -> {
			// The mouse position is what the wheel zoom centres on.
			input.mouseMoved(300, 200);
			Vector3 before = worldUnder(300, 200);
			input.scrolled(-1);
			assertEquals(1.4f, camera.zoom, 0.001f);
			assertTrue(worldUnder(300, 200).epsilonEquals(before, 0.01f));
			// Thirty steps in either direction are more than enough to reach the clamps of 0.5 and
			// 2.
			for (int i = 0; i < 30; i++)
				input.scrolled(-1);
			assertEquals(0.5f, camera.zoom, 0);
			for (int i = 0; i < 30; i++)
				input.scrolled(1);
			assertEquals(2f, camera.zoom, 0);
			// Fingers moving twice as far apart halve the zoom.
			input.touchDown(300, 240, 0, 0);
			input.touchDown(500, 240, 1, 0);
			input.touchDragged(700, 240, 1);
			assertEquals(1f, camera.zoom, 0.001f);
			input.touchUp(700, 240, 1, 0);
			input.touchUp(300, 240, 0, 0);
		});
	}

	@Test
	public void dragPansAndTheCentreStaysInsideTheWorld() throws Exception {
		InputMultiplexer input = game.getInputMultiplexer();
		OrthographicCamera camera = game.getCamera();
		run(() -> {
			float x = camera.position.x;
			// Two drags of 30 and 100 pixels move the pointer 130 pixels to the right in total.
			input.touchDown(400, 240, 0, 0);
			input.touchDragged(430, 240, 0);
			input.touchDragged(530, 240, 0);
			// The map follows the pointer: dragging right moves the camera left, by 1.5 units a pixel.
			assertEquals(x - 130 * 1.5f, camera.position.x, 0.01f);
			// A drag far up and left pushes the centre past the corner, and it stops at x 2000 and
			// y 0, the right and bottom edges of the 2000 x 1200 world.
			input.touchDragged(-5000, -5000, 0);
			input.touchUp(-5000, -5000, 0, 0);
			assertEquals(2000, camera.position.x, 0);
			assertEquals(0, camera.position.y, 0);
		});
	}
}
