/*
 * Checks the game's first launch: the loading screen comes before the menu, the menu shows its
 * three image buttons, labels and coloured background, and the account is registered once the
 * delayed user server is up. It also checks that the Random and Networked buttons do nothing while
 * the tutorial is locked.
 */
package com.dranerel.koloniigo;

import static com.dranerel.koloniigo.GameHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.ScreenUtils;
import com.dranerel.koloniigo.utils.Storage;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
	@BeforeClass
	public static void open() throws Exception {
		start();
	}

	@Test
	public void startLoadsThenShowsTheMenu() throws Exception {
		assertTrue(firstScreen instanceof LoadingScreen);
		assertTrue(game.getScreen() instanceof MenuScreen);
		// The configured window width of 800 reaches Gdx.graphics.
		assertEquals(800, (int) run(() -> Gdx.graphics.getWidth()));
		List<String> buttons = new ArrayList<>();
		for (ImageButton button : actors(ImageButton.class))
			buttons.add(imageName(button));
		assertEquals("[ui/playTutorial, ui/playRandom, ui/playNetworked]", buttons.toString());
		List<String> labels = new ArrayList<>();
		for (Label label : actors(Label.class))
			labels.add(label.getText().toString());
		assertTrue(labels.containsAll(java.util.Arrays.asList("Tutorial", "Random", "Networked")));
		assertTrue(labels.get(labels.size() - 1).startsWith("Copyright"));
		// The menu is cleared with a half-saturated hue.
		byte[] corner = run(() -> {
			game.render();
			return ScreenUtils.getFrameBufferPixels(2, 2, 1, 1, false);
		});
		// At saturation 0.5 and value 1, any hue has its largest channel at 255 and its smallest
		// near 255 * (1 - 0.5) = 127.5, which the tolerance of 1 accepts as 128.
		int max = Math.max(corner[0] & 0xff, Math.max(corner[1] & 0xff, corner[2] & 0xff));
		int min = Math.min(corner[0] & 0xff, Math.min(corner[1] & 0xff, corner[2] & 0xff));
		assertEquals(255, max);
		assertEquals(128, min, 1);
		// A first launch while the server was down: the user socket retries, then registers.
		awaitServerLine("registered account");
	}

	@Test
	public void randomAndNetworkedAreLockedUntilTheTutorialIsFinished() throws Exception {
		// Setting the lock flag before building a new MenuScreen makes that menu treat the
		// tutorial as unfinished.
		run(() -> Gdx.app.getPreferences("koloniigo").putBoolean("LOCKED_" + Storage.FINISH_TUTORIAL_STORAGE, true));
		show(() -> new MenuScreen(game));
		List<ImageButton> buttons = actors(ImageButton.class);
		// Index 0 is tutorial, 1 is random and 2 is networked, in the order the first test checks;
		// clicking the locked ones must leave the menu showing.
		click(buttons.get(2));
		click(buttons.get(1));
		assertTrue(game.getScreen() instanceof MenuScreen);
		assertEquals(0, buttons.get(1).getListeners().size);
		assertEquals(0, buttons.get(2).getListeners().size);
		assertTrue(buttons.get(0).getListeners().size > 0);
	}
}
