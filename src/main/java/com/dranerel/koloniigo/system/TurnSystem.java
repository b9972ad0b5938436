/*
 * Builds one TurnSubsystem per player through the supplied loader during construction and reports
 * the count to GameLogicSystem. It also installs a TurnListener there that forwards each turn
 * event to the subsystem at index playerId. The subsystems are initialized when this system joins
 * an engine and uninitialized when it leaves, in vector order.
 */
package com.dranerel.koloniigo.system;

import com.badlogic.ashley.core.Engine;
import com.badlogic.ashley.core.EntitySystem;
import com.dranerel.koloniigo.GameScene;
import com.dranerel.koloniigo.Koloniigo;

import java.util.Vector;

// 턴 이벤트를 각 플레이어의 TurnSubsystem에 전달한다.
public class TurnSystem extends EntitySystem {
    final Vector<TurnSubsystem> turnSubsystems = new Vector<>();
    public boolean isHumanTurn = false;
    public final TurnSubsystemsLoader turnSubsystemsLoader;

    public TurnSystem(Koloniigo koloniigo, GameScene gameScene, GameLogicSystem gameLogic, TurnSubsystemsLoader turnSubsystemsLoader) {
        super(Integer.MAX_VALUE - 2);
        this.turnSubsystemsLoader = turnSubsystemsLoader;
        // turnSubsystems loading
        turnSubsystemsLoader.loadTurnSubsystems(turnSubsystems, gameScene, gameLogic);
        // Called after loading, so the count covers every loaded player.
        gameLogic.postSetupPlayer(turnSubsystems.size());

        // add listener to gameLogic
        gameLogic.turnListener = new GameLogicSystem.TurnListener() {
            @Override
            public void turnBegin(int playerId) {
                // Each callback indexes the vector directly, so playerId must lie between 0 and
                // the player count minus one, or Vector.get throws.
                turnSubsystems.get(playerId).startTurn();
            }

            @Override
            public void win(int playerId) {
                turnSubsystems.get(playerId).win();
            }

            @Override
            public void lose(int playerId) {
                turnSubsystems.get(playerId).lose();
            }

            @Override
            public void preUpdate(int playerId) {
                turnSubsystems.get(playerId).preUpdate();
            }
        };
    }

    @Override
    public void addedToEngine(Engine engine) {
        for (TurnSubsystem ts : turnSubsystems) {
            ts.initialize();
        }
    }

    @Override
    public void removedFromEngine(Engine engine) {
        for (TurnSubsystem ts : turnSubsystems) {
            ts.uninitialize();
        }
    }

    /**
     * Implementations append subsystems to the given vector, and their positions in it serve as
     * player ids.
     */
    public interface TurnSubsystemsLoader {
        void loadTurnSubsystems(Vector<TurnSubsystem> turnSubsystems, GameScene gameScene, GameLogicSystem gameLogic);
    }
}
