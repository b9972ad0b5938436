/*
 * Recomputes the colour of every owned, coloured entity each update from its owner number, its
 * selection state and whether it is drawn as population movement. The result replaces the stored
 * colour. When it differs from a previous colour, the GameLogicSystem listener in the same engine,
 * if set, gets the old and new values.
 */
package com.dranerel.koloniigo.system;

import com.badlogic.ashley.core.ComponentMapper;
import com.badlogic.ashley.core.Engine;
import com.badlogic.ashley.core.Entity;
import com.badlogic.ashley.core.Family;
import com.badlogic.ashley.systems.IteratingSystem;
import com.badlogic.gdx.graphics.Color;
import com.dranerel.koloniigo.GameScene;
import com.dranerel.koloniigo.component.BuildingSelectedComponent;
import com.dranerel.koloniigo.component.ColorComponent;
import com.dranerel.koloniigo.component.OwnerComponent;

public class ColorSystem extends IteratingSystem implements ComponentUpdateSystem {

    /**
     * Alpha given to entities matching the population movement rendering family, making them
     * translucent.
     */
    public final float CIRCLE_ALPHA = 0.8f;

    private ComponentMapper<OwnerComponent> ownerMapper = ComponentMapper.getFor(OwnerComponent.class);
    private ComponentMapper<ColorComponent> colorMapper = ComponentMapper.getFor(ColorComponent.class);
    private final ComponentMapper<BuildingSelectedComponent> buildingSelectedMapper = ComponentMapper.getFor(BuildingSelectedComponent.class);

    final GameScene gameScene;
    final Engine engine;

    public ColorSystem(GameScene gameScene, Engine engine) {
        // Priority -10 runs this before systems at the default priority 0.
        super(Family.all(OwnerComponent.class, ColorComponent.class).get(), -10);
        this.gameScene = gameScene;
        this.engine = engine;
    }

    @Override
    public void processEntity(Entity entity, float deltaTime){
        ColorComponent color = colorMapper.get(entity);
        Color previousColor;

        // fires the color changed event
        if (color.color != null) {
            // A separate snapshot of the old colour is kept for the change event.
            previousColor = new Color(color.color);
        } else {
            previousColor = null;
        }

        color.color = getColor(entity);

        // On an entity's first pass previousColor is null, so this test passes, but the null check
        // below suppresses the event.
        if (!color.color.equals(previousColor)) {
            GameLogicSystem.GameEventListener gameEventListener = engine.getSystem(GameLogicSystem.class).gameEventListener;
            if (gameEventListener != null && previousColor != null) {
                gameEventListener.colorChanged(entity, new ColorComponent(previousColor), new ColorComponent(color.color));
            }
        }
    }

    private Color getColor(Entity entity) {
        OwnerComponent owner = ownerMapper.get(entity);
        // Grey for any owner number other than 0 to 3.
        Color color = new Color(0.5f, 0.5f, 0.5f, 1f);

        // TODO: make colors a global variable
        if (owner.owner == 0) {
            color = new Color(1f, 0.5f, 0.5f, 1f);
        } else if (owner.owner == 1) {
            color = new Color(0.5f, 0.5f, 1f, 1f);
        } else if (owner.owner == 2) {
            color = new Color(0.5f, 1f, 0.5f, 1f);
        } else if (owner.owner == 3) {
            color = new Color(1f, 1f, 0.5f, 1f);
        }

        // selected buildings are brightened, each channel capped at 1
        if (buildingSelectedMapper.get(entity) != null) {
            // Owner 1's (0.5, 0.5, 1) becomes (0.75, 0.75, 1) when selected.
            color.r = Math.min(1f, color.r * 1.5f);
            color.g = Math.min(1f, color.g * 1.5f);
            color.b = Math.min(1f, color.b * 1.5f);
        }

        if (gameScene.populationMovementRenderingFamily.matches(entity)) {
            color.a = CIRCLE_ALPHA;
        }

        return color;
    }
}
