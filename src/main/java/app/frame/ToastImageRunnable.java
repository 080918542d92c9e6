/*
 * Sets a loaded bitmap on the owning toast's image view; it is posted to that view so the update
 * runs on the view's UI thread.
 */
package app.frame;

import android.graphics.Bitmap;

public class ToastImageRunnable implements Runnable {

    public final ToastView owner;
    public final Bitmap bitmap;

    public ToastImageRunnable(ToastView owner, Bitmap bitmap) {
        this.owner = owner;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        owner.toastImage.setImageBitmap(bitmap);
    }
}
