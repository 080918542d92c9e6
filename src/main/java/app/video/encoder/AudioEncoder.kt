/*
 * Supplies the AAC parts of AbsAVEncoder: the codec, a 44.1 kHz mono LC-profile format at 64
 * kbit/s, and the audio track the output goes to. Each frame's input is its first len bytes, and a
 * frame with len of zero or less ends the stream. Timestamps come from the base class's
 * getPresentationTimeUs, not from the frame.
 */
package app.video.encoder

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat

/**
 * AAC encoder for the 44.1 kHz mono 16-bit PCM of AudioRecorder.
 */
class AudioEncoder(avManager: AVEncoderManager) : AbsAVEncoder<AudioEncoder.AudioFrame>(avManager, "AudioEncoder") {

    class AudioFrame(val len: Int, val bytes: ByteArray)

    override fun isEndOfStream(packet: AudioFrame) = packet.len <= 0

    /**
     * Copying to len drops bytes past the filled length, and a negative len gives an empty array.
     */
    override fun getInputBytes(packet: AudioFrame): ByteArray = packet.bytes.copyOf(packet.len.coerceAtLeast(0))

    override fun getPresentationTimeUs(packet: AudioFrame) = getPresentationTimeUs()

    override fun createFormat(): MediaFormat =
        MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, 64000)
            // Each input buffer must hold at most 16 KiB.
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16 * 1024)
        }

    override fun createCodec(): MediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)

    override fun createTrackWriter(avManager: AVEncoderManager, outputFormat: MediaFormat) =
        avManager.addAudioTrack(outputFormat)!!
}
