/*
 * Loads an avatar bitmap into the ivAvatar view. Failed loads are retried at once, and a default
 * avatar is shown once the retry limit is reached.
 */
package app.store.update

import android.graphics.Bitmap
import app.image.BitmapLoadCallback
import app.image.ImageLoader
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppTrace
import com.makeramen.roundedimageview.RoundedImageView
import com.syvonix.lib.applet.modules.store.FinAppletTypeInfoActivity
import kotlin.jvm.internal.Ref

internal class AvatarLoader(
    private val activity: FinAppletTypeInfoActivity,
    private val avatar: String,
    private val retryTimes: Ref.IntRef
) : () -> Unit {
    override fun invoke() {
        // A bare invoke() inside this callback resolves to the loader's own invoke, so each retry
        // starts a new load of the same avatar.
        ImageLoader.with(activity).load(avatar, object : BitmapLoadCallback {
            override fun onLoadFailure() {
                FinAppTrace.d("FinAppletTypeInfo", "loadAvatar onLoadFailure ${retryTimes.element}")
                // Retries while the shared counter is below 3. Starting from 0, the image is tried
                // up to four times before the fallback.
                if (retryTimes.element < 3) {
                    retryTimes.element++
                    invoke()
                } else {
                    activity.findViewById<RoundedImageView>(R.id.ivAvatar).setImageResource(R.drawable.fin_applet_ic_default_applet_avatar)
                }
            }

            override fun onLoadSuccess(data: Bitmap) {
                FinAppTrace.d("FinAppletTypeInfo", "loadAvatar onLoadSuccess")
                activity.findViewById<RoundedImageView>(R.id.ivAvatar).setImageBitmap(data)
            }

        })
    }
}
