/*
 * Ashley component holding a texture region; the constructor stores the given region itself, not a
 * copy, so both share changes.
 */
package com.dranerel.koloniigo.component;

import com.badlogic.ashley.core.Component;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

public class TextureComponent implements Component {
    public TextureRegion region = null;

    public TextureComponent() {
    }

    public TextureComponent(TextureRegion region) {
        this.region = region;
    }
}
