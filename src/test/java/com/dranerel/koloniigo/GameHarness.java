package com.dranerel.koloniigo;

import static org.junit.Assert.assertTrue;

import com.badlogic.ashley.core.Entity;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.dranerel.koloniigo.component.OwnerComponent;
import com.dranerel.koloniigo.component.PopulationComponent;
import com.dranerel.koloniigo.component.PositionComponent;
import com.dranerel.koloniigo.javawebsocket.JavaWebSocketClientFactory;
import com.dranerel.koloniigo.system.GameLogicSystem;
import com.dranerel.koloniigo.system.TurnSubsystemsJsonLoader;
import com.dranerel.koloniigo.websocket.WebSocketClientController;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.junit.Assume;

import userserver.UserServerStandIn;

/**
 * Runs the game as the desktop launcher does, in a real window, against the stand-in user server
 * from stubs/ on a free loopback port, started once the game has failed to connect. The window is
 * opened once for all tests and closed by AllTests. Test code runs on the render thread between
 * two frames.
 */
public class GameHarness {
	public static Koloniigo game;
	public static UserServerStandIn server;
	public static String serverUrl;
	/** Lines that the stand-in server printed, in order. */
	public static final LinkedBlockingQueue<String> serverLines = new LinkedBlockingQueue<>();
	/** The screen shown right after Koloniigo.create. */
	public static Screen firstScreen;
	private static LwjglApplication app;

	public static Koloniigo start() throws Exception {
		Assume.assumeTrue("libGDX 1.6.4 has desktop natives for x86 only",
				System.getProperty("os.arch").matches("x86|i[3-6]86|amd64|x86_64"));
		if (app == null) {
			// A first launch: no account and nothing unlocked yet.
			new File(System.getProperty("user.home"), ".prefs/koloniigo").delete();
			int port;
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			server = new UserServerStandIn(port, serverLines::add);
			serverUrl = "ws://127.0.0.1:" + port;
			System.setProperty("koloniigo.userServer", serverUrl);

			LwjglApplicationConfiguration config = new LwjglApplicationConfiguration();
			config.width = 800;
			config.height = 480;
			config.forceExit = false;
			LwjglApplicationConfiguration.disableAudio = true;
			// The stand-in is not up yet. A refused loopback connection closes within a
			// millisecond; it closes here before Koloniigo adds its listeners, so the game
			// registers only by its retry once the stand-in is started.
			game = new Koloniigo(url -> {
				WebSocketClientController socket = new JavaWebSocketClientFactory().createWebSocketController(url);
				LockSupport.parkNanos(500_000_000L);
				return socket;
			});
			app = new LwjglApplication(game, config);
			firstScreen = run(() -> game.getScreen());
			await(() -> game.getScreen() instanceof MenuScreen);
			server.start();
		}
		return game;
	}

	public static void stop() throws Exception {
		if (app != null) {
			app.exit();
			for (Thread thread : Thread.getAllStackTraces().keySet())
				if (thread.getName().equals("LWJGL Application"))
					thread.join(10000);
			server.stop();
			app = null;
		}
	}

	/** Runs the code on the render thread before the next frame and returns its result. */
	public static <T> T run(Callable<T> code) throws Exception {
		if (Thread.currentThread().getName().equals("LWJGL Application"))
			return code.call();
		FutureTask<T> task = new FutureTask<>(code);
		Gdx.app.postRunnable(task);
		return task.get(20, TimeUnit.SECONDS);
	}

	public static void run(Runnable code) throws Exception {
		run(() -> {
			code.run();
			return null;
		});
	}

