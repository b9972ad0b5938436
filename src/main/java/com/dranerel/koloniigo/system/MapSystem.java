/*
 * Builds a level's building entities in the Ashley engine, either from a JSON string in the format
 * described below or through a MapGenerator, and finishes both paths in postBuildLevel.
 * postBuildLevel stores a JSON snapshot of the buildings in currentMapData and adds one background
 * entity sized to worldBound. It then passes the player count to GameLogicSystem and sets
 * mapLoaded. loadMap and generateRandomLevel each check mapLoaded first, so only one of them can
 * build a level on a given instance. The getters hand out copies of the bound and the strings.
 */
package com.dranerel.koloniigo.system;

import com.badlogic.ashley.core.ComponentMapper;
import com.badlogic.ashley.core.Entity;
import com.badlogic.ashley.core.EntitySystem;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.dranerel.koloniigo.GameScene;
import com.dranerel.koloniigo.Koloniigo;
import com.dranerel.koloniigo.component.BackgroundComponent;
import com.dranerel.koloniigo.component.BoundComponent;
import com.dranerel.koloniigo.component.BuildingTypeComponent;
import com.dranerel.koloniigo.component.ColorComponent;
import com.dranerel.koloniigo.component.OwnerComponent;
import com.dranerel.koloniigo.component.PopulationComponent;
import com.dranerel.koloniigo.component.PositionComponent;
import com.dranerel.koloniigo.component.TextureComponent;
import com.dranerel.koloniigo.utils.Assert;

import java.io.StringWriter;
import java.util.HashMap;

public class MapSystem extends EntitySystem {
    /**
     * Maps each building type to its region name in the pack.atlas texture atlas; createBuilding
     * looks the region up for each entity.
     */
    HashMap<BuildingTypeComponent.Type, String> typeToTextureName = new HashMap<>();
    boolean mapLoaded = false;
    private String currentMapData;
    private String startMessage;
    /**
     * Written into every serialized map as its version number.
     */
    int MAP_VERSION = 0;
    private final ComponentMapper<PositionComponent> positionMapper = ComponentMapper.getFor(PositionComponent.class);
    private final ComponentMapper<PopulationComponent> populationMapper = ComponentMapper.getFor(PopulationComponent.class);
    private final ComponentMapper<OwnerComponent> ownerMapper = ComponentMapper.getFor(OwnerComponent.class);
    private final ComponentMapper<BuildingTypeComponent> buildingTypeMapper = ComponentMapper.getFor(BuildingTypeComponent.class);
    private final Koloniigo game;
    private final GameLogicSystem gameLogic;
    private final GameScene gameScene;
    /**
     * Set by loadMap or generateRandomLevel before postBuildLevel, which needs it for the
     * serialized bound and the background.
     */
    private Rectangle worldBound;

    public MapSystem(Koloniigo game, GameScene gameScene, GameLogicSystem gameLogic) {
        this.game = game;
        this.gameLogic = gameLogic;
        this.gameScene = gameScene;
        typeToTextureName.put(BuildingTypeComponent.Type.CAPITAL, "capital");
        typeToTextureName.put(BuildingTypeComponent.Type.HOSPITAL, "hospital");
        typeToTextureName.put(BuildingTypeComponent.Type.BLACKSMITH, "blacksmith");
        typeToTextureName.put(BuildingTypeComponent.Type.FORTRESS, "fortress");
        typeToTextureName.put(BuildingTypeComponent.Type.HOUSE, "house");
        typeToTextureName.put(BuildingTypeComponent.Type.LABORATORY, "laboratory");
        typeToTextureName.put(BuildingTypeComponent.Type.TAXI_STAND, "taxistand");
        typeToTextureName.put(BuildingTypeComponent.Type.BEACON, "beacon");
    }

    /*
        map data json spec:
        {
            version: int,
            bound: Rectangle,
            startMessage: String, // optional

            buildings: [
                {
                    position: Vector3
                    owner: int,
                    population: float,
                    type: String (enum BuildingTypeComponent.Type)
                }, ...
            ],
        }
    */

    private String serializeMap() {
        Json json = new Json();
        StringWriter writer = new StringWriter();
        json.setWriter(writer);

        json.writeObjectStart();

        json.writeValue("version", MAP_VERSION);
        json.writeValue("bound", worldBound);

        if (startMessage != null) {
            json.writeValue("startMessage", startMessage);
        }

        json.writeArrayStart("buildings");
        // Walks every entity in the building family and expects each one to have owner,
        // population, type and position components, as createBuilding gives them.
        for (Entity building: gameScene.getEngine().getEntitiesFor(gameScene.buildingFamily)) {
            OwnerComponent owner = ownerMapper.get(building);
            PopulationComponent population = populationMapper.get(building);
            BuildingTypeComponent buildingType = buildingTypeMapper.get(building);
            PositionComponent position = positionMapper.get(building);

            json.writeObjectStart();
            json.writeValue("position", position.pos);
            json.writeValue("owner", owner.owner);
            json.writeValue("population", population.population);
            // libGDX Json writes the enum by its name, which matches the String type in the spec
            // and the enum read back in loadMap.
            json.writeValue("type", buildingType.type);
            json.writeObjectEnd();
        }
        json.writeArrayEnd();

        json.writeObjectEnd();

        return writer.toString();
    }


