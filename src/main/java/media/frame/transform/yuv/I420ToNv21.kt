/*
 * Converts one frame by passing the source and a pooled destination to YuvUtil.yuvI420ToNV21,
 * which leaves the frame size unchanged.
 */
package media.frame.transform.yuv

import com.syvonix.lib.applet.media.YuvUtil
import media.frame.transform.BufferPool
import media.frame.transform.FrameTransform
import media.frame.transform.FrameTransform.FrameData
import media.frame.transform.FrameTransform.FrameSize

class I420ToNv21 : FrameTransform {
    override fun transform(
        src: FrameData,
        pool: BufferPool,
        keep: Boolean
    ): Pair<FrameData, BufferPool.PooledBuffer> {
        var size = src.size
        // The output buffer is sized from the source dimensions, which is correct only because
        // predictSize returns the same size.
        val buf = pool.obtain(size.bufferSize, keep)
        size = predictSize(size)
        YuvUtil.yuvI420ToNV21(src.bytes, src.width, src.height, buf.bytes)
        return Pair(FrameData(buf.bytes, size), buf)
    }

    override fun predictSize(size: FrameSize): FrameSize {
        return size
    }
}
