package com.dranerel.koloniigo.component;

import com.badlogic.ashley.core.Component;

/**
 * Tag component to exclude a PositionComponent from BoundSystem
 */
public class BoundSystemExclusionComponent implements Component {
}
