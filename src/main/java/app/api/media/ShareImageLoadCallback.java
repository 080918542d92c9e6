package app.api.media;

import android.graphics.Bitmap;

import com.syvonix.lib.applet.interfaces.FinCallback;

import app.image.BitmapLoadCallback;

/**
 * When the network load fails, the page snapshot is delivered instead. Only when there is no
 * snapshot is an error reported.
 */
public class ShareImageLoadCallback implements BitmapLoadCallback {

    /**
     * Despite its name, this holds the fallback page snapshot, not the loaded image.
     */
    public final Bitmap bitmap;
    public final FinCallback callback;

    public ShareImageLoadCallback(ShareAppMessageApi api, Bitmap defaultImage, FinCallback callback) {
        this.bitmap = defaultImage;
        this.callback = callback;
    }

    @Override
    public void onLoadFailure() {
        if (bitmap == null) {
            callback.onError(-1, "");
        } else {
            callback.onSuccess(bitmap);
        }
    }

    @Override
    public void onLoadSuccess(Bitmap object) {
        // The loaded object is assumed to be a Bitmap.
        Bitmap bitmap = (Bitmap) object;
        callback.onSuccess(bitmap);
    }
}
