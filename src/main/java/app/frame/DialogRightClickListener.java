/*
 * Handles a tap on the dialog's right button. It reads rightClickListener at click time, so a
 * listener set after construction is used. It runs that listener first and then dismisses the
 * dialog.
 */
package app.frame;

import android.view.View;

public class DialogRightClickListener implements View.OnClickListener {
    public final ModalDialog dialog;

    public DialogRightClickListener(ModalDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        View.OnClickListener miniAppClickListener = dialog.rightClickListener;
        if (null != miniAppClickListener) {
            miniAppClickListener.onClick(v);
        }

        dialog.dismiss();
    }
}
