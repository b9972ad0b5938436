/*
 * Plays one computer-controlled player's turn in a single startTurn call. It makes sure each
 * building carries a BuildingSecurityComponent, fills per-turn security forecasts for the next
 * NUM_TURN_EVALUATION turns, then sends population out for attacks and reinforcements. Security is
 * signed from this player's view: positive for its own strength, negative for every other owner's.
 * The three steps must run in that order, since each reads components the previous one writes. The
 * hand-over to the next player is deferred: startTurn only sets a flag that preUpdate consumes on
 * the following update.
 */
package com.dranerel.koloniigo.system;

import com.badlogic.ashley.core.ComponentMapper;
import com.badlogic.ashley.core.Entity;
import com.badlogic.ashley.utils.ImmutableArray;
import com.badlogic.gdx.utils.Array;
import com.dranerel.koloniigo.GameScene;
import com.dranerel.koloniigo.component.BuildingSecurityComponent;
import com.dranerel.koloniigo.component.BuildingTypeComponent;
import com.dranerel.koloniigo.component.OwnerComponent;
import com.dranerel.koloniigo.component.PopulationComponent;
import com.dranerel.koloniigo.component.PopulationMovementComponent;
import com.dranerel.koloniigo.component.PositionComponent;
import com.dranerel.koloniigo.component.TwoEntitiesComponent;
import com.dranerel.koloniigo.struct.PathNode;

import java.util.Comparator;
import java.util.Vector;

public class AITurnSubsystem extends TurnSubsystem {
    /**
     * Population each building keeps back; only the surplus counts as sendable, so population 5
     * gives 3 and population 1 gives 0 through the max with zero.
     */
    public final int UNSENDABLE_POPULATION = 2;
    // added to the score of buildings not owned by this player, so attacks are handled before reinforcements
    public final float ATTACK_PRIORITY = 1000f;

    /**
     * An enemy building whose predicted security rises above this value becomes a target, and one
     * of ours that falls below it needs reinforcement.
     */
    public float judgementSafeVariable = 0; // threshold used when judging a building's predicted security
    /**
     * Each building draws an offset uniformly in [-r/2, r/2), which is added to
     * judgementSafeVariable for that building only.
     */
    public float judgementRandomness = 0; // increase this to make AI make less appropriate decisions
    public float sendPopulationSafeVariable = 0; // increase this to make AI to send more populations during attacks and reinforcements
    /**
     * Width of zero-centred uniform noise added to each target's required transfer.
     */
    public float sendPopulationRandomness = 0;

    /**
     * Set at the end of startTurn and cleared by preUpdate, so nextPlayer runs exactly once per AI
     * turn and outside startTurn.
     */
    private boolean nextTurnTriggered = false;

    private final ComponentMapper<PositionComponent> positionMapper;
    private final ComponentMapper<PopulationComponent> populationMapper;
    private final ComponentMapper<OwnerComponent> ownerMapper;
    private final ComponentMapper<BuildingTypeComponent> buildingTypeMapper;
    private final ComponentMapper<TwoEntitiesComponent> twoEntitiesMapper;
    private final ComponentMapper<PopulationMovementComponent> populationMovementMapper;
    private final ComponentMapper<BuildingSecurityComponent> buildingSecurityMapper;

    private final GameScene gameScene;
    private final GameLogicSystem gameLogic;

    private final int playerId;

    // including the current turn
    // in other words, this evaluates to next <n> turns (including current turn)
    public final int NUM_TURN_EVALUATION;

    public AITurnSubsystem(GameScene gameScene, GameLogicSystem gameLogic, int playerId) {
        this.positionMapper = ComponentMapper.getFor(PositionComponent.class);
        this.populationMapper = ComponentMapper.getFor(PopulationComponent.class);
        this.ownerMapper = ComponentMapper.getFor(OwnerComponent.class);
        this.buildingTypeMapper = ComponentMapper.getFor(BuildingTypeComponent.class);
        this.twoEntitiesMapper = ComponentMapper.getFor(TwoEntitiesComponent.class);
        this.populationMovementMapper = ComponentMapper.getFor(PopulationMovementComponent.class);
        this.buildingSecurityMapper = ComponentMapper.getFor(BuildingSecurityComponent.class);

        this.gameScene = gameScene;
        this.gameLogic = gameLogic;

        this.playerId = playerId;

        // The float result is truncated; for example, with DISTANCE_TRAVEL_PER_TURN 100 and two
        // players this gives 40 turns. Every security vector has this many entries.
        this.NUM_TURN_EVALUATION = (int) (2000f / gameLogic.DISTANCE_TRAVEL_PER_TURN * gameLogic.playerNum);
    }

