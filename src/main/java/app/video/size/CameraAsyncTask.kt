/*
 * Re-encodes a video file on an AsyncTask. compress pulls compressed video samples from a
 * MediaExtractor into a decoder, and toTarget turns each decoded frame into NV12 at the requested
 * size. The frames go to an H.264 encoder, and drain writes the encoder's output to a MediaMuxer;
 * after the video, the audio samples are copied unchanged. The muxer starts only once the encoder
 * reports its output format, so both tracks are added at that point. The callbacks report to the
 * CompressTask, with times measured from onPreExecute; an error caught on the worker is kept in a
 * field for onPostExecute.
 */
package app.video.size

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.AsyncTask
import android.os.SystemClock
import com.syvonix.lib.applet.media.YuvUtil
import java.io.File
import java.nio.ByteBuffer

/**
 * Every dequeue call waits at most this many microseconds, 10 ms, before returning a negative
 * index.
 */
private const val TIMEOUT_US = 10_000L
private const val EOS = MediaCodec.BUFFER_FLAG_END_OF_STREAM

/**
 * Re-encodes the recording at params[0] into params[1]: the video track is decoded, each frame scaled to
 * the width and height in params[2..3] and encoded again as H.264 at the bitrate in params[4]; the audio
 * track is copied sample by sample. Progress is the percent of the video's duration done.
 */
class CameraAsyncTask(private val task: CompressTask) : AsyncTask<Any, Float, File?>() {

    /**
     * Set in onPreExecute; progress and completion report milliseconds elapsed since then.
     */
    private var startTime = 0L
    /**
     * Written on the worker thread when compress throws, then passed to onError when onPostExecute
     * gets a null result.
     */
    private var error: Throwable? = null

    override fun onPreExecute() {
        startTime = SystemClock.elapsedRealtime()
        task.onStart()
    }

    /**
     * params must be source path, destination path, width, height and bitrate, in that order; a
     * missing or mistyped one throws inside the try, so the run ends with a null result and the
     * exception kept in error.
     */
    override fun doInBackground(vararg params: Any): File? = try {
        compress(params[0] as String, File(params[1] as String), params[2] as Int, params[3] as Int, params[4] as Int)
    } catch (e: Throwable) {
        error = e
        null
    }

