/*
 * Runs a list of FrameTransform steps in order, feeding each output frame into the next step. A
 * single BufferPool is shared by every step, so the intermediate arrays are reused across frames.
 * predictSize walks the same list so the output size is known ahead of time. reset empties the
 * pool's lists and totals directly.
 */
package media.frame.transform

import android.content.Context
import com.syvonix.lib.applet.client.FinAppTrace
import media.frame.transform.FrameTransform.FrameData
import media.frame.transform.FrameTransform.FrameSize
import java.text.DecimalFormat

class TransformChain(
    private val transforms: List<FrameTransform>,
    private var options: ChainOptions?
) {

    private val pool = BufferPool()

    fun process(data: ByteArray, width: Int, height: Int): FrameData {
        var frame = FrameData(data, FrameSize(width, height))
        var prevBuf: BufferPool.PooledBuffer? = null
        val formatter = DecimalFormat("00")
        val start = System.currentTimeMillis()
        // Only the last step passes keep = true, so the returned frame's array is not recycled and
        // is not reused by a later call. With an empty list the input frame comes back unchanged.
        transforms.forEachIndexed { index, transform ->
            val result = transform.transform(frame, pool, index == transforms.size - 1)
            val options = options
            if (options != null) {
                val prefix = "${formatter.format(index)}-${transform.javaClass.simpleName}"
            }
            // The previous step's buffer is recycled only after this step has read it and obtained
            // its own output buffer, so a step's source and destination are never the same array.
            prevBuf?.run { pool.recycle(this) }
            frame = result.first
            prevBuf = result.second
            pool.logUsage()
        }
        FinAppTrace.d("Transformers", "frame transform cost - ${System.currentTimeMillis() - start}")
        // options is cleared after every call, so the block above can run only during the first
        // process call.
        options = null

        return frame
    }

    /**
     * Chains each step's predicted size into the next one, logging each change, so the result
     * matches the size process would produce.
     */
    fun predictSize(width: Int, height: Int): FrameSize {
        var size = FrameSize(width, height)
        transforms.forEach {
            val fromWidth = size.width
            val fromHeight = size.height
            size = it.predictSize(size)
            FinAppTrace.d(
                "Transformers",
                "predict(${it.javaClass.simpleName}) from($fromWidth, $fromHeight) -> to(${size.width}, ${size.height})"
            )
        }
        return size
    }

    fun reset() {
        pool.inUse.clear()
        pool.inUseBytes = 0L
        pool.recycled.clear()
        pool.recycledBytes = 0L
        pool.logUsage()
    }

    @Suppress("UNUSED_PARAMETER")
    class ChainOptions(context: Context) {
    }
}
