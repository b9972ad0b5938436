/*
 * Runs the human player's turn: it reads taps and key presses, lets the player select a building
 * and send population from it to another building, and shows end-of-game and quit dialogs. The tap
 * detector and keyboard adapter are built in the constructor, added to the input multiplexer in
 * startTurn and removed in endPlayerTurn. A tap outside attack mode selects a building, marks it
 * with BuildingSelectedComponent and spawns a speech-cloud entity; while attacking, the next
 * tapped building becomes the target. Ending the turn only sets a flag, and preUpdate turns that
 * flag into gameLogic.nextPlayer() on the following update.
 */
package com.dranerel.koloniigo.system;

import com.badlogic.ashley.core.ComponentMapper;
import com.badlogic.ashley.core.Entity;
import com.badlogic.ashley.core.PooledEngine;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Event;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Tooltip;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Align;
import com.dranerel.koloniigo.GameScene;
import com.dranerel.koloniigo.Koloniigo;
import com.dranerel.koloniigo.MenuScreen;
import com.dranerel.koloniigo.component.BoundComponent;
import com.dranerel.koloniigo.component.BoundSystemExclusionComponent;
import com.dranerel.koloniigo.component.BuildingSelectedComponent;
import com.dranerel.koloniigo.component.BuildingTypeComponent;
import com.dranerel.koloniigo.component.ColorComponent;
import com.dranerel.koloniigo.component.NinePatchComponent;
import com.dranerel.koloniigo.component.OwnerComponent;
import com.dranerel.koloniigo.component.PositionComponent;
import com.dranerel.koloniigo.component.SpeechCloudComponent;
import com.dranerel.koloniigo.misc.TooltipWithoutMouseMove;
import com.dranerel.koloniigo.utils.Assert;
import com.dranerel.koloniigo.utils.FadeTooltipManager;
import com.dranerel.koloniigo.utils.GUIUtils;
import com.dranerel.koloniigo.utils.GraphicUtils;
import com.dranerel.koloniigo.utils.Storage;
import com.dranerel.koloniigo.websocket.PackageWrapper;

public class PlayerTurnSubsystem extends TurnSubsystem {

	private final ComponentMapper<BoundComponent> boundMapper = ComponentMapper.getFor(BoundComponent.class);
	private final ComponentMapper<PositionComponent> positionMapper = ComponentMapper.getFor(PositionComponent.class);
	private final ComponentMapper<OwnerComponent> ownerMapper = ComponentMapper.getFor(OwnerComponent.class);
	private final ComponentMapper<BuildingTypeComponent> buildingTypeMapper = ComponentMapper.getFor(BuildingTypeComponent.class);
	
	/**
	 * Set together with currentSpeechCloud in the tap handler and cleared in deselectBuildings,
	 * which also removes that cloud entity.
	 */
	private Entity selectedEntity = null;
	private Entity currentSpeechCloud = null;
	/**
	 * victory and defeated are set by win and lose before the dialog opens, and showEndGameDialog
	 * reads them to choose its buttons.
	 */
	private boolean victory = false;
	private boolean defeated = false;
	/**
	 * While true, the next tap on a building sends population from selectedEntity instead of
	 * changing the selection.
	 */
	private boolean attacking = false;
	/**
	 * Set by endPlayerTurn and consumed by preUpdate, so nextPlayer runs from the update loop
	 * rather than inside an input or UI callback.
	 */
	private boolean nextTurnTriggered = false;
	
	private ImageButton attackButton;
	private ImageButton nextTurnButton;
	/**
	 * Text the shared tooltip shows when the pointer enters the attack button; it swaps between
	 * the attack and cancel wording.
	 */
	private String attackLabelString;
	private Tooltip tooltip;
	
	private final GestureDetector gestureDetector;
	private final InputProcessor keyboardProcessor;
	
	private final GameLogicSystem gameLogic;
	private final Koloniigo game;
	private final GameScene gameScene;
	
