package com.dranerel.koloniigo.system;

// Engine에 직접 올라가지 않고 TurnSystem에서 관리한다.
public class TurnSubsystem {
    /**
     * Every hook does nothing by default, so subclasses override only the events they use.
     */
    void initialize() {}
    void startTurn() {}
    void win() {}
    void lose() {}
    void preUpdate() {}
    void uninitialize() {}
}
