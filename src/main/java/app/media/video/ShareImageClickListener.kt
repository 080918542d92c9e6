/*
 * On click, starts an ACTION_SEND intent with uri as EXTRA_STREAM and type image/jpeg, so a
 * captured frame can be shared.
 */
package app.media.video

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View

class ShareImageClickListener(private val context: Context, private val uri: Uri) : View.OnClickListener {

    override fun onClick(v: View) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.type = "image/jpeg"
        context.startActivity(intent)
    }
}