	/**
	 * Spawns an entity at the building's position, colored with 0.7 alpha, whose icon list is
	 * filled after the entity is added to the engine. Icon counts come from the building type, for
	 * example LABORATORY gets 1 + 3 + 3 = 7 icons and CAPITAL gets 2 + 2 = 4. Any other type gets
	 * a cloud with no icons.
	 */
	protected Entity createSpeechCloud(Entity entity) {
		PositionComponent pos = positionMapper.get(entity);
		BuildingTypeComponent buildingType = buildingTypeMapper.get(entity);
		PooledEngine engine = gameScene.getEngine();
		Entity speechCloudEntity = engine.createEntity();
		SpeechCloudComponent speechCloud = new SpeechCloudComponent();
		speechCloudEntity
						.add(speechCloud)
						.add(new PositionComponent(pos.pos.x, pos.pos.y, Float.POSITIVE_INFINITY))
						.add(new BoundComponent())
						.add(new BoundSystemExclusionComponent())
						.add(new ColorComponent(new Color(1, 1, 1, 0.7f)))
						.add(new NinePatchComponent(GraphicUtils.getNinePatch(game, "ui/speechCloud")));
		engine.addEntity(speechCloudEntity);
		switch (buildingType.type) {
		case CAPITAL:
			for (int i = 0; i < 2; ++i) {
				speechCloud.icons.add(GraphicUtils.getTextureRegion(game, "ui/populationGeneration"));
			}
			for (int i = 0; i < 2; ++i) {
				speechCloud.icons.add(GraphicUtils.getTextureRegion(game, "ui/defense"));
			}
			break;
		case HOUSE:
			for (int i = 0; i < 5; ++i) {
				speechCloud.icons.add(GraphicUtils.getTextureRegion(game, "ui/populationCapacity"));
			}
			break;
		case FORTRESS:
			for (int i = 0; i < 3; ++i) {
				speechCloud.icons.add(GraphicUtils.getTextureRegion(game, "ui/defense"));
			}
			break;
		case BLACKSMITH:
			for (int i = 0; i < 3; ++i) {
				speechCloud.icons.add(GraphicUtils.getTextureRegion(game, "ui/attack"));
			}
			break;
		case BEACON:
			speechCloud.icons.add(GraphicUtils.getTextureRegion(game, "ui/viewPopulationMovement"));
			break;
		case HOSPITAL:
			for (int i = 0; i < 2; ++i) {
				speechCloud.icons.add(GraphicUtils.getTextureRegion(game, "ui/populationGeneration"));
			}
			break;
		case LABORATORY:
			speechCloud.icons.add(GraphicUtils.getTextureRegion(game, "ui/quarterPopulationGeneration"));
			for (int i = 0; i < 3; ++i) {
				speechCloud.icons.add(GraphicUtils.getTextureRegion(game, "ui/attack"));
			}
			for (int i = 0; i < 3; ++i) {
				speechCloud.icons.add(GraphicUtils.getTextureRegion(game, "ui/defense"));
			}
			break;
		case TAXI_STAND:
			speechCloud.icons.add(GraphicUtils.getTextureRegion(game, "ui/taxiSpeed"));
			break;
		default:
			break;
		}
		return speechCloudEntity;
	}
	
	/**
	 * playerId is captured by the tap handler and decides whether a tapped building counts as the
	 * player's own.
	 */
	public PlayerTurnSubsystem(Koloniigo koloniigo, GameScene screen, GameLogicSystem gameLogic, int playerId) {
		this.game = koloniigo;
		this.gameScene = screen;
		this.gameLogic = gameLogic;
		gestureDetector = new GestureDetector(new GestureDetector.GestureAdapter() {

			@Override
			public boolean tap(float x, float y, int count, int button) {
				// Outside attack mode, any tap first drops the previous selection, so tapping
				// empty ground just deselects; in attack mode the selection is kept as the source.
				if (!attacking) {
					if (selectedEntity != null) {
						deselectBuildings();
					}
				}
				// The camera is updated before unproject so screen coordinates map through its
				// current transform into world coordinates.
				game.getCamera().update();
				Vector3 mousePos = game.getCamera().unproject(new Vector3(x, y, 0));
				// The first building whose bound contains the point handles the tap; the break
				// stops after it, so overlapping bounds never yield two actions.
				for (Entity entity: screen.getEngine().getEntitiesFor(screen.buildingFamily)) {
					BoundComponent bound = boundMapper.get(entity);
					if (bound == null)
						continue;
					if (bound.bound.contains(mousePos.x, mousePos.y)) {
						if (attacking) {
							new Assert(selectedEntity != null, new RuntimeException("No building selected before an attack is launched"));
							// The target is the tapped building; leaveAttackMode then refreshes
							// the buttons, and the source building stays selected.
							gameLogic.sendPopulation(selectedEntity, entity);

							leaveAttackMode();
							break;
						} else {
							selectedEntity = entity;
							currentSpeechCloud = createSpeechCloud(selectedEntity);
							// Only the player's own buildings refresh the attack button; for
							// another owner's building it stays hidden, because the earlier
							// deselect hid it.
							if (ownerMapper.get(entity).owner == playerId) {
								updateAttackButtonState();
							}
							selectedEntity.add(new BuildingSelectedComponent());
						}
						break;
					}
				}
				return true;
			}
			
		});
		keyboardProcessor = new InputAdapter() {

			@Override
			public boolean keyUp(int keycode) {
				// Escape or back steps out in order: leave attack mode, else drop the selection,
				// else open the quit dialog. Every keyUp returns true, so later processors never
				// receive it.
				if (keycode == Keys.A) {
					toggleAttackMode();
				} else if (keycode == Keys.SPACE) {
					endPlayerTurn();
				} else if (keycode == Keys.ESCAPE || keycode == Keys.BACK) {
					if (attacking) {
						leaveAttackMode();
					} else {
						if (selectedEntity != null) {
							deselectBuildings();
						} else {
							showConfirmQuitDialog();
						}
					}
				}
				return true;
			}
			
		};
	}

