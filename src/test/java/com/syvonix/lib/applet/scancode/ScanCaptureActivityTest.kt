package com.syvonix.lib.applet.scancode

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.syvonix.lib.applet.scancode.ui.activity.ScanCaptureActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScanCaptureActivityTest {
    @Test
    fun returnsTheDecodedCode() {
        // a silent phone plays no beep
        val audio = RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audio.ringerMode = AudioManager.RINGER_MODE_SILENT
        val activity = Robolectric.buildActivity(ScanCaptureActivity::class.java).setup().get()
        activity.handleDecode(Result("code-1", null, null, BarcodeFormat.QR_CODE), null)
        val shadow = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, shadow.resultCode)
        assertEquals("code-1", shadow.resultIntent.getStringExtra("result"))
        assertEquals("QR_CODE", shadow.resultIntent.getStringExtra("scanType"))
    }
}