    public void loadMap(String jsonStr) {
        new Assert(!mapLoaded, new RuntimeException("Map already loaded"));

        Json json = new Json();
        JsonReader jsonReader = new JsonReader();
        JsonValue root = jsonReader.parse(jsonStr);
        int version = json.readValue(Integer.class, root.get("version"));
        worldBound = json.readValue(Rectangle.class, root.get("bound"));
        // startMessage is optional in the spec; a map without it leaves startMessage null, and
        // both serializeMap and getStartMessage check for that.
        startMessage = json.readValue(String.class, root.get("startMessage"));
        // Clears every entity in the engine before the loaded buildings are added, so nothing from
        // an earlier scene remains.
        gameScene.getEngine().removeAllEntities();
        int mapPlayerNum = 0;
        for (JsonValue building: root.get("buildings")) {
            Vector3 position = json.readValue(Vector3.class, building.get("position"));
            int owner = building.getInt("owner");
            float population = building.getFloat("population");
            BuildingTypeComponent.Type type = json.readValue(BuildingTypeComponent.Type.class, building.get("type"));
            // The player count is one more than the highest owner index, and neutral owner -1 adds
            // nothing. For owners -1, 0 and 3 it gives 4, even though players 1 and 2 own no
            // building.
            mapPlayerNum = Math.max(mapPlayerNum, owner+1);
            createBuilding(position, owner, population, type);
        }
        postBuildLevel(mapPlayerNum);
    }

    public void generateRandomLevel(MapGenerator mapGenerator) {
        new Assert(!mapLoaded, new RuntimeException("Map already loaded"));

        // generateMap adds its buildings through createBuilding on this system; unlike loadMap,
        // this path removes nothing from the engine first.
        mapGenerator.generateMap();
        // worldBound is taken by reference from the generator and must be set here, before
        // postBuildLevel uses it.
        worldBound = mapGenerator.worldBound;
        postBuildLevel(mapGenerator.mapPlayerNum);
    }

    Entity createBuilding(Vector3 position, int owner, float population, BuildingTypeComponent.Type type) {
        // Only the x and y of position are kept. Every building gets a 64 by 64 bound and its
        // type's atlas region, so pack.atlas must already be loaded in the asset manager.
        Entity building = gameScene.getEngine().createEntity()
                .add(new PositionComponent(position.x, position.y))
                .add(new BoundComponent(64, 64))
                .add(new TextureComponent(game.getAssetManager().get("pack.atlas", TextureAtlas.class).findRegion(typeToTextureName.get(type))))
                .add(new OwnerComponent(owner))
                .add(new ColorComponent())
                .add(new BuildingTypeComponent(type))
                .add(new PopulationComponent(population));
        gameScene.getEngine().addEntity(building);
        return building;
    }

    public Rectangle getWorldBound() {
        // Returns a copy, so callers cannot change the world bound in place.
        return new Rectangle(worldBound);
    }

    public String getCurrentMapData() {
        // currentMapData is only set in postBuildLevel, so call this after a level has been built.
        return new String(currentMapData);
    }

    public String getStartMessage() {
        return startMessage == null ? null : new String(startMessage);
    }

    private void postBuildLevel(int playerNum) {
        // Serializing happens before the background is added, so the stored map data lists only
        // buildings.
        currentMapData = serializeMap();
        // add the background
        gameScene.getEngine().addEntity(gameScene.getEngine().createEntity()
                .add(new BackgroundComponent())
                .add(new PositionComponent(worldBound.x + worldBound.width/2, worldBound.y + worldBound.height/2, Float.NEGATIVE_INFINITY))
                .add(new BoundComponent(worldBound.width, worldBound.height))
                .add(new ColorComponent(new Color(1,1,1,1)))
                .add(new TextureComponent(game.getAssetManager().get("pack.atlas", TextureAtlas.class).findRegion("background")))
        );
        // The game logic gets the player count only after all entities exist.
        gameLogic.postBuildLevel(playerNum);
        // Set last, so an exception earlier in building leaves mapLoaded false.
        mapLoaded = true;
    }
}
