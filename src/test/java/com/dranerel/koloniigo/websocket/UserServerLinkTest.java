package com.dranerel.koloniigo.websocket;

import static com.dranerel.koloniigo.GameHarness.*;
import static org.junit.Assert.assertEquals;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.dranerel.koloniigo.javawebsocket.JavaWebSocketClient;
import com.dranerel.koloniigo.utils.Storage;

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
		run(() -> {
			Preferences preferences = Gdx.app.getPreferences("koloniigo");
			preferences.remove("ACCOUNT_id");
			preferences.remove("ACCOUNT_token");
		});
		GameSocketController link = new GameSocketController(new JavaWebSocketClient(serverUrl), false);
		// Without an account there is nothing to send: this message must break nothing.
		link.sendMessage(PackageWrapper.pack("jzijux", "hoi\n"));
		String registered = awaitServerLine("registered account ");
		int id = Integer.parseInt(registered.substring("registered account ".length()));
		await(() -> Storage.getInstance().getAccountId() == id);
		link.sendMessage(PackageWrapper.pack("jzijux", "first"));
		link.sendMessage(PackageWrapper.pack("jzijux", "second"));
		assertEquals("account " + id + " token ok: jzijux first", awaitServerLine("jzijux"));
		assertEquals("account " + id + " token ok: jzijux second", awaitServerLine("jzijux"));
	}

	@Test
	public void closedLinkReconnectsAndDeliversAgain() throws Exception {
		await(() -> game.getUserSocket().getCurrentState() == WebSocketClientController.State.OPEN);
		for (WebSocket connection : server.connections())
			connection.close();
		await(() -> game.getUserSocket().getCurrentState() == WebSocketClientController.State.CLOSED);
		run(() -> game.getUserSocket().sendMessage(PackageWrapper.pack("jzijux", "after reconnect")));
		awaitServerLine("token ok: jzijux after reconnect");
	}
}
