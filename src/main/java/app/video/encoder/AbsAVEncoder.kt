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
    /**
     * stopped is set first so the drain loop exits. The codec is then flushed, stopped and
     * released, and the state is reset for a later run.
     */
    override fun stopEncoder() {
        stopped=true
        codec?.let {
            it.flush()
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