    /**
     * Adds the component only where it is missing, so existing ones are reused across turns;
     * calculateSecurity reads it without a null check and depends on this running first.
     */
    private void initializeSecurityComponent(ImmutableArray<Entity> buildings) {
        for (Entity entity : buildings) {
            BuildingSecurityComponent buildingSecurityComponent = buildingSecurityMapper.get(entity);

            if (buildingSecurityComponent == null) {
                buildingSecurityComponent = new BuildingSecurityComponent();
                entity.add(buildingSecurityComponent);
            }
        }
    }

    /**
     * Builds each building's forecast in four passes: its own population growth, incoming visible
     * movements, clamping and defense scaling into security, then a one-step look at what every
     * other building within range could send. The result is stored in security (before neighbours)
     * and predictedSecurity (after neighbours), plus the unsigned securityThreat.
     */
    private void calculateSecurity(int playerId, ImmutableArray<Entity> buildings) {
        for (Entity entity : buildings) {
            PopulationComponent population = populationMapper.get(entity);
            OwnerComponent owner = ownerMapper.get(entity);
            BuildingSecurityComponent buildingSecurityComponent = buildingSecurityMapper.get(entity);

            // fill the security array
            buildingSecurityComponent.security = new Vector<>();
            // Own building with population 10 and generation 2 gives 10, 12, 14, ...; any other
            // owner gives -10, -12, -14, ...
            for (int i = 0; i < NUM_TURN_EVALUATION; ++i) {
                buildingSecurityComponent.security.add(((owner.owner == playerId) ? 1 : -1) * (population.population + i * gameLogic.getPopulationGeneration(entity)));
            }
            // Unsigned strength this building could send out: population 10 with attack multiplier
            // 1.5 gives (10 - 2) * 1.5 = 12.
            buildingSecurityComponent.securityThreat = Math.max(population.population - UNSENDABLE_POPULATION, 0) * gameLogic.getAttackMultiplier(entity);
        }

        // iterate through all population movements and merge them into each destination's security array
        ImmutableArray<Entity> populationMovements = gameScene.getEngine().getEntitiesFor(gameScene.populationMovementFamily);
        for (Entity entity : populationMovements) {
            // only movements visible to this player are taken into account
            if (!gameLogic.isVisible(entity, playerId)) continue;

            PopulationComponent populationComponent = populationMapper.get(entity);
            OwnerComponent ownerComponent = ownerMapper.get(entity);
            TwoEntitiesComponent twoEntitiesComponent = twoEntitiesMapper.get(entity);

            BuildingSecurityComponent destinationSecurityComponent = buildingSecurityMapper.get(twoEntitiesComponent.to);

            // Movements landing at or beyond the evaluation horizon have no effect on the vector.
            int arrivalTurn = gameLogic.getDirectArrivalTurn(entity);
            if (arrivalTurn < NUM_TURN_EVALUATION) {
                // The movement is weighted by its source building's attack multiplier, and it
                // counts from the arrival turn onward.
                setSecurityAfterTurn(destinationSecurityComponent.security, arrivalTurn, ((ownerComponent.owner == playerId) ? 1 : -1) * populationComponent.population * gameLogic.getAttackMultiplier(twoEntitiesComponent.from));
            }
        }

        // capping and convert to actual security
        for (Entity entity : buildings) {
            BuildingSecurityComponent buildingSecurityComponent = buildingSecurityMapper.get(entity);
            for (int i = 0; i < NUM_TURN_EVALUATION; ++i) {
                // Clamps to plus or minus the population cap, then scales by the defense
                // multiplier: cap 50, value 63 and multiplier 1.2 give 50 * 1.2 = 60, so the
                // scaled value can exceed the cap.
                buildingSecurityComponent.security.set(i, Math.min(gameLogic.getPopulationCap(entity), Math.max(buildingSecurityComponent.security.get(i), -gameLogic.getPopulationCap(entity))));
                buildingSecurityComponent.security.set(i, buildingSecurityComponent.security.get(i) * gameLogic.getDefenseMultiplier(entity));
            }
        }

        // depth-1 security calculation
        for (Entity entity : buildings) {
            BuildingSecurityComponent buildingSecurityComponent = buildingSecurityMapper.get(entity);
            // predictedSecurity starts as a copy so the neighbour pass below changes only the
            // prediction; doAttackAndReinforcement later subtracts security from it to isolate the
            // neighbours' share.
            buildingSecurityComponent.predictedSecurity = new Vector<>(buildingSecurityComponent.security);
        }

        // Visits each unordered pair once (j > i) and applies influence in both directions inside
        // the loop.
        for (int i = 0; i < buildings.size(); ++i) {
            Entity entity1 = buildings.get(i);
            PopulationComponent population1 = populationMapper.get(entity1);
            OwnerComponent owner1 = ownerMapper.get(entity1);
            BuildingSecurityComponent buildingSecurityComponent1 = buildingSecurityMapper.get(entity1);

            for (int j = i + 1; j < buildings.size(); ++j) {
                Entity entity2 = buildings.get(j);
                PopulationComponent population2 = populationMapper.get(entity2);
                OwnerComponent owner2 = ownerMapper.get(entity2);
                BuildingSecurityComponent buildingSecurityComponent2 = buildingSecurityMapper.get(entity2);

                int turnsToTravel = gameLogic.getTurnsToTravel(entity1, entity2);

                // Pairs too far apart to reach each other within the horizon are ignored.
                if (turnsToTravel >= NUM_TURN_EVALUATION) continue;

                // A building with owner -1 sends no influence.
                if (owner1.owner != -1) {
                    if (owner1.owner == owner2.owner) {
                        // Same owner adds raw sendable population without the attack multiplier; a
                        // different owner adds the sender's securityThreat instead. In both cases
                        // the sign depends on whether the sender belongs to this player.
                        setSecurityAfterTurn(buildingSecurityComponent2.predictedSecurity, turnsToTravel, ((owner1.owner == playerId) ? 1 : -1) * Math.max(population1.population - UNSENDABLE_POPULATION, 0));
                    } else {
                        setSecurityAfterTurn(buildingSecurityComponent2.predictedSecurity, turnsToTravel, ((owner1.owner == playerId) ? 1 : -1) * buildingSecurityComponent1.securityThreat);
                    }
                }

                if (owner2.owner != -1) {
                    if (owner1.owner == owner2.owner) {
                        setSecurityAfterTurn(buildingSecurityComponent1.predictedSecurity, turnsToTravel, ((owner2.owner == playerId) ? 1 : -1) * Math.max(population2.population - UNSENDABLE_POPULATION, 0));
                    } else {
                        setSecurityAfterTurn(buildingSecurityComponent1.predictedSecurity, turnsToTravel, ((owner2.owner == playerId) ? 1 : -1) * buildingSecurityComponent2.securityThreat);
                    }
                }
            }
        }
    }

