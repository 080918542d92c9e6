/*
 * Supplies the initializer for LocationAdapter's lazy locations list. Its one shared instance
 * returns a new empty ArrayList each time it is invoked, so each adapter gets its own mutable
 * list.
 */
package com.syvonix.mop.plugins.modules.location.amap;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;
import java.util.List;

final class LocationListFactory extends Lambda<List<LocationActivity.Location>> implements Function0<List<LocationActivity.Location>> {
    public static final LocationListFactory INSTANCE = new LocationListFactory();

    LocationListFactory() {
        super(0);
    }

    @Override
    public final List<LocationActivity.Location> invoke() {
        return new ArrayList<>();
    }
}
