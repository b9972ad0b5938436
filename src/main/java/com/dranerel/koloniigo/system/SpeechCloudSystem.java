/*
 * Sizes each speech cloud's bound to fit its icons in one row inside the nine-patch padding, with
 * the bound's lower-left corner at the entity's position. Its priority of -10 lets Ashley run it
 * before RenderingSystem, which draws the cloud into that bound. The family requires only
 * SpeechCloudComponent, but each entity also needs position, bound and nine-patch components,
 * since all are read without checks.
 */
package com.dranerel.koloniigo.system;

import com.badlogic.ashley.core.ComponentMapper;
import com.badlogic.ashley.core.Entity;
import com.badlogic.ashley.core.Family;
import com.badlogic.ashley.systems.IteratingSystem;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.dranerel.koloniigo.component.BoundComponent;
import com.dranerel.koloniigo.component.NinePatchComponent;
import com.dranerel.koloniigo.component.PositionComponent;
import com.dranerel.koloniigo.component.SpeechCloudComponent;

public class SpeechCloudSystem extends IteratingSystem implements ComponentUpdateSystem {
    private ComponentMapper<PositionComponent> positionMapper = ComponentMapper.getFor(PositionComponent.class);
    private ComponentMapper<BoundComponent> boundMapper = ComponentMapper.getFor(BoundComponent.class);
    private final ComponentMapper<NinePatchComponent> ninePatchMapper = ComponentMapper.getFor(NinePatchComponent.class);
    private ComponentMapper<SpeechCloudComponent> speechCloudMapper = ComponentMapper.getFor(SpeechCloudComponent.class);

    public SpeechCloudSystem() {
        super(Family.all(SpeechCloudComponent.class).get(), -10);
    }

    @Override
    public void processEntity(Entity entity, float deltaTime) {
        PositionComponent position = positionMapper.get(entity);
        BoundComponent bound = boundMapper.get(entity);
        NinePatchComponent ninePatch = ninePatchMapper.get(entity);
        SpeechCloudComponent speechCloud = speechCloudMapper.get(entity);
        // Widths add up while heights take the maximum. Icons of 32x32 and 16x24 with padding 8 on
        // every side give 48 + 16 = 64 by 32 + 16 = 48; with no icons, only the padding remains.
        int totalWidth = 0, maxHeight = 0;
        for (TextureRegion textureRegion : speechCloud.icons) {
            totalWidth += textureRegion.getRegionWidth();
            maxHeight = Math.max(maxHeight, textureRegion.getRegionHeight());
        }
        totalWidth += ninePatch.ninePatch.getPadLeft() + ninePatch.ninePatch.getPadRight();
        maxHeight += ninePatch.ninePatch.getPadTop() + ninePatch.ninePatch.getPadBottom();

        bound.bound.x = position.pos.x;
        bound.bound.y = position.pos.y;
        bound.bound.width = totalWidth;
        bound.bound.height = maxHeight;
    }
}