	@Override
	public void initialize() {
		buildUI();
	}


	@Override
	public void uninitialize() {
		game.getInputMultiplexer().removeProcessor(keyboardProcessor);
		game.getInputMultiplexer().removeProcessor(gestureDetector);
		game.getStage().clear();
	}
	
	/**
	 * Layout: the attack button sits top-left, an empty row that expands vertically pushes the
	 * next-turn button to the bottom-left, and a final expanding cell keeps both on the left. Both
	 * start hidden until a turn or selection shows them.
	 */
	private void buildUI() {
		Table table = new Table();

		game.getStage().addActor(table);
		table.setFillParent(true);
		
		FadeTooltipManager.getInstance().enabled = true;
		// One tooltip is shared by both buttons; each button rewrites its text on an enter event.
		tooltip = new TooltipWithoutMouseMove("", FadeTooltipManager.getInstance(), game.getSkin());
		tooltip.getLabel().setWrap(false);
		tooltip.setInstant(true);
		game.getStage().addListener(tooltip);
		
		attackButton = GUIUtils.createImageButton(game, "ui/attack");
		attackButton.addListener(new EventListener () {

			@Override
			public boolean handle(Event event) {
				// A ChangeEvent is the button click. An enter event only updates the tooltip text
				// and returns false, leaving it unhandled.
				if (event instanceof ChangeListener.ChangeEvent) {
					toggleAttackMode();
					return true;
				} else if (event instanceof InputEvent) {
					if (((InputEvent)event).getType() == InputEvent.Type.enter) {
						tooltip.getLabel().setText(attackLabelString);
					}
				}
				return false;
			}
			
		});
		table.add(attackButton).top().left();
		attackButton.setVisible(false);
		table.row();
		table.add().expandY().row();
		
		nextTurnButton = GUIUtils.createImageButton(game, "ui/nextTurn");
		nextTurnButton.addListener(new EventListener () {
			@Override
			public boolean handle(Event event) {
				if (event instanceof ChangeListener.ChangeEvent) {
					endPlayerTurn();
					return true;
				}  else if (event instanceof InputEvent) {
					if (((InputEvent)event).getType() == InputEvent.Type.enter) {
						tooltip.getLabel().setText("Next turn(Spacebar)");
					}
				}
				return false;
			}
		});
		table.add(nextTurnButton).bottom().left();
		nextTurnButton.setVisible(false);
		table.add().expandX();
		
		// The map's start message, if any, is shown once when the UI is built.
		MapSystem map = gameScene.getEngine().getSystem(MapSystem.class);
		String startMessage = map.getStartMessage();
		if (startMessage != null) {
			showMessage(startMessage);
		}
	}
	
	/**
	 * The next-turn button is shown only outside attack mode. With a selection, the attack icon
	 * and enabled state follow hasEnoughPopulationToSend; without one, the attack button is
	 * hidden.
	 */
	private void updateAttackButtonState() {
		if (!attacking) {
			nextTurnButton.setVisible(true);
		}
		if (selectedEntity != null) {
			attackButton.setVisible(true);
			if (gameLogic.hasEnoughPopulationToSend(selectedEntity)) {
				attackButton.getStyle().imageUp = GUIUtils.getTextureRegionDrawable(game, "ui/attack");
				attackLabelString = "Attack(A)";
				attackButton.setDisabled(false);
			} else {
				attackButton.getStyle().imageUp = GUIUtils.getTextureRegionDrawable(game, "ui/attackCancel");
				attackLabelString = "Cancel Attack(A)";
				attackButton.setDisabled(true);
			}
			tooltip.getLabel().setText(attackLabelString);
		} else {
			attackButton.setVisible(false);
		}
	}

