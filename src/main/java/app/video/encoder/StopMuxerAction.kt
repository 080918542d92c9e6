/*
 * Stops and releases the muxer, resets the manager's muxer state, and hands the finished output
 * path to the callback, which must be set.
 */
package app.video.encoder

class StopMuxerAction(private val manager:AVEncoderManager,private val callback:(String)->Unit):()->Unit{
    override fun invoke() {
        manager.muxer?.stop()
        manager.muxer?.release()
        manager.muxer=null
        manager.started=false
        callback(manager.outputPath!!)
        manager.outputPath=null
    }
}
