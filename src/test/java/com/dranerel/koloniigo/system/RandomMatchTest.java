/*
 * Opens a match from the menu and checks the generated game: two to four players, one capital per
 * player, every other building unowned, a human turn slot first with AI slots after it, and one of
 * three world widths. It then retries from the escape dialog and expects a new scene built from
 * the same map data string.
 */
package com.dranerel.koloniigo.system;

import static com.dranerel.koloniigo.GameHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.ashley.core.Entity;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.dranerel.koloniigo.GameScene;
import com.dranerel.koloniigo.MenuScreen;
import com.dranerel.koloniigo.component.BuildingTypeComponent;
import com.dranerel.koloniigo.utils.Storage;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

public class RandomMatchTest {
	@BeforeClass
	public static void open() throws Exception {
		start();
	}

	@Test
	public void randomMatchIsGeneratedAndRetryReplaysTheSameMap() throws Exception {
		// The tutorial flag is set before the menu is built; the match is then opened by its
		// second image button.
		run(() -> Storage.getInstance().unlock(Storage.FINISH_TUTORIAL_STORAGE));
		show(() -> new MenuScreen(game));
		click(actors(ImageButton.class).get(1));
		GameScene scene = (GameScene) game.getScreen();
		assertEquals(-1, scene.getLevel());
		int players = run(() -> logic(scene).getPlayerNum());
		assertTrue(players >= 2 && players <= 4);
		Set<Integer> capitalOwners = new HashSet<>();
		run(() -> {
			for (Entity building : scene.getEngine().getEntitiesFor(scene.buildingFamily)) {
				int owner = owner(building);
				if (building.getComponent(BuildingTypeComponent.class).type == BuildingTypeComponent.Type.CAPITAL)
					capitalOwners.add(owner);
				else
					assertEquals(-1, owner);
			}
		});
		// A set drops repeated owners, so this check and the next need exactly players distinct
		// capital owners, including 0 and players - 1.
		assertEquals(players, capitalOwners.size());
		assertTrue(capitalOwners.contains(0) && capitalOwners.contains(players - 1));
		TurnSystem turns = scene.getEngine().getSystem(TurnSystem.class);
		assertTrue(turns.turnSubsystems.get(0) instanceof PlayerTurnSubsystem);
		for (int i = 1; i < players; i++)
			assertTrue(turns.turnSubsystems.get(i) instanceof AITurnSubsystem);
		float width = run(() -> scene.getEngine().getSystem(MapSystem.class).getWorldBound().width);
		// Boxed Float equality makes this an exact match against the three listed widths.
		assertTrue(Arrays.asList(2400f, 1600f, 1120f).contains(width));

		String map = run(() -> scene.getEngine().getSystem(MapSystem.class).getCurrentMapData());
		key(Keys.ESCAPE);
		click(actors(Dialog.class).get(0).getButtonTable().getChildren().get(1));
		GameScene retried = (GameScene) game.getScreen();
		// The retry must build a new GameScene object, yet replay the map data captured before the
		// escape key.
		assertNotEquals(scene, retried);
		assertEquals(map, run(() -> retried.getEngine().getSystem(MapSystem.class).getCurrentMapData()));
		// The Java literal "\\n" matches a backslash followed by n, not a line break.
		awaitServerLine("jzijux joisi\\n-1");
	}
}
