package app.video.player

/**
 * 视频源
 */
data class VideoSource<T>(
        val type: String,
        val source: T
)
