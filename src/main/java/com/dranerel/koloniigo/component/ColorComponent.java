/*
 * Ashley component holding a color that can be copied from, or blended between, other
 * ColorComponents through Animatable. Each operation stores a fresh Color rather than changing the
 * current one, so a Color held elsewhere is not altered.
 */
package com.dranerel.koloniigo.component;

import com.badlogic.ashley.core.Component;
import com.badlogic.gdx.graphics.Color;
import com.dranerel.koloniigo.utils.Assert;

public class ColorComponent implements Component, Animatable {
    public Color color = null;

    public ColorComponent() {
    }

    public ColorComponent(Color color) {
        this.color = new Color(color);
    }

    @Override
    public Animatable set(Animatable b) {
        new Assert(this.getClass() == b.getClass(), new IllegalArgumentException("wrong argument class"));
        color = new Color(((ColorComponent)b).color);
        return this;
    }

    @Override
    public Animatable interpolate(Animatable a, Animatable b, float alpha) {
        new Assert(this.getClass() == a.getClass(), new IllegalArgumentException("wrong argument class"));
        new Assert(this.getClass() == b.getClass(), new IllegalArgumentException("wrong argument class"));
        ColorComponent aa = (ColorComponent) a;
        ColorComponent bb = (ColorComponent) b;
        // lerp works on the copy, per channel: from black to white at alpha 0.5 gives each channel
        // 0.5.
        color = new Color(aa.color).lerp(bb.color, alpha);
        return this;
    }
}
