/*
 * Looks up regions and nine-patches by name in the pack.atlas texture atlas, fetched from the
 * game's asset manager on every call, so that atlas must be loaded before either method is used.
 */
package com.dranerel.koloniigo.utils;

import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.dranerel.koloniigo.Koloniigo;

public class GraphicUtils {
    public static TextureRegion getTextureRegion(Koloniigo game, String regionName) {
        return game.getAssetManager().get("pack.atlas", TextureAtlas.class).findRegion(regionName);
    }

    public static NinePatch getNinePatch(Koloniigo game, String patchName) {
        return game.getAssetManager().get("pack.atlas", TextureAtlas.class).createPatch(patchName);
    }
}