	/**
	 * Repeated calls do nothing while already attacking. The next-turn button is hidden so the
	 * turn cannot end from the button in mid-attack.
	 */
	private void enterAttackMode() {
		if (!attacking) {
			attackButton.getStyle().imageUp = GUIUtils.getTextureRegionDrawable(game, "ui/attackCancel");
			attackLabelString = "Cancel Attack(A)";
			tooltip.getLabel().setText(attackLabelString);
			attacking = true;
			nextTurnButton.setVisible(false);
		}
	}
	
	/**
	 * Always refreshes the buttons, which also shows the next-turn button again; endPlayerTurn
	 * therefore hides the buttons after calling this.
	 */
	private void leaveAttackMode() {
		attacking = false;
		updateAttackButtonState();
	}

	@Override
	public void startTurn() {
		// Each startTurn adds both processors once, and endPlayerTurn removes them.
		gameScene.getEngine().getSystem(TurnSystem.class).isHumanTurn = true;
		game.getInputMultiplexer().addProcessor(gestureDetector);
		game.getInputMultiplexer().addProcessor(keyboardProcessor);
		gameScene.getEngine().getSystem(AnimationSystem.class).startAnimation();
		nextTurnButton.setVisible(true);
	}
	
	/**
	 * Opens a dialog and disables tooltips while it is open. Results: 0 closes and re-enables
	 * tooltips, 1 restarts from the current map data and turn loader, 2 returns to the menu, 3
	 * restarts the level by number, and 4 loads the next level. Every case except 0 switches
	 * screens without re-enabling tooltips.
	 */
	private void showEndGameDialog(Actor dialogContent) {
		FadeTooltipManager.getInstance().hide(tooltip);
		FadeTooltipManager.getInstance().enabled = false;
		Dialog d = new Dialog("", game.getSkin()) {

			@Override
			protected void result(Object object) {
				switch ((Integer)object) {
				case 0:
					FadeTooltipManager.getInstance().enabled = true;
					break;
				case 1: {
						game.getUserSocket().sendMessage(PackageWrapper.pack("jzijux", "joisi\n" + gameScene.getLevel()));
						// Map data and turn loader are read before cleanUp, so the new GameScene
						// is built from this scene's values.
						String oldMapData = gameScene.getEngine().getSystem(MapSystem.class).getCurrentMapData();
						TurnSystem.TurnSubsystemsLoader oldTurnLoader = gameScene.getEngine().getSystem(TurnSystem.class).turnSubsystemsLoader;
						gameScene.cleanUp();
						game.setScreen(new GameScene(game, new GameScene.MapLoader() {

							@Override
							public void loadMap(MapSystem map) {
								map.loadMap(oldMapData);
							}
							
						}, oldTurnLoader));
						break;
					}
				case 2:
					game.getUserSocket().sendMessage(PackageWrapper.pack("jzijux", "jvu\n" + gameScene.getLevel()));
					gameScene.cleanUp();
					game.setScreen(new MenuScreen(game));
					break;
				case 3: 
					game.getUserSocket().sendMessage(PackageWrapper.pack("jzijux", "joisi\n" + gameScene.getLevel()));
					gameScene.cleanUp();
					game.setScreen(new GameScene(game, gameScene.getLevel()));
					break;
				case 4: 
					gameScene.cleanUp();
					game.setScreen(new GameScene(game, gameScene.getLevel()+1));
					break;
				}
			}
		};
		if (dialogContent != null) {
			d.getContentTable().add(dialogContent);
		}
		// Level -1 always gets close, restart-from-map-data and exit. On other levels, for
		// example: a victory before the last level shows only next-level (4); a defeat shows retry
		// (3) and exit (2); the quit dialog, with neither flag set, shows close (0), retry and
		// exit. A victory on the last level shows only exit.
		if (gameScene.getLevel() == -1) {
			d.button(GUIUtils.createImageButton(game, "ui/nextTurn"), 0)
			.button(GUIUtils.createImageButton(game, "ui/retry"), 1)
			.button(GUIUtils.createImageButton(game, "ui/exit"), 2);
		} else {
			if (gameScene.getLevel() != gameScene.getLastLevel()) {
				if (!victory && !defeated) {
					d.button(GUIUtils.createImageButton(game, "ui/nextTurn"), 0);
				}
				if (!victory) {
					d.button(GUIUtils.createImageButton(game, "ui/retry"), 3);
				}
				if (victory) {
					d.button(GUIUtils.createImageButton(game, "ui/nextTurn"), 4);
				} else {
					d.button(GUIUtils.createImageButton(game, "ui/exit"), 2);
				}
			} else {
				if (!victory && !defeated) {
					d.button(GUIUtils.createImageButton(game, "ui/nextTurn"), 0);
				}
				if (!victory) {
					d.button(GUIUtils.createImageButton(game, "ui/retry"), 3);
				}
				d.button(GUIUtils.createImageButton(game, "ui/exit"), 2);
			}
		}
		d.show(game.getStage()).center();
	}
	
