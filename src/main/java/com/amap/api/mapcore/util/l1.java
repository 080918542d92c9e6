/*
 * Passes 1 and the parent to the superclass constructor and overrides four of its methods. a(int)
 * and g() each pass a field of b to a and to b.a, then call b.c().o(); c() and o() call b.d(), and
 * o() first sets the complete code to 0.
 */
package com.amap.api.mapcore.util;

public final class l1 extends d1 {
    public l1(ax parent) {
        super(1, parent);
    }

    @Override // com.amap.api.mapcore.util.d1
    public final void a(int i) {
        a(this.b.m);
        this.b.a(this.b.m);
        this.b.c().o();
    }

    @Override // com.amap.api.mapcore.util.d1
    public final void c() {
        b.d();
    }

    @Override // com.amap.api.mapcore.util.d1
    public final void g() {
        a(this.b.k);
        this.b.a(this.b.k);
        this.b.c().o();
    }

    @Override // com.amap.api.mapcore.util.d1
    public final void o() {
        b.setCompleteCode(0);
        b.d();
    }
}
