/*
 * Builds small matches from a player list and building tuples of x, y, owner, population and type.
 * It acts through the scene's game logic and checks the results once nextPlayer ends a turn. The
 * cases cover combat, growth caps, merged sends, taxi routes, beacon visibility, result dialogs
 * and owners without a player slot.
 */
package com.dranerel.koloniigo.system;

import static com.dranerel.koloniigo.GameHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.ashley.core.Entity;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.dranerel.koloniigo.GameScene;
import com.dranerel.koloniigo.struct.PathNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class TurnRulesTest {
	private static final String TWO_HUMANS = "{human: true}, {human: true}";

	@BeforeClass
	public static void open() throws Exception {
		start();
	}

	/**
	 * Copies the movement entities into a list inside run, so tests can count them and pick one by
	 * index.
	 */
	private static List<Entity> movements(GameScene scene) throws Exception {
		return run(() -> {
			List<Entity> found = new ArrayList<>();
			for (Entity movement : scene.getEngine().getEntitiesFor(scene.populationMovementFamily))
				found.add(movement);
			return found;
		});
	}

	@Test
	public void arrivalFightsWithMultipliersThenBuildingsGrowUpToTheirCaps() throws Exception {
		GameScene scene = match(TWO_HUMANS,
				building(100, 100, 0, 90, "BLACKSMITH"), building(200, 100, 1, 40, "HOUSE"),
				building(100, 500, 0, 90, "BLACKSMITH"), building(200, 500, 1, 40, "FORTRESS"),
				building(1000, 100, 0, 499, "HOUSE"), building(1000, 500, 1, 99, "CAPITAL"),
				building(1500, 100, -1, 5, "HOUSE"), building(1500, 500, 0, 10, "CAPITAL"));
		Entity house = at(scene, 200, 100), fortress = at(scene, 200, 500);
		run(() -> {
			// Each send takes a third of the source, so each blacksmith sends 30 of its 90 and
			// keeps 60; arrivals are settled when nextPlayer ends the turn.
			assertTrue(logic(scene).sendPopulation(at(scene, 100, 100), house));
			assertTrue(logic(scene).sendPopulation(at(scene, 100, 500), fortress));
			logic(scene).nextPlayer();
		});
		// With two players an owned building grows by 4 a turn, an unowned one by 1, a capital by 8.
		assertEquals(0, owner(house));
		// 30 arriving at a house of 40 leaves 30 - 40 / 3, about 16.67, and takes it for player 0;
		// growth then adds 4.
		assertEquals(30 - 40 / 3f + 4, population(house), 0.01f);
		assertEquals(1, owner(fortress));
		// Against the fortress the same 30 only cuts 40 down to 10, so player 1 keeps it.
		assertEquals(10 + 4, population(fortress), 0.01f);
		assertEquals(60 + 4, population(at(scene, 100, 100)), 0.01f);
		// Growth stops at a cap: 499 + 4 ends at 500, and the capital's 99 + 8 ends at 100.
		assertEquals(500, population(at(scene, 1000, 100)), 0.01f);
		assertEquals(100, population(at(scene, 1000, 500)), 0.01f);
		assertEquals(5 + 1, population(at(scene, 1500, 100)), 0.01f);
		assertEquals(10 + 8, population(at(scene, 1500, 500)), 0.01f);
	}

	@Test
	public void sendsOnOneRouteMergeUntilTheMovementTravels() throws Exception {
		GameScene scene = match(TWO_HUMANS, building(100, 100, 0, 90, "HOUSE"), building(600, 100, 1, 10, "HOUSE"));
		Entity from = at(scene, 100, 100), to = at(scene, 600, 100);
		run(() -> {
			logic(scene).sendPopulation(from, to);
			logic(scene).sendPopulation(from, to);
		});
		assertEquals(1, movements(scene).size());
		// The second send takes 20, a third of the 60 left, and joins the first movement's 30
		// instead of starting a new one.
		assertEquals(30 + 20, population(movements(scene).get(0)), 0.01f);
		run(() -> {
			logic(scene).nextPlayer();
			// Two turns later the turn is back with player 0 and the movement has moved on, so the
			// next send starts a second movement.
			logic(scene).nextPlayer();
			logic(scene).sendPopulation(from, to);
		});
		assertEquals(2, movements(scene).size());
	}

	@Test
	public void taxiStandsAreUsedOnlyWhenStrictlyFasterAndCarryInOneTurn() throws Exception {
		GameScene scene = match(TWO_HUMANS,
				building(100, 100, 0, 30, "HOUSE"), building(200, 100, 0, 30, "TAXI_STAND"),
				building(1800, 100, -1, 5, "TAXI_STAND"), building(1900, 100, 1, 30, "CAPITAL"),
				building(350, 100, -1, 5, "HOUSE"), building(350, 200, -1, 5, "TAXI_STAND"));
		Entity house = at(scene, 100, 100), stand = at(scene, 200, 100), farStand = at(scene, 1800, 100);
		List<Entity> path = new ArrayList<>();
		run(() -> {
			for (PathNode node : logic(scene).getShortestPath(house, at(scene, 1900, 100)))
				path.add(node.building);
		});
		// The route runs house, own stand, far stand, capital, with the taxi hop between the two
		// stands.
		assertEquals(4, path.size());
		assertTrue(path.get(1) == stand && path.get(2) == farStand);
		assertEquals(3, (int) run(() -> logic(scene).getTurnsToTravel(house, at(scene, 1900, 100))));
		// From a stand: the hop to the far stand, then one turn on foot.
		assertEquals(2, (int) run(() -> logic(scene).getTurnsToTravel(stand, at(scene, 1900, 100))));
		// Direct and by taxi both take three turns here: the direct route is kept.
		assertEquals(2, (int) run(() -> logic(scene).getShortestPath(house, at(scene, 350, 100)).size()));
		run(() -> {
			logic(scene).sendPopulation(stand, farStand);
			logic(scene).nextPlayer();
		});
		// The stand's 10, a third of 30, covers the 1600 to the far stand in one turn and takes
		// it.
		assertEquals(0, owner(farStand));
	}

	@Test
	public void onlyABeaconShowsOtherPlayersMovements() throws Exception {
		GameScene scene = match(TWO_HUMANS, building(100, 100, 0, 5, "BEACON"),
				building(200, 100, 0, 30, "HOUSE"), building(1000, 100, 1, 30, "HOUSE"), building(600, 900, -1, 5, "HOUSE"));
		Entity target = at(scene, 600, 900);
		run(() -> {
			logic(scene).sendPopulation(at(scene, 200, 100), target);
			logic(scene).nextPlayer();
			logic(scene).sendPopulation(at(scene, 1000, 100), target);
		});
		Entity mine = movements(scene).get(0), theirs = movements(scene).get(1);
		assertEquals(1, owner(theirs));
		// Player 0 sees the other movement through its beacon, and each player sees its own;
		// player 1 has no beacon, so player 0's movement is hidden from it, while the target
		// building stays visible.
		assertTrue(run(() -> logic(scene).isVisible(theirs, 0)));
		assertTrue(run(() -> logic(scene).isVisible(theirs, 1)));
		assertFalse(run(() -> logic(scene).isVisible(mine, 1)));
		assertTrue(run(() -> logic(scene).isVisible(target, 1)));
	}

	@Test
	public void defeatsAndTheSingleWinnerAreAnnouncedOnce() throws Exception {
		GameScene scene = match("{human: true}, {human: true}, {human: true}", building(100, 100, 0, 90, "BLACKSMITH"),
				building(160, 100, 1, 1, "HOUSE"), building(100, 160, 2, 1, "HOUSE"));
		run(() -> {
			logic(scene).sendPopulation(at(scene, 100, 100), at(scene, 160, 100));
			logic(scene).sendPopulation(at(scene, 100, 100), at(scene, 100, 160));
			// Sends of 30 and then 20 each take a house of 1, so players 1 and 2 both lose their
			// only building in this turn.
			logic(scene).nextPlayer();
		});
		// Two defeats and one victory, each shown by its player's dialog.
		assertEquals(3, actors(Dialog.class).size());
		run(() -> {
			// Six turns make two full rounds of three players; the count must stay at three, so no
			// result is announced again.
			for (int i = 0; i < 6; i++)
				logic(scene).nextPlayer();
		});
		assertEquals(3, actors(Dialog.class).size());
	}

	@Test
	public void ownersThatDoNotPlayLoseTheirBuildings() throws Exception {
		GameScene scene = match(TWO_HUMANS, building(100, 100, 0, 30, "CAPITAL"),
				building(1000, 100, 1, 30, "CAPITAL"), building(1900, 100, 2, 30, "CAPITAL"));
		assertEquals(2, logic(scene).getPlayerNum());
		// With only two player slots, the building given owner 2 starts unowned, and two turns
		// bring the turn back to player 0.
		assertEquals(-1, owner(at(scene, 1900, 100)));
		run(() -> {
			logic(scene).nextPlayer();
			logic(scene).nextPlayer();
		});
		assertTrue(run(() -> logic(scene).isMyTurn(0)));
	}
}
