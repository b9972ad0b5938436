/*
 * Runs the turn-based rules on top of the Ashley engine. Buildings grow population each turn, a
 * player sends a third of a building's population to another building as a movement entity, and an
 * arrival either reinforces a friendly target or attacks an enemy one. postBuildLevel must run
 * first, because it allocates the per-player arrays and collects the taxi stands that later calls
 * read. nextPlayer resolves a whole turn through nextTurn: movement, generation, beacon
 * recomputation, then defeat and win checks. Only after that does it advance currentTurnOwner.
 * GameEventListener receives before and after population snapshots for each change.
 */
package com.dranerel.koloniigo.system;

import com.badlogic.ashley.core.ComponentMapper;
import com.badlogic.ashley.core.Entity;
import com.badlogic.ashley.core.EntitySystem;
import com.badlogic.ashley.core.PooledEngine;
import com.dranerel.koloniigo.GameScene;
import com.dranerel.koloniigo.Koloniigo;
import com.dranerel.koloniigo.component.BoundComponent;
import com.dranerel.koloniigo.component.BuildingTypeComponent;
import com.dranerel.koloniigo.component.BuildingTypeComponent.Type;
import com.dranerel.koloniigo.component.ColorComponent;
import com.dranerel.koloniigo.component.OwnerComponent;
import com.dranerel.koloniigo.component.PopulationComponent;
import com.dranerel.koloniigo.component.PopulationMovementComponent;
import com.dranerel.koloniigo.component.PositionComponent;
import com.dranerel.koloniigo.component.PreremoveComponent;
import com.dranerel.koloniigo.component.TwoEntitiesComponent;
import com.dranerel.koloniigo.struct.PathNode;
import com.dranerel.koloniigo.utils.Assert;

