package com.dranerel.koloniigo;

import com.dranerel.koloniigo.websocket.ObfuscatorTest;
import com.dranerel.koloniigo.websocket.UserServerLinkTest;

import org.junit.AfterClass;
import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses({ObfuscatorTest.class, StartTest.class, UserServerLinkTest.class, TutorialTest.class})
public class AllTests {
	@AfterClass
	public static void closeWindow() throws Exception {
		GameHarness.stop();
	}
}
