package com.dranerel.koloniigo.component;

import com.badlogic.ashley.core.Component;

/**
 * Since entity is hashed by component, this could be used to mark background tile
 * entity
 */
public class BackgroundComponent implements Component {
    /**
     * Holds no data; only its presence on an entity matters.
     */
    public BackgroundComponent(){
    }
}
