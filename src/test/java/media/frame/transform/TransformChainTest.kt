package media.frame.transform

import media.frame.transform.yuv.CenterCrop
import media.frame.transform.yuv.I420ToNv21
import media.frame.transform.yuv.MirrorLeftRight
import media.frame.transform.yuv.Nv12ToI420
import media.frame.transform.yuv.Rotate
import media.frame.transform.yuv.Scale
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TransformChainTest {

    /** A 4x2 I420 frame: Y 1..8 row by row, U 20 21, V 30 31. */
    private val frame = bytes(1, 2, 3, 4, 5, 6, 7, 8, 20, 21, 30, 31)

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    private fun run(transform: FrameTransform, data: ByteArray, width: Int, height: Int) =
        TransformChain(listOf(transform), null).process(data, width, height)

    @Test
    fun rotateTurnsClockwiseAndSwapsSizeOnlyForQuarterTurns() {
        val rotated = run(Rotate(90), frame, 4, 2)
        assertEquals(2, rotated.width)
        assertEquals(4, rotated.height)
        assertArrayEquals(bytes(5, 1, 6, 2, 7, 3, 8, 4, 20, 21, 30, 31), rotated.bytes)

        val upsideDown = run(Rotate(180), frame, 4, 2)
        assertEquals(4, upsideDown.width)
        assertEquals(2, upsideDown.height)
        assertArrayEquals(bytes(8, 7, 6, 5, 4, 3, 2, 1, 21, 20, 31, 30), upsideDown.bytes)
    }

    @Test
    fun mirrorReversesEachRow() {
        val mirrored = run(MirrorLeftRight(), frame, 4, 2)
        assertArrayEquals(bytes(4, 3, 2, 1, 8, 7, 6, 5, 21, 20, 31, 30), mirrored.bytes)
    }

    @Test
    fun centerCropKeepsTheMiddleOnEvenOffsets() {
        // 4x2 to 1:1 gives 2x2; the offset (4-2)/2 = 1 is rounded down to 0.
        val cropped = run(CenterCrop(1, 1), frame, 4, 2)
        assertEquals(2, cropped.width)
        assertEquals(2, cropped.height)
        assertArrayEquals(bytes(1, 2, 5, 6, 20, 30), cropped.bytes)
    }

    @Test
    fun scaleHalvesBothSides() {
        val big = ByteArray(4 * 4 * 3 / 2) { 100 }
        val scaled = run(Scale(0.5f), big, 4, 4)
        assertEquals(2, scaled.width)
        assertEquals(2, scaled.height)
        assertArrayEquals(ByteArray(6) { 100 }, scaled.bytes)
    }

    @Test
    fun layoutConversions() {
        val nv12 = bytes(1, 2, 3, 4, 5, 6, 7, 8, 20, 30, 21, 31)
        assertArrayEquals(frame, run(Nv12ToI420(), nv12, 4, 2).bytes)
        assertArrayEquals(bytes(1, 2, 3, 4, 5, 6, 7, 8, 30, 20, 31, 21), run(I420ToNv21(), frame, 4, 2).bytes)
    }
}
