/*
 * Keeps each bound rectangle centred on its entity's position. Every engine update visits entities
 * that carry both a bound and a position but not the exclusion component, and moves the
 * rectangle's corner to match the current position without changing its size.
 */
package com.dranerel.koloniigo.system;

import com.badlogic.ashley.core.ComponentMapper;
import com.badlogic.ashley.core.Entity;
import com.badlogic.ashley.core.Family;
import com.badlogic.ashley.systems.IteratingSystem;
import com.dranerel.koloniigo.component.BoundComponent;
import com.dranerel.koloniigo.component.BoundSystemExclusionComponent;
import com.dranerel.koloniigo.component.PositionComponent;

public class BoundSystem extends IteratingSystem implements ComponentUpdateSystem {

    private ComponentMapper<PositionComponent> positionMapper = ComponentMapper.getFor(PositionComponent.class);
    private ComponentMapper<BoundComponent> boundMapper = ComponentMapper.getFor(BoundComponent.class);

    public BoundSystem () {
        // Priority -10 makes Ashley run this before systems left at the default priority 0.
        super(Family.all(BoundComponent.class, PositionComponent.class).exclude(BoundSystemExclusionComponent.class).get(), -10);
    }

    @Override
    public void processEntity(Entity entity, float deltaTime) {

        PositionComponent pos = positionMapper.get(entity);
        BoundComponent bound = boundMapper.get(entity);

        // Example: position x 10 and width 4 give x 8, so the rectangle spans 8 to 12.
        bound.bound.x = pos.pos.x - bound.bound.width / 2f; // bounds are bottom-left anchored, so coordinates must be offsetted
        bound.bound.y = pos.pos.y - bound.bound.height / 2f; // so bound's middle point is position's point.
    }
}
