package app.video.encoder

class VideoStopAction(private val manager:AVEncoderManager,private val doMuxerStop:StopMuxerAction):()->Unit{
    override fun invoke() {
        // The muxer stops only after both the audio and the video encoder are cleared.
        manager.videoEncoder = null
        if(manager.audioEncoder==null){
            doMuxerStop()
        }
    }
}
