/*
 * Starts the game on the desktop in an 800 x 480 window with audio off, giving Koloniigo a factory
 * that creates WebSocket controllers for a URL.
 */
package com.dranerel.koloniigo.desktop;

import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;
import com.dranerel.koloniigo.Koloniigo;
import com.dranerel.koloniigo.javawebsocket.JavaWebSocketClientFactory;

public class DesktopLauncher {
	public static void main(String[] args) {
		LwjglApplicationConfiguration config = new LwjglApplicationConfiguration();
		config.title = "Koloniigo";
		config.width = 800;
		config.height = 480;
		// The game plays no sound.
		LwjglApplicationConfiguration.disableAudio = true;
		new LwjglApplication(new Koloniigo(new JavaWebSocketClientFactory()), config);
	}
}