    /**
     * Picks targets from the predictions, orders them and sends population from our nearest
     * buildings until each target's requirement is met. totalSecurityThreatLeft is a shared budget
     * across all targets and shrinks with every send.
     */
    private void doAttackAndReinforcement(int playerId, ImmutableArray<Entity> buildings) {
        Array<Entity> ourBuildings = new Array<>();
        for (Entity entityOfBuilding : buildings) {
            OwnerComponent ownerComp = ownerMapper.get(entityOfBuilding);
            if (ownerComp.owner == playerId)
                ourBuildings.add(entityOfBuilding);
        }

        Array<Entity> potentialAttackOrReinforceBuildings = new Array<>();
        for (Entity entityOfBuilding : buildings) {
            BuildingSecurityComponent targetSecurity = buildingSecurityMapper.get(entityOfBuilding);
            OwnerComponent ownerComp = ownerMapper.get(entityOfBuilding);

            // NUM_TURN_EVALUATION means no crossing was found in the window; this value also
            // blocks sources during reinforcement.
            targetSecurity.turnOfSecurityToggle = NUM_TURN_EVALUATION; // by default
            float judgementError = (float) (Math.random() * judgementRandomness) - judgementRandomness / 2f;
            // Records only the first crossing turn, so each building is added at most once.
            for (int i = 0; i < targetSecurity.predictedSecurity.size(); ++i) {
                // an enemy building we could take
                // or one of our buildings we could lose
                if ((ownerComp.owner != playerId && targetSecurity.predictedSecurity.get(i) > judgementSafeVariable + judgementError) ||
                        (ownerComp.owner == playerId && targetSecurity.predictedSecurity.get(i) < judgementSafeVariable + judgementError)) {
                    targetSecurity.turnOfSecurityToggle = i;
                    potentialAttackOrReinforceBuildings.add(entityOfBuilding);
                    break;
                }
            }
        }

        // sort the buildings
        potentialAttackOrReinforceBuildings.sort(new Comparator<Entity>() {
            @Override
            public int compare(Entity e1, Entity e2) {
                OwnerComponent o1 = ownerMapper.get(e1);
                BuildingSecurityComponent b1 = buildingSecurityMapper.get(e1);
                OwnerComponent o2 = ownerMapper.get(e2);
                BuildingSecurityComponent b2 = buildingSecurityMapper.get(e2);
                // Generation multiplier divided by turns until the crossing, plus 1000 for
                // buildings not owned by this player; multiplier 2 at turn 4 gives 0.5 for ours
                // and 1000.5 for an enemy's, so every attack sorts ahead of every reinforcement.
                float priority1 = gameLogic.getPopulationGenerationMultiplier(e1) / b1.turnOfSecurityToggle + (o1.owner == playerId ? 0 : ATTACK_PRIORITY);
                float priority2 = gameLogic.getPopulationGenerationMultiplier(e2) / b2.turnOfSecurityToggle + (o2.owner == playerId ? 0 : ATTACK_PRIORITY);
                // makes the list sorted in descending order
                return (int) Math.signum(priority2 - priority1);
            }
        });

        // Sum of the sendable strength of all our buildings, used as the budget checked against
        // each target.
        float totalSecurityThreatLeft = 0;
        for (Entity entityOfBuilding : ourBuildings) {
            BuildingSecurityComponent sourceSecurity = buildingSecurityMapper.get(entityOfBuilding);
            totalSecurityThreatLeft += sourceSecurity.securityThreat;
        }

        outer:
        for (Entity entityOfBuildingTarget : potentialAttackOrReinforceBuildings) {
            BuildingSecurityComponent targetSecurity = buildingSecurityMapper.get(entityOfBuildingTarget);
            OwnerComponent ownerComp = ownerMapper.get(entityOfBuildingTarget);
            PopulationComponent population = populationMapper.get(entityOfBuildingTarget);

            boolean attack = ownerComp.owner != playerId;

            float securityTransferRequired;
            if (attack) {
                // For an attack, the requirement is the neighbours' share at the crossing turn:
                // predicted 5 and security -20 give 25.
                securityTransferRequired = targetSecurity.predictedSecurity.get(targetSecurity.turnOfSecurityToggle) - targetSecurity.security.get(targetSecurity.turnOfSecurityToggle);
            } else {
                // For a reinforcement, the requirement is the deficit at the crossing turn:
                // predicted -8 gives 8.
                securityTransferRequired = -targetSecurity.predictedSecurity.get(targetSecurity.turnOfSecurityToggle);
            }

            // random error
            securityTransferRequired += sendPopulationSafeVariable + Math.random() * sendPopulationRandomness - sendPopulationRandomness / 2f;

            // Targets the remaining budget cannot cover are skipped, but later, cheaper targets
            // are still tried.
            if (totalSecurityThreatLeft < securityTransferRequired) {
                continue;
            }

            // A building of ours that is already at its population cap cannot take reinforcements.
            if (!attack && population.population == gameLogic.getPopulationCap(entityOfBuildingTarget)) {
                continue;
            }

            // Re-sorted for every target so that the closest sources send first.
            ourBuildings.sort(new Comparator<Entity>() {
                @Override
                public int compare(Entity e1, Entity e2) {
                    // make the list sorted in ascending order in terms of the number of turns to travel
                    return (int) Math.signum(gameLogic.getTurnsToTravel(e1, entityOfBuildingTarget) - gameLogic.getTurnsToTravel(e2, entityOfBuildingTarget));
                }
            });

            for (Entity entityOfBuildingSource : ourBuildings) {
                if (entityOfBuildingSource == entityOfBuildingTarget)
                    continue;
                BuildingSecurityComponent sourceSecurity = buildingSecurityMapper.get(entityOfBuildingSource);

                // When reinforcing, a source whose own crossing comes earlier than the target's is
                // left alone.
                if (!attack && sourceSecurity.turnOfSecurityToggle < targetSecurity.turnOfSecurityToggle)
                    continue;

                PopulationComponent sourcePopulation = populationMapper.get(entityOfBuildingSource);

                // Snapshot before sending from this source; deltaFrom is measured from it, so it
                // is cumulative across the sends below.
                float oldSecurity = sourceSecurity.securityThreat;
                // Population goes to the second node of the shortest path rather than straight to
                // the target.
                PathNode pathNode = gameLogic.getShortestPath(entityOfBuildingSource, entityOfBuildingTarget).get(1);
                float deltaFrom = 0;
                // Keeps sending while sendPopulation succeeds; the source's threat is recomputed
                // from its current population after each call.
                while (gameLogic.sendPopulation(entityOfBuildingSource, pathNode.building)) {
                    float securityBeforeSend = sourceSecurity.securityThreat;
                    sourceSecurity.securityThreat = Math.max(sourcePopulation.population - UNSENDABLE_POPULATION, 0) * gameLogic.getAttackMultiplier(entityOfBuildingSource);

                    // Removes from the shared budget only what this single send took.
                    totalSecurityThreatLeft -= (securityBeforeSend - sourceSecurity.securityThreat);

                    // Reinforcements convert the threat drop into defense units: a drop of 6 with
                    // defense 1.5 and attack 1.2 gives 7.5.
                    deltaFrom = attack ? (oldSecurity - sourceSecurity.securityThreat) : (oldSecurity - sourceSecurity.securityThreat) * gameLogic.getDefenseMultiplier(entityOfBuildingSource) / gameLogic.getAttackMultiplier(entityOfBuildingSource);
                    // Once this source alone covers the rest of the requirement, the remaining
                    // sources are skipped and the next target starts.
                    if (deltaFrom > securityTransferRequired) {
                        continue outer;
                    }
                }
                // What this source sent counts toward the target, so the next source sends only the rest.
                securityTransferRequired -= deltaFrom;
            }
        }
    }

