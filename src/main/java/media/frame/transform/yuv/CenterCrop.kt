/*
 * Crops an I420 frame, keeping its centre, to the largest region that has the aspect ratio of the
 * target width and height. The region's size and offsets are rounded down to even values.
 */
package media.frame.transform.yuv

import com.syvonix.lib.applet.media.YuvUtil
import media.frame.transform.BufferPool
import media.frame.transform.FrameTransform
import media.frame.transform.FrameTransform.FrameData
import media.frame.transform.FrameTransform.FrameSize
import kotlin.math.min

class CenterCrop(
    private var width: Int,
    private var height: Int
) : FrameTransform {
    override fun transform(
        src: FrameData,
        pool: BufferPool,
        keep: Boolean
    ): Pair<FrameData, BufferPool.PooledBuffer> {
        var size = src.size
        val predict = predictSize(size)
        val predictWidth = predict.width
        val predictHeight = predict.height
        val buf = pool.obtain(predict.bufferSize, keep)
        // For a 1280x720 source and a 480x480 target, the region is 720x720, so offsetX = (1280 -
        // 720) / 2 = 280 and offsetY = 0.
        var offsetX = (src.width - predictWidth) / 2
        var offsetY = (src.height - predictHeight) / 2
        // Each offset is lowered to an even value, so the crop starts on the 2x2 blocks that each
        // chroma sample covers.
        if (offsetX % 2 != 0) {
            offsetX -= 1
        }
        if (offsetY % 2 != 0) {
            offsetY -= 1
        }
        YuvUtil.yuvCropI420(
            src.bytes,
            src.width, src.height,
            buf.bytes, predictWidth, predictHeight,
            offsetX, offsetY
        )
        size = predict
        return Pair(FrameData(buf.bytes, size), buf)
    }

    override fun predictSize(size: FrameSize): FrameSize {
        // Uses the smaller ratio so the region fits inside the source, for example min(1280/480,
        // 720/480) = 1.5 gives 720x720.
        val scale = min(size.width * 1.0f / width, size.height * 1.0f / height)
        var scaledWidth = (width * scale).toInt()
        var scaledHeight = (height * scale).toInt()

        if (scaledWidth % 2 != 0) {
            scaledWidth -= 1
        }
        if (scaledHeight % 2 != 0) {
            scaledHeight -= 1
        }

        return FrameSize(scaledWidth, scaledHeight)
    }
}
