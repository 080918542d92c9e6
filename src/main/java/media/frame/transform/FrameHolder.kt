/*
 * Wraps a frame's bytes and keeps only data as a property, since width, height and format are
 * plain constructor parameters.
 */
package media.frame.transform

open class FrameHolder(
    val data: ByteArray,
    width: Int,
    height: Int,
    format: Int
)
