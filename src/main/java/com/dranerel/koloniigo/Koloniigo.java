/*
 * Application root, shared by every screen. create sets up the camera, the world viewport and a
 * separate stage viewport, with input routed through a multiplexer. It blocks until the loading
 * image is ready, then opens the user socket with a listener that reconnects on close, sends a
 * first packed message and shows LoadingScreen. render updates the camera, lets super.render draw
 * the active screen and then acts and draws the stage, so the stage UI always lands on top of the
 * screen's own drawing. Screens and systems reach the batch, renderers, camera and socket through
 * the getters.
 */
package com.dranerel.koloniigo;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.TextureLoader;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.dranerel.koloniigo.websocket.GameSocketController;
import com.dranerel.koloniigo.websocket.PackageWrapper;
import com.dranerel.koloniigo.websocket.WebSocketClientController;
import com.dranerel.koloniigo.websocket.WebSocketClientFactory;
import com.dranerel.koloniigo.websocket.WebSocketClientListener;

public class Koloniigo extends Game {
	public static final int GAME_REVISION = 0;

	/**
	 * The system property koloniigo.userServer overrides the built-in default server URL.
	 */
	final String userServerUrl = System.getProperty("koloniigo.userServer", "ws://192.168.1.110:9000");
	
	public final int GAME_WIDTH = 800;
	public final int GAME_HEIGHT = 480;
	public final String SKIN_PATH = "uiskin.json";
	private AssetManager assetManager;
	private SpriteBatch batch;
	private ShapeRenderer shapeRenderer;
	private OrthographicCamera camera;
	private Viewport viewport;
	public final WebSocketClientFactory webSocketClientFactory;
	private Stage stage;
	
	private InputMultiplexer inputMultiplexer;
	
	private WebSocketClientController userSocket;
	
	public Koloniigo(WebSocketClientFactory webSocketClientFactory) {
		assetManager = new AssetManager();
		this.webSocketClientFactory = webSocketClientFactory;
	}
	
	@Override
	public void create () {
		// Catch the back key
		Gdx.input.setCatchBackKey(true);
		
		// Initialize renderers
		camera = new OrthographicCamera();
		viewport = new ExtendViewport(GAME_WIDTH, GAME_HEIGHT, camera);
		// The stage gets its own viewport and camera, so moving the world camera does not shift
		// the UI.
		stage = new Stage(new ExtendViewport(GAME_WIDTH, GAME_HEIGHT));
		inputMultiplexer = new InputMultiplexer();
		// The stage is the first processor; others can be added through getInputMultiplexer.
		inputMultiplexer.addProcessor(stage);
		Gdx.input.setInputProcessor(inputMultiplexer);
		batch = new SpriteBatch();
		shapeRenderer = new ShapeRenderer();
		
		
		// Load loading texture
		TextureLoader.TextureParameter loadingTextureParam = new TextureLoader.TextureParameter();
		loadingTextureParam.minFilter = Texture.TextureFilter.MipMapLinearNearest;
		loadingTextureParam.magFilter = Texture.TextureFilter.Linear;
		loadingTextureParam.genMipMaps = true;
		assetManager.load("loading.png", Texture.class, loadingTextureParam);
		// Blocks until the image is loaded, because the LoadingScreen constructor fetches it with
		// get straight away.
		assetManager.finishLoading();
		
		// Connect to server
		userSocket = new GameSocketController(webSocketClientFactory.createWebSocketController(userServerUrl), false);
		userSocket.addListener(new WebSocketClientListener() {

			@Override
			public void onOpen() {}

			@Override
			public boolean onMessage(String message) { return false; }

			@Override
			public boolean onClose(short code, String reason, boolean wasClean) {
				// Try to reconnect after 5 seconds. The timer is made on the render thread, after
				// the first frame: a timer made before it stays paused while the window has no focus.
				Gdx.app.postRunnable(new Runnable() {

					@Override
					public void run() {
						// Each close event schedules one reconnect attempt five seconds later.
						new Timer().scheduleTask(new Timer.Task() {

							@Override
							public void run() {
								userSocket.reconnect();
							}

						}, 5.0f);
					}

				});
				return false;
			}

		});
		userSocket.sendMessage(PackageWrapper.pack("jzijux", "hoi\n"));
		
		// Go to loading screen
		this.setScreen(new LoadingScreen(this));
	}

	@Override
	public void render () {
		camera.update();
		
		// Renders the current screen before the stage, so the stage is drawn over it.
		super.render();
		
		stage.act(Gdx.graphics.getDeltaTime());
		stage.draw();
	}
	
	@Override
	public void resize(int width, int height) {
		viewport.update(width, height);
		// The true argument re-centres the stage camera on each resize.
		stage.getViewport().update(width, height, true);
	}
	
	@Override
	public void dispose () {
		// Game.dispose hides the current screen before the shared renderers are freed.
		super.dispose();
		stage.dispose();
		batch.dispose();
		shapeRenderer.dispose();
		assetManager.dispose();
	}
	
	public AssetManager getAssetManager() {
		return assetManager;
	}
	public SpriteBatch getBatch() {
		return batch;
	}
	public ShapeRenderer getShapeRenderer() {
		return shapeRenderer;
	}
	public Skin getSkin() {
		// AssetManager.get throws if the skin is not loaded yet, and LoadingScreen is what queues
		// it.
		return assetManager.get(SKIN_PATH);
	}
	public Stage getStage() {
		return stage;
	}
	public OrthographicCamera getCamera() {
		return camera;
	}
	public InputMultiplexer getInputMultiplexer() {
		return inputMultiplexer;
	}
	public Viewport getViewport() {
		return viewport;
	}
	public WebSocketClientController getUserSocket() {
		return userSocket;
	}
	
	/**
	 * Call this before batch.begin so both renderers draw in camera space.
	 */
	public void updateRendererMatrix() {
		batch.setProjectionMatrix(camera.combined);
		shapeRenderer.setProjectionMatrix(camera.combined);
	}
}
