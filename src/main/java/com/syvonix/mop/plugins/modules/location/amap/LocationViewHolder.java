/*
 * Holds the name, address and selection-mark views of one location row and fills them in bind. The
 * views are looked up once in the constructor, and a missing view fails at once with a
 * NullPointerException. Each bind replaces the row's click listener with one that reports the
 * bound position to the callback supplied by LocationAdapter.
 */
package com.syvonix.mop.plugins.modules.location.amap;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvonix.mop.plugins.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class LocationViewHolder extends RecyclerView.ViewHolder {
    private final TextView addressView;
    private final Function1<Integer, Unit> onLocationClicked;
    private final TextView nameView;
    private final ImageView selectView;

    @SuppressWarnings("unchecked")
    public LocationViewHolder(View itemView, Function1<? super Integer, Unit> onLocationClicked) {
        super(itemView);
        this.onLocationClicked = (Function1<Integer, Unit>) onLocationClicked;
        View findViewById = itemView.findViewById(R.id.name);
        if (findViewById == null) {
            throw new NullPointerException();
        }

        this.nameView = (TextView) findViewById;
        View findViewById2 = itemView.findViewById(R.id.address);
        if (findViewById2 == null) {
            throw new NullPointerException();
        }

        this.addressView = (TextView) findViewById2;
        View findViewById3 = itemView.findViewById(R.id.select);
        if (findViewById3 == null) {
            throw new NullPointerException();
        }

        this.selectView = (ImageView) findViewById3;
    }

    public static final Function1 getOnLocationClicked(LocationViewHolder viewHolder) {
        return viewHolder.onLocationClicked;
    }

    public final void bind(int selectedPosition, int position, LocationActivity.Location location) {
        this.nameView.setText(location.getName());
        this.addressView.setText(location.getAddress());
        // Only the row whose position equals selectedPosition shows the mark. With
        // selectedPosition 2, row 2 is VISIBLE and every other row is GONE, which also frees the
        // mark's space.
        this.selectView.setVisibility(selectedPosition == position ? View.VISIBLE : View.GONE);
        this.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // Uses the position captured at bind time, so a row that moves without being bound
                // again reports its old index.
                LocationViewHolder.getOnLocationClicked(LocationViewHolder.this).invoke(position);
            }
        });
    }
}
