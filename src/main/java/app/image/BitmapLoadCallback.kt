/*
 * Load callback specialised to Bitmap results, as consumed by BitmapToDrawableCallback.
 */
package app.image

import android.graphics.Bitmap

interface BitmapLoadCallback : LoadCallback<Bitmap>
