/*
 * Connects one MediaMuxer to an audio encoder and a video encoder. Recorded audio chunks and
 * camera frames, optionally run through a transform chain, are queued to the encoders. Each
 * encoder registers its track through addAudioTrack or addVideoTrack and gets back a TrackWriter
 * bound to the muxer and that track index. The muxer starts only once both track indices are set.
 * The started flag tells writers on other threads when samples may be written.
 */
package app.video.encoder

import android.content.Context
import android.graphics.ImageFormat
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import app.audio.recorder.AudioRecorder
import app.camera.CameraWrapper2
import media.frame.transform.FrameHolder
import media.frame.transform.TransformChain
import java.nio.ByteBuffer

class AVEncoderManager(context: Context) {
    var muxer:MediaMuxer?=null
    var outputPath:String?=null

    /**
     * A value of -1 means the track is not added yet, and both indices must be non-negative before
     * the muxer starts.
     */
    @Volatile
    private var videoTrackIndex =-1
    @Volatile
    private var audioTrackIndex =-1

    private var filter:AudioRecorder?=null
    val frameSink:FrameSink = object : FrameSink() {}

    val audioCallback:AudioRecorder.AudioListener = object :AudioRecorder.AudioListener{
        override fun onAudioData(buffer: ByteArray?, len: Int) {
            // Audio is dropped while no encoder is set, for example after AudioStopAction has
            // cleared it.
            if(buffer!=null && audioEncoder!=null) {
                audioEncoder?.enqueue(
                    AudioEncoder.AudioFrame(
                        len,
                        buffer
                    )
                )
            }
        }
    }

    var audioEncoder:AudioEncoder?=null
    var videoEncoder:VideoEncoder?=null

    /**
     * Drain loops poll this before writing, and StopMuxerAction resets it.
     */
    @Volatile
    var started=false

    fun addAudioTrack(audioFormat: MediaFormat): TrackWriter? {
        if(muxer==null)
            return null
        audioTrackIndex=muxer!!.addTrack(audioFormat)
        startMuxerIfReady()
        audioTrack=TrackWriter(muxer!!,audioTrackIndex)
        return audioTrack
    }

    private var audioTrack:TrackWriter?=null
    private var videoTrack:TrackWriter?=null
    fun addVideoTrack(videoFormat: MediaFormat): TrackWriter? {
        if(muxer==null)
            return null
        videoTrackIndex=muxer!!.addTrack(videoFormat)
        startMuxerIfReady()
        videoTrack=TrackWriter(muxer!!,videoTrackIndex)
        return videoTrack
    }

    // the muxer can only start once both the audio and the video track are added
    private fun startMuxerIfReady(){
        // Example: if audio is added first, audioTrackIndex is 0 and video is still -1, so nothing
        // starts. Adding video then makes it 1, and the muxer starts.
        if(audioTrackIndex>=0 && videoTrackIndex>=0){
            muxer!!.start()
            started = true
        }
    }




    class TrackWriter(private var muxer: MediaMuxer, private val trackIndex:Int){
        fun writeSample(data: ByteBuffer, bufferInfo: MediaCodec.BufferInfo){
            muxer.writeSampleData(trackIndex,data,bufferInfo)
        }
    }


    abstract inner class FrameSink() : CameraWrapper2.FrameCallback {

        private var filter: TransformChain? = null
        fun setFilter(filter: TransformChain) {
            this.filter = filter
        }



        /**
         * With a filter set, the filter's output bytes replace the camera frame. Only the bytes
         * reach the video encoder, and the width, height and format in FrameHolder are not passed
         * on.
         */
        override fun onFrame(nv21Frame: ByteArray, frameSize: CameraWrapper2.Size) {
            val yuvFrame= if (filter != null) {
                val output=filter!!.process(nv21Frame, frameSize.width, frameSize.height)
                FrameHolder(output.bytes, output.width, output.height, ImageFormat.NV21)
            } else FrameHolder(nv21Frame, frameSize.width, frameSize.height, ImageFormat.NV21)
            videoEncoder?.enqueue(yuvFrame.data)
        }

    }
}
