/*
 * Describes one interpolation that AnimationSystem plays: the displayed Animatable is moved from
 * the from state toward the to state over duration, measured from tickAdded.
 */
package com.dranerel.koloniigo.struct;

import com.dranerel.koloniigo.GameScene;
import com.dranerel.koloniigo.component.Animatable;
import com.dranerel.koloniigo.utils.Assert;

public class AnimationEntity {
    public static final long DEFAULT_DURATION = 1000;

    public long tickAdded;
    public Animatable displayed;
    public Animatable from;
    public Animatable to;

    public long duration;

    public AnimationEntity(Animatable displayed, Animatable from, Animatable to, long animationDuration) {
        // The three states must be separate objects, checked by Assert, because displayed is the
        // one rewritten between from and to.
        new Assert(displayed != from && displayed != to && from != to, new IllegalArgumentException("animatable objects must not be of the same instance"));

        this.tickAdded = GameScene.getCurrentTick();
        this.displayed = displayed;
        this.from = from;
        this.to = to;
        this.duration = animationDuration;
    }

    public AnimationEntity(Animatable displayed, Animatable from, Animatable to) {
        this(displayed, from, to, DEFAULT_DURATION);
    }
}