    private fun compress(src: String, dst: File, width: Int, height: Int, bitrate: Int): File? {
        // What is made here, released in the finally, the last made first, also when setting up fails.
        val made = ArrayList<() -> Unit>()
        try {
            val extractor = MediaExtractor().also { made += it::release }.apply { setDataSource(src) }
            val formats = (0 until extractor.trackCount).map { extractor.getTrackFormat(it) }
            // With no video track this is -1 and formats[video] throws, which doInBackground
            // records as the error; with no audio track audio stays -1 and the audio copy is
            // skipped.
            val video = formats.indexOfFirst { it.getString(MediaFormat.KEY_MIME)!!.startsWith("video/") }
            val audio = formats.indexOfFirst { it.getString(MediaFormat.KEY_MIME)!!.startsWith("audio/") }
            val source = formats[video]
            // Without a duration no progress is published.
            val duration = if (source.containsKey(MediaFormat.KEY_DURATION)) source.getLong(MediaFormat.KEY_DURATION) else 0L
            val muxer = MediaMuxer(dst.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4).also { made += it::release }
            // Carries the source's rotation over to the output, or 0 when the source has none.
            muxer.setOrientationHint(source.int(MediaFormat.KEY_ROTATION, 0))
            val decoder = MediaCodec.createDecoderByType(source.getString(MediaFormat.KEY_MIME)!!).also { made += it::release }
            decoder.configure(source, null, null, 0)
            // fed NV12 frames, as the recording's VideoEncoder is
            val encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).also { made += it::release }
            encoder.configure(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
                // Keeps the source frame rate, or 30 when the source format has none, with a key
                // frame every second.
                setInteger(MediaFormat.KEY_FRAME_RATE, source.int(MediaFormat.KEY_FRAME_RATE, 30))
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            }, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            val info = MediaCodec.BufferInfo()
            val out = MediaCodec.BufferInfo()
            // Muxer track indices, video at 0 and audio at 1; both are -1 until the encoder's
            // format arrives.
            val tracks = intArrayOf(-1, -1)
            // Writes what the encoder has ready, true at its end; the muxer starts with the encoder's format.
            fun drain(): Boolean {
                while (true) {
                    val index = encoder.dequeueOutputBuffer(out, TIMEOUT_US)
                    // Every addTrack call must come before muxer.start, so the copied audio track
                    // is added here too, with the source's own format.
                    if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        tracks[0] = muxer.addTrack(encoder.outputFormat)
                        if (audio >= 0) tracks[1] = muxer.addTrack(formats[audio])
                        muxer.start()
                    } else if (index < 0) return false
                    else {
                        // Codec config buffers are not written as samples; the muxer takes that
                        // data from the format given to addTrack.
                        if (out.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && out.size > 0)
                            muxer.writeSampleData(tracks[0], encoder.getOutputBuffer(index)!!, out)
                        encoder.releaseOutputBuffer(index, false)
                        // Returning true on the encoder's end-of-stream flag is what ends the main
                        // loop.
                        if (out.flags and EOS != 0) return true
                    }
                }
            }
            decoder.start()
            encoder.start()
            extractor.selectTrack(video)
            var read = false
            var decoded = false
            // Each pass first drains the encoder so its output cannot pile up and stall input,
            // then feeds the decoder and moves at most one decoded frame to the encoder.
            while (!isCancelled && !drain()) {
                // Once the extractor is exhausted, no more decoder input buffers are requested.
                val input = if (read) -1 else decoder.dequeueInputBuffer(TIMEOUT_US)
                if (input >= 0) {
                    val size = extractor.readSampleData(decoder.getInputBuffer(input)!!, 0)
                    read = size < 0
                    // At the end readSampleData gives -1 and sampleTime gives -1, so an empty
                    // buffer stamped 0 is queued with the end-of-stream flag.
                    decoder.queueInputBuffer(input, 0, maxOf(size, 0), maxOf(extractor.sampleTime, 0), if (read) EOS else 0)
                    extractor.advance()
                }
                // After the decoder's end-of-stream buffer has been taken, its output is no longer
                // polled.
                val output = if (decoded) -1 else decoder.dequeueOutputBuffer(info, TIMEOUT_US)
                if (output < 0) continue
                decoded = info.flags and EOS != 0
                // An empty buffer, as the final end-of-stream one may be, is not converted.
                val frame = if (info.size > 0) toTarget(decoder, output, info, width, height) else ByteArray(0)
                decoder.releaseOutputBuffer(output, false)
                // An empty frame is passed on only when it carries end-of-stream, so that the
                // encoder learns the stream has ended.
                if (frame.isEmpty() && !decoded) continue
                var index = encoder.dequeueInputBuffer(TIMEOUT_US)
                // While the encoder has no free input buffer, its output is drained to make room.
                while (index < 0 && !drain()) index = encoder.dequeueInputBuffer(TIMEOUT_US)
                encoder.getInputBuffer(index)!!.put(frame)
                // Only the end-of-stream flag is passed on, and the decoder's timestamp is kept.
                // For example, a frame at 5,000,000 µs of a 20,000,000 µs clip publishes 25.
                encoder.queueInputBuffer(index, 0, frame.size, info.presentationTimeUs, info.flags and EOS)
                if (duration > 0) publishProgress(minOf(100f, info.presentationTimeUs * 100f / duration))
            }
            if (audio >= 0) {
                extractor.unselectTrack(video)
                extractor.selectTrack(audio)
                // The extractor has been read to the end of the video, so it is rewound for the
                // audio track.
                extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
                // Sized to the largest sample the source declares, or 1 shl 20 = 1,048,576 bytes
                // when it declares none.
                val buffer = ByteBuffer.allocate(formats[audio].int(MediaFormat.KEY_MAX_INPUT_SIZE, 1 shl 20))
                while (!isCancelled) {
                    buffer.clear()
                    // Sample flags from the extractor go to the muxer as buffer flags; a size of
                    // -1 marks the end of the track.
                    info.set(0, extractor.readSampleData(buffer, 0), extractor.sampleTime, extractor.sampleFlags)
                    if (info.size < 0) break
                    muxer.writeSampleData(tracks[1], buffer, info)
                    extractor.advance()
                }
            }
            // The muxer is stopped only after a finished run, before the release in finally. A
            // cancelled run returns null, and AsyncTask then calls onCancelled instead of
            // onPostExecute.
            return if (isCancelled) null else dst.also { muxer.stop() }
        } finally {
            made.asReversed().forEach { it() }
        }
    }

    // The decoded frame as NV12 of the target size: made I420, the stride and slice-height padding cut off, scaled.
    private fun toTarget(decoder: MediaCodec, index: Int, info: MediaCodec.BufferInfo, width: Int, height: Int): ByteArray {
        val format = decoder.outputFormat
        val w = format.getInteger(MediaFormat.KEY_WIDTH)
        val h = format.getInteger(MediaFormat.KEY_HEIGHT)
        // The decoder's buffer rows may be wider and taller than the picture; without these keys
        // the picture size is used.
        val stride = format.int(MediaFormat.KEY_STRIDE, w)
        val rows = format.int(MediaFormat.KEY_SLICE_HEIGHT, h)
        // For example, a 1920x1080 picture with stride 1920 and slice height 1088 fills
        // 1920*1088*3/2 = 3,133,440 bytes; the crop below leaves 1920*1080*3/2 = 3,110,400.
        var frame = ByteArray(stride * rows * 3 / 2)
        decoder.getOutputBuffer(index)!!.run { position(info.offset); get(frame, 0, minOf(frame.size, info.size)) }
        // Any other colour format is taken to be I420 already.
        if (format.int(MediaFormat.KEY_COLOR_FORMAT, 0) == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
            frame = ByteArray(frame.size).also { YuvUtil.yuvNV12ToI420(frame, stride, rows, it) }
        if (stride != w || rows != h) frame = ByteArray(w * h * 3 / 2).also { YuvUtil.yuvCropI420(frame, stride, rows, it, w, h, 0, 0) }
        // scaled is planar I420: a width*height Y plane, then the quarter-size U and V planes.
        val scaled = ByteArray(width * height * 3 / 2).also { YuvUtil.yuvScaleI420(frame, w, h, it, width, height, 3) }
        val luma = width * height
        // Interleaves U and V after the Y plane in NV12 order. At 640x480, luma is 307,200: U[i]
        // at 307,200+i goes to 307,200+2i, and V[i] at 384,000+i goes to 307,201+2i.
        return scaled.copyOf().also { for (i in 0 until luma / 4) { it[luma + 2 * i] = scaled[luma + i]; it[luma + 2 * i + 1] = scaled[luma * 5 / 4 + i] } }
    }

    private fun MediaFormat.int(key: String, default: Int) = if (containsKey(key)) getInteger(key) else default

    override fun onProgressUpdate(vararg values: Float?) {
        // A null progress value counts as 0.
        task.onProgress(values[0] ?: 0f, SystemClock.elapsedRealtime() - startTime)
    }

    override fun onPostExecute(result: File?) {
        // onComplete follows both success and failure; a cancelled run goes to onCancelled
        // instead.
        if (result != null) task.onSuccess(result) else task.onError(error)
        task.onComplete(SystemClock.elapsedRealtime() - startTime)
    }

    override fun onCancelled(result: File?) {
        task.onCancel()
    }
}
