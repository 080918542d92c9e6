package app.media

import android.media.MediaPlayer
import com.syvonix.lib.applet.client.FinAppTrace

/**
 * The extra code is checked first; what is used only when extra is not a known code. Returning
 * true stops MediaPlayer from also calling the completion listener.
 */
class InnerAudioErrorListener(private val innerAudioContext: InnerAudioContext) : MediaPlayer.OnErrorListener {
    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        FinAppTrace.e("InnerAudioContext", "onError $mp, $what, $extra")
        when (extra) {
        // Bitstream is not conforming to the related coding standard or file spec.
            -1007 -> {
                innerAudioContext.notifyError(10004, "MEDIA_ERROR_MALFORMED")
            }

        // Bitstream is conforming to the related coding standard or file spec, but
        // the media framework does not support the feature.
            -1010 -> {
                innerAudioContext.notifyError(10004, "MEDIA_ERROR_UNSUPPORTED")
            }

        // Some operation takes too long to complete.
            -110 -> {
                innerAudioContext.notifyError(10001, "MEDIA_ERROR_TIMED_OUT")
            }

        // General I/O error
            -1004 -> {
                innerAudioContext.notifyError(10003, "MEDIA_ERROR_IO")
            }

            else -> {
                when (what) {
                // System/server dead, should release the player
                    100 -> {
                        innerAudioContext.notifyError(10001, "MEDIA_ERROR_SERVER_DIED")
                    }

                // Unspecified media player error.
                    1 -> {
                        innerAudioContext.notifyError(-1, "MEDIA_ERROR_UNKNOWN")
                    }

                    else -> {
                        innerAudioContext.notifyError(-1, "ERROR_UNKNOWN")
                    }
                }
            }
        }
        // Stops time updates after any error.
        innerAudioContext.stopProgressUpdates()
        return true
    }
}
