/*
 * Ashley component tracking travel between the two entities of a TwoEntitiesComponent. The
 * straight-line distance between their positions is measured once, at construction, and progress
 * is stored beside it.
 */
package com.dranerel.koloniigo.component;

import com.badlogic.ashley.core.Component;
import com.badlogic.ashley.core.ComponentMapper;
import com.badlogic.ashley.core.Entity;

public class PopulationMovementComponent implements Component {
    public float distance = 0;
    public float distanceTravelled = 0;

    public PopulationMovementComponent(TwoEntitiesComponent twoEntitiesComponent, float distanceTravelled) {
        distance = getDistance(twoEntitiesComponent.from, twoEntitiesComponent.to);
        this.distanceTravelled = distanceTravelled;
    }

    public PopulationMovementComponent(TwoEntitiesComponent twoEntitiesComponent) {
        this(twoEntitiesComponent, 0);
    }


    /**
     * Both entities must carry a PositionComponent. The distance is Euclidean in 3D, so z counts
     * too; for example, (0,0,0) to (3,4,0) gives 5.
     */
    public static float getDistance(Entity from, Entity to) {
        ComponentMapper<PositionComponent> positionMapper = ComponentMapper.getFor(PositionComponent.class);

        return positionMapper.get(from).pos.dst(
                positionMapper.get(to).pos);
    }
}
