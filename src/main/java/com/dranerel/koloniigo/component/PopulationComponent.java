/*
 * Ashley component holding a population number that other code can copy or blend linearly through
 * Animatable. Both methods check through Assert that their arguments are this exact class, and
 * both return this for chaining.
 */
package com.dranerel.koloniigo.component;

import com.badlogic.ashley.core.Component;
import com.dranerel.koloniigo.utils.Assert;

public class PopulationComponent implements Component, Animatable {
    public float population = 0;

    public PopulationComponent() {
    }

    public PopulationComponent(float population) {
        this.population = population;
    }

    @Override
    public Animatable set(Animatable b) {
        new Assert(this.getClass() == b.getClass(), new IllegalArgumentException("wrong argument class"));
        population = ((PopulationComponent)b).population;
        return this;
    }

    @Override
    public Animatable interpolate(Animatable a, Animatable b, float alpha) {
        new Assert(this.getClass() == a.getClass(), new IllegalArgumentException("wrong argument class"));
        new Assert(this.getClass() == b.getClass(), new IllegalArgumentException("wrong argument class"));
        PopulationComponent aa = (PopulationComponent) a;
        PopulationComponent bb = (PopulationComponent) b;
        // Linear blend: from 10 to 30 with alpha 0.25 gives 10 + 20 × 0.25 = 15, and an alpha
        // outside 0 to 1 extrapolates.
        population = aa.population + (bb.population - aa.population) * alpha;
        return this;
    }
}
