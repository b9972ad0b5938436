/*
 * Moves each population-movement entity along the straight line between the positions of its two
 * endpoint entities. It places the entity at the fraction distanceTravelled / distance of the way
 * from the from entity to the to entity. When that placement changes the entity's position, it
 * reports the move to the gameEventListener of the engine's GameLogicSystem. That system must be
 * registered, because the result of the lookup is dereferenced. A previous position at the origin
 * in x and y is reported as a start from the from entity instead.
 */
package com.dranerel.koloniigo.system;

import com.badlogic.ashley.core.ComponentMapper;
import com.badlogic.ashley.core.Engine;
import com.badlogic.ashley.core.Entity;
import com.badlogic.ashley.core.Family;
import com.badlogic.ashley.systems.IteratingSystem;
import com.badlogic.gdx.math.Vector3;
import com.dranerel.koloniigo.component.PopulationMovementComponent;
import com.dranerel.koloniigo.component.PositionComponent;
import com.dranerel.koloniigo.component.TwoEntitiesComponent;

public class PopulationMovementSystem extends IteratingSystem implements ComponentUpdateSystem {
    private ComponentMapper<PositionComponent> positionMapper = ComponentMapper.getFor(PositionComponent.class);
    private ComponentMapper<PopulationMovementComponent> populationMovementMapper = ComponentMapper.getFor(PopulationMovementComponent.class);
    private ComponentMapper<TwoEntitiesComponent> twoEntitiesMapper = ComponentMapper.getFor(TwoEntitiesComponent.class);
    final Engine engine;

    public PopulationMovementSystem(Engine engine) {
        // Priority -10 runs this before default-priority systems, since Ashley updates lower
        // priorities first.
        super(Family.all(PopulationMovementComponent.class, TwoEntitiesComponent.class, PositionComponent.class).get(), -10);
        this.engine = engine;
    }

    @Override
    public void processEntity(Entity entity, float deltaTime) {
        PopulationMovementComponent populationMovement = populationMovementMapper.get(entity);
        TwoEntitiesComponent twoEntities = twoEntitiesMapper.get(entity);
        PositionComponent position = positionMapper.get(entity);
        PositionComponent from = positionMapper.get(twoEntities.from);
        PositionComponent to = positionMapper.get(twoEntities.to);

        // Copied before pos is overwritten in place, so the change check below has the old value
        // to compare against.
        Vector3 oldPosition = new Vector3(position.pos);
        // cpy() keeps from.pos untouched. For example, from (0,0) to (100,0) with 25 travelled of
        // 100 gives a fraction of 0.25 and places the entity at (25,0).
        position.pos.set(from.pos.cpy().lerp(to.pos, populationMovement.distanceTravelled / populationMovement.distance));

        // 위치가 바뀌었을 때만 이동 이벤트를 알린다.
        if (!oldPosition.equals(position.pos)) {
            GameLogicSystem.GameEventListener gameEventListener = engine.getSystem(GameLogicSystem.class).gameEventListener;
            if (gameEventListener != null) {
                // 이전 위치가 원점이면 아직 배치되지 않은 것이므로 출발 건물 위치에서 이동한 것으로 알린다.
                if (oldPosition.x == 0.0f && oldPosition.y == 0.0f) {
                    gameEventListener.populationMove(entity, new PositionComponent(from.pos), new PositionComponent(position.pos));
                } else {
                    gameEventListener.populationMove(entity, new PositionComponent(oldPosition), new PositionComponent(position.pos));
                }
            }
        }
    }
}
