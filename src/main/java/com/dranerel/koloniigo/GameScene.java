/*
 * Builds one game session on an Ashley PooledEngine and runs it frame by frame. The constructor
 * clears the shared stage and records the start tick. It then lets a MapLoader fill a MapSystem,
 * registers the physics, logic and rendering systems, and only then starts the game logic. Each
 * frame, render refreshes the static tick and calls preUpdate on every system that implements
 * ExtraUpdatable. It then runs the engine update with the updating flag raised and finishes with
 * postUpdate on the same systems. cleanUp empties the engine of entities and systems.
 */
package com.dranerel.koloniigo;

import com.badlogic.ashley.core.ComponentMapper;
import com.badlogic.ashley.core.EntitySystem;
import com.badlogic.ashley.core.Family;
import com.badlogic.ashley.core.PooledEngine;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.utils.TimeUtils;
import com.dranerel.koloniigo.component.BackgroundComponent;
import com.dranerel.koloniigo.component.BoundComponent;
import com.dranerel.koloniigo.component.OwnerComponent;
import com.dranerel.koloniigo.component.PopulationComponent;
import com.dranerel.koloniigo.component.PopulationMovementComponent;
import com.dranerel.koloniigo.component.PositionComponent;
import com.dranerel.koloniigo.component.PreremoveComponent;
import com.dranerel.koloniigo.component.SpeechCloudComponent;
import com.dranerel.koloniigo.component.TextureComponent;
import com.dranerel.koloniigo.system.AnimationSystem;
import com.dranerel.koloniigo.system.BoundSystem;
import com.dranerel.koloniigo.system.CameraNavigationSystem;
import com.dranerel.koloniigo.system.ColorSystem;
import com.dranerel.koloniigo.system.ExtraUpdatable;
import com.dranerel.koloniigo.system.GameLogicSystem;
import com.dranerel.koloniigo.system.MapSystem;
import com.dranerel.koloniigo.system.PopulationMovementSystem;
import com.dranerel.koloniigo.system.RenderingSystem;
import com.dranerel.koloniigo.system.SpeechCloudSystem;
import com.dranerel.koloniigo.system.TurnSubsystemsJsonLoader;
import com.dranerel.koloniigo.system.TurnSystem;
import com.dranerel.koloniigo.websocket.PackageWrapper;

public class GameScene extends ScreenAdapter{
	private Koloniigo game;
	/**
	 * Only the level-number constructor sets this, so a scene built straight from a MapLoader
	 * keeps -1.
	 */
	private int level = -1;
	private PooledEngine engine;
	
	// Engine-related variable
	private GameLogicSystem gameLogic;
	/**
	 * Static, so getCurrentTick needs no scene reference. Each scene constructor and each render
	 * overwrites it, so all systems in one frame read the same millisecond value.
	 */
	private static long currentTick;
	/**
	 * Raised only for the duration of engine.update, so isUpdating tells callers whether they are
	 * inside the update pass.
	 */
	private boolean updating = false;
	
	// Families
	public final Family buildingFamily = Family.all(TextureComponent.class, BoundComponent.class,
			PositionComponent.class, PopulationComponent.class, OwnerComponent.class).exclude(PopulationMovementComponent.class).get();
	/**
	 * Differs from the rendering family below only by dropping entities that carry
	 * PreremoveComponent.
	 */
	public final Family populationMovementFamily = Family.all(PopulationMovementComponent.class).exclude(PreremoveComponent.class).get();
	public final Family populationMovementRenderingFamily = Family.all(PopulationMovementComponent.class).get();
	public final Family backgroundFamily = Family.all(BackgroundComponent.class).get();
	public final Family speechCloudFamily = Family.all(SpeechCloudComponent.class).get();
	
	// Component mappers
	private final ComponentMapper<PopulationComponent> populationMapper = ComponentMapper.getFor(PopulationComponent.class);
	
	private static final String MAPS_DIR = "maps/";
	
