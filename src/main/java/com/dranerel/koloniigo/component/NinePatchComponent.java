/*
 * Ashley component holding a NinePatch; the one-argument constructor stores its own copy, and the
 * no-argument one leaves it null.
 */
package com.dranerel.koloniigo.component;

import com.badlogic.ashley.core.Component;
import com.badlogic.gdx.graphics.g2d.NinePatch;

public class NinePatchComponent implements Component {
    public NinePatch ninePatch = null;

    public NinePatchComponent() {
    }

    public NinePatchComponent(NinePatch ninePatch) {
        this.ninePatch = new NinePatch(ninePatch);
    }
}
