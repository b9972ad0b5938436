package com.dranerel.koloniigo.system;

import static com.dranerel.koloniigo.GameHarness.*;
import static org.junit.Assert.assertEquals;

import com.badlogic.ashley.core.Entity;
import com.badlogic.gdx.Input.Keys;
import com.dranerel.koloniigo.GameScene;
import com.dranerel.koloniigo.component.BuildingSecurityComponent;

import org.junit.BeforeClass;
import org.junit.Test;

public class AITurnTest {
	@BeforeClass
	public static void open() throws Exception {
		start();
	}

	@Test
	public void aiTakesAWeakNeighbourAndPassesTheTurn() throws Exception {
		GameScene scene = match("{human: true}, {human: false, sendPopulationSafeVariable: -5, sendPopulationRandomness: 0.5}",
				building(1900, 100, 0, 10, "CAPITAL"), building(300, 1000, 1, 60, "CAPITAL"), building(200, 1000, -1, 1, "HOUSE"));
		AITurnSubsystem ai = (AITurnSubsystem) scene.getEngine().getSystem(TurnSystem.class).turnSubsystems.get(1);
		assertEquals(-5, ai.sendPopulationSafeVariable, 0);
		assertEquals(0.5f, ai.sendPopulationRandomness, 0);
		Entity house = at(scene, 200, 1000);
		key(Keys.SPACE);
		GameLogicSystem logic = logic(scene);
		await(() -> logic.isMyTurn(0) && owner(house) == 1);
	}

	@Test
	public void aTargetTakesFromTheNextSourceOnlyWhatTheNearestCouldNotSend() throws Exception {
		GameScene scene = match("{human: true}, {human: false}", building(1900, 100, 0, 10, "CAPITAL"),
				building(300, 1000, 1, 30, "HOUSE"), building(500, 1000, 1, 60, "HOUSE"), building(200, 1000, -1, 5, "HOUSE"));
		GameLogicSystem logic = logic(scene);
		key(Keys.SPACE);
		await(() -> logic.isMyTurn(0));
		// The neutral house needs the 34 - 2 that the near house can send. That house sends them
		// all, not more than needed, so the far house adds one third of its 64 and keeps the rest.
		assertEquals(2 + 4, population(at(scene, 300, 1000)), 0.01f);
		assertEquals(64 - 21 + 4, population(at(scene, 500, 1000)), 0.01f);
	}

	@Test
	public void aSeenMovementCountsFromItsArrivalOnward() throws Exception {
		GameScene scene = match("{human: true}, {human: false}", building(1000, 300, 0, 90, "HOUSE"),
				building(1000, 600, 1, 20, "HOUSE"), building(1900, 1100, 1, 5, "BEACON"));
		GameLogicSystem logic = logic(scene);
		Entity house = at(scene, 1000, 600);
		run(() -> logic.sendPopulation(at(scene, 1000, 300), house));
		key(Keys.SPACE);
		await(() -> logic.isMyTurn(0));
		// The 30 sent are two turns away when the AI, which owns a beacon, sees them; they count
		// against the house's 24, growing by 4 a turn, at their arrival and at every later turn.
		BuildingSecurityComponent security = house.getComponent(BuildingSecurityComponent.class);
		assertEquals(24 + 4, security.security.get(1), 0.01f);
		assertEquals(24 + 4 * 2 - 30, security.security.get(2), 0.01f);
		assertEquals(24 + 4 * 5 - 30, security.security.get(5), 0.01f);
	}
}
