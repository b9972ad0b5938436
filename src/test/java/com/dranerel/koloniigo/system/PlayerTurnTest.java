/*
 * Checks a human's turn on a two-human match built fresh before each test, with a player-0 capital
 * of 30, a player-0 house of 2 and a player-1 house of 30. Taps select buildings, and A or the
 * attack button toggles attack mode. A tap on another building while in attack mode sends a third
 * of the selected building's population. The tests also cover the attack button's state and
 * tooltip, the three steps of escape, and ending the turn by button or by space.
 */
package com.dranerel.koloniigo.system;

import static com.dranerel.koloniigo.GameHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.ashley.core.Entity;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.dranerel.koloniigo.GameScene;
import com.dranerel.koloniigo.component.BuildingSelectedComponent;
import com.dranerel.koloniigo.component.ColorComponent;
import com.dranerel.koloniigo.component.SpeechCloudComponent;
import com.dranerel.koloniigo.misc.TooltipWithoutMouseMove;

import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PlayerTurnTest {
	private GameScene scene;
	/**
	 * The capital, the house too weak to attack and player 1's house, looked up again for each new
	 * match.
	 */
	private Entity capital, weak, enemy;
	private ImageButton attackButton, nextTurnButton;

	@BeforeClass
	public static void open() throws Exception {
		start();
	}

	@Before
	public void twoHumans() throws Exception {
		scene = match("{human: true}, {human: true}", building(800, 600, 0, 30, "CAPITAL"),
				building(800, 800, 0, 2, "HOUSE"), building(1200, 600, 1, 30, "HOUSE"));
		capital = at(scene, 800, 600);
		weak = at(scene, 800, 800);
		enemy = at(scene, 1200, 600);
		// Player 0's attack and next-turn buttons come first.
		List<ImageButton> buttons = actors(ImageButton.class);
		attackButton = buttons.get(0);
		nextTurnButton = buttons.get(1);
	}

	private int movements() throws Exception {
		// Counts population movements in flight; each accepted attack adds one.
		return run(() -> scene.getEngine().getEntitiesFor(scene.populationMovementFamily).size());
	}

	/**
	 * Returns the text of the first tooltip listener on the stage root, or null if there is none;
	 * it changes with attack mode.
	 */
	private String tooltip() throws Exception {
		return run(() -> {
			for (EventListener listener : game.getStage().getRoot().getListeners())
				if (listener instanceof TooltipWithoutMouseMove)
					return ((TooltipWithoutMouseMove) listener).getLabel().getText().toString();
			return null;
		});
	}

	@Test
	public void tapSelectsAndAttackSendsAThird() throws Exception {
		tap(800, 600);
		assertNotNull(capital.getComponent(BuildingSelectedComponent.class));
		// The selected capital's speech cloud holds four icons.
		assertEquals(4, (int) run(() -> scene.getEngine().getEntitiesFor(scene.speechCloudFamily).get(0)
				.getComponent(SpeechCloudComponent.class).icons.size()));
		assertTrue(attackButton.isVisible() && !attackButton.isDisabled());
		assertEquals("Attack(A)", tooltip());
		// The selected building is drawn brighter than another of the same owner.
		await(() -> capital.getComponent(ColorComponent.class).color.g > weak.getComponent(ColorComponent.class).color.g);
		key(Keys.A);
		assertEquals("Cancel Attack(A)", tooltip());
		tap(1200, 600);
		assertEquals(1, movements());
		// 30 minus a third of 30 leaves 20, and the capital stays selected after attacking.
		assertEquals(20, population(capital), 0);
		assertNotNull(capital.getComponent(BuildingSelectedComponent.class));
	}

	@Test
	public void aBuildingBelowThreeCannotAttack() throws Exception {
		tap(800, 800);
		// With population 2 the house is below three, so the button is shown but disabled.
		assertTrue(attackButton.isVisible() && attackButton.isDisabled());
		// A press of A does not enter attack mode here, so the tap on the enemy only moves the
		// selection to it and sends nothing.
		key(Keys.A);
		tap(1200, 600);
		assertEquals(0, movements());
		assertNotNull(enemy.getComponent(BuildingSelectedComponent.class));
		assertNull(weak.getComponent(BuildingSelectedComponent.class));
		assertFalse(attackButton.isVisible());
	}

	@Test
	public void escapeLeavesAttackThenDeselectsThenAsksToQuit() throws Exception {
		tap(800, 600);
		click(attackButton);
		assertEquals("ui/attackCancel", imageName(attackButton));
		// Each escape undoes one step: first it leaves attack mode, then it deselects, and only
		// when nothing is selected does it open the quit dialog.
		key(Keys.ESCAPE);
		assertEquals("ui/attack", imageName(attackButton));
		assertNotNull(capital.getComponent(BuildingSelectedComponent.class));
		key(Keys.ESCAPE);
		assertNull(capital.getComponent(BuildingSelectedComponent.class));
		assertEquals(0, actors(Dialog.class).size());
		key(Keys.ESCAPE);
		assertEquals(1, actors(Dialog.class).size());
	}

	@Test
	public void nextTurnButtonAndSpaceEndTheTurn() throws Exception {
		GameLogicSystem logic = logic(scene);
		// The button passes the turn to player 1, and then space, pressed during player 1's turn,
		// passes it back to player 0.
		click(nextTurnButton);
		await(() -> logic.isMyTurn(1));
		key(Keys.SPACE);
		await(() -> logic.isMyTurn(0));
	}
}
