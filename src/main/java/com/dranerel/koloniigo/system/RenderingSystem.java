/*
 * Draws the whole scene each frame, after every other system because its priority is
 * Integer.MAX_VALUE. It clears the screen, copies the engine's entities that are not scheduled for
 * removal into renderQueue, and sorts them by z and then by owner. It then walks that queue in
 * four passes that alternate the shared ShapeRenderer and batch: black borders behind backgrounds,
 * tiled backgrounds and visible owned buildings, movement circles and arrows with population bars,
 * and speech clouds with their icons. Colors, positions and populations are read through
 * getAnimatableComponent, so an animation's displayed value overrides the live component.
 */
package com.dranerel.koloniigo.system;

import com.badlogic.ashley.core.Component;
import com.badlogic.ashley.core.ComponentMapper;
import com.badlogic.ashley.core.Engine;
import com.badlogic.ashley.core.Entity;
import com.badlogic.ashley.core.EntitySystem;
import com.badlogic.ashley.utils.ImmutableArray;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.utils.TiledDrawable;
import com.badlogic.gdx.utils.Array;
import com.dranerel.koloniigo.GameScene;
import com.dranerel.koloniigo.Koloniigo;
import com.dranerel.koloniigo.component.Animatable;
import com.dranerel.koloniigo.component.AnimationDisplayComponent;
import com.dranerel.koloniigo.component.BoundComponent;
import com.dranerel.koloniigo.component.BuildingSelectedComponent;
import com.dranerel.koloniigo.component.ColorComponent;
import com.dranerel.koloniigo.component.NinePatchComponent;
import com.dranerel.koloniigo.component.OwnerComponent;
import com.dranerel.koloniigo.component.PopulationComponent;
import com.dranerel.koloniigo.component.PositionComponent;
import com.dranerel.koloniigo.component.SpeechCloudComponent;
import com.dranerel.koloniigo.component.TextureComponent;
import com.dranerel.koloniigo.component.TwoEntitiesComponent;

import java.util.Comparator;

public class RenderingSystem extends EntitySystem {
    public final float HP_BAR_WIDTH = 64;
    public final float HP_BAR_HEIGHT = 8;
    public final float HP_BAR_Y_SHIFT = 40;
    /**
     * Bars on moving populations sit 20 units above the position, which is half the building
     * offset.
     */
    public final float HP_BAR_Y_SHIFT_POPULATION_MOVEMENT = HP_BAR_HEIGHT * 2.5f;
    /**
     * Each color marks one tier of HP_SINGLE_BAR_POPULATION people, and the tier index wraps with
     * modulo once the population reaches ten full tiers.
     */
    public final Color[] HP_BAR_COLOR = {
            Color.RED,
            Color.ORANGE,
            Color.YELLOW,
            Color.GREEN,
            new Color(0, 0.5f, 0, 1),
            Color.CYAN,
            Color.BLUE,
            Color.PURPLE,
            Color.PINK,
            Color.WHITE,
    };
    /**
     * The last color, white, is the background of a bar whose first tier is not yet full.
     */
    public final Color HP_BASE_COLOR = HP_BAR_COLOR[HP_BAR_COLOR.length-1];
    public final int HP_SINGLE_BAR_POPULATION = 10; // 하나의 HP 바 당 몇 명의 병사 수를 담당하는지
    public final int ARROW_WIDTH = 3;
    public final int ARROW_HEAD_LENGTH = 60;
    public final float ARROW_ALPHA = 0.5f;
    /**
     * Angle between each arrowhead stroke and the reversed shaft, in radians for Math.cos and
     * Math.sin.
     */
    public final double ARROW_HEAD_ANGLE = Math.toRadians(30);
    public final float POPULATION_MOVEMENT_RADIUS = 16.0f;
    /**
     * The border rectangle extends this far beyond every side of a background's bound.
     */
    public final float BG_BORDER_WEIGHT = 10;