	/**
	 * Use another loader if you want
	 * @param koloniigo the game
	 * @param mapLoader fills the map system
	 * @param turnSubsystemsLoader sets up the turn subsystems
	 */
	public GameScene(Koloniigo koloniigo, MapLoader mapLoader, TurnSystem.TurnSubsystemsLoader turnSubsystemsLoader) {
		this.game = koloniigo;
		
		// Clear the stage
		game.getStage().clear();
		
		// Initialize the engine
		currentTick = TimeUtils.millis();
		// Entity pool starts at 50 and component pools at 10, and neither has a practical upper
		// size limit.
		this.engine = new PooledEngine(50, Integer.MAX_VALUE, 10, Integer.MAX_VALUE);
		this.gameLogic = new GameLogicSystem(game, this);
		MapSystem map = new MapSystem(game, this, gameLogic);
		// The map is filled before any system is registered, so the systems added below find it
		// already loaded.
		mapLoader.loadMap(map);
		
		// Physics engine 
		engine.addSystem(new BoundSystem());
		engine.addSystem(new ColorSystem(this, engine));
		engine.addSystem(new SpeechCloudSystem());
		engine.addSystem(new PopulationMovementSystem(engine));
		
		// Logic engine 
		engine.addSystem(gameLogic);
		engine.addSystem(map);
		engine.addSystem(new TurnSystem(game, this, gameLogic, turnSubsystemsLoader));
		
		// Renderer
		engine.addSystem(new CameraNavigationSystem(game, map));
		engine.addSystem(new AnimationSystem(this));
		engine.addSystem(new RenderingSystem(game, this, gameLogic));
		
		// Called last, after TurnSystem and the renderers are registered.
		gameLogic.startGame();
	}
	
	public interface MapLoader {
		public void loadMap(MapSystem map);
	}
	
	/**
	 * Level n reads the text of maps/n twice: once for the map and once for the turn subsystem
	 * loader. For example, level 0 reads maps/0.
	 */
	public GameScene(Koloniigo koloniigo, final int level) {
		this(koloniigo, new MapLoader() {
			@Override
			public void loadMap(MapSystem map) {
				map.loadMap(Gdx.files.internal(MAPS_DIR + level).readString());
			}
		}, new TurnSubsystemsJsonLoader(koloniigo, Gdx.files.internal(MAPS_DIR + level).readString()));
		// Set only after this() returns, so during construction, including startGame, getLevel
		// still reports -1.
		this.level = level;
		// Sends a packed message carrying the level number over the shared user socket.
		game.getUserSocket().sendMessage(PackageWrapper.pack("jzijux", "wan\n" + level));
	}

	@Override
	public void render(float delta) {
		// Update the current tick
		currentTick = TimeUtils.millis();
		
		// Preupdator
		for (EntitySystem s: engine.getSystems())
			if (s instanceof ExtraUpdatable)
				((ExtraUpdatable) s).preUpdate();
		
		// Main update
		updating = true;
		engine.update(delta);
		updating = false;
		
		// Postupdator
		for (EntitySystem s: engine.getSystems())
			if (s instanceof ExtraUpdatable)
				((ExtraUpdatable) s).postUpdate();
	}
	
	public static long getCurrentTick() {
		return currentTick;
	}
	
	public void cleanUp() {
		// Remove all entities and systems from the engine
		engine.removeAllEntities();
		// Always removes index 0 because the list shrinks with each removal; the loop ends once no
		// system is left.
		while (engine.getSystems().size() > 0)
			engine.removeSystem(engine.getSystems().get(0));
		// A zero-length update with no systems left, so no system logic runs in it.
		engine.update(0);
	}
	
	public PooledEngine getEngine() { return engine; }
	public boolean isUpdating() { return updating; }
	public int getLevel() { return level; }
	public int getLastLevel() {
		// Reads maps/lastLevel and trims surrounding whitespace before parsing; text that is not
		// an integer throws NumberFormatException.
		return Integer.parseInt(Gdx.files.internal(MAPS_DIR + "lastLevel").readString().trim());
	}
}
