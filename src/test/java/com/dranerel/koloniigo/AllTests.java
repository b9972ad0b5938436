/*
 * Runs the end-to-end test classes as one JUnit suite, so they all share the single game window
 * that GameHarness opens and that is closed only after the last class.
 */
package com.dranerel.koloniigo;

import com.dranerel.koloniigo.system.AITurnTest;
import com.dranerel.koloniigo.system.CameraTest;
import com.dranerel.koloniigo.system.DrawingTest;
import com.dranerel.koloniigo.system.PlayerTurnTest;
import com.dranerel.koloniigo.system.RandomMatchTest;
import com.dranerel.koloniigo.system.TurnRulesTest;
import com.dranerel.koloniigo.websocket.ObfuscatorTest;
import com.dranerel.koloniigo.websocket.UserServerLinkTest;

import org.junit.AfterClass;
import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses({ObfuscatorTest.class, StartTest.class, UserServerLinkTest.class, TutorialTest.class,
		PlayerTurnTest.class, TurnRulesTest.class, AITurnTest.class, RandomMatchTest.class, CameraTest.class,
		DrawingTest.class})
public class AllTests {
	@AfterClass
	public static void closeWindow() throws Exception {
		// Waits for the render thread to finish, then stops the user server; does nothing if no
		// class ever started the game.
		GameHarness.stop();
	}
}