    /**
     * Set from the engine when this system is attached and cleared to null when it is removed;
     * while null, update draws nothing.
     */
    private ImmutableArray<Entity> entities = null;
    private final ComponentMapper<TextureComponent> textureMapper = ComponentMapper.getFor(TextureComponent.class);
    private final ComponentMapper<NinePatchComponent> ninePatchMapper = ComponentMapper.getFor(NinePatchComponent.class);
    private final ComponentMapper<SpeechCloudComponent> speechCloudMapper = ComponentMapper.getFor(SpeechCloudComponent.class);
    private final ComponentMapper<BoundComponent> boundMapper = ComponentMapper.getFor(BoundComponent.class);
    private final ComponentMapper<PositionComponent> positionMapper = ComponentMapper.getFor(PositionComponent.class);
    private final ComponentMapper<PopulationComponent> populationMapper = ComponentMapper.getFor(PopulationComponent.class);
    private final ComponentMapper<TwoEntitiesComponent> twoEntitiesMapper = ComponentMapper.getFor(TwoEntitiesComponent.class);
    private final ComponentMapper<OwnerComponent> ownerMapper = ComponentMapper.getFor(OwnerComponent.class);
    private final ComponentMapper<ColorComponent> colorMapper = ComponentMapper.getFor(ColorComponent.class);
    private final ComponentMapper<BuildingSelectedComponent> buildingSelectedMapper = ComponentMapper.getFor(BuildingSelectedComponent.class);
    private final ComponentMapper<AnimationDisplayComponent> animationDisplayMapper = ComponentMapper.getFor(AnimationDisplayComponent.class);
    private final Koloniigo game;
    private final GameScene gameScene;
    private final GameLogicSystem gameLogic;
    /**
     * Orders renderQueue so that entities with a smaller z are drawn first and lie underneath.
     */
    private final Comparator<Entity> comparator;
    private final Array<Entity> renderQueue;

    public RenderingSystem(Koloniigo koloniigo, GameScene gameScene, GameLogicSystem gameLogic) {
        super(Integer.MAX_VALUE); // 무조건 제일 마지막에만 실행
        game = koloniigo;
        this.gameScene = gameScene;
        this.gameLogic = gameLogic;
        comparator = new Comparator<Entity>() {
            @Override
            public int compare(Entity a, Entity b) {
                // Math.signum turns the float difference into -1, 0 or 1 before the cast, so a gap
                // such as 0.5 is not truncated to 0. Every queued entity needs a PositionComponent
                // here, because it is read without a check.
                int ret = (int) Math.signum(positionMapper.get(a).pos.z - positionMapper.get(b).pos.z);
                // z값이 같으면 소유주 번호 순으로 그린다. 소유주가 없으면 맨 나중에 그린다.
                if (ret == 0) {
                    int aOwner;
                    if (ownerMapper.get(a) != null)
                        aOwner = ownerMapper.get(a).owner;
                    else
                        aOwner = Integer.MAX_VALUE;
                    // A missing owner counts as Integer.MAX_VALUE. Owner 0 against no owner gives
                    // 0 - MAX_VALUE, sign -1, so the owned entity is drawn first; two ownerless
                    // entities compare equal.
                    ret = (int) Math.signum(aOwner - (ownerMapper.get(b) != null ? ownerMapper.get(b).owner : Integer.MAX_VALUE));
                }
                return ret;
            }
        };
        renderQueue = new Array<Entity>();
    }

    @Override
    public void addedToEngine(Engine engine) {
        entities = engine.getEntities();
    }

    @Override
    public void removedFromEngine(Engine engine) {
        entities = null;
    }

