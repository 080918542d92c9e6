/*
 * Chooses an output width, height and bitrate for re-encoding a video file. The source size and
 * bitrate come from its metadata and are scaled toward a 176-pixel width and a tenth of the
 * bitrate. On API 21 and later, they are then fitted to the limits an AVC encoder reports: the
 * width is stepped by 2 until the codec gives a height range for it, and the height is stepped
 * toward the middle of that range until the size is supported.
 */
package app.video.size

import android.annotation.SuppressLint
import android.media.MediaCodec
import android.media.MediaMetadataRetriever
import android.os.Build
import android.util.Range
import app.util.closeRetriever
import java.io.IOException

class VideoSize private constructor(val width:Int,val height:Int,val bitrate:Int){



    private class SourceVideoSize(source:String){
        val width:Int
        val height:Int
        val bitrate:Int

        var scaledWidth=0
        var scaledHeight=0
        var scaledBitrate=0
        init {
            val retriever=MediaMetadataRetriever()
            retriever.setDataSource(source)
            // Integer.valueOf throws when a key is missing or not numeric, so construction fails
            // for such a source.
            width=Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH))
            height=Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT))
            bitrate=Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE))
            retriever.closeRetriever()

        }

        /**
         * Never enlarges, and rounds each side down to an even number. Example: 0.5 on 1279×721
         * gives 639, which becomes 638, and 360.
         */
        fun scale(scale:Float):SourceVideoSize{
            require(scale>0.0f){"scale must > 0.0"}
            val finalScale=minOf(1.0f,scale)
            scaledWidth=(finalScale*width).toInt()
            scaledHeight=(finalScale*height).toInt()
            if(scaledWidth%2!=0){
                scaledWidth--
            }
            if(scaledHeight%2!=0){
                scaledHeight--
            }
            return this
        }
    }


    companion object Factory{
        @SuppressLint("NewApi")
        fun fromPath(source:String): VideoSize {
            val sourceVideoSize=SourceVideoSize(source)
            // target width in pixels
            val inStandard=176
            // Example: a 1920-wide source gives 176/1920 ≈ 0.092, which is raised to the 0.1
            // floor, so 1920×1080 becomes 192×108. A source narrower than 176 keeps its size.
            val scaleWidth=inStandard*1.0f/sourceVideoSize.width
            if(scaleWidth<=1.0f)
                sourceVideoSize.scale(maxOf(0.1f,scaleWidth))
            else
                sourceVideoSize.scale(1.0f)

            val scaleBitrate=0.1f
            // Example: a 2,000,000 bit/s source gives 200,000 before the codec's bitrate range is
            // applied.
            sourceVideoSize.scaledBitrate=Math.round(sourceVideoSize.bitrate*minOf(1.0f,scaleBitrate))


            if(Build.VERSION.SDK_INT>=21){
                try {
                    val encoder = MediaCodec.createEncoderByType("video/avc")
                    val videoCapabilities =
                        encoder.codecInfo.getCapabilitiesForType("video/avc").videoCapabilities
                    val bitrateRange=videoCapabilities.bitrateRange
                    sourceVideoSize.scaledBitrate=minOf(
                        maxOf(bitrateRange.lower,sourceVideoSize.scaledBitrate),
                        bitrateRange.upper)

                    var widthRange=videoCapabilities.supportedWidths
                    // A width below mid searches upward and any other searches downward, wrapping
                    // to the opposite end of the range when it leaves it.
                    val mid=(widthRange.lower+widthRange.upper)/2
                    sourceVideoSize.scaledWidth=minOf(maxOf(widthRange.lower,sourceVideoSize.scaledWidth),widthRange.upper)
                    sourceVideoSize.scaledHeight=minOf(maxOf(videoCapabilities.supportedHeights.lower,sourceVideoSize.scaledHeight),videoCapabilities.supportedHeights.upper)
                    val toUpper=sourceVideoSize.scaledWidth<mid
                    var heightRange:Range<Int>?=null
                    // step the width (wrapping around the supported range) until the codec accepts it
                    while(heightRange==null){
                        // The loop gives up once the width reaches the source width. In that case
                        // the codec's whole height range is used below.
                        if(sourceVideoSize.scaledWidth>=sourceVideoSize.width){
                            break
                        }
                        try {
                            // getSupportedHeightsFor throws for a width the codec does not accept,
                            // and the catch then moves the width by 2 and retries.
                            heightRange = videoCapabilities.getSupportedHeightsFor(sourceVideoSize.scaledWidth)
                        }catch (e:Throwable){
                            if(toUpper){
                                sourceVideoSize.scaledWidth+=2
                                if(sourceVideoSize.scaledWidth>widthRange.upper)
                                    sourceVideoSize.scaledWidth=widthRange.lower
                            }else{
                                sourceVideoSize.scaledWidth-=2
                                if(sourceVideoSize.scaledWidth<widthRange.lower)
                                    sourceVideoSize.scaledWidth=widthRange.upper
                                }
                            }
                    }
                    if(heightRange==null)
                        heightRange=videoCapabilities.supportedHeights
                    // Example: heights 96..1080 give midHeight 588. A scaled height of 108 is
                    // below it, so it grows by 2 until the size is supported or the source height
                    // or upper bound is reached.
                    val midHeight = (heightRange!!.lower+heightRange.upper)/2
                    var targetHeight=sourceVideoSize.scaledHeight
                    // step the height towards the middle of its range until the size is supported
                    if(targetHeight<midHeight){
                        while(!videoCapabilities.isSizeSupported(sourceVideoSize.scaledWidth,targetHeight)){
                            if(targetHeight>=sourceVideoSize.height || targetHeight>=heightRange.upper)
                                break
                            targetHeight+=2
                        }
                    }
                    else{
                        // At or above the middle, the height shrinks by 2 and stops at the lower
                        // bound even if the size is still unsupported.
                        while(!videoCapabilities.isSizeSupported(sourceVideoSize.scaledWidth,targetHeight)){
                            if(targetHeight<=heightRange.lower)
                                break
                            targetHeight-=2
                        }
                    }
                    sourceVideoSize.scaledHeight=targetHeight
                    encoder.release()
                }catch (e:IOException){
                    e.printStackTrace()
                }
            }




            return VideoSize(sourceVideoSize.scaledWidth,sourceVideoSize.scaledHeight,sourceVideoSize.scaledBitrate)
        }
    }


}
