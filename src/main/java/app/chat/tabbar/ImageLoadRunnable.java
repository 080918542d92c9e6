/*
 * Runnable that sets a loaded bitmap on a tab item's icon; TabItem posts it to the icon view, so
 * the bitmap is applied on the UI thread.
 */
package app.chat.tabbar;

import android.graphics.Bitmap;

public class ImageLoadRunnable implements Runnable {

    public final TabItem tabItem;
    public final Bitmap bitmap;

    public ImageLoadRunnable(TabItem tabItem, Bitmap bitmap) {
        this.tabItem = tabItem;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        TabItem.getIconView(tabItem).setImageBitmap(bitmap);
    }

}