	/** Waits, frame by frame, until the condition holds on the render thread. */
	public static void await(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		while (!run(condition)) {
			assertTrue("condition not met in time", System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
	}

	/** Waits for the next line that the stand-in server prints and that contains the text. */
	public static String awaitServerLine(String text) throws InterruptedException {
		for (String line; (line = serverLines.poll(20, TimeUnit.SECONDS)) != null; )
			if (line.contains(text))
				return line;
		throw new AssertionError("the user server got no message with " + text);
	}

	/**
	 * Ends the running match as the game does before it leaves one, then shows the new screen.
	 * Tests that pass turns by GameLogicSystem.nextPlayer leave a human's input processors behind,
	 * so only the stage is kept.
	 */
	public static <T extends Screen> T show(Callable<T> screen) throws Exception {
		return run(() -> {
			if (game.getScreen() instanceof GameScene)
				((GameScene) game.getScreen()).cleanUp();
			game.getInputMultiplexer().clear();
			game.getInputMultiplexer().addProcessor(game.getStage());
			T next = screen.call();
			game.setScreen(next);
			return next;
		});
	}

	/** A match on a 2000 x 1200 map written in the test; players and buildings as in a map file. */
	public static GameScene match(String players, String... buildings) throws Exception {
		String map = "{version: 0, bound: {x: 0, y: 0, width: 2000, height: 1200}, players: [" + players
				+ "], buildings: [" + String.join(",", buildings) + "]}";
		return show(() -> new GameScene(game, mapSystem -> mapSystem.loadMap(map), new TurnSubsystemsJsonLoader(game, map)));
	}

	public static String building(int x, int y, int owner, float population, String type) {
		return "{position: {x: " + x + ", y: " + y + "}, owner: " + owner + ", population: " + population + ", type: " + type + "}";
	}

	/** The building of the scene at a point of the world. */
	public static Entity at(GameScene scene, float x, float y) {
		try {
			return run(() -> {
				for (Entity building : scene.getEngine().getEntitiesFor(scene.buildingFamily))
					if (building.getComponent(PositionComponent.class).pos.epsilonEquals(x, y, 0, 0.01f))
						return building;
				throw new AssertionError("no building at " + x + ", " + y);
			});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static GameLogicSystem logic(GameScene scene) {
		return scene.getEngine().getSystem(GameLogicSystem.class);
	}

	public static float population(Entity entity) {
		return entity.getComponent(PopulationComponent.class).population;
	}

	public static int owner(Entity entity) {
		return entity.getComponent(OwnerComponent.class).owner;
	}

	/** Every actor of the type on the stage, in drawing order. */
	public static <T extends Actor> List<T> actors(Class<T> type) throws Exception {
		return run(() -> {
			List<T> found = new ArrayList<>();
			collect(game.getStage().getRoot(), type, found);
			return found;
		});
	}

	@SuppressWarnings("unchecked")
	private static <T extends Actor> void collect(Actor actor, Class<T> type, List<T> found) {
		if (type.isInstance(actor))
			found.add((T) actor);
		if (actor instanceof Group)
			for (Actor child : new Array.ArrayIterable<>(((Group) actor).getChildren()))
				collect(child, type, found);
	}

	/** The name of the atlas region that an image button shows. */
	public static String imageName(ImageButton button) {
		return ((TextureAtlas.AtlasRegion) ((TextureRegionDrawable) button.getStyle().imageUp).getRegion()).name;
	}

	/** Clicks the middle of an actor with the mouse. */
	public static void click(Actor actor) throws Exception {
		run(() -> {
			Vector2 screen = game.getStage().stageToScreenCoordinates(
					actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2)));
			touch((int) screen.x, (int) screen.y);
		});
	}

	/** Taps the map at a point of the world. */
	public static void tap(float x, float y) throws Exception {
		run(() -> {
			game.getCamera().update();
			Vector3 screen = game.getCamera().project(new Vector3(x, y, 0));
			touch((int) screen.x, Gdx.graphics.getHeight() - (int) screen.y);
		});
	}

	private static void touch(int screenX, int screenY) {
		game.getInputMultiplexer().touchDown(screenX, screenY, 0, 0);
		game.getInputMultiplexer().touchUp(screenX, screenY, 0, 0);
	}

	public static void key(int keycode) throws Exception {
		run(() -> {
			game.getInputMultiplexer().keyDown(keycode);
			game.getInputMultiplexer().keyUp(keycode);
		});
	}
}
