/*
 * Turns game-logic state changes into timed interpolations. When added to the engine it installs a
 * listener on GameLogicSystem. Each event records one AnimationEntity per Animatable class in the
 * entity's AnimationDisplayComponent; the first start state is kept and the end state is replaced
 * by later events. startAnimation restamps all pending entries with a common start time, and
 * postUpdate interpolates them during the human turn and removes finished ones. Once an entity has
 * no entries left, its component is removed, and so is the entity itself if it carries
 * PreremoveComponent. forceCompleteAnimation discards every entry at once.
 */
package com.dranerel.koloniigo.system;

import com.badlogic.ashley.core.ComponentMapper;
import com.badlogic.ashley.core.Engine;
import com.badlogic.ashley.core.Entity;
import com.badlogic.ashley.core.EntitySystem;
import com.badlogic.ashley.core.Family;
import com.badlogic.gdx.utils.TimeUtils;
import com.dranerel.koloniigo.GameScene;
import com.dranerel.koloniigo.component.Animatable;
import com.dranerel.koloniigo.component.AnimationDisplayComponent;
import com.dranerel.koloniigo.component.ColorComponent;
import com.dranerel.koloniigo.component.PopulationComponent;
import com.dranerel.koloniigo.component.PositionComponent;
import com.dranerel.koloniigo.component.PreremoveComponent;
import com.dranerel.koloniigo.struct.AnimationEntity;
import com.dranerel.koloniigo.utils.Assert;

import java.util.Vector;

public class AnimationSystem extends EntitySystem implements ExtraUpdatable {
    private ComponentMapper<AnimationDisplayComponent> animationDisplayMapper;
    private ComponentMapper<PreremoveComponent> preremoveMapper;

    /**
     * Matches every entity that currently has pending animations.
     */
    Family animationDisplayFamily;

    private final GameScene gameScene;

    /**
     * Installed into GameLogicSystem in addedToEngine and cleared in removedFromEngine.
     */
    final GameLogicSystem.GameEventListener gameEventListener;

    public AnimationSystem(GameScene gameScene) {
        // In Ashley the lowest priority value updates first, so this system runs ahead of the
        // others.
        super(Integer.MIN_VALUE);

        this.animationDisplayMapper = ComponentMapper.getFor(AnimationDisplayComponent.class);
        this.preremoveMapper = ComponentMapper.getFor(PreremoveComponent.class);

        this.animationDisplayFamily = Family.all(AnimationDisplayComponent.class).get();

        this.gameScene = gameScene;
        this.gameEventListener = new GameLogicSystem.GameEventListener() {
            @Override
            public void startSendPopulation(Entity from, PopulationComponent prev, PopulationComponent cur) {
                // The displayed object is a fresh copy of prev, so it starts at the old value and
                // is a separate instance from both endpoints.
                doAnimation(from, new PopulationComponent().set(prev), prev, cur);
            }

            @Override
            public void startSendPopulationFrom(Entity from, PopulationComponent prev, PopulationComponent cur) {
                doAnimation(from, new PopulationComponent().set(prev), prev, cur);
            }

            @Override
            public void populationMove(Entity to, PositionComponent prev, PositionComponent cur) {
                doAnimation(to, new  PositionComponent().set(prev), prev, cur);
            }

            @Override
            public void populationGenerated(Entity to, PopulationComponent prev, PopulationComponent cur) {
                doAnimation(to, new  PopulationComponent().set(prev), prev, cur);
            }

            @Override
            public void populationArrived(Entity to, PopulationComponent prev, PopulationComponent cur) {
                // a population animation that started from zero is dropped instead of being extended
                if (animationDisplayMapper.get(to) != null &&
                        animationDisplayMapper.get(to).map.get(PopulationComponent.class) != null &&
                        ((PopulationComponent) animationDisplayMapper.get(to).map.get(PopulationComponent.class).from).population == 0) {
                    animationDisplayMapper.get(to).map.remove(PopulationComponent.class);
                } else
                    doAnimation(to, new  PopulationComponent().set(prev), prev, cur);
            }

            @Override
            public void populationArrivedTo(Entity to, PopulationComponent prev, PopulationComponent cur) {
                doAnimation(to, new  PopulationComponent().set(prev), prev, cur);
            }

            @Override
            public void colorChanged(Entity to, ColorComponent prev, ColorComponent cur) {
                // Color changes run for a fifth of the default, 200 when the default is 1000.
                doAnimation(to, new ColorComponent().set(prev), prev, cur, AnimationEntity.DEFAULT_DURATION / 5);
            }

            // Keeps one entry per Animatable class per entity. A later event only replaces the end
            // state, so population changes 5→7 and then 7→9 in one batch animate from 5 to 9, and
            // the first entry's duration is kept.
            private void doAnimation(Entity to, Animatable displayed, Animatable prev, Animatable cur, long duration) {


                new Assert(displayed.getClass() == prev.getClass(), new IllegalArgumentException("wrong argument class"));
                new Assert(displayed.getClass() == cur.getClass(), new IllegalArgumentException("wrong argument class"));

                AnimationDisplayComponent timelineComponent = animationDisplayMapper.get(to);

                // The runtime class is the key, so population, position and color animations on
                // one entity run side by side.
                Class clazz = displayed.getClass();
                if (timelineComponent == null) {
                    timelineComponent = new AnimationDisplayComponent();
                    to.add(timelineComponent);
                }

                if (timelineComponent.map.get(clazz) == null) {
                    timelineComponent.map.put(clazz, new AnimationEntity(displayed, prev, cur, duration));
                } else {
                    // displayed and from doesn't change
                    // to is now of the last argument of the function
                    timelineComponent.map.get(clazz).to = cur;
                }
            }

            private void doAnimation(Entity to, Animatable displayed, Animatable prev, Animatable cur) {
                doAnimation(to, displayed, prev, cur, AnimationEntity.DEFAULT_DURATION);
            }
        };
    }

