/*
 * Resizes an I420 frame by a single factor on both axes into a pooled buffer. The target size
 * comes from predictSize and is rounded down to even values.
 */
package media.frame.transform.yuv

import com.syvonix.lib.applet.media.YuvUtil
import media.frame.transform.BufferPool
import media.frame.transform.FrameTransform
import media.frame.transform.FrameTransform.FrameData
import media.frame.transform.FrameTransform.FrameSize

class Scale(
    private var scale: Float = 1.0f
) : FrameTransform {
    override fun transform(
        src: FrameData,
        pool: BufferPool,
        keep: Boolean
    ): Pair<FrameData, BufferPool.PooledBuffer> {
        val predict = predictSize(src.size)
        val predictWidth = predict.width
        val predictHeight = predict.height

        // Uses the same formula as FrameSize.bufferSize, but for the scaled dimensions, not the
        // source's.
        val buf = pool.obtain(predictWidth * predictHeight / 2 * 3, keep)
        YuvUtil.yuvScaleI420(
            src.bytes,
            src.width,
            src.height,
            buf.bytes,
            predictWidth,
            predictHeight,
            3
        )

        return Pair(
            FrameData(buf.bytes, FrameSize(predictWidth, predictHeight)),
            buf
        )
    }

    override fun predictSize(size: FrameSize): FrameSize {
        // The results are truncated and then made even, so a factor of 0.5 on 1270x715 gives
        // 635x357, which becomes 634x356.
        var scaledWidth: Int = (size.width * scale).toInt()
        var scaledHeight: Int = (size.height * scale).toInt()

        if (scaledWidth % 2 != 0) {
            scaledWidth -= 1
        }
        if (scaledHeight % 2 != 0) {
            scaledHeight -= 1
        }

        return FrameSize(scaledWidth, scaledHeight)
    }
}
