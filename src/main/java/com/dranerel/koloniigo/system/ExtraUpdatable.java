package com.dranerel.koloniigo.system;

/**
 * this is a way for a system to expose its internals to external classes
 */
public interface ExtraUpdatable {
    
    /** 
     * encompasses all code that happens before an update cycle of the engine occurs
     */
    public void preUpdate();

    /** 
     * encompasses all code that happens after an update cycle of the engine occurs
     */
    public void postUpdate();
}
