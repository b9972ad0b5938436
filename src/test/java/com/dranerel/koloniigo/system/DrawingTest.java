/*
 * Checks rendering by reading back framebuffer pixels at world points: an attack arrow in its
 * owner's colour, a speech cloud, the black map border and the colour outside it. It also checks
 * that a population change animates from its old value to its new one during the turn, and that
 * ending the turn removes every animation.
 */
package com.dranerel.koloniigo.system;

import static com.dranerel.koloniigo.GameHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.ashley.core.Entity;
import com.badlogic.ashley.core.Family;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.ScreenUtils;
import com.dranerel.koloniigo.GameScene;
import com.dranerel.koloniigo.component.AnimationDisplayComponent;
import com.dranerel.koloniigo.component.PopulationComponent;
import com.dranerel.koloniigo.struct.AnimationEntity;

import org.junit.BeforeClass;
import org.junit.Test;

public class DrawingTest {
	/**
	 * Matches every entity that still has an animation in progress.
	 */
	private static final Family animated = Family.all(AnimationDisplayComponent.class).get();

	@BeforeClass
	public static void open() throws Exception {
		start();
	}

	/** The colour that the last drawn frame has at a point of the world. */
	private static Color pixel(float x, float y) {
		// project gives window coordinates with y up, which is the framebuffer's row order, so
		// unlike GameHarness.tap no flip is needed.
		Vector3 screen = game.getCamera().project(new Vector3(x, y, 0));
		byte[] rgba = ScreenUtils.getFrameBufferPixels((int) screen.x, (int) screen.y, 1, 1, false);
		return new Color((rgba[0] & 0xff) / 255f, (rgba[1] & 0xff) / 255f, (rgba[2] & 0xff) / 255f, 1);
	}

	@Test
	public void frameDrawsBorderMovementAndSpeechCloud() throws Exception {
		match("{human: true}, {human: true}", building(800, 600, 0, 30, "CAPITAL"), building(1200, 600, 1, 30, "HOUSE"));
		// Selects the capital, enters attack mode and attacks the house, then selects the capital
		// again so its speech cloud is shown in the frame.
		tap(800, 600);
		key(Keys.A);
		tap(1200, 600);
		tap(800, 600);
		run(() -> {
			game.render();
			Color background = pixel(870, 550), arrow = pixel(1000, 600), cloud = pixel(870, 610);
			assertEquals(background.r, background.g, 0.01f);
			assertTrue("arrow in the owner's colour", arrow.r > arrow.g + 0.1f);
			assertTrue("speech cloud over the background", cloud.b > background.b + 0.1f);
			// Moves the view so the map's left edge at x 0 is on screen: just past it there is a
			// black border, and farther out a fixed colour.
			game.getCamera().position.set(300, 600, 0);
			game.render();
			Color border = pixel(-5, 600);
			assertTrue("black border", border.r + border.g + border.b < 0.05f);
			Color outside = pixel(-30, 600);
			assertEquals(0.157f, outside.r, 0.01f);
			assertEquals(0.533f, outside.g, 0.01f);
		});
	}

	@Test
	public void changesAnimateDuringTheTurnAndFinishAtItsEnd() throws Exception {
		GameScene scene = match("{human: true}, {human: true}", building(400, 300, 0, 30, "CAPITAL"), building(800, 300, 1, 30, "HOUSE"));
		Entity capital = at(scene, 400, 300), house = at(scene, 800, 300);
		GameLogicSystem logic = logic(scene);
		AnimationEntity population = run(() -> {
			// Sending from the capital records an animation on its PopulationComponent from 30 to
			// 30 minus a third, which is 20.
			logic.sendPopulation(capital, house);
			return capital.getComponent(AnimationDisplayComponent.class).map.get(PopulationComponent.class);
		});
		assertEquals(30, ((PopulationComponent) population.from).population, 0);
		assertEquals(20, ((PopulationComponent) population.to).population, 0);
		// The displayed value drops below 30 over several frames, showing the change is animated
		// rather than applied at once.
		await(() -> ((PopulationComponent) population.displayed).population < 30);
		run(() -> {
			logic.sendPopulation(capital, house);
			assertTrue(scene.getEngine().getEntitiesFor(animated).size() > 0);
			// A space keyUp alone ends the turn, and within the same call every animation entity
			// is gone.
			game.getInputMultiplexer().keyUp(Keys.SPACE);
			assertEquals(0, scene.getEngine().getEntitiesFor(animated).size());
		});
	}
}
