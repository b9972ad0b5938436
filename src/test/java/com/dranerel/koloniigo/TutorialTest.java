/*
 * Plays through the tutorial: starting level zero from the menu, the quit dialog, defeat and
 * retry, victory to level one, and the last victory, which clears the tutorial lock. Buildings
 * change hands by rewriting their OwnerComponent directly, and a space press ends the turn, after
 * which the game opens a result dialog. Dialog buttons are told apart by the atlas image each
 * shows. Progress reports are checked by waiting for the user server to print a line containing a
 * given text.
 */
package com.dranerel.koloniigo;

import static com.dranerel.koloniigo.GameHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.ashley.core.ComponentMapper;
import com.badlogic.ashley.core.Entity;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.dranerel.koloniigo.component.BuildingTypeComponent;
import com.dranerel.koloniigo.component.OwnerComponent;
import com.dranerel.koloniigo.system.MapSystem;
import com.dranerel.koloniigo.utils.Storage;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class TutorialTest {
	/**
	 * Reads and rewrites building owners on the render thread in buildings and giveBuildings.
	 */
	private static final ComponentMapper<OwnerComponent> owners = ComponentMapper.getFor(OwnerComponent.class);

	@BeforeClass
	public static void open() throws Exception {
		start();
	}

	/**
	 * Valid only while a GameScene is showing; on the menu the cast throws.
	 */
	private static GameScene scene() {
		return (GameScene) game.getScreen();
	}

	/**
	 * Lists each building as "owner type" in the engine's entity order, so the expected strings
	 * depend on that order; owner -1 marks the neutral buildings.
	 */
	private static List<String> buildings(GameScene scene) throws Exception {
		return run(() -> {
			List<String> found = new ArrayList<>();
			for (Entity building : scene.getEngine().getEntitiesFor(scene.buildingFamily))
				found.add(owners.get(building).owner + " " + building.getComponent(BuildingTypeComponent.class).type);
			return found;
		});
	}

	/**
	 * Takes the last Dialog in drawing order, so a dialog opened over another is the one used; the
	 * cast throws if a button-table child is not an ImageButton.
	 */
	private static List<ImageButton> newestDialogButtons() throws Exception {
		List<Dialog> dialogs = actors(Dialog.class);
		List<ImageButton> buttons = new ArrayList<>();
		for (Actor button : dialogs.get(dialogs.size() - 1).getButtonTable().getChildren())
			buttons.add((ImageButton) button);
		return buttons;
	}

	/** The buttons of the newest dialog, by the image that each shows. */
	private static List<String> dialogButtons() throws Exception {
		List<String> names = new ArrayList<>();
		for (ImageButton button : newestDialogButtons())
			names.add(imageName(button));
		return names;
	}

	private static void clickDialogButton(int index) throws Exception {
		click(newestDialogButtons().get(index));
	}

	/** Closes the level's start message; keys reach the game once it is gone. */
	private static GameScene level(int level) throws Exception {
		// Opens the given tutorial level, then its first dialog button closes the start message.
		GameScene scene = show(() -> new GameScene(game, level));
		clickDialogButton(0);
		// Waits until no Dialog is left on the stage, so later keys and taps reach the match
		// rather than the message.
		await(() -> actors(Dialog.class).isEmpty());
		return scene;
	}

	/** Hands every building of one player to another, then ends the human's turn. */
	private static void giveBuildings(int from, int to) throws Exception {
		run(() -> {
			for (Entity building : scene().getEngine().getEntitiesFor(scene().buildingFamily))
				if (owners.get(building).owner == from)
					owners.get(building).owner = to;
		});
		// The space press ends the human's turn with one side owning nothing; the wait holds until
		// the result dialog is on the stage.
		key(Keys.SPACE);
		await(() -> actors(Dialog.class).size() > 0);
	}

	@Test
	public void tutorialButtonStartsLevelZeroFromItsMapFile() throws Exception {
		show(() -> new MenuScreen(game));
		click(actors(ImageButton.class).get(0));
		assertEquals(0, scene().getLevel());
		// Level zero's map has a player-0 capital, a player-1 house and two neutral buildings.
		assertEquals("[0 CAPITAL, 1 HOUSE, -1 HOUSE, -1 HOSPITAL]", buildings(scene()).toString());
		assertEquals(2, (int) run(() -> logic(scene()).getPlayerNum()));
		String startMessage = run(() -> scene().getEngine().getSystem(MapSystem.class).getStartMessage());
		assertTrue(startMessage.startsWith("Welcome"));
		List<String> labels = new ArrayList<>();
		for (Label label : actors(Label.class))
			labels.add(label.getText().toString());
		assertTrue(labels.contains(startMessage));
		// Waits until the user server prints a line containing this text.
		awaitServerLine("jzijux wan\\n0");
	}

	@Test
	public void quitDialogWhileUndecidedResumes() throws Exception {
		GameScene level = level(0);
		key(Keys.ESCAPE);
		// While neither side has won, the quit dialog offers resume (the next-turn image), retry
		// and exit; the first one resumes the same scene.
		assertEquals("[ui/nextTurn, ui/retry, ui/exit]", dialogButtons().toString());
		clickDialogButton(0);
		await(() -> actors(Dialog.class).isEmpty());
		assertTrue(game.getScreen() == level);
	}

	@Test
	public void defeatOffersRetryAndExitAndRetryReloadsTheLevel() throws Exception {
		GameScene level = level(0);
		// Player 0 is left with no buildings, so the match is a defeat.
		giveBuildings(0, 1);
		assertEquals("[ui/retry, ui/exit]", dialogButtons().toString());
		clickDialogButton(0);
		// Retry builds a new GameScene for the same level instead of resetting the old one, which
		// is why the screen must differ from level.
		assertTrue(game.getScreen() != level);
		assertEquals(0, scene().getLevel());
		assertEquals("[0 CAPITAL, 1 HOUSE, -1 HOUSE, -1 HOSPITAL]", buildings(scene()).toString());
		awaitServerLine("jzijux joisi\\n0");
	}

	@Test
	public void victoryOnLevelZeroLeadsToLevelOne() throws Exception {
		level(0);
		giveBuildings(1, 0);
		// A victory on level zero offers only the next-level button.
		assertEquals("[ui/nextTurn]", dialogButtons().toString());
		clickDialogButton(0);
		assertEquals(1, scene().getLevel());
		EnumSet<BuildingTypeComponent.Type> types = EnumSet.noneOf(BuildingTypeComponent.Type.class);
		for (String building : buildings(scene()))
			types.add(BuildingTypeComponent.Type.valueOf(building.split(" ")[1]));
		// Level one's map holds at least one building of every building type.
		assertEquals(EnumSet.allOf(BuildingTypeComponent.Type.class), types);
	}

	@Test
	public void victoryOnTheLastLevelUnlocksRandomAndNetworked() throws Exception {
		// Locks the tutorial again, because earlier tests may have cleared the flag, so that its
		// clearing on this victory can be seen.
		run(() -> Gdx.app.getPreferences("koloniigo").putBoolean("LOCKED_" + Storage.FINISH_TUTORIAL_STORAGE, true));
		level(1);
		giveBuildings(1, 0);
		// Level one is the last level, so only exit is offered, and the lock is already cleared
		// before exit is clicked.
		assertEquals("[ui/exit]", dialogButtons().toString());
		assertFalse(Storage.getInstance().isLocked(Storage.FINISH_TUTORIAL_STORAGE));
		clickDialogButton(0);
		assertTrue(game.getScreen() instanceof MenuScreen);
		awaitServerLine("jzijux jvu\\n1");
		// With the lock cleared, both the networked and random buttons now act and report to the
		// server, and random opens a match.
		click(actors(ImageButton.class).get(2));
		awaitServerLine("jzijux wan\\nmoxlok");
		click(actors(ImageButton.class).get(1));
		assertTrue(game.getScreen() instanceof GameScene);
		awaitServerLine("jzijux wan\\nczigei");
	}
}
