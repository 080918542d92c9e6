package com.syvonix.lib.applet.externallib.bottomsheet;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the bottom-sheet menu library's BottomSheet (called members only): a Material
 * BottomSheetDialog listing menu items one a row (icon and title). Choosing a row tells the
 * listener, then closes the sheet; the listener also hears when the sheet is shown and closed.
 * Hidden items are left out, disabled ones can't be chosen.
 */
public class BottomSheet extends BottomSheetDialog {

    private final List<MenuItem> items;
    private final BottomSheetListener listener;
    private int dismissEvent = BottomSheetListener.DISMISS_EVENT_MANUAL;

    BottomSheet(Context context, List<MenuItem> items, BottomSheetListener listener) {
        super(context);
        this.items = items;
        this.listener = listener;
        setContentView(createContent(context));
        setOnShowListener(d -> {
            if (this.listener != null) {
                this.listener.onSheetShown(this, null);
            }
        });
        setOnCancelListener(d -> dismissEvent = BottomSheetListener.DISMISS_EVENT_SWIPE);
        setOnDismissListener(d -> {
            if (this.listener != null) {
                this.listener.onSheetDismissed(this, null, dismissEvent);
            }
            dismissEvent = BottomSheetListener.DISMISS_EVENT_MANUAL;
        });
    }

    private ScrollView createContent(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(0, (int) (8 * density), 0, (int) (8 * density));
        TypedValue background = new TypedValue();
        boolean ripple = context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true);
        for (MenuItem item : items) {
            if (!item.isVisible()) {
                continue;
            }
            TextView row = new TextView(context);
            row.setText(item.getTitle());
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinHeight((int) (48 * density));
            row.setPadding((int) (16 * density), 0, (int) (16 * density), 0);
            row.setCompoundDrawablePadding((int) (32 * density));
            row.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
            row.setEnabled(item.isEnabled());
            if (ripple && background.resourceId != 0) {
                row.setBackgroundResource(background.resourceId);
            }
            row.setOnClickListener(v -> select(item));
            list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        return scroll;
    }

    private void select(MenuItem item) {
        if (listener != null) {
            listener.onSheetItemSelected(this, item, null);
        }
        dismissEvent = BottomSheetListener.DISMISS_EVENT_ITEM_SELECTED;
        dismiss();
    }

    public static class Builder {
        private final Context context;
        private final List<MenuItem> items = new ArrayList<>();
        private BottomSheetListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMenuItems(List<? extends MenuItem> items) {
            this.items.clear();
            this.items.addAll(items);
            return this;
        }

        public Builder setListener(BottomSheetListener listener) {
            this.listener = listener;
            return this;
        }

        public BottomSheet create() {
            return new BottomSheet(context, new ArrayList<>(items), listener);
        }

        public BottomSheet show() {
            BottomSheet sheet = create();
            sheet.show();
            return sheet;
        }
    }
}
