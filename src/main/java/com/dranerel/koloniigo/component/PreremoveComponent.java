/*
 * Ashley component with no fields, so it only marks an entity.
 */
package com.dranerel.koloniigo.component;

import com.badlogic.ashley.core.Component;

public class PreremoveComponent implements Component {
}
