package com.dranerel.koloniigo.component;

import com.badlogic.ashley.core.Component;

/**
 * OwnerComponent for marking the entity that are client owned or enemy.
 */
public class OwnerComponent implements Component {
    /**
     * Stays 0 when built with the no-argument constructor.
     */
    public int owner;

    public OwnerComponent() {
    }

    public OwnerComponent(int owner) {
        this.owner = owner;
    }
}
