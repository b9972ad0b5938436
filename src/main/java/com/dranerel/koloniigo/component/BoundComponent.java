/*
 * Ashley component holding a rectangle bound; each constructor gives the component its own
 * Rectangle, so later changes to a passed rectangle do not reach it.
 */
package com.dranerel.koloniigo.component;

import com.badlogic.ashley.core.Component;
import com.badlogic.gdx.math.Rectangle;

/**
 * BoundComponent for bound info
 */
public class BoundComponent implements Component {
    public final Rectangle bound;

    public BoundComponent() {
        bound = new Rectangle();
    }

    /**
     * The bound starts at origin 0,0 with only its size set.
     */
    public BoundComponent(float width, float height) {
        bound = new Rectangle(0, 0, width, height);
    }

    public BoundComponent(Rectangle bound) {
        this.bound = new Rectangle(bound);
    }
}
