/*
 * Contract for one step that reads an I420-sized frame and writes its result into a buffer taken
 * from a shared BufferPool. predictSize reports the output size without doing any work.
 */
package media.frame.transform

interface FrameTransform {

    class FrameData(
        val bytes: ByteArray, val size: FrameSize
    ) {
        val width: Int
            get() = size.width

        val height: Int
            get() = size.height
    }

    class FrameSize(
        val width: Int,
        val height: Int
    ) {
        /**
         * Gives 1.5 bytes per pixel, halving before multiplying, so 640x480 gives 307200 / 2 * 3 =
         * 460800.
         */
        val bufferSize: Int
            get() = width * height / 2 * 3

        override fun toString(): String = "Size(width=$width, height=$height)"

    }

    fun transform(
        src: FrameData,
        pool: BufferPool,
        keep: Boolean
    ): Pair<FrameData, BufferPool.PooledBuffer>

    fun predictSize(size: FrameSize): FrameSize

}
