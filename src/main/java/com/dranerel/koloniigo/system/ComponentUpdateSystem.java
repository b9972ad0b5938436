package com.dranerel.koloniigo.system;

/**
 * this interface is mostly just a marker interface
 * when this interface is implemented, it means the system will update components instead of
 * entity families. for example, the ColorSystem changes the color of entities.
 */
public interface ComponentUpdateSystem {

}
