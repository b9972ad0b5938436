/*
 * Ashley component pairing a source and a target entity; PopulationMovementComponent measures
 * distance from both, so both must be set first.
 */
package com.dranerel.koloniigo.component;

import com.badlogic.ashley.core.Component;
import com.badlogic.ashley.core.Entity;

/**
 * Two entity in a store in a component
 */
public class TwoEntitiesComponent implements Component {
    public Entity from = null;
    public Entity to = null;

    public TwoEntitiesComponent() {
    }

    public TwoEntitiesComponent(Entity from, Entity to) {
        this.from = from;
        this.to = to;
    }
}
