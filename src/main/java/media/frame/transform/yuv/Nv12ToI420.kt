/*
 * Converts one frame by passing the source and a pooled destination to YuvUtil.yuvNV12ToI420,
 * keeping the frame size unchanged.
 */
package media.frame.transform.yuv

import com.syvonix.lib.applet.media.YuvUtil
import media.frame.transform.BufferPool
import media.frame.transform.FrameTransform
import media.frame.transform.FrameTransform.FrameData
import media.frame.transform.FrameTransform.FrameSize

class Nv12ToI420 : FrameTransform {

    override fun transform(
        src: FrameData,
        pool: BufferPool,
        keep: Boolean
    ): Pair<FrameData, BufferPool.PooledBuffer> {
        var size = src.size
        // Sized from the source because predictSize returns the input size, so this matches the
        // output frame reported below.
        val buf = pool.obtain(size.bufferSize, keep)
        size = predictSize(size)
        YuvUtil.yuvNV12ToI420(src.bytes, src.width, src.height, buf.bytes)
        return Pair(FrameData(buf.bytes, size), buf)
    }

    override fun predictSize(size: FrameSize): FrameSize {
        return size
    }
}
