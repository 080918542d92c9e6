/*
 * Adapts an ImageLoader result to the share FinCallback. A loaded bitmap is passed on as is. On
 * failure the page snapshot is used instead, or onError(-1, "") is called when there is no
 * snapshot.
 */
package app.api.media;

import android.graphics.Bitmap;

import com.syvonix.lib.applet.interfaces.FinCallback;

import app.image.BitmapLoadCallback;

public class ShareImageLoadCallback implements BitmapLoadCallback {

    public final Bitmap defaultImage;
    public final FinCallback callback;

    public ShareImageLoadCallback(ShareAppMessageApi api, Bitmap defaultImage, FinCallback callback) {
        this.defaultImage = defaultImage;
        this.callback = callback;
    }

    @Override
    public void onLoadFailure() {
        if (defaultImage == null) {
            callback.onError(-1, "");
        } else {
            callback.onSuccess(defaultImage);
        }
    }

    @Override
    public void onLoadSuccess(Bitmap object) {
        Bitmap bitmap = (Bitmap) object;
        callback.onSuccess(bitmap);
    }
}
