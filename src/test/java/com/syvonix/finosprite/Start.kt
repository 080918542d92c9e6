package com.syvonix.finosprite

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.Properties

/**
 * The program's start under Robolectric (not a test; surefire runs it only when named):
 *
 *     mvn -B -o test -Dtest=Start -Dextra.message_ext=<value> [-Dextra.<name>=<value> ...]
 *
 * App comes from the manifest; MainActivity is launched with each -Dextra.<name>=<value> as a string extra and
 * run past its 2 s delay. It prints what went over the Flutter channel and saves a picture of the window to
 * <build dir>/start/window.png.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, MainActivity::class.java)
            .setAction(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
        // Sorted so extras are added in a stable order; the "extra." prefix is stripped to give
        // each extra's name.
        for (name in System.getProperties().stringPropertyNames().filter { it.startsWith("extra.") }.sorted()) {
            intent.putExtra(name.removePrefix("extra."), System.getProperty(name))
        }
        // The extras are printed before launch so a run shows what was passed in.
        println("App: ${app.javaClass.name}; MainActivity extras: ${intent.extras?.keySet()?.associateWith { intent.extras?.get(it) }}")

        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // 3 s runs past the 2 s delay with room to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

        println("Over the Flutter channel (host -> dart):")
        activity.flutterEngine!!.dartExecutor.sentToDart.forEach { println("  $it") }

        val view = activity.window.decorView
        // Uses the decor view's size after setup; createBitmap throws if either side is zero.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The output dir comes from a start.properties resource on the test classpath; the !!
        // fails at once if it is missing.
        val dir = Properties().apply { Start::class.java.getResourceAsStream("/start.properties")!!.use { load(it) } }
            .getProperty("dir")
        val file = File(dir, "window.png")
        file.parentFile!!.mkdirs()
        // PNG is lossless, so the quality of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Window (${view.width}x${view.height}) saved to ${file.absolutePath}")
    }
}
