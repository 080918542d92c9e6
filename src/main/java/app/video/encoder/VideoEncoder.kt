/*
 * Supplies the H.264 parts of AbsAVEncoder: the codec, a format for the given size, and the video
 * track the output goes to. Each frame array is passed to the codec unchanged, and an empty array
 * ends the stream. Timestamps come from the base class's getPresentationTimeUs, not from the
 * frame.
 */
package app.video.encoder

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat

/**
 * H.264 encoder fed with the camera's preview frames; an empty frame ends the stream.
 */
class VideoEncoder(avManager: AVEncoderManager, private val width: Int, private val height: Int) :
    AbsAVEncoder<ByteArray>(avManager, "VideoEncoder") {

    override fun isEndOfStream(packet: ByteArray) = packet.isEmpty()

    override fun getInputBytes(packet: ByteArray) = packet

    override fun getPresentationTimeUs(packet: ByteArray) = getPresentationTimeUs()

    override fun createFormat(): MediaFormat =
        MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
            // Frames must already be in semiplanar YUV 4:2:0 layout.
            setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
            // Four bits per pixel per second. Example: 1280×720 gives 3,686,400 bit/s.
            setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4)
            setInteger(MediaFormat.KEY_FRAME_RATE, 30)
            // One second between key frames.
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
        }

    override fun createCodec(): MediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)

    override fun createTrackWriter(avManager: AVEncoderManager, outputFormat: MediaFormat) =
        avManager.addVideoTrack(outputFormat)!!
}
