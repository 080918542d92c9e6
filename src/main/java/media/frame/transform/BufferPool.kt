/*
 * Hands out byte arrays and takes them back so that later requests of the same length can reuse
 * them instead of allocating new ones. obtain first looks in recycled for an exact length match
 * and allocates only if none is found. Buffers not marked keep go into inUse, and recycle moves
 * them back into recycled. Each byte total changes together with its list. Kept buffers are never
 * tracked and recycle ignores them, so they stay with the caller.
 */
package media.frame.transform

import com.syvonix.lib.applet.client.FinAppTrace
import java.util.LinkedList

/**
 * 复用相同长度的 byte[]，减少内存分配
 * */
class BufferPool {
    val inUse = LinkedList<PooledBuffer>()
    val recycled = LinkedList<PooledBuffer>()

    var inUseBytes = 0L
    var recycledBytes = 0L

    fun obtain(length: Int, keep: Boolean): PooledBuffer {
        var pooledBuffer: PooledBuffer? = null
        // Linear scan that takes the first buffer whose length is exactly equal, so a larger free
        // buffer is never handed out for a smaller request.
        for (i in 0 until recycled.size) {
            if (recycled[i].bytes.size == length) {
                pooledBuffer = recycled.removeAt(i)
                recycledBytes -= pooledBuffer.bytes.size
                break
            }
        }
        if (pooledBuffer == null) {
            pooledBuffer = PooledBuffer(ByteArray(length))
        }

        pooledBuffer.keep = keep
        if (!pooledBuffer.keep) {
            pooledBuffer.inUse = true
            inUse.add(pooledBuffer)
            inUseBytes += pooledBuffer.bytes.size
        }

        return pooledBuffer
    }

    fun recycle(stfBytes: PooledBuffer) {
        if (stfBytes.keep) return
        // After recycling, inUse is false, so recycling the same buffer a second time does nothing
        // rather than listing it twice in recycled.
        if (!stfBytes.inUse) return
        inUse.remove(stfBytes)
        inUseBytes -= stfBytes.bytes.size
        stfBytes.inUse = false
        recycled.add(stfBytes)
        recycledBytes += stfBytes.bytes.size
    }

    fun logUsage() {
        // 字节数转为可读的 bytes / kb / mb
        val format: Long.() -> String = {
            when {
                // Division truncates, for example 2048 gives "2 kb" and 3145728 gives "3 mb".
                this < 1024L -> "$this bytes"
                this in 1024L until 1024L * 1024L -> "${this / 1024L} kb"
                else -> "${this / (1024L * 1024L)} mb"
            }
        }
        FinAppTrace.d(
            TAG, "showLog InUsing(${inUse.size} - ${inUseBytes.format()}) " +
                    "Recycled(${recycled.size} - ${recycledBytes.format()})"
        )
    }

    class PooledBuffer constructor(
        val bytes: ByteArray,
        var inUse: Boolean = false,
        var keep: Boolean = false
    )

    companion object {
        val TAG = BufferPool::class.java.simpleName
    }
}
