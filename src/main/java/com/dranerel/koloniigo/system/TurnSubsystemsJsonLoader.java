/*
 * Parses a JSON string in the constructor and reads its integer version. Later it turns each entry
 * of the players array into a turn subsystem appended to the given vector. Entries with human set
 * to true become PlayerTurnSubsystem; the rest become AITurnSubsystem with four tuning values read
 * from the entry.
 */
package com.dranerel.koloniigo.system;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.dranerel.koloniigo.GameScene;
import com.dranerel.koloniigo.Koloniigo;

import java.util.Vector;

public class TurnSubsystemsJsonLoader implements TurnSystem.TurnSubsystemsLoader {
    final Json json = new Json();
    final JsonValue root;
    final int fileVersion;
    final Koloniigo game;

    public TurnSubsystemsJsonLoader(Koloniigo game, String jsonStr) {
        JsonReader jsonReader = new JsonReader();
        root = jsonReader.parse(jsonStr);
        fileVersion = json.readValue(Integer.class, root.get("version"));
        this.game = game;
    }

    @Override
    public void loadTurnSubsystems(Vector<TurnSubsystem> turnSubsystems, GameScene gameScene, GameLogicSystem gameLogic) {
        // Player ids are the vector's size at each append, so they follow array order, counting up
        // from the vector's starting size.
        for (JsonValue jsonValue : root.get("players")) {
            TurnSubsystem turnSubsystem;
            // The value is unboxed directly, so every player entry needs a human value.
            Boolean isHumanPlayer = json.readValue(Boolean.class, jsonValue.get("human"));
            if (isHumanPlayer) {
                turnSubsystem = new PlayerTurnSubsystem(game, gameScene, gameLogic, turnSubsystems.size());
            } else {
                AITurnSubsystem aiTurnSubsystem = new AITurnSubsystem(gameScene, gameLogic, turnSubsystems.size());
                // A missing tuning key falls back to 0.0.
                aiTurnSubsystem.judgementSafeVariable = json.readValue(Float.class, null, 0.0f, jsonValue.get("judgementSafeVariable"));
                aiTurnSubsystem.judgementRandomness = json.readValue(Float.class, null, 0.0f, jsonValue.get("judgementRandomness"));
                aiTurnSubsystem.sendPopulationSafeVariable = json.readValue(Float.class, null, 0.0f, jsonValue.get("sendPopulationSafeVariable"));
                aiTurnSubsystem.sendPopulationRandomness = json.readValue(Float.class, null, 0.0f, jsonValue.get("sendPopulationRandomness"));
                turnSubsystem = aiTurnSubsystem;
            }
            turnSubsystems.add(turnSubsystem);
        }
    }
}
