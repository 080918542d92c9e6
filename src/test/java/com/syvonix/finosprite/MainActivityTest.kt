/*
 * Launches MainActivity with an encoded message extra, and optionally a transaction id, then moves
 * the main looper's clock forward to see what is sent to Flutter and when. The tests cover a timed
 * send, messages that send nothing, and a transaction that is not replayed.
 */
package com.syvonix.finosprite

import android.content.Intent
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun launch(message: String, transaction: String? = null): MainActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra(FINO_EXTRA_MESSAGE, message)
        transaction?.let { intent.putExtra(FINO_EXTRA_TRANSACTION, it) }
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /**
     * idleFor moves the looper's clock forward and runs the work due by then, so delays pass
     * without real waiting.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun MainActivity.sentToFlutter(): List<MethodCall> = flutterEngine!!.dartExecutor.sentToDart

    @Test
    fun deepLinkReachesFlutterAfterTheDelay() {
        val activity = launch("%7B%22appId%22%3A%22a1%22%2C%22path%22%3A%22p%2Fi%22%7D")
        // Nothing is sent at 1900 ms, but one call is sent by 2100 ms, so the send falls inside
        // that 200 ms window.
        idle(1900)
        assertTrue(activity.sentToFlutter().isEmpty())
        idle(200)
        val call = activity.sentToFlutter().single()
        assertEquals(FINO_API_OPEN_MINI_PROGRAM, call.method)
        // The message's fields arrive as the call's arguments under the FINO_EXTRA_KEY names.
        assertEquals(mapOf(FINO_EXTRA_KEY_APPID to "a1", FINO_EXTRA_KEY_PATH to "p/i"), call.arguments)
    }

    @Test
    fun emptyAppIdSendsNothing() {
        val activity = launch("%7B%22appId%22%3A%22%22%2C%22path%22%3A%22p%2Fi%22%7D")
        // 3000 ms is past the 2100 ms by which a valid message was sent, so an empty list means
        // nothing was sent at all.
        idle(3000)
        assertTrue(activity.sentToFlutter().isEmpty())
    }

    @Test
    fun messageThatIsNotJsonSendsNothing() {
        val activity = launch("not%20json")
        idle(3000)
        assertTrue(activity.sentToFlutter().isEmpty())
    }

    @Test
    fun handledTransactionIsNotReplayed() {
        val message = "%7B%22appId%22%3A%22a1%22%7D"
        val first = launch(message, "t1")
        idle(3000)
        assertEquals(1, first.sentToFlutter().size)
        // A second activity with the same transaction id t1 sends nothing, so the handled id is
        // remembered beyond the first activity.
        val second = launch(message, "t1")
        idle(3000)
        assertTrue(second.sentToFlutter().isEmpty())
    }
}