	/**
	 * The button result is null, and result ignores it and simply re-enables tooltips. The label
	 * wraps inside a 533-wide cell.
	 */
	private void showMessage(String message) {
		FadeTooltipManager.getInstance().hide(tooltip);
		FadeTooltipManager.getInstance().enabled = false;
		Dialog d = new Dialog("", game.getSkin()) {

			@Override
			protected void result(Object object) {
				FadeTooltipManager.getInstance().enabled = true;
			}
		};
		Label label = new Label(message, game.getSkin());
		label.setWrap(true);
		label.setAlignment(Align.center);
		Cell cell = d.getContentTable().add(label);
		cell.prefWidth(533);
		d.button(GUIUtils.createImageButton(game, "ui/nextTurn"), null)
			.show(game.getStage()).center();
	}
	
	/**
	 * Passing null content with neither victory nor defeated set makes the dialog include the
	 * close button.
	 */
	private void showConfirmQuitDialog() {
		showEndGameDialog(null);
	}
	
	/**
	 * Callers check that selectedEntity is non-null before calling. The speech cloud created with
	 * the selection is removed here too.
	 */
	private void deselectBuildings() {
		selectedEntity.remove(BuildingSelectedComponent.class);
		selectedEntity = null;
		attackButton.setVisible(false);

		gameScene.getEngine().removeEntity(currentSpeechCloud);
	}
	
	@Override
	public void win() {
		// The flag is set before the dialog opens because showEndGameDialog reads it. Reaching the
		// last level unlocks the stored entry.
		victory = true;
		game.getUserSocket().sendMessage(PackageWrapper.pack("jzijux", "yex\n" + gameScene.getLevel()));
		
		if (gameScene.getLevel() == gameScene.getLastLevel()) {
			Storage.getInstance().unlock("finishTutorial");
		}
		showEndGameDialog(new Image(GUIUtils.getTextureRegionDrawable(game, "ui/victory")));
	}

	@Override
	public void lose() {
		defeated = true;
		// Sends a packed message with the level number, as win does, before showing the defeat
		// image.
		game.getUserSocket().sendMessage(PackageWrapper.pack("jzijux", "sy\n" + gameScene.getLevel()));

		showEndGameDialog(new Image(GUIUtils.getTextureRegionDrawable(game, "ui/defeated")));
	}

	private void endPlayerTurn() {
		// Input is detached first, so no tap or key press can act on the turn while it is being
		// torn down.
		game.getInputMultiplexer().removeProcessor(gestureDetector);
		game.getInputMultiplexer().removeProcessor(keyboardProcessor);
		leaveAttackMode();
		if (selectedEntity != null) {
			deselectBuildings();
		}
		attackButton.setVisible(false);
		nextTurnButton.setVisible(false);
		
		// Pending animations are completed so the next player starts from a settled scene.
		gameScene.getEngine().getSystem(AnimationSystem.class).forceCompleteAnimation();
		nextTurnTriggered = true;
	}
	
	@Override
	void preUpdate() {
		// nextPlayer runs once per trigger because the flag is reset right after.
		if (nextTurnTriggered) {
			gameLogic.nextPlayer();
			nextTurnTriggered = false;
		}
		
		// The tooltip table is laid out again on each update so its size follows the latest text.
		tooltip.getTable().invalidate();
		tooltip.getTable().pack();
	}

	private void toggleAttackMode() {
		// Pressing A follows the button: nothing happens while the attack button is hidden or
		// disabled.
		if (!attackButton.isVisible() || attackButton.isDisabled()) {
			return;
		}
		if (!attacking) {
			if (selectedEntity != null) {
				enterAttackMode();
			}
		} else {
			leaveAttackMode();
		}
	}
	
}