    @Override
    public void update(float deltaTime) {
        if (entities != null) {
            Gdx.gl.glClearColor(0.15686275f, 0.53333336f, 0.14117648f, 1);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

            // 삭제 예정인 엔티티는 그리지 않는다.
            // 일단 render queue에 넣는다.
            renderQueue.clear();
            for (Entity entity : entities) {
                if (!entity.isScheduledForRemoval()) {
                    renderQueue.add(entity);
                }
            }

            // render queue 정렬 (z값, 같으면 소유주 번호 순)
            renderQueue.sort(comparator);

            // 배경 테두리
            game.updateRendererMatrix();
            // Standard alpha blending lets translucent shape colors mix with what is already
            // drawn; it is switched off again after each shape pass.
            Gdx.gl.glEnable(GL20.GL_BLEND);
            Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
            // This pass runs before the textures, so the tiled background later covers the
            // interior and leaves a black frame BG_BORDER_WEIGHT wide.
            game.getShapeRenderer().begin(ShapeRenderer.ShapeType.Filled);
            for (Entity entity : renderQueue) {
                if (gameScene.backgroundFamily.matches(entity)) {
                    BoundComponent bound = boundMapper.get(entity);
                    game.getShapeRenderer().setColor(Color.BLACK);
                    // For example, a 100 by 50 bound at (0,0) gives a black rectangle at (-10,-10)
                    // sized 120 by 70.
                    game.getShapeRenderer().rect(bound.bound.x - BG_BORDER_WEIGHT, bound.bound.y - BG_BORDER_WEIGHT, bound.bound.width+BG_BORDER_WEIGHT*2, bound.bound.height+BG_BORDER_WEIGHT*2);
                }
            }
            game.getShapeRenderer().end();
            Gdx.gl.glDisable(GL20.GL_BLEND);

            // 배경 및 건물
            game.getBatch().begin();
            for (Entity entity : renderQueue) {
                // The color is read without a null check on the component, so each queued entity
                // must resolve a ColorComponent, either live or animated.
                Color color = getAnimatableComponent(ColorComponent.class, entity).color;
                // The batch tint persists between draws, so an entity whose color is null is drawn
                // with the previous entity's tint.
                if (color != null && !color.equals(game.getBatch().getColor())) {
                    game.getBatch().setColor(color);
                }
                if (gameScene.backgroundFamily.matches(entity)) {
                    TextureComponent texture = textureMapper.get(entity);
                    BoundComponent bound = boundMapper.get(entity);
                    // TiledDrawable repeats the region across the bound instead of stretching it.
                    new TiledDrawable(texture.region).draw(game.getBatch(), bound.bound.x, bound.bound.y, bound.bound.width, bound.bound.height);
                }
                else {
                    OwnerComponent owner = ownerMapper.get(entity);
                    // Buildings are drawn only when they have an owner and GameLogicSystem reports
                    // them as visible.
                    if (owner != null && gameLogic.isVisible(entity)) {
                        if (gameScene.buildingFamily.matches(entity)) {
                            TextureComponent texture = textureMapper.get(entity);
                            BoundComponent bound = boundMapper.get(entity);
                            game.getBatch().draw(texture.region, bound.bound.x, bound.bound.y, bound.bound.width, bound.bound.height);
                        }
                    }
                }
            }
            game.getBatch().end();
            // Resets the tint to white so that the speech-cloud pass does not inherit the last
            // entity's color.
            game.getBatch().setColor(1.0f, 1.0f, 1.0f, 1.0f);

            // 인구 이동 화살표 및 HP 바
            Gdx.gl.glEnable(GL20.GL_BLEND);
            Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

            // For each entity, its arrow is drawn before its bar, and entities later in the queue
            // draw over earlier ones.
            game.getShapeRenderer().begin(ShapeRenderer.ShapeType.Filled);
            for (Entity entity : renderQueue) {
                if (gameScene.populationMovementRenderingFamily.matches(entity)) {
                    if (gameLogic.isVisible(entity)) {
                        TwoEntitiesComponent twoComponent = twoEntitiesMapper.get(entity);
                        // The circle uses the possibly animated position, while the shaft runs
                        // between the live positions of the two endpoint entities.
                        PositionComponent pos = getAnimatableComponent(PositionComponent.class, entity);
                        PositionComponent posFrom = positionMapper.get(twoComponent.from);
                        PositionComponent posTo = positionMapper.get(twoComponent.to);
                        Color color = getAnimatableComponent(ColorComponent.class, entity).color;
                        if (color != null) {
                            game.getShapeRenderer().setColor(color);
                        }
                        game.getShapeRenderer().circle(pos.pos.x, pos.pos.y, POPULATION_MOVEMENT_RADIUS);
                        game.getShapeRenderer().rectLine(posFrom.pos.x, posFrom.pos.y, posTo.pos.x, posTo.pos.y, ARROW_WIDTH);
                        // 도착 지점에서 진행 방향의 반대쪽으로 두 개의 화살촉 선을 그린다.
                        double angle = Math.atan2(posTo.pos.y - posFrom.pos.y, posTo.pos.x - posFrom.pos.x) + Math.PI;
                        // Adding PI reverses the travel direction, so the strokes point back from
                        // the target. For example, from (0,0) to (100,0) gives an angle of PI, and
                        // the 60-unit strokes at PI plus or minus 30 degrees end near (48,-30) and
                        // (48,30).
                        Vector3 arrowHeadPos1 = posTo.pos.cpy().add(
                                ARROW_HEAD_LENGTH * (float)Math.cos(ARROW_HEAD_ANGLE + angle),
                                ARROW_HEAD_LENGTH * (float)Math.sin(ARROW_HEAD_ANGLE + angle),
                                0);
                        Vector3 arrowHeadPos2 = posTo.pos.cpy().add(
                                ARROW_HEAD_LENGTH * (float)Math.cos(angle - ARROW_HEAD_ANGLE),
                                ARROW_HEAD_LENGTH * (float)Math.sin(angle - ARROW_HEAD_ANGLE),
                                0);
                        game.getShapeRenderer().rectLine(posTo.pos.x, posTo.pos.y, arrowHeadPos1.x, arrowHeadPos1.y, ARROW_WIDTH);
                        game.getShapeRenderer().rectLine(posTo.pos.x, posTo.pos.y, arrowHeadPos2.x, arrowHeadPos2.y, ARROW_WIDTH);
                    }
                }
                // HP 바
                PositionComponent position = getAnimatableComponent(PositionComponent.class, entity);
                // Any visible entity with a position and a population gets a bar, whether it is a
                // building or a moving population.
                PopulationComponent population = getAnimatableComponent(PopulationComponent.class, entity);
                if (position != null && population != null) {
                    if (gameLogic.isVisible(entity)) {
                        // 건물에만 있는 것이 나머지 있는 것보다 높게
                        float hpBarYShift;
                        if (gameScene.buildingFamily.matches(entity)) {
                            hpBarYShift = HP_BAR_Y_SHIFT;
                        } else {
                            hpBarYShift = HP_BAR_Y_SHIFT_POPULATION_MOVEMENT;
                        }

                        // 병사 수에 따라 배경 크기 확장
                        float hpBarHeight = (HP_BAR_HEIGHT * ((int)(population.population / HP_SINGLE_BAR_POPULATION) / HP_BAR_COLOR.length + 1));
                        // The background grows by one bar height per ten full tiers: population 25
                        // is 2 tiers, giving 8 * (2 / 10 + 1) = 8, and population 100 is 10 tiers,
                        // giving 16. The background takes the color of the last completed tier, or
                        // HP_BASE_COLOR when no tier is full: 25 gives index 1 (orange), and 5
                        // gives -1 (white).
                        int baseColorIndex = (int)(population.population / HP_SINGLE_BAR_POPULATION) - 1;
                        game.getShapeRenderer().setColor(baseColorIndex < 0 ? HP_BASE_COLOR : HP_BAR_COLOR[baseColorIndex % HP_BAR_COLOR.length]);
                        game.getShapeRenderer().rect(position.pos.x - HP_BAR_WIDTH/2, position.pos.y + hpBarYShift - hpBarHeight/2, HP_BAR_WIDTH, hpBarHeight);

                        // HP 바
                        game.getShapeRenderer().setColor(HP_BAR_COLOR[(int)(population.population / HP_SINGLE_BAR_POPULATION) % HP_BAR_COLOR.length]);
                        // The foreground takes the next tier's color, with a width proportional to
                        // the remainder within that tier. Population 25 draws yellow over 64 * 5 /
                        // 10 = 32 units of the orange background.
                        game.getShapeRenderer().rect(position.pos.x - HP_BAR_WIDTH / 2, position.pos.y + hpBarYShift - hpBarHeight / 2, HP_BAR_WIDTH * (population.population % HP_SINGLE_BAR_POPULATION) / HP_SINGLE_BAR_POPULATION, hpBarHeight);
                    }
                }
            }
            game.getShapeRenderer().end();
            Gdx.gl.glDisable(GL20.GL_BLEND);

            // Speech clouds get their own batch pass after the shapes, so they appear on top of
            // bars and arrows.
            game.getBatch().begin();
            for (Entity entity : renderQueue) {
                // Speech cloud
                if (gameScene.speechCloudFamily.matches(entity)) {
                    Color color = getAnimatableComponent(ColorComponent.class, entity).color;
                    if (color != null && !color.equals(game.getBatch().getColor())) {
                        game.getBatch().setColor(color);
                    }
                    NinePatchComponent ninePatch = ninePatchMapper.get(entity);
                    BoundComponent bound = boundMapper.get(entity);
                    SpeechCloudComponent speechCloud = speechCloudMapper.get(entity);
                    ninePatch.ninePatch.draw(game.getBatch(), bound.bound.x, bound.bound.y, bound.bound.width, bound.bound.height);
                    // Icons start inside the nine-patch's left and bottom edges and run left to
                    // right, each advancing x by its region width. The bound they sit in is sized
                    // by SpeechCloudSystem.
                    float iconX = bound.bound.x + ninePatch.ninePatch.getLeftWidth();
                    float iconY = bound.bound.y + ninePatch.ninePatch.getBottomHeight();
                    for (TextureRegion textureRegion : speechCloud.icons) {
                        game.getBatch().draw(textureRegion, iconX, iconY, textureRegion.getRegionWidth(), textureRegion.getRegionHeight());
                        iconX += textureRegion.getRegionWidth();
                    }
                }
            }
            game.getBatch().end();
        }
    }

    /**
     * Returns the displayed value from the entity's AnimationDisplayComponent when it holds an
     * entry for this class. Otherwise it returns the live component, which is null if the entity
     * lacks it.
     */
    private <T extends Component & Animatable> T getAnimatableComponent(Class<T> t, Entity entity) {
        AnimationDisplayComponent animationDisplay = animationDisplayMapper.get(entity);
        if (animationDisplay != null && animationDisplay.map.get(t) != null) {
            // noinspection unchecked
            return (T)animationDisplay.map.get(t).displayed;
        }
        else
            return ComponentMapper.getFor(t).get(entity);
    }
}
