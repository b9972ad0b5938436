package com.dranerel.koloniigo.component;

/**
 * Animatable is an interface for component of an entity that can be interpolate
 */
public interface Animatable {
    /**
     * Set value to shared with argument
     * @param b source of the value
     * @return itself
     */
    Animatable set(Animatable b);

    /**
     * Value to be interpolated linearly base on time
     * @param a start of interpolation
     * @param b end of interpolation
     * @param alpha time 0-1
     * @return itself
     */
    Animatable interpolate(Animatable a, Animatable b, float alpha);
}
