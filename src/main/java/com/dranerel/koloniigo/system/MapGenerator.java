/*
 * Places the buildings of a random level by calling MapSystem.createBuilding for each one.
 * generateMap first picks a total count from the bound's area and the two per-area densities. It
 * then gives each player one capital, either at fixed corner spots or, when cornerOrigins is
 * false, at the first random spots it accepts. The remaining buildings go to random points inside
 * the padded bound, each kept away from every building already placed by a spacing that shrinks on
 * rejection. The public fields are read when generateMap runs, so set them before
 * MapSystem.generateRandomLevel calls it.
 */
package com.dranerel.koloniigo.system;

import com.badlogic.ashley.core.ComponentMapper;
import com.badlogic.ashley.core.Entity;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.dranerel.koloniigo.component.BuildingTypeComponent;
import com.dranerel.koloniigo.component.PositionComponent;
import com.dranerel.koloniigo.utils.Assert;

import java.util.Vector;

public class MapGenerator {
    /**
     * Upper limit for mapPlayerNum; it matches the four corner positions that generateMap can hand
     * out.
     */
    public final int MAX_PLAYER_NUM = 4;
    public int mapPlayerNum = 4;
    public Rectangle worldBound = new Rectangle(0, 0, 1600f, 960f);
    /**
     * Buildings per unit of area; with the default 1600 by 960 bound, which has an area of
     * 1,536,000, the two densities truncate to 17 and 24 buildings.
     */
    public float minBuildingNumPerArea = 1f/90000f;
    public float maxBuildingNumPerArea = 1f/62500f;
    public float minDist = 45f;
    public float worldBorderPadding = 32f;
    public float capitalMargin = 180f;
    public boolean cornerOrigins = true;
    MapSystem mapSystem;
    Vector<BuildingTypeComponent.Type> originTypes;
    Vector<BuildingTypeComponent.Type> types;

    public MapGenerator(MapSystem mapSystem) {
        this.mapSystem = mapSystem;
        originTypes = new Vector<>();
        // Capital is the only type offered for player origins, while types gets every enum value
        // except CAPITAL, so neutral buildings are never capitals.
        originTypes.add(BuildingTypeComponent.Type.CAPITAL);
        types = new Vector<>();
        for (BuildingTypeComponent.Type type : BuildingTypeComponent.Type.values()) {
            types.add(type);
        }
        types.remove(BuildingTypeComponent.Type.CAPITAL);
    }

    void generateMap() {
        new Assert(originTypes.size() > 0, new RuntimeException("no origin building type is available for selection"));
        new Assert(types.size() > 0, new RuntimeException("no building type is available for selection"));
        new Assert(mapPlayerNum > 0 && mapPlayerNum <= MAX_PLAYER_NUM, new RuntimeException("Invalid player number"));
        ComponentMapper<PositionComponent> positionMapper = ComponentMapper.getFor(PositionComponent.class);
        int minBuildingNum = (int)(worldBound.area() * minBuildingNumPerArea);
        int maxBuildingNum = (int)(worldBound.area() * maxBuildingNumPerArea);
        // Picks a count in [min, max), because the cast truncates and max itself is never drawn:
        // with the defaults this is 17 plus 0 to 6, so 17 to 23 buildings. Capitals count toward
        // this total.
        int buildingNum = minBuildingNum + (int)(Math.random()*(maxBuildingNum - minBuildingNum));
        Vector<Entity> buildings = new Vector<>();
        int i;
        if (cornerOrigins) {
            // This order decides which corner each player gets: with the defaults, players 0 to 3
            // sit at (180,180), (1420,780), (180,780) and (1420,180), so a two-player map uses
            // opposite corners.
            Vector3[] capitalPosition = new Vector3[]{
                    new Vector3(worldBound.x + capitalMargin, worldBound.y + capitalMargin, 0),
                    new Vector3(worldBound.x + worldBound.width - capitalMargin, worldBound.y + worldBound.height - capitalMargin, 0),
                    new Vector3(worldBound.x + capitalMargin, worldBound.y + worldBound.height - capitalMargin, 0),
                    new Vector3(worldBound.x + worldBound.width - capitalMargin, worldBound.y + capitalMargin, 0)
            };
            for (i = 0; i < mapPlayerNum; i++) {
                // Capitals are owned by their player index and start with population 10.
                Entity capital = mapSystem.createBuilding(capitalPosition[i], i, 10f, originTypes.get((int)(Math.random()*originTypes.size())));
                buildings.add(capital);
            }
        }
        int minDistanceAdjustment = 0;
        // Counting starts after the capitals already placed, so random placement only adds the
        // rest of buildingNum.
        i = buildings.size();
        while (i < buildingNum) {
            while (true) {
                boolean positionOk = true;
                // With the defaults x falls in [32, 1568) and y in [32, 928), offset by the bound's origin.
                Vector3 pendingPosition = new Vector3((float)(worldBound.x + Math.random() * (worldBound.width - worldBorderPadding * 2) + worldBorderPadding), (float)(worldBound.y + Math.random() * (worldBound.height - worldBorderPadding * 2) + worldBorderPadding), 0);
                for (Entity e : buildings) {
                    if (positionMapper.get(e).pos.dst(pendingPosition) < minDist - minDistanceAdjustment) {
                        // Each rejection lowers the required spacing by 5 until the building is
                        // placed. After nine rejections it reaches 0 and any spot passes, which is
                        // what guarantees the inner loop ends.
                        minDistanceAdjustment += 5;
                        positionOk = false;
                        break;
                    }
                }
                if (positionOk) {
                    Entity newBuilding;
                    // Without corner origins, the first mapPlayerNum accepted spots become
                    // capitals, so player i's capital lands at a random point.
                    if (!cornerOrigins && i < mapPlayerNum) {
                        newBuilding = mapSystem.createBuilding(pendingPosition, i, 10f, originTypes.get((int)(Math.random()*originTypes.size())));
                    } else {
                        // Neutral buildings get owner -1 and population 1, with a type drawn
                        // uniformly from types.
                        newBuilding = mapSystem.createBuilding(pendingPosition, -1, 1f, types.get((int)(Math.random()*types.size())));
                    }
                    buildings.add(newBuilding);
                    // Each new building starts again at the full minDist.
                    minDistanceAdjustment = 0;
                    i++;
                    break;
                }
            }
        }
    }
}