import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class GameLogicSystem extends EntitySystem implements ExtraUpdatable {

	/**
	 * nextTurn runs once per player change and adds this value divided by playerNum. So a full
	 * round of all players moves a movement by 200 units; with 2 players, each nextTurn adds 100.
	 */
	public final float DISTANCE_TRAVEL_PER_TURN = 200;
	/**
	 * Applied after generation and after an enemy arrival. A HOUSE gets 100 * 5 = 500.
	 */
	public final float POPULATION_CAP = 100;
	public final float HOUSE_POPULATION_CAP_MULTIPLIER = 5;

	/**
	 * getPopulationGeneration divides the base by playerNum and multiplies by 4 when the building
	 * is owned, then by the type multiplier. Example with 2 players and an owned capital: 2 / 2 *
	 * 4 * 2 = 8 per nextTurn.
	 */
	public final float POPULATION_GENERATION_BASE = 2;
	public final float OWNED_BUILDING_POPULATION_GENERATION_MULTIPLIER = 4;
	public final float CAPITAL_POPULATION_GENERATION_MULTIPLIER = 2;
	public final float HOSPITAL_POPULATION_GENERATION_MULTIPLIER = 2;
	public final float LABORATORY_POPULATION_GENERATION_MULTIPLIER = 0.25f;
	/**
	 * In combat the sender's population is scaled by the source building's attack multiplier
	 * divided by the target building's defense multiplier.
	 */
	public final float BLACKSMITH_ATTACK_MULTIPLIER = 3;
	public final float LABORATORY_ATTACK_MULTIPLIER = 3;
	public final float FORTRESS_DEFENSE_MULTIPLIER = 3;
	public final float LABORATORY_DEFENSE_MULTIPLIER = 3;
	public final float CAPITAL_DEFENSE_MULTIPLIER = 2;

	private final ComponentMapper<PositionComponent> positionMapper = ComponentMapper.getFor(PositionComponent.class);
	private final ComponentMapper<PopulationComponent> populationMapper = ComponentMapper
			.getFor(PopulationComponent.class);
	private final ComponentMapper<OwnerComponent> ownerMapper = ComponentMapper.getFor(OwnerComponent.class);
	private final ComponentMapper<BuildingTypeComponent> buildingTypeMapper = ComponentMapper
			.getFor(BuildingTypeComponent.class);
	private final ComponentMapper<TwoEntitiesComponent> twoEntitiesMapper = ComponentMapper
			.getFor(TwoEntitiesComponent.class);
	private final ComponentMapper<PopulationMovementComponent> populationMovementMapper = ComponentMapper
			.getFor(PopulationMovementComponent.class);
	private ComponentMapper<PreremoveComponent> preremoveMapper = ComponentMapper.getFor(PreremoveComponent.class);

	/**
	 * Set from the level by postBuildLevel; postSetupPlayer may then replace it. The arrays keep
	 * the level's size, so ids below the new count still index them.
	 */
	int playerNum;
	/**
	 * Indexed by player id and rebuilt from scratch by calculateBeacon. It grants full visibility
	 * in isVisible.
	 */
	private boolean[] haveBeacon;
	/**
	 * Once set, a flag is never cleared, so lose fires at most once per player.
	 */
	private boolean[] gotDefeated;
	private boolean gameOver;
	private int currentTurnOwner;

	/**
	 * Collected once in postBuildLevel. Owners of the stands are still read live in
	 * getShortestPath.
	 */
	private Vector<Entity> taxiStands;

	private final Koloniigo game;
	private final GameScene gameScene;
	TurnListener turnListener;

	/**
	 * Optional; every notification to it is guarded by a null check.
	 */
	GameEventListener gameEventListener = null;

	/**
	 * Constructs a GameLogicSystem
	 * 
	 * @param game      the game to play with
	 * @param gameScene the game scene to play with
	 */
	public GameLogicSystem(Koloniigo game, GameScene gameScene) {
		super();
		this.game = game;
		this.gameScene = gameScene;
	}

	@Override
	public void preUpdate() {
		if (turnListener != null)
			turnListener.preUpdate(currentTurnOwner);
	}

	@Override
	public void postUpdate() {
	}

	/**
	 * Resets turn and game-over state for a freshly built level. calculateBeacon must follow the
	 * array allocation because it loops over haveBeacon.length and writes into it.
	 */
	void postBuildLevel(int playerNum) {
		currentTurnOwner = 0;
		this.playerNum = playerNum;
		haveBeacon = new boolean[playerNum];
		gotDefeated = new boolean[playerNum];
		gameOver = false;

		calculateBeacon();

		taxiStands = new Vector<Entity>();
		for (Entity entity : gameScene.getEngine().getEntitiesFor(gameScene.buildingFamily)) {

			BuildingTypeComponent buildingType = buildingTypeMapper.get(entity);

			if (buildingType.type == Type.TAXI_STAND) {
				taxiStands.add(entity);
			}
		}
	}

	public void postSetupPlayer(int playerNum) {
		new Assert(playerNum <= this.playerNum, new IllegalArgumentException("This map doesn't support that many players"));
		this.playerNum = playerNum;

		for (Entity entity : gameScene.getEngine().getEntitiesFor(gameScene.buildingFamily)) {
			OwnerComponent owner = ownerMapper.get(entity);

			// Buildings owned by ids the chosen player count no longer covers become unowned. For
			// example, with 3 players on a 4-player map, owner 3 becomes -1.
			if(owner.owner >= playerNum)
			{
				owner.owner = -1;
			}
		}
	}

	/**
	 * Resolves the effects of a turn, in order: arrivals, then generation, then beacons, then
	 * survival and win checks. Generation after arrivals means its cap also bounds reinforced
	 * populations.
	 */
	private void nextTurn() {
		new Assert(!gameScene.isUpdating(), new RuntimeException("This function can't be called while the engine is updating"));

		// Population movement
		for (Entity entity : gameScene.getEngine().getEntities()) {
			if (gameScene.populationMovementFamily.matches(entity)) {
				PopulationMovementComponent populationMovement = populationMovementMapper.get(entity);
				PopulationComponent population = populationMapper.get(entity);
				OwnerComponent owner = ownerMapper.get(entity);
				TwoEntitiesComponent twoEntities = twoEntitiesMapper.get(entity);

				BuildingTypeComponent fromBuildingType = buildingTypeMapper.get(twoEntities.from);
				BuildingTypeComponent toBuildingType = buildingTypeMapper.get(twoEntities.to);

				OwnerComponent toOwner = ownerMapper.get(twoEntities.to);

				PopulationComponent toPopulation = populationMapper.get(twoEntities.to);

				// A hop between two taxi stands arrives in the same nextTurn it is first
				// processed.
				if (fromBuildingType.type == Type.TAXI_STAND && toBuildingType.type == Type.TAXI_STAND)
					populationMovement.distanceTravelled = populationMovement.distance;
				else
					populationMovement.distanceTravelled += DISTANCE_TRAVEL_PER_TURN / playerNum;

				if (populationMovement.distanceTravelled >= populationMovement.distance) {
					// Clamped so distanceTravelled never exceeds distance.
					populationMovement.distanceTravelled = populationMovement.distance;

					// Snapshots are taken before any mutation so the listener sees the values from
					// before the arrival.
					PopulationComponent oldPopulationClone = new PopulationComponent(population.population);

					PopulationComponent oldToPopulationClone = new PopulationComponent(toPopulation.population);

					// Reinforcement is not capped here; the generation pass later in this call
					// applies the cap.
					if (owner.owner == toOwner.owner) {
						toPopulation.population += population.population;
					} else {
						// Example: from a BLACKSMITH (attack 3) to a plain building gives a
						// multiplier of 3. 10 attackers against 25 defenders: 30 > 25, so 10 - 25
						// / 3 ≈ 1.67 survive and the building changes owner. 5 attackers: 15 ≤ 25,
						// so 25 - 15 = 10 defenders remain.
						float attackMultiplier = 1;
						attackMultiplier *= getAttackMultiplier(twoEntities.from);
						attackMultiplier /= getDefenseMultiplier(twoEntities.to);

						if (population.population * attackMultiplier > toPopulation.population) {
							// Survivors are counted in attacker units, so the defenders are
							// converted by dividing by the multiplier. A ratio of exactly equal
							// strength falls to the else branch and leaves 0 defenders under the
							// old owner.
							toPopulation.population = population.population - (toPopulation.population / attackMultiplier);
							toOwner.owner = owner.owner;
						} else {
							toPopulation.population -= population.population * attackMultiplier;
						}

						toPopulation.population = Math.min(toPopulation.population, getPopulationCap(twoEntities.to));
					}

					if (gameEventListener != null) {
						// The movement itself is reported as dropping to zero population, since it
						// ceases to exist.
						gameEventListener.populationArrived(entity, oldPopulationClone,
								new PopulationComponent(0));
						gameEventListener.populationArrivedTo(twoEntities.to, oldToPopulationClone,
								new PopulationComponent(toPopulation.population));
					}

					// The movement is tagged rather than removed here. The survival check below
					// ignores tagged entities, so troops that have just landed do not keep their
					// owner alive.
					entity.add(new PreremoveComponent());
				}
			}
		}

		// population generation
		for (Entity entity : gameScene.getEngine().getEntitiesFor(gameScene.buildingFamily)) {
			PopulationComponent population = populationMapper.get(entity);
			
			PopulationComponent oldPopulationClone = new PopulationComponent(population.population);

			population.population += getPopulationGeneration(entity);
			population.population = Math.min(population.population, getPopulationCap(entity));

			if (gameEventListener != null) {
				gameEventListener.populationGenerated(entity, oldPopulationClone,
						new PopulationComponent(population.population));
			}
		}

		// Captures above may have moved a BEACON to another owner, so the flags are recomputed
		// before any visibility query.
		calculateBeacon();

		// After a win, later turns still move and grow population but no longer report defeats or
		// wins.
		if (gameOver)
			return;

		// A player survives while owning any untagged entity. That includes a movement still in
		// flight, not only a building.
		boolean[] stillSurvive = new boolean[playerNum];
		for (Entity entity : gameScene.getEngine().getEntities()) {
			OwnerComponent owner = ownerMapper.get(entity);

			if (preremoveMapper.get(entity) == null && owner != null && owner.owner != -1) {
				stillSurvive[owner.owner] = true;
			}
		}
		for (int i = 0; i < playerNum; i++) {
			if (!gotDefeated[i] && !stillSurvive[i]) {
				gotDefeated[i] = true;
				if (turnListener != null)
					turnListener.lose(i);
			}
		}

		// Win case
		int defeateds = 0, potentialWinner = 0;
		for (int i = 0; i < playerNum; i++) {
			if (gotDefeated[i])
				defeateds++;
			else
				potentialWinner = i;
		}

		new Assert(defeateds >= 0 && defeateds < playerNum,
				new RuntimeException("This map doesn't support that many players"));
		// Example with 3 players: once two are defeated, defeateds == 2 == playerNum - 1, and the
		// remaining player wins.
		if (defeateds == playerNum - 1) {
			if (turnListener != null)
				turnListener.win(potentialWinner);

			gameOver = true;
		}
	}

	/**
	 * Announces the opening turn; currentTurnOwner is 0 after postBuildLevel.
	 */
	public void startGame() {
		turnListener.turnBegin(currentTurnOwner);
	}

	/**
	 * The turn is resolved before the owner changes. The id then wraps: with 3 players, 2 goes
	 * back to 0.
	 */
	public void nextPlayer() {
		nextTurn();
		currentTurnOwner++;
		if (currentTurnOwner >= playerNum)
			currentTurnOwner = 0;
		turnListener.turnBegin(currentTurnOwner);
	}

	/**
	 * All flags are cleared first, so a player who lost their last BEACON loses the flag. Unowned
	 * beacons are skipped, so index -1 is never written.
	 */
	public void calculateBeacon() {
		for (int i = 0; i < haveBeacon.length; i++) {
			haveBeacon[i] = false;
		}

		for (Entity building : gameScene.getEngine().getEntitiesFor(gameScene.buildingFamily)) {
			BuildingTypeComponent buildingType = buildingTypeMapper.get(building);
			OwnerComponent owner = ownerMapper.get(building);

			if (owner.owner != -1 && buildingType.type == Type.BEACON) {
				haveBeacon[owner.owner] = true;
			}
		}
	}

	/**
	 * Sends a third of population from a building to another to begin movement. The
	 * specified buildings must be different.<br>
	 * <br>
	 * This method can be called only if the engine is not updating, otherwise it
	 * will throw a {@link RuntimeException}.
	 * 
	 * @param from  the building to send population from
	 * @param to    the building to send population to
	 * @return whether the movement is successfully initiated. Possible reasons for
	 *         this to return {@code false} may include:<br>
	 *         <ul>
	 *         <li>the {@code from} and the {@code to} building are the
	 *         same</li>
	 *         <li>the {@code from} building doesn't contain at least 1 (one)
	 *         population</li>
	 *         </ul>
	 * @throws RuntimeException         if the engine is updating
	 * @throws IllegalArgumentException (may not be checked at runtime)<br>
	 *                                  if:<br>
	 *                                  <ul>
	 *                                  <li>the {@code from} building does not have
	 *                                  an owner, or the owner isn't the one who is
	 *                                  having their turn</li>
	 *                                  <li>either one of the {@code from} or
	 *                                  {@code to} entity is not a building</li>
	 *                                  </ul>
	 */
	public boolean sendPopulation(Entity from, Entity to) {
		new Assert(!gameScene.isUpdating(), new RuntimeException("This function can't be called while the engine is updating"));

		if (from == to)
			return false;
		if (!hasEnoughPopulationToSend(from))
			return false;

		new Assert(gameScene.buildingFamily.matches(from),
				new IllegalArgumentException("The from argument isn't a building"));
		new Assert(gameScene.buildingFamily.matches(to),
				new IllegalArgumentException("The to argument isn't a building"));
		new Assert(ownerMapper.get(from).owner == currentTurnOwner,
				new IllegalArgumentException("The building isn't under the control of the current player"));

		// The cast truncates. A building with 10 population sends 3 and keeps 7.
		// hasEnoughPopulationToSend guarantees at least 3 population, so at least 1 is sent.
		int populationToSend = (int) (populationMapper.get(from).population / 3);

		PopulationComponent fromPopulationComponent = populationMapper.get(from);
		PopulationComponent oldFromPopulationClone = new PopulationComponent(fromPopulationComponent.population);

		populationMapper.get(from).population -= populationToSend;

		if (gameEventListener != null) {
			gameEventListener.startSendPopulationFrom(from, oldFromPopulationClone,
					 new PopulationComponent(fromPopulationComponent.population));
		}

		// Merge into a movement on the same route that hasn't started travelling yet
		for (Entity entity : gameScene.getEngine().getEntitiesFor(gameScene.populationMovementFamily)) {
			TwoEntitiesComponent twoEntitiesComponent = twoEntitiesMapper.get(entity);
			PopulationMovementComponent populationMovementComponent = populationMovementMapper.get(entity);
			if (twoEntitiesComponent.from == from && twoEntitiesComponent.to == to
					&& populationMovementComponent.distanceTravelled == 0f) {
				PopulationComponent populationComponent = populationMapper.get(entity);

				PopulationComponent oldPopulationClone = new PopulationComponent(populationComponent.population);

				populationMapper.get(entity).population += populationToSend;

				if (gameEventListener != null) {
					gameEventListener.startSendPopulation(entity, oldPopulationClone,
							 new PopulationComponent(populationComponent.population));
				}
				return true;
			}
		}

		TwoEntitiesComponent newTwoEntitiesComponent = new TwoEntitiesComponent(from, to);

		PooledEngine engine = gameScene.getEngine();

		// The new movement carries the source's owner at send time. Its distance is computed by
		// the PopulationMovementComponent from the two buildings.
		Entity newMovementEntity = engine.createEntity().add(newTwoEntitiesComponent)
				.add(new PopulationMovementComponent(newTwoEntitiesComponent))
				.add(new OwnerComponent(ownerMapper.get(from).owner)).add(new ColorComponent())
				.add(new PositionComponent(10))
				.add(new BoundComponent(32, 32)).add(new PopulationComponent(populationToSend));

		engine.addEntity(newMovementEntity);

		if (gameEventListener != null) {
			gameEventListener.startSendPopulation(newMovementEntity, new PopulationComponent(0),
					new PopulationComponent(populationToSend));
		}

		return true;
	}

	public boolean hasEnoughPopulationToSend(Entity from) {
		// True when population is at least 3, matching the third that sendPopulation sends.
		return populationMapper.get(from).population / 3 >= 1;
	}

	boolean isMyTurn(int playerId) {
		return currentTurnOwner == playerId;
	}

	/**
	 * Returns whether an entity is visible or not to the client
	 * 
	 * @param entity the entity to check
	 * @param client the id of the client
	 * @return {@code true} if either of the following conditions is met<br>
	 *         <ul>
	 *         <li>the entity is unowned or owned by the client</li>
	 *         <li>the client is a player and one of the entities owned by them has
	 *         a {@link Type#BEACON}</li>
	 *         <li>the entity is a building</li>
	 *         </ul>
	 *         {@code false} otherwise
	 */
	boolean isVisible(Entity entity, int client) {
		// A client of -1 stands for no player. The client != -1 test keeps haveBeacon from being
		// indexed with -1. Buildings are visible to everyone; only movements can be hidden.
		return ownerMapper.get(entity).owner == -1 || ownerMapper.get(entity).owner == client
				|| (client != -1 && haveBeacon[client]) || gameScene.buildingFamily.matches(entity);
	}

	/**
	 * Returns whether an entity is visible or not to the client
	 * 
	 * @param entity the entity to check
	 * @return if it's not the human player's turn, returns {@link #isVisible(Entity, int)}
	 *         with client=-1<br>
	 *         otherwise returns {@link #isVisible(Entity, int)} with the player id of 
	 *         current turn's owner.
	 */
	boolean isVisible(Entity entity) {
		// Reads the flag that TurnSystem keeps. Outside a human turn, only unowned entities and
		// buildings are visible.
		boolean isHumanTurn = gameScene.getEngine().getSystem(TurnSystem.class).isHumanTurn;
		return !isHumanTurn? isVisible(entity, -1): isVisible(entity, currentTurnOwner);
	}

	/**
	 * LABORATORY appears in all three multiplier tables: strong in attack and defense, but only a
	 * quarter of the normal generation.
	 */
	float getAttackMultiplier(Entity building) {
		BuildingTypeComponent buildingType = buildingTypeMapper.get(building);
		switch (buildingType.type) {
			case BLACKSMITH:
				return BLACKSMITH_ATTACK_MULTIPLIER;
			case LABORATORY:
				return LABORATORY_ATTACK_MULTIPLIER;
			default:
				return 1;
		}
	}

	float getDefenseMultiplier(Entity building) {
		BuildingTypeComponent buildingType = buildingTypeMapper.get(building);
		switch (buildingType.type) {
			case CAPITAL:
				return CAPITAL_DEFENSE_MULTIPLIER;
			case FORTRESS:
				return FORTRESS_DEFENSE_MULTIPLIER;
			case LABORATORY:
				return LABORATORY_DEFENSE_MULTIPLIER;
			default:
				return 1;
		}
	}

	float getPopulationGenerationMultiplier(Entity building) {
		BuildingTypeComponent buildingType = buildingTypeMapper.get(building);
		switch (buildingType.type) {
			case CAPITAL:
				return CAPITAL_POPULATION_GENERATION_MULTIPLIER;
			case HOSPITAL:
				return HOSPITAL_POPULATION_GENERATION_MULTIPLIER;
			case LABORATORY:
				return LABORATORY_POPULATION_GENERATION_MULTIPLIER;
			default:
				return 1;
		}
	}

	float getPopulationGeneration(Entity building) {
		OwnerComponent owner = ownerMapper.get(building);

		// Unowned buildings get the base share only, e.g. 2 / 2 * 1 = 1 per nextTurn with 2
		// players.
		float amount = POPULATION_GENERATION_BASE / playerNum;
		if (owner.owner != -1)
			amount *= OWNED_BUILDING_POPULATION_GENERATION_MULTIPLIER;

		return amount * getPopulationGenerationMultiplier(building);
	}

	float getPopulationCap(Entity building) {
		BuildingTypeComponent buildingType = buildingTypeMapper.get(building);
		return buildingType.type == Type.HOUSE ? POPULATION_CAP * HOUSE_POPULATION_CAP_MULTIPLIER : POPULATION_CAP;
	}

	/**
	 * Remaining distance over the per-turn speed, scaled by playerNum and rounded up. Example:
	 * distance 500, travelled 100, 2 players gives 400 / 200 * 2 = 4.
	 */
	int getDirectArrivalTurn(Entity populationMovementEntity) {
		PopulationMovementComponent populationMovement = populationMovementMapper.get(populationMovementEntity);
		return (int) Math.ceil(
				(populationMovement.distance - populationMovement.distanceTravelled) / DISTANCE_TRAVEL_PER_TURN * playerNum);
	}

	/**
	 * Sums the per-leg turn counts of getShortestPath; the final node contributes 0.
	 */
	int getTurnsToTravel(Entity from, Entity to) {
		int ret = 0;
		for (PathNode node : getShortestPath(from, to)) {
			ret += node.turnsOfArrival;
		}
		return ret;
	}

	/**
	 * Compares a direct trip against walking to a taxi stand owned by the sender, one hop costing
	 * 1 turn, and walking from the stand nearest the target, which may have any owner. Each node
	 * holds the turns needed to reach the next node.
	 */
	List<PathNode> getShortestPath(Entity from, Entity to) {
		List<PathNode> ret = new LinkedList<>();

		OwnerComponent fromOwner = ownerMapper.get(from);

		BuildingTypeComponent fromType = buildingTypeMapper.get(from), toType = buildingTypeMapper.get(to);

		// Example with 2 players: a distance of 1000 gives ceil(1000 / 200 * 2) = 10 turns.
		int directTurns = (int) Math.ceil(PopulationMovementComponent.getDistance(from, to) / DISTANCE_TRAVEL_PER_TURN * playerNum);
		int minTurnsFromStand = Integer.MAX_VALUE, minTurnsToStand = Integer.MAX_VALUE;
		Entity minDistFromTaxi = null, minDistToTaxi = null;

		if (fromType.type == Type.TAXI_STAND) {
			minTurnsFromStand = 0;
			minDistFromTaxi = from;
		} else {
			// Only stands owned by the same player as the source can be boarded. If there are
			// none, minTurnsFromStand stays MAX_VALUE and the direct route is used.
			for (Entity taxiStand : taxiStands) {
				OwnerComponent owner = ownerMapper.get(taxiStand);
				if (fromOwner.owner == owner.owner) {
					int turnsFromStand = (int) Math.ceil(PopulationMovementComponent.getDistance(from, taxiStand)
							/ DISTANCE_TRAVEL_PER_TURN * playerNum);

					if (turnsFromStand < minTurnsFromStand) {
						minTurnsFromStand = turnsFromStand;
						minDistFromTaxi = taxiStand;
					}
				}
			}
		}

		if (toType.type == Type.TAXI_STAND) {
			minTurnsToStand = 0;
			minDistToTaxi = to;
		} else {
			for (Entity taxiStand : taxiStands) {
				int turnsToStand = (int) Math.ceil(PopulationMovementComponent.getDistance(taxiStand, to)
						/ DISTANCE_TRAVEL_PER_TURN * playerNum);

				if (turnsToStand < minTurnsToStand) {
					minTurnsToStand = turnsToStand;
					minDistToTaxi = taxiStand;
				}
			}
		}

		// The taxi route wins only when strictly faster. Example: 2 from-stand turns + 1 hop + 3
		// to-stand turns = 6 < 10, so the taxi is used; a tie keeps the direct route.
		if (minTurnsFromStand != Integer.MAX_VALUE && minTurnsToStand != Integer.MAX_VALUE
				&& minTurnsFromStand + 1 + minTurnsToStand < directTurns) {

			// When the source is itself a stand, its first leg is the 1-turn hop, so no separate
			// stand node is added.
			ret.add(new PathNode(from, from == minDistFromTaxi ? 1 : minTurnsFromStand));

			if (from != minDistFromTaxi)
				ret.add(new PathNode(minDistFromTaxi, 1));
			if (to != minDistToTaxi)
				ret.add(new PathNode(minDistToTaxi, minTurnsToStand));

			// The destination closes the path with 0 turns.
			ret.add(new PathNode(to, 0));
		} else {
			ret.add(new PathNode(from, directTurns));
			ret.add(new PathNode(to, 0));
		}

		return ret;
	}

	public int getPlayerNum() {
		return playerNum;
	}

	/**
	 * Receives population snapshots as newly constructed components, separate from the live ones
	 * on the entities.
	 */
	interface GameEventListener {
		void colorChanged(Entity target, ColorComponent oldColor, ColorComponent newColor);

		void populationGenerated(Entity target, PopulationComponent oldPopulation, PopulationComponent newPopulation);

		void populationArrived(Entity target, PopulationComponent oldPopulation, PopulationComponent newPopulation);

		void populationArrivedTo(Entity target, PopulationComponent oldPopulation, PopulationComponent newPopulation);

		void populationMove(Entity target, PositionComponent oldPosition, PositionComponent newPosition);

		void startSendPopulation(Entity creation, PopulationComponent oldPopulation, PopulationComponent newPopulation);
		
		void startSendPopulationFrom(Entity from, PopulationComponent oldPopulation, PopulationComponent newPopulation);
	}

	/**
	 * turnBegin follows each turn change; lose and win follow the checks in nextTurn.
	 */
	interface TurnListener {
		void turnBegin(int newTurnOwner);

		void preUpdate(int turnOwner);

		void lose(int playerId);

		void win(int playerId);
	}
}
