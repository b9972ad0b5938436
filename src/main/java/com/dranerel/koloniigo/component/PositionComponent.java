/*
 * Ashley component holding a 3D position, built from z only, from x and y, from all three, or as a
 * copy of a Vector3. Through Animatable it can take another position or a linear blend of two.
 * Like the constructors, both methods store a new Vector3, so an argument's vector is never
 * shared.
 */
package com.dranerel.koloniigo.component;

import com.badlogic.ashley.core.Component;
import com.badlogic.gdx.math.Vector3;
import com.dranerel.koloniigo.utils.Assert;

public class PositionComponent implements Component, Animatable {
    public Vector3 pos;

    public PositionComponent() {
        pos = new Vector3();
    }

    /**
     * Only depth is set, and x and y start at 0.
     */
    public PositionComponent(float z) {
        pos = new Vector3(0, 0, z);
    }

    public PositionComponent(float x, float y) {
        pos = new Vector3(x, y, 0);
    }

    public PositionComponent(float x, float y, float z) {
        pos = new Vector3(x, y, z);
    }

    public PositionComponent(Vector3 pos) {
        this.pos = new Vector3(pos);
    }

    @Override
    public Animatable set(Animatable b) {
        new Assert(this.getClass() == b.getClass(), new IllegalArgumentException("wrong argument class"));
        pos = new Vector3(((PositionComponent)b).pos);
        return this;
    }

    @Override
    public Animatable interpolate(Animatable a, Animatable b, float alpha) {
        new Assert(this.getClass() == a.getClass(), new IllegalArgumentException("wrong argument class"));
        new Assert(this.getClass() == b.getClass(), new IllegalArgumentException("wrong argument class"));
        PositionComponent aa = (PositionComponent) a;
        PositionComponent bb = (PositionComponent) b;
        // The blend is per component: from (0,0,0) to (10,20,0) at alpha 0.5 it gives (5,10,0).
        pos = new Vector3(aa.pos).lerp(bb.pos, alpha);
        return this;
    }
}
