/*
 * Pulls encoded output from an encoder's MediaCodec on its own thread and writes it to the muxer
 * track. It runs until the encoder is marked stopped or an end-of-stream buffer arrives. The track
 * writer is created from the codec's output format at the first format change. Samples wait in 10
 * ms sleeps until the manager reports the muxer started, and their timestamps are rebased so the
 * first written sample is at zero.
 */
package app.video.encoder

import android.media.MediaCodec
import android.os.SystemClock
import java.nio.ByteBuffer

class EncoderDrainLoop(private val encoder: AbsAVEncoder<*>):Runnable{
    override fun run() {
        val info = MediaCodec.BufferInfo()
        while (!encoder.stopped){
            val outIndex = try {
                // A timeout of 0 makes this poll without blocking, so the outer loop spins while
                // no output is ready.
                encoder.codec!!.dequeueOutputBuffer(info, 0)
            }catch (e:Throwable){
                e.printStackTrace()
                continue
            }
            when (outIndex) {
                MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    if(encoder.muxerTrack==null){
                        encoder.muxerTrack=encoder.createTrackWriter(encoder.avManager, encoder.codec!!.outputFormat)
                    }
                }
                MediaCodec.INFO_TRY_AGAIN_LATER, MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> {
                }
                else -> {
                    var outIndex = outIndex
                    while (outIndex>=0 && !encoder.stopped){

                        // samples can only be written once the muxer has started
                        if(!encoder.avManager.started){
                            SystemClock.sleep(10)
                            continue
                        }

                        // Codec config buffers get size 0, so their bytes are not written as
                        // sample data.
                        if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) info.size =
                            0
                        // The end-of-stream buffer is released and the drain loop ends, which
                        // the encoder's stop waits for.
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                            encoder.codec!!.releaseOutputBuffer(outIndex, false)
                            return
                        }

                        val buffer: ByteBuffer = try {
                            encoder.codec!!.outputBuffers[outIndex]
                        }catch (e:Throwable){
                            e.printStackTrace()
                            break
                        }
                        buffer.position(info.offset)
                        buffer.limit(info.offset + info.size)

                        // Example: a first output at 5,000,000 µs sets startTimeUs, so that sample
                        // is written at 0 and one at 5,033,000 is written at 33,000. The shift
                        // edits info in place before it is reused.
                        if(encoder.startTimeUs==0L){
                            encoder.startTimeUs=info.presentationTimeUs
                        }
                        info.presentationTimeUs-=encoder.startTimeUs
                        try {
                            encoder.muxerTrack!!.writeSample(buffer,info)
                            encoder.codec!!.releaseOutputBuffer(outIndex, false)
                            // Fetching the next index here keeps draining without returning to the
                            // outer switch, and a negative index ends the inner loop.
                            outIndex=encoder.codec!!.dequeueOutputBuffer(info,0)
                        }catch (e:Throwable){
                            e.printStackTrace()
                        }

                    }
                }
            }
        }
    }

}
