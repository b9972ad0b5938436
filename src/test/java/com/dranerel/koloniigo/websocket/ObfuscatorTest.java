/*
 * Runs the class's own runTests self-check; any exception fails this test.
 */
package com.dranerel.koloniigo.websocket;

import org.junit.Test;

public class ObfuscatorTest {
	@Test
	public void selfCheckPassesWithUnicode() {
		Obfuscator.runTests();
	}
}
