/*
 * Connects the game's socket controller to the test server and reads back the lines the server
 * reports. A first connection without a stored account registers one, later messages arrive in
 * send order with a matching token, and a link that the server closes recovers and delivers again.
 */
package com.dranerel.koloniigo.websocket;

import static com.dranerel.koloniigo.GameHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.dranerel.koloniigo.javawebsocket.JavaWebSocketClient;
import com.dranerel.koloniigo.utils.Storage;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.junit.BeforeClass;
import org.junit.Test;

public class UserServerLinkTest {
	@BeforeClass
	public static void open() throws Exception {
		start();
	}

	@Test
	public void firstConnectionRegistersThenDeliversInOrder() throws Exception {
		// Removing the stored id and token leaves the new controller without an account, so it has
		// to register.
		run(() -> {
			Preferences preferences = Gdx.app.getPreferences("koloniigo");
			preferences.remove("ACCOUNT_id");
			preferences.remove("ACCOUNT_token");
		});
		GameSocketController link = new GameSocketController(new JavaWebSocketClient(serverUrl), false);
		// Without an account there is nothing to send: this message must break nothing.
		link.sendMessage(PackageWrapper.pack("jzijux", "hoi\n"));
		String registered = awaitServerLine("registered account ");
		// The id is the text after the prefix, for example 3 from "registered account 3".
		int id = Integer.parseInt(registered.substring("registered account ".length()));
		// Waiting until storage holds the new id makes the following messages go out under that
		// account.
		await(() -> Storage.getInstance().getAccountId() == id);
		link.sendMessage(PackageWrapper.pack("jzijux", "first"));
		link.sendMessage(PackageWrapper.pack("jzijux", "second"));
		assertEquals("account " + id + " token ok: jzijux first", awaitServerLine("jzijux"));
		assertEquals("account " + id + " token ok: jzijux second", awaitServerLine("jzijux"));
	}

	@Test
	public void closedLinkReconnectsAndDeliversAgain() throws Exception {
		await(() -> game.getUserSocket().getCurrentState() == WebSocketClientController.State.OPEN);
		// Both listeners must count down before the wait below can pass.
		CountDownLatch closes = new CountDownLatch(2);
		for (int i = 0; i < 2; i++)
			game.getUserSocket().addListener(new GameSocketListener() {
				@Override
				public boolean onClose(short code, String reason, boolean wasClean) {
					// A listener that removes itself keeps the close from no other listener.
					game.getUserSocket().removeListener(this);
					closes.countDown();
					return false;
				}

				@Override
				public boolean onMessage(PackageWrapper.ReceivedCommand message) {
					return false;
				}
			});
		for (WebSocket connection : server.connections())
			connection.close();
		await(() -> game.getUserSocket().getCurrentState() == WebSocketClientController.State.CLOSED);
		assertTrue(closes.await(20, TimeUnit.SECONDS));
		run(() -> game.getUserSocket().sendMessage(PackageWrapper.pack("jzijux", "after reconnect")));
		// A "token ok" line for this message shows that the controller came back with its stored
		// account.
		awaitServerLine("token ok: jzijux after reconnect");
	}
}
