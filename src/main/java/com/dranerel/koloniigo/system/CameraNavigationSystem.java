/*
 * Moves and zooms the game's shared camera from touch gestures and mouse input, and keeps its
 * centre inside the map's world rectangle. A gesture detector handles drag panning and two-finger
 * pinch zoom, while an input adapter tracks the mouse position and zooms on scroll wheel steps.
 * Both are added to the game's input multiplexer only while this system is in an engine. Each
 * handler ends by calling update(0f), which the engine also calls every tick, so the camera is
 * clamped both right after input and every frame.
 */
package com.dranerel.koloniigo.system;

import com.badlogic.ashley.core.Engine;
import com.badlogic.ashley.core.EntitySystem;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.dranerel.koloniigo.Koloniigo;

public class CameraNavigationSystem extends EntitySystem {

        private final Koloniigo game;
        MapSystem map;
        private final GestureDetector gestureDetector;
        private final InputProcessor inputProcessor;

        public CameraNavigationSystem(final Koloniigo koloniigo, final MapSystem map) {
                this.game = koloniigo;
                this.map = map;

                gestureDetector = new GestureDetector(new GestureDetector.GestureAdapter() {
                        private float oldScale;
                        private Vector2 oldInitialFirstPointer = null;
                        private Vector2 oldInitialSecondPointer = null;

                        @Override
                        public boolean pan(float x, float y, float deltaX, float deltaY) {
                                // The camera's matrices must be current before unprojecting.
                                game.getCamera().update();

                                // Unprojecting screen origin and the drag delta and taking their
                                // difference gives the drag as a world distance at the current
                                // zoom, including the flipped screen y axis, so the content
                                // follows the finger.
                                game.getCamera().position
                                                .add(game.getCamera().unproject(new Vector3(0f, 0f, 0f))
                                                                .add(game.getCamera()
                                                                                .unproject(new Vector3(deltaX, deltaY,
                                                                                                0f))
                                                                                .scl(-1)));

                                update(0f);

                                return true;
                        }

                        @Override
                        public boolean pinch(Vector2 initialFirstPointer, Vector2 initialSecondPointer,
                                        Vector2 firstPointer,
                                        Vector2 secondPointer) {

                                // A pinch reports the same initial pointers on every call, so
                                // different ones mean a new pinch; the zoom it starts from is
                                // saved then. On the first pinch the stored vectors are null,
                                // which never equals, so the start is recorded.
                                if (!initialFirstPointer.equals(oldInitialFirstPointer)
                                                || !initialSecondPointer.equals(oldInitialSecondPointer)) {
                                        oldInitialFirstPointer = initialFirstPointer.cpy();
                                        oldInitialSecondPointer = initialSecondPointer.cpy();
                                        oldScale = game.getCamera().zoom;
                                }
                                Vector3 origin = new Vector3((firstPointer.x + secondPointer.x) / 2f,
                                                (firstPointer.y + secondPointer.y) / 2f, 0f);

                                // New zoom is start zoom times initial finger spacing over current
                                // spacing, e.g. 1.5 * 100 / 200 = 0.75 when the fingers spread
                                // apart, which zooms in.
                                zoomCamera(origin,
                                                oldScale * initialFirstPointer.dst(initialSecondPointer)
                                                                / firstPointer.dst(secondPointer));
                                update(0f);

                                return true;
                        }
                });

                inputProcessor = new InputAdapter() {
                        // Last mouse screen position, the point scroll zoom pivots around; before
                        // any mouse move it is screen corner 0,0.
                        Vector3 mouseVec = new Vector3(0, 0, 0);
                        @Override
                        public boolean mouseMoved(int x, int y) {
                                mouseVec = new Vector3(x, y, 0);
                                return true;
                        }

                        @Override
                        public boolean scrolled(int amount) {
                        // Each scroll step changes zoom by 0.1, and positive amounts raise zoom,
                        // which shows more of the world.
                        zoomCamera(mouseVec, game.getCamera().zoom + amount * 0.1f);

                                update(0f);

                                return true;
                        }
                };

                // Starts the camera centred on the world rectangle at a middling zoom inside the
                // 0.5 to 2 range.
                game.getCamera().position.set(new Vector3(
                                map.getWorldBound().x + map.getWorldBound().width / 2f,
                                map.getWorldBound().y + map.getWorldBound().height / 2f,
                                0f));
                game.getCamera().zoom = 1.5f;
        }

        @Override
        public void addedToEngine(Engine engine) {
                // Processors are added here and removed on removal from the engine, so input
                // reaches this system only while it is in an engine.
                game.getInputMultiplexer().addProcessor(gestureDetector);
                game.getInputMultiplexer().addProcessor(inputProcessor);
        }

        @Override
        public void removedFromEngine(Engine engine) {
                game.getInputMultiplexer().removeProcessor(gestureDetector);
                game.getInputMultiplexer().removeProcessor(inputProcessor);
        }

        @Override
        public void update(float deltatime) {
                // Only the camera centre is clamped, edges inclusive, so the view can still show
                // up to half a screen beyond the map. With x 0 and width 100, a centre at -5
                // becomes 0 and one at 120 becomes 100.
                game.getCamera().position.x = Math.min(map.getWorldBound().x + map.getWorldBound().width,
                                Math.max(game.getCamera().position.x, map.getWorldBound().x));
                game.getCamera().position.y = Math.min(map.getWorldBound().y + map.getWorldBound().height,
                                Math.max(game.getCamera().position.y, map.getWorldBound().y));
        }

        // zooms while keeping the world point under the given screen origin fixed
        private void zoomCamera(Vector3 origin, float scale) {
                game.getCamera().update();
                // The world point under origin is recorded before zoom changes. Unproject writes
                // into the copy, so the caller's origin stays unchanged.
                Vector3 oldUnprojection = game.getCamera().unproject(origin.cpy()).cpy();

                game.getCamera().zoom = scale;
                // Zoom is limited to 0.5 to 2, so a requested 3 becomes 2.
                game.getCamera().zoom = Math.min(2.0f, Math.max(game.getCamera().zoom, 0.5f));

                game.getCamera().update();
                Vector3 newUnprojection = game.getCamera().unproject(origin.cpy()).cpy();
                // Moving by old minus new world point puts the original world point back under
                // origin. If it sat at world x 10 and now unprojects to 12, position shifts by -2.
                game.getCamera().position.add(oldUnprojection.cpy().add(newUnprojection.cpy().scl(-1f)));
        }
}
