package app.video.encoder

class AudioStopAction(private val manager:AVEncoderManager,private val doMuxerStop:StopMuxerAction):()->Unit{
    override fun invoke() {
        // The muxer stops only after both the video and the audio encoder are cleared.
        manager.audioEncoder = null
        if(manager.videoEncoder==null){
            doMuxerStop()
        }
    }
}
