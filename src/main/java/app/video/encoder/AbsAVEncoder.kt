package app.video.encoder

import android.media.MediaCodec
import android.media.MediaFormat

abstract class AbsAVEncoder<D>(
    val avManager:AVEncoderManager,
    name: String
) : EncoderThread<D>(name) {
    var muxerTrack: AVEncoderManager.TrackWriter?=null
    var codec: MediaCodec? =null
    var startTimeUs:Long=0
    @Volatile
    var stopped=false
    @Volatile
    var drainThread:Thread?=null
    /**
     * With the muxer started, an end of stream is queued behind the packets already fed and the
     * drain loop, which writes what is still in the codec and ends on it, is waited for (an input
     * buffer at most 0.1 s, the drain loop at most 1 s). stopped is then set so a drain loop still
     * running exits, the codec is stopped and released, and the state is reset for a later run.
     */
    override fun stopEncoder() {
        codec?.let {
            // Without a started muxer nothing can be written, so no end of stream is waited for.
            val inputIndex=if(avManager.started) it.dequeueInputBuffer(100_000) else -1
            if(inputIndex>=0){
                it.queueInputBuffer(inputIndex,0,0,getPresentationTimeUs(),MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                drainThread?.join(1000)
            }
            stopped=true
            it.stop()
            it.release()
        }
        codec=null
        muxerTrack=null
        startTimeUs=0
    }

    abstract fun isEndOfStream(packet:D): Boolean
    abstract fun getInputBytes(packet:D):ByteArray
    abstract fun getPresentationTimeUs(packet:D):Long
    abstract fun createFormat(): MediaFormat
    abstract fun createCodec():MediaCodec
    abstract fun createTrackWriter(avManager:AVEncoderManager,outputFormat: MediaFormat):AVEncoderManager.TrackWriter

}