    /**
     * Runs the three AI steps in order: components first, then forecasts, then sending. The turn
     * is then marked finished, to be handed over in preUpdate.
     */
    @Override
    void startTurn() {
        // disable user input since this is an AI turn
        gameScene.getEngine().getSystem(TurnSystem.class).isHumanTurn = false;

        ImmutableArray<Entity> buildings = gameScene.getEngine().getEntitiesFor(gameScene.buildingFamily);

        initializeSecurityComponent(buildings);
        calculateSecurity(playerId, buildings);
        doAttackAndReinforcement(playerId, buildings);

        nextTurnTriggered = true;
    }

    /**
     * Moves play to the next player on the update after startTurn has run.
     */
    @Override
    void preUpdate() {
        if (nextTurnTriggered) {
            // finish AI's turn and move to the next player
            gameLogic.nextPlayer();
            nextTurnTriggered = false;
        }
    }

    /**
     * Adds delta to every entry from turn to the end, so a change lasts for the rest of the
     * horizon; with [1, 1, 1], turn 1 and delta 2 the result is [1, 3, 3], and a turn at or past
     * the size changes nothing.
     */
    private void setSecurityAfterTurn(Vector<Float> security, int turn, float delta) {
        for (int i = turn; i < security.size(); ++i) {
            security.set(i, security.get(i) + delta);
        }
    }
}
