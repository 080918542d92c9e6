/*
 * Runs an encoder on a HandlerThread. enqueue posts each packet as a message, and the handler
 * copies the packet's bytes into a free codec input buffer with its timestamp, flagging end of
 * stream when the packet says so. A stop message calls stopEncoder, runs the stop callback once
 * and quits the looper, so it is handled after every packet posted before it. The handler is
 * created lazily and needs the thread's looper, and pendingTask runs on that thread once the
 * looper is ready.
 */
package app.video.encoder

import android.media.MediaCodec
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import java.nio.ByteBuffer

abstract class EncoderThread<D>( name: String) : HandlerThread(name), DataQueue<D> {
    private val myHandler by lazy {
        Handler(looper, Handler.Callback {
            val what=it.what
            when(what){
                MESSAGE_QUEUE-> {
                    val packet=it.obj as D
                    val encoder=this as AbsAVEncoder<D>
                    if(encoder.codec!=null){
                        val bytes=encoder.getInputBytes(packet)
                        // With a timeout of 0, a packet is dropped rather than waited for when no
                        // input buffer is free.
                        val inputIndex=encoder.codec!!.dequeueInputBuffer(0)
                        if (inputIndex >= 0) {

                            // getInputBuffer exists from API 21, and older releases index the
                            // inputBuffers array instead.
                            val buffer: ByteBuffer? = if (Build.VERSION.SDK_INT >= 21)
                                encoder.codec!!.getInputBuffer(inputIndex)
                            else
                                encoder.codec!!.inputBuffers[inputIndex]
                            if (buffer != null) {
                                buffer.clear()
                                buffer.put(bytes)
                                val timestamp = encoder.getPresentationTimeUs(packet)
                                if(encoder.isEndOfStream(packet)){
                                    encoder.codec!!.queueInputBuffer(inputIndex,0,0,timestamp,MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                }

                                else{
                                    encoder.codec!!.queueInputBuffer(inputIndex,0,bytes.size,timestamp,0)
                                }

                            }
                        }
                    }

                }


                MESSAGE_STOP->{
                    stopEncoder()
                    stopCallback?.invoke()
                    stopCallback=null
                    quit()
                }
            }

            return@Callback true
        })
    }


    override fun enqueue(data: D) {
        // getLooper returns null while the thread is not alive, so packets sent before start or
        // after it ends are dropped.
        if(looper==null)
            return
        myHandler.obtainMessage(MESSAGE_QUEUE,data).sendToTarget()
    }

    fun getPresentationTimeUs():Long{
        return System.currentTimeMillis()*1000
    }

    abstract fun stopEncoder()

    var pendingTask:Runnable?=null
    override fun onLooperPrepared() {
        pendingTask?.run()
        pendingTask=null
    }

    override fun stopAsync(callback:()->Unit) {
        if(looper==null)
            return
        this.stopCallback=callback
        myHandler.obtainMessage(MESSAGE_STOP).sendToTarget()
    }

    private var stopCallback:(()->Unit)?=null



    companion object{
        private const val MESSAGE_QUEUE=1
        private const val MESSAGE_STOP=2
    }
}
