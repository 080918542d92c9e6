package com.syvonix.lib.applet.externallib.bottomsheet;

import android.view.MenuItem;

/**
 * Stand-in for the bottom-sheet menu library's BottomSheetListener (called members only). The
 * object argument is the sheet's tag object (none is set here, so it is null). dismissEvent is
 * one of the DISMISS_EVENT_ values.
 */
public interface BottomSheetListener {
    /** An item was chosen; onSheetItemSelected came first. */
    int DISMISS_EVENT_ITEM_SELECTED = 1;
    /** Closed by back, a tap outside or a swipe down. */
    int DISMISS_EVENT_SWIPE = 2;
    /** Closed by the program through dismiss(). */
    int DISMISS_EVENT_MANUAL = 3;

    void onSheetShown(BottomSheet bottomSheet, Object object);

    void onSheetItemSelected(BottomSheet bottomSheet, MenuItem item, Object object);

    void onSheetDismissed(BottomSheet bottomSheet, Object object, int dismissEvent);
}
