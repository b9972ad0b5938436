/*
 * A building on a route and its arrival turn count; the AI sends toward a path's second node.
 */
package com.dranerel.koloniigo.struct;

import com.badlogic.ashley.core.Entity;

public class PathNode {
    public Entity building;
    public int turnsOfArrival;

    public PathNode(Entity building, int turnsOfArrival) {
        this.building = building;
        this.turnsOfArrival = turnsOfArrival;
    }
}