    @Override
    public void addedToEngine(Engine engine) {
        // GameLogicSystem holds a single listener field, so this replaces any listener set before.
        gameScene.getEngine().getSystem(GameLogicSystem.class).gameEventListener = gameEventListener;
    }

    @Override
    public void removedFromEngine(Engine engine) {
        gameScene.getEngine().getSystem(GameLogicSystem.class).gameEventListener = null;
    }

    /**
     * Must be called outside an engine update. It gives every pending entry the same start time,
     * so everything queued since the last call plays together.
     */
    public void startAnimation() {
        new Assert(!gameScene.isUpdating(), new RuntimeException("This function can't be called while the engine is updating"));

        long timeAdded = TimeUtils.millis();

        for (Entity entity : gameScene.getEngine().getEntitiesFor(animationDisplayFamily)) {
            AnimationDisplayComponent animationDisplayComponent = animationDisplayMapper.get(entity);
            for (AnimationEntity ae : animationDisplayComponent.map.values()) {
                ae.tickAdded = timeAdded;
            }
        }
    }

    public void forceCompleteAnimation() {
        // doAnimation always creates AnimationDisplayComponent, therefore we need to iterate around the entity to remove all AnimationDisplayComponent added

        new Assert(!gameScene.isUpdating(), new RuntimeException("This function can't be called while the engine is updating"));

        // remove all animation entities

        // first, copy the entities
        // so that removing components and entities below doesn't disturb the iteration
        Vector<Entity> entities = new Vector<>();
        for (Entity entity : gameScene.getEngine().getEntities()) {
            entities.add(entity);
        }

        // then iterate over the copy
        for (Entity entity : entities) {
            if (!animationDisplayFamily.matches(entity)) continue;

            // clear the component array and remove the array on the entity
            AnimationDisplayComponent animationDisplayComponent = animationDisplayMapper.get(entity);
            // Entries are discarded without a final interpolation to their end state.
            animationDisplayComponent.map.clear();
            entity.remove(AnimationDisplayComponent.class);

            if (preremoveMapper.get(entity) != null) {
                // The entity shouldn't be there anymore
                gameScene.getEngine().removeEntity(entity);
            }
        }
    }

    @Override
    public void preUpdate() {
    }

    /**
     * Advances every entry only while it is the human's turn; entries queued during AI turns wait
     * until then.
     */
    @Override
    public void postUpdate() {
        // only do this when it's HUMAN's turn
        if (!gameScene.getEngine().getSystem(TurnSystem.class).isHumanTurn) {
            return;
        }

        long currentTick = GameScene.getCurrentTick();

        for (Entity entity : gameScene.getEngine().getEntitiesFor(animationDisplayFamily)) {
            AnimationDisplayComponent animationDisplayComponent = animationDisplayMapper.get(entity);
            // Iterates over a copy because finished entries are removed from the map inside the
            // loop.
            for (AnimationEntity ae : new Vector<>(animationDisplayComponent.map.values())) {
                // Fraction of the duration elapsed: tickAdded 1000, current tick 1500 and duration
                // 1000 give 0.5; at 1 or more the entry is removed.
                float alpha = ((float) (currentTick - ae.tickAdded)) / ae.duration;

                if (alpha < 1) {
                    ae.displayed.interpolate(ae.from, ae.to, alpha);
                } else {
                    animationDisplayMapper.get(entity).map.remove(ae.displayed.getClass());
                }
            }

            // An entity with no entries left loses its display component, and an entity also
            // marked with PreremoveComponent is removed from the engine.
            if (animationDisplayMapper.get(entity).map.size() == 0) {
                // remove the animation display
                entity.remove(AnimationDisplayComponent.class);

                if (preremoveMapper.get(entity) != null) {
                    // The entity shouldn't be there anymore
                    gameScene.getEngine().removeEntity(entity);
                }
            }
        }
    }
}
