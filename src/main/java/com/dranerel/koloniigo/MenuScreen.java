/*
 * Builds the main menu on the shared stage: a title image, a row of three image buttons with
 * captions and a small label. render only clears the background; Koloniigo draws the stage on top.
 * Tutorial opens GameScene level 0, and Random first sends a socket message. Random then builds a
 * GameScene with inline loaders that randomise the map generator and fill the turn order with one
 * player followed by AIs. Networked only sends a socket message.
 */
package com.dranerel.koloniigo;

import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.dranerel.koloniigo.system.AITurnSubsystem;
import com.dranerel.koloniigo.system.GameLogicSystem;
import com.dranerel.koloniigo.system.MapGenerator;
import com.dranerel.koloniigo.system.MapSystem;
import com.dranerel.koloniigo.system.PlayerTurnSubsystem;
import com.dranerel.koloniigo.system.TurnSubsystem;
import com.dranerel.koloniigo.system.TurnSystem;
import com.dranerel.koloniigo.utils.GUIUtils;
import com.dranerel.koloniigo.utils.RainbowBackground;
import com.dranerel.koloniigo.websocket.PackageWrapper;

import java.util.Vector;

public class MenuScreen extends ScreenAdapter {
	final String COPYRIGHT_MESSAGE = "Copyright (c) 2015 Jane Doe, all rights reserved.";
	Koloniigo game;
	
	Table lowerTable;
	
	public MenuScreen(Koloniigo koloniigo) {
		this.game = koloniigo;
		// The stage is shared between screens, so the previous screen's actors are removed first.
		game.getStage().clear();
		
		Table table = new Table(game.getSkin());
		game.getStage().addActor(table);
		table.setFillParent(true);
		
		Image titleImage = new Image(GUIUtils.getTextureRegionDrawable(game, "ui/title"));
		table.add(titleImage);
		table.row();
		
		lowerTable = new Table();
		
		Button playTutorialButton = GUIUtils.createImageButton(game, "ui/playTutorial");
		playTutorialButton.addListener(new ChangeListener() {
			
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				game.setScreen(new GameScene(game, 0));
			}
		});
		lowerTable.add(GUIUtils.addTextBelow(game, playTutorialButton, "Tutorial")).padRight(50);
		
		Button playRandomButton = GUIUtils.createImageButton(game, "ui/playRandom");
		playRandomButton.addListener(new ChangeListener() {

			@Override
			public void changed(ChangeEvent event, Actor actor) {
				game.getUserSocket().sendMessage(PackageWrapper.pack("jzijux", "wan\nczigei"));
				
				game.setScreen(new GameScene(game, new GameScene.MapLoader() {
					
					@Override
					public void loadMap(MapSystem map) {
						MapGenerator mapGenerator = new MapGenerator(map);
						
						// Randomize properties
						mapGenerator.mapPlayerNum = (int)(Math.random() * 3 + 2);
						if (Math.random() < 0.3)
							mapGenerator.cornerOrigins = false;
						
						// One draw picks the size: below 0.1 scales by 1.5 (10%), below 0.5 by 0.7
						// (40%), otherwise the default size (50%).
						double worldSizeDecider = Math.random();
						if (worldSizeDecider < 0.1) { // Large
							mapGenerator.worldBound.width *= 1.5f;
							mapGenerator.worldBound.height *= 1.5f;
						} else if (worldSizeDecider < 0.5) { // Tiny
							mapGenerator.worldBound.width *= 0.7;
							mapGenerator.worldBound.height *= 0.7;
						}
						
						map.generateRandomLevel(mapGenerator);
					}
				}, new TurnSystem.TurnSubsystemsLoader() {
					
					@Override
					public void loadTurnSubsystems(Vector<TurnSubsystem> turnSubsystems, GameScene gameScene, GameLogicSystem gameLogic) {
						// Each subsystem takes the list size as its index, so indexes match the
						// order of addition.
						turnSubsystems.add(new PlayerTurnSubsystem(game, gameScene, gameLogic, turnSubsystems.size()));
						// Looks GameLogicSystem up through the engine, so it must already be
						// registered; GameScene adds it before building TurnSystem.
						int playerNum = gameScene.getEngine().getSystem(GameLogicSystem.class).getPlayerNum();
						// Starts at the current list size, so one AI fills each remaining seat.
						// For example, 3 players and one human give 2 AIs.
						for (int i = turnSubsystems.size(); i < playerNum; i ++) {
							AITurnSubsystem ai = new AITurnSubsystem(gameScene, gameLogic, turnSubsystems.size());
							// One draw per AI: 20% and 20% for the first two profiles, 30% for the
							// third, and the remaining 30% keep AITurnSubsystem defaults.
							double aiDecider = Math.random();
							if (aiDecider < 0.2) { // Filthy rich
								ai.sendPopulationSafeVariable = -3f;
								ai.sendPopulationRandomness = 2f;
							} else if (aiDecider < 0.4) { // Almost filthy rich
								ai.sendPopulationSafeVariable = 1f;
								ai.sendPopulationRandomness = 3f;
							} else if (aiDecider < 0.7) { // Probably dumb
								ai.judgementRandomness = 10f;
								ai.sendPopulationRandomness = 5f;
							}
							turnSubsystems.add(ai);
						}
					}
				}));
			}
		});
		lowerTable.add(GUIUtils.addTextBelow(game, GUIUtils.padLockStack(game, playRandomButton, "finishTutorial"), "Random")).padRight(50);
		
		Button playNetworkedButton = GUIUtils.createImageButton(game, "ui/playNetworked");
		playNetworkedButton.addListener(new ChangeListener() {

			@Override
			public void changed(ChangeEvent event, Actor actor) {
				// Unlike the other buttons, this one does not change the screen here.
				game.getUserSocket().sendMessage(PackageWrapper.pack("jzijux", "wan\nmoxlok"));
			}
		});
		lowerTable.add(GUIUtils.addTextBelow(game, GUIUtils.padLockStack(game, playNetworkedButton, "finishTutorial"), "Networked"));
		
		table.add(lowerTable);
		table.row();
		
		Label copyrightMessage = new Label(COPYRIGHT_MESSAGE, game.getSkin());
		copyrightMessage.setFontScale(0.5f);
		table.add(copyrightMessage).bottom();
	}
	@Override
	public void render(float delta) {
		RainbowBackground.glClear();
	}
}
