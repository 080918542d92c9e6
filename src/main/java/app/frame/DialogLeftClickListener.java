/*
 * Handles a tap on the dialog's left button. It reads leftClickListener at click time, so a
 * listener set after construction is used. It runs that listener first and then dismisses the
 * dialog.
 */
package app.frame;

import android.view.View;

public class DialogLeftClickListener implements View.OnClickListener {
    public final ModalDialog dialog;

    public DialogLeftClickListener(ModalDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        View.OnClickListener miniAppClickListener = dialog.leftClickListener;
        if (null != miniAppClickListener) {
            miniAppClickListener.onClick(v);
        }

        dialog.dismiss();
    }
}
