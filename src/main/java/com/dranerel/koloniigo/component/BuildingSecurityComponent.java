/*
 * Ashley component with security and predicted-security lists and a threat value; both lists and
 * the threat start null.
 */
package com.dranerel.koloniigo.component;

import com.badlogic.ashley.core.Component;

import java.util.Vector;

public class BuildingSecurityComponent implements Component {
    public Vector<Float> security;
    public int turnOfSecurityToggle = -1;
    public Vector<Float> predictedSecurity;
    public Float securityThreat;
}
