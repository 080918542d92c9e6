/*
 * Rotates an I420 frame by a fixed number of degrees into a pooled buffer, and reports the output
 * size with width and height swapped when the rotation is a quarter turn.
 */
package media.frame.transform.yuv

import com.syvonix.lib.applet.media.YuvUtil
import media.frame.transform.BufferPool
import media.frame.transform.FrameTransform
import media.frame.transform.FrameTransform.FrameData
import media.frame.transform.FrameTransform.FrameSize

class Rotate(
    private val degrees: Int
) : FrameTransform {
    override fun transform(
        src: FrameData,
        pool: BufferPool,
        keep: Boolean
    ): Pair<FrameData, BufferPool.PooledBuffer> {
        // Swapping width and height keeps the area the same, so the source's bufferSize also fits
        // the rotated output.
        val buf = pool.obtain(src.size.bufferSize, keep)
        val size = predictSize(src.size)
        YuvUtil.yuvRotateI420(src.bytes, src.width, src.height, buf.bytes, degrees)
        return Pair(FrameData(buf.bytes, size), buf)
    }

    /**
     * Kotlin's % keeps the sign, so -90 gives -90 % 180 = -90 and also swaps, while 45 is not a
     * multiple of 90 and keeps the size.
     */
    override fun predictSize(size: FrameSize): FrameSize {
        // 90 and 270 swap width and height; 0 and 180 keep them.
        if (degrees % 90 == 0 && degrees % 180 != 0) {
            return FrameSize(size.height, size.width)
        }

        return FrameSize(size.width, size.height)
    }
}
