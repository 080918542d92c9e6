/*
 * Feeds a RecyclerView with a list of LocationActivity.Location rows. Each row inflates
 * item_location_search, and LocationViewHolder does the binding. The backing list is created empty
 * on first access through a Kotlin lazy delegate. setLocations refills that list in place and then
 * redraws every row. For each row the adapter hands the holder its selectedPosition and the row's
 * position, so only the matching row shows its selection mark. The click callback is passed
 * unchanged to every holder the adapter creates.
 */
package com.syvonix.mop.plugins.modules.location.amap;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.syvonix.mop.plugins.R;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import java.util.List;

public final class LocationAdapter extends RecyclerView.Adapter<LocationViewHolder> {
    // Property metadata for the lazily created locations list
    static final KProperty[] $$delegatedProperties;

    static {
        KProperty[] properties = new KProperty[1];
        PropertyReference1Impl locationsProperty = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(LocationAdapter.class), "locations", "getLocations()Ljava/util/List;");
        Reflection.property1(locationsProperty);
        properties[0] = locationsProperty;
        $$delegatedProperties = properties;
    }

    private final Context context;
    private final Function1<Integer, Unit> onLocationClicked;
    private final Lazy locations$delegate = LazyKt.lazy(LocationListFactory.INSTANCE);
    /**
     * Starts at 0, so the first row shows as selected until setSelectedPosition is called.
     * Changing it does not redraw anything by itself, so the mark moves only when rows are bound
     * again.
     */
    private int selectedPosition;

    private List<LocationActivity.Location> getLocations() {
        Lazy lazy = this.locations$delegate;
        KProperty kProperty = $$delegatedProperties[0];
        return (List) lazy.getValue();
    }

    @Override
    public LocationViewHolder onCreateViewHolder(ViewGroup parent, int type) {

        View view = LayoutInflater.from(context).inflate(R.layout.item_location_search, null);
        return new LocationViewHolder(view, onLocationClicked);

    }

    @SuppressWarnings("unchecked")
    public LocationAdapter(Context context2, Function1<? super Integer, Unit> onLocationClicked2) {
        this.context = context2;
        this.onLocationClicked = (Function1<Integer, Unit>) onLocationClicked2;
    }

    public final int getSelectedPosition() {
        return this.selectedPosition;
    }

    /**
     * Reads from the lazy list, so an index outside 0 to getItemCount() minus 1 makes List.get
     * throw.
     */
    public final LocationActivity.Location getLocation(int index) {
        return getLocations().get(index);
    }

    @Override
    public int getItemCount() {
        return getLocations().size();
    }

    @Override
    public void onBindViewHolder(LocationViewHolder holder, int position) {
        holder.bind(this.selectedPosition, position, getLocation(position));
    }

    /**
     * Clears and refills the same lazily created list instead of replacing it, then redraws all
     * rows. A null menus makes addAll throw after the list has already been emptied.
     */
    public final void setLocations(List<LocationActivity.Location> menus) {
        List<LocationActivity.Location> locations = getLocations();
        locations.clear();
        locations.addAll(menus);
        notifyDataSetChanged();
    }

    public final void setSelectedPosition(int i) {
        this.selectedPosition = i;
    }
}
