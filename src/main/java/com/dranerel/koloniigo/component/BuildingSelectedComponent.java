package com.dranerel.koloniigo.component;

import com.badlogic.ashley.core.Component;

/**
 * Tag component for selection on new building
 */
public class BuildingSelectedComponent implements Component {
}
