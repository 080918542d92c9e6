/*
 * Writes a left-right mirror of the source into a pooled buffer by calling
 * YuvUtil.yuvMirrorI420LeftRight, keeping the frame size.
 */
package media.frame.transform.yuv

import com.syvonix.lib.applet.media.YuvUtil
import media.frame.transform.BufferPool
import media.frame.transform.FrameTransform
import media.frame.transform.FrameTransform.FrameData
import media.frame.transform.FrameTransform.FrameSize

class MirrorLeftRight : FrameTransform {
    override fun transform(
        src: FrameData,
        pool: BufferPool,
        keep: Boolean
    ): Pair<FrameData, BufferPool.PooledBuffer> {
        var size = src.size
        // Because the mirrored frame has the same dimensions, the destination length equals the
        // source's bufferSize.
        val buf = pool.obtain(size.bufferSize, keep)
        size = predictSize(size)
        YuvUtil.yuvMirrorI420LeftRight(src.bytes, src.width, src.height, buf.bytes)
        return Pair(FrameData(buf.bytes, size), buf)
    }

    override fun predictSize(size: FrameSize): FrameSize {
        return size
    }
}
