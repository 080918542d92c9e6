package com.amap.api.mapcore.util;

/**
 * Stand-in for an internal class of the AMap 3D map SDK (called members only, as l1 uses it): an
 * item (an offline map) run by a state machine of d1 states. k and m are two of its states, c()
 * the current one, a(d1) moves to another, d() makes the item's state code follow the current
 * state's.
 */
public class ax {
    public d1 k;
    public d1 m;
    private d1 current;
    private int state;
    private int completeCode;

    public void a(d1 next) {
        current = next;
    }

    public d1 c() {
        return current;
    }

    public void d() {
        if (current != null) {
            state = current.a;
        }
    }

    public int getState() {
        return state;
    }

    public int getCompleteCode() {
        return completeCode;
    }

    public void setCompleteCode(int completeCode) {
        this.completeCode = completeCode;
    }
}
