package app.video.encoder

/**
 * A queue an encoder takes its input from; stopAsync runs callback once the queued data is done.
 */
interface DataQueue<D> {
    fun enqueue(data: D)

    fun stopAsync(callback: () -> Unit)
}
