package com.dranerel.koloniigo.component;

import com.badlogic.ashley.core.Component;

/**
 * Tags a building entity with one of the Type values; type stays null when the zero-argument
 * constructor is used.
 */
public class BuildingTypeComponent implements Component {

    /**
     * Enum for the eight types of building
     */
    public enum Type {
        CAPITAL,
        HOSPITAL,
        BLACKSMITH,
        FORTRESS,
        HOUSE,
        LABORATORY,
        TAXI_STAND,
        BEACON
    }

    /**
     * Building type in game
     */
    public Type type;

    /**
     * Zero argument constructor for creating a component instance without requirement of type value
     */
    public BuildingTypeComponent() {}

    /**
     * Usual constructor for component
     * @param type building type
     */
    public BuildingTypeComponent(Type type) {
        this.type = type;
    }
}
