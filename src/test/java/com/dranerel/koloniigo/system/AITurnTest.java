package com.dranerel.koloniigo.system;

import static com.dranerel.koloniigo.GameHarness.*;
import static org.junit.Assert.assertEquals;

import com.badlogic.ashley.core.Entity;
import com.badlogic.gdx.Input.Keys;
import com.dranerel.koloniigo.GameScene;
import com.dranerel.koloniigo.component.OwnerComponent;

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
		GameLogicSystem logic = scene.getEngine().getSystem(GameLogicSystem.class);
		await(() -> logic.isMyTurn(0) && house.getComponent(OwnerComponent.class).owner == 1);
	}
}
