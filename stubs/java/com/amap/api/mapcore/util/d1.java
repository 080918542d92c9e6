package com.amap.api.mapcore.util;

/**
 * Stand-in for an internal class of the AMap 3D map SDK (called members only, as l1 uses it): one
 * state, with its state code, of the state machine of an ax item. The events a(int), c(), g()
 * and o() (entering the state) are handled by each state.
 */
public abstract class d1 {
    protected final int a;
    protected final ax b;

    public d1(int code, ax parent) {
        this.a = code;
        this.b = parent;
    }

    /** Called before the item moves on to next; a state that holds something lets it go here. */
    public void a(d1 next) {
    }

    public abstract void a(int i);

    public abstract void c();

    public abstract void g();

    public abstract void o();
}
