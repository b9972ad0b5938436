/*
 * Ashley component holding a list of icons; the list starts empty, so code can add to it without
 * creating it.
 */
package com.dranerel.koloniigo.component;

import com.badlogic.ashley.core.Component;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import java.util.Vector;

/**
 * Icons shown in a speech cloud
 */
public class SpeechCloudComponent implements Component {
    public Vector<TextureRegion> icons = new Vector<TextureRegion>();

    public SpeechCloudComponent() {

    }
}
