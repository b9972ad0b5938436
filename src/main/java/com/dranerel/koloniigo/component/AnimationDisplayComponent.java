/*
 * Ashley component mapping Animatable component classes to AnimationEntity values; the constructor
 * starts the map empty.
 */
package com.dranerel.koloniigo.component;

import com.badlogic.ashley.core.Component;
import com.dranerel.koloniigo.struct.AnimationEntity;

import java.util.HashMap;

public class AnimationDisplayComponent implements Component {
    public HashMap<Class<Animatable>, AnimationEntity> map;
    public AnimationDisplayComponent() {
        map = new HashMap<Class<Animatable>, AnimationEntity>();
    }
}
