/*
 * Load callback specialised to Drawable results; BitmapToDrawableCallback reports to one.
 */
package app.image

import android.graphics.drawable.Drawable

interface DrawableLoadCallback : LoadCallback<Drawable>
