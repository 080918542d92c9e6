/*
 * Builds one ViewPager page per MediaViewerData entry. Entries of type 2 get a video player, and
 * all others get a zoomable subsampling image view that is loaded through ImageLoader and scaled
 * to the screen on a background thread. A long press opens a bottom sheet whose save item copies
 * the media into the app's external Pictures or Movies directory, after a storage permission
 * check. setPrimaryItem gives the selected video page its source only when the selected position
 * changes, stopping the player it last started; destroyItem releases the removed page's player and
 * dismisses the open sheet.
 */
package com.syvonix.lib.applet.modules.mediaviewer

import android.Manifest
import android.annotation.SuppressLint
import android.graphics.BitmapFactory
import android.graphics.PointF
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.viewpager.widget.PagerAdapter
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.ImageViewState
import app.util.getFileSuffix
import app.util.getFileUriForProvider
import app.util.getMimeType
import app.util.getScreenHeight
import app.util.getScreenWidth
import app.util.saveFileToGallery
import app.util.toast
import app.util.toastOnUiThread
import app.image.FileLoadCallback
import app.image.ImageLoader
import app.video.player.AbsVideoPlayer
import app.video.player.VideoSource
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheetListener
import com.syvonix.lib.applet.externallib.bottomsheet.menu.BottomSheetMenuItem
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.syvonix.lib.applet.modules.permission.checkPermissions
import java.io.File
import java.io.FileInputStream
import java.util.ArrayList

/**
 * Page position indexes mediaViewerData directly, and getCount returns its size, so the list must
 * not change while the pager is showing it.
 */
class MediaViewerAdapter(
    private val activity: MediaViewerActivity,
    private val mediaViewerData: List<MediaViewerData>,
    mediaFileCacheDir: String
) :
    PagerAdapter() {

    /**
     * Built by plain concatenation with no separator inserted, so "/x/media/" becomes
     * "/x/media/video/"; the constructor argument must already end with a separator for this to be
     * a subdirectory.
     */
    private val videoFileCacheDir: String

    /**
     * Holds the player that setPrimaryItem last gave a source, so it can be stopped when another
     * page becomes primary.
     */
    private var mVideoPlayer: VideoPlayer? = null

    init {
        this.videoFileCacheDir = mediaFileCacheDir + "video" + File.separator
    }
    /**
     * Starts at -1 so that the first setPrimaryItem call, usually for position 0, counts as a
     * change.
     */
    private var mLatestPrimaryItemPosition = -1

    /**
     * Keeps the most recent sheet so that destroyItem can dismiss it.
     */
    private var bottomSheet: BottomSheet? = null

    /**
     * A null file shows the failure drawable at once. Otherwise only the bitmap bounds are read on
     * a pool thread, the scales are computed from them, and the image is set on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    internal fun scaleAndDisplayImage(view: SubsamplingScaleImageView, file: File?) {

        val loadOnSuccess: (ImageSource, ImageViewState?) -> Unit = { source, state ->
            view.setImage(source, state)
        }

        // Runs inside doInBackground; it turns the decoded bounds into a content URI source plus
        // an initial state, and it sets the view's zoom limits as a side effect.
        val optsToImageViewSourceAndState: (BitmapFactory.Options) -> Pair<ImageSource, ImageViewState?> =
                { options ->
                    val bitmapWidth = options.outWidth.toFloat()
                    val bitmapHeight = options.outHeight.toFloat()
                    val uri = activity.getFileUriForProvider(file!!)
                    val source = ImageSource.uri(uri).apply {
                        dimensions(bitmapWidth.toInt(), bitmapHeight.toInt())
                    }
                    val state: ImageViewState?
                    if (bitmapWidth > 0 || bitmapHeight > 0) {
                        val screenWidth = activity.getScreenWidth().toFloat()
                        val screenHeight = activity.getScreenHeight().toFloat()
                        val screenAspectRatio = screenHeight / screenWidth
                        val bitmapAspectRatio = bitmapHeight / bitmapWidth
                        val minScale: Float
                        val maxScale: Float
                        val initScale: Float
                        // Height/width above 2.2 counts as a long picture and is fitted to the
                        // screen width. Example: screen 1080x2400 and bitmap 1000x5000 give
                        // initScale 1.08, maxScale 8.64 and minScale min(1.08, 0.48) = 0.48.
                        if (bitmapAspectRatio > PICTURE_ASPECT_RATIO_THRESHOLD) {
                            initScale = screenWidth / bitmapWidth
                            // When fitting enlarges the image (scale > 1), the 8x range is
                            // multiplied by it; otherwise the maximum is 8 or 1/initScale,
                            // whichever is larger, so initScale 0.1 gives 10.
                            maxScale = if (initScale > 1) {
                                PICTURE_MAX_SCALE * initScale
                            } else {
                                PICTURE_MAX_SCALE.coerceAtLeast(1f / initScale)
                            }
                            // very long pictures may be zoomed out until their full height fits the screen
                            minScale = initScale.coerceAtMost(screenHeight / bitmapHeight)
                        } else if (bitmapAspectRatio > screenAspectRatio) {
                            minScale = screenHeight / bitmapHeight
                            initScale = minScale
                            maxScale = if (minScale > 1) {
                                PICTURE_MAX_SCALE * minScale
                            } else {
                                PICTURE_MAX_SCALE.coerceAtLeast(1f / minScale)
                            }
                        } else {
                            // The picture is no taller than the screen, so it is fitted to the
                            // width, and maxScale is also kept at least at the scale that fills
                            // the screen height. Example: 200x100 on 1080x1920 gives min 5.4 and
                            // max = max(43.2, 19.2) = 43.2.
                            minScale = screenWidth / bitmapWidth
                            initScale = minScale
                            maxScale = if (minScale > 1) {
                                (PICTURE_MAX_SCALE * minScale).coerceAtLeast(screenHeight / bitmapHeight)
                            } else {
                                PICTURE_MAX_SCALE.coerceAtLeast(1f / minScale)
                                    .coerceAtLeast(screenHeight / bitmapHeight)
                            }
                        }

                        Log.d(LOG_TAG, "bitmap : $bitmapWidth, $bitmapHeight, scale : $initScale")
                        view.setZoomEnabled(true)
                        view.maxScale = maxScale
                        view.minScale = minScale
                        // A double tap goes straight to the computed maximum rather than to an
                        // intermediate zoom.
                        view.setDoubleTapZoomScale(maxScale)
                        // Uses the computed initial scale, centre point (0,0) in source
                        // coordinates and orientation 0.
                        state = ImageViewState(initScale, PointF(0f, 0f), 0)
                    }
                    else state = null
                    Pair(source, state)
                }

        if (file == null) {
            view.setImage(ImageSource.resource(R.drawable.fin_applet_image_loading_fail))
        } else {
            // Runs on THREAD_POOL_EXECUTOR, so several pages can read bounds in parallel instead
            // of queuing on AsyncTask's serial executor.
            object : AsyncTask<Any, Void, Pair<ImageSource, ImageViewState?>>() {
                override fun doInBackground(vararg params: Any): Pair<ImageSource, ImageViewState?> {
                    val options = BitmapFactory.Options()
                    // Fills only outWidth and outHeight without allocating pixels, so very large
                    // files cost almost no memory here.
                    options.inJustDecodeBounds = true
                    try {
                        val fis = FileInputStream(file)
                        BitmapFactory.decodeStream(fis, null, options)
                    } catch (e: OutOfMemoryError) {
                        e.printStackTrace()
                        System.gc()
                    }
                    return optsToImageViewSourceAndState(options)
                }

                /**
                 * Runs on the main thread, where setImage is applied with the pair built in the
                 * background.
                 */
                override fun onPostExecute(imageState: Pair<ImageSource, ImageViewState?>) {
                    loadOnSuccess(imageState.first, imageState.second)
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    private fun showBottomSheet(view: View, data: MediaViewerData) {
        // Entries with isShowMenu false never show the sheet, so they cannot be saved.
        if (!data.isShowMenu) {
            return
        }
        val menuItems: ArrayList<MenuItem> = ArrayList()
        val type =data.type
        // Type 2 marks a video here and also in saveMediaViewerData, instantiateItem and
        // setPrimaryItem.
        val isVideo = type == 2
        val saveItem = BottomSheetMenuItem(
            activity, 0,
            activity.getString(if (isVideo) R.string.fin_applet_save_video else R.string.fin_applet_save_image),
            null
        )
        // Item id 0 is save and id 1 is cancel; the listener below acts only on id 0.
        menuItems.add(saveItem)
        val cancelItem = BottomSheetMenuItem(activity, 1, activity.getString(R.string.fin_applet_cancel), null)
        menuItems.add(cancelItem)
        val bottomSheet = BottomSheet.Builder(activity).setMenuItems(menuItems).setListener(object : BottomSheetListener {
            override fun onSheetItemSelected(bottomSheet: BottomSheet, menuItem: MenuItem, obj: Any?) {

                when (menuItem.itemId) {
                    0 -> {
                        // view is the whole page root, so saveVideo can find that page's own
                        // player.
                        saveMediaViewerData(view, data)
                    }
                }
            }

            override fun onSheetDismissed(bottomSheet: BottomSheet, data: Any?, dismissEvent: Int) {}

            override fun onSheetShown(bottomSheet: BottomSheet, data: Any?) {}
        }).create()

        bottomSheet.show()
        // Overwrites any earlier reference; destroyItem dismisses only the sheet stored here.
        this.bottomSheet = bottomSheet
    }

    private fun saveMediaViewerData(
        view: View,
        data: MediaViewerData
    ) {
        if (data.type == 2) {
            saveVideo(view)
        } else {
            saveImage(data)
        }
    }

    /**
     * Fetches data.url again through ImageLoader to get a local file, then copies it into the
     * app's external Pictures directory.
     */
    private fun saveImage(
        data: MediaViewerData
    ) {
        val permissions = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        activity.checkPermissions(*permissions, granted = {
            val imageLoader = ImageLoader.with(activity)
            imageLoader.load(data.url, object : FileLoadCallback {
                override fun onLoadFailure() {
                    activity.toastOnUiThread(R.string.fin_applet_save_failed)
                }

                override fun onLoadSuccess(r: File) {
                    // On API 24 and later a provider content URI is used, and on older versions a
                    // file URI; either is used only for the MIME lookup.
                    val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        activity.getFileUriForProvider(r)
                    } else {
                        Uri.fromFile(r)
                    }
                    var mimeType = getMimeType(activity, uri)
                    mimeType = when (mimeType.isNullOrBlank() || !mimeType.startsWith("image/")) {
                        true -> "image/*"
                        else -> mimeType
                    }
                    val dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                    if (dir != null && dir.exists()) {
                        // The name is the current millisecond count followed by the suffix
                        // getFileSuffix returns for the downloaded path, so repeated saves get
                        // different names.
                        val displayName = System.currentTimeMillis().toString() + getFileSuffix(r.absolutePath)
                        if (saveFileToGallery(activity, r, dir, displayName, mimeType)) {
                            val text = activity.getString(
                                R.string.fin_applet_saved_into_directory,
                                activity.getString(R.string.fin_applet_image),
                                dir.absolutePath
                            )
                            activity.toast(text)
                        } else {
                            activity.toastOnUiThread(R.string.fin_applet_save_failed)
                        }
                    } else {
                        activity.toastOnUiThread(R.string.fin_applet_save_failed)
                    }
                }
            })
        }, denied = {
            activity.toastOnUiThread(R.string.fin_applet_save_failed)
        }, disableRequestPermissions = {
            activity.toastOnUiThread(R.string.fin_applet_save_failed)
        })
    }

    /**
     * Asks the page's own player for its local video file instead of downloading the URL again.
     */
    private fun saveVideo(view: View) {
        val permissions = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        activity.checkPermissions(*permissions, granted = {
            val itemView = view
            val videoPlayer = itemView.findViewById<VideoPlayer>(R.id.video_Player)
            videoPlayer.getVideoFile(object : AbsVideoPlayer.VideoCallback {
                override fun onFailure() {
                    activity.toastOnUiThread(R.string.fin_applet_save_failed)
                }

                override fun onSuccess(file: File) {
                    val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        activity.getFileUriForProvider(file)
                    } else {
                        Uri.fromFile(file)
                    }
                    // The MIME type is resolved in three steps: first the container metadata, then
                    // getMimeType on the URI, then "video/mp4" if neither gives a video/ type.
                    val retriever = MediaMetadataRetriever()
                    retriever.setDataSource(file.absolutePath)
                    var mimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)
                    if (mimeType.isNullOrBlank() || !mimeType.startsWith("video/")) {
                        mimeType = getMimeType(activity, uri)
                    }
                    if (mimeType.isNullOrBlank() || !mimeType.startsWith("video/")) {
                        mimeType = "video/mp4"
                    }
                    // Same save flow as saveImage, but into the Movies directory with the video
                    // label in the success text.
                    val dir = activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
                    if (dir != null && dir.exists()) {
                        val displayName = System.currentTimeMillis().toString() + getFileSuffix(file.absolutePath)
                        if (saveFileToGallery(activity, file, dir, displayName, mimeType)) {
                            val text = activity.getString(
                                R.string.fin_applet_saved_into_directory,
                                activity.getString(
                                    R.string.fin_applet_video
                                ),
                                dir.absolutePath
                            )
                            activity.toast(text)
                        } else {
                            activity.toastOnUiThread(R.string.fin_applet_save_failed)
                        }
                    } else {
                        activity.toastOnUiThread(R.string.fin_applet_save_failed)
                    }
                }
            })
        }, denied = {
            activity.toastOnUiThread(R.string.fin_applet_save_failed)
        }, disableRequestPermissions = {
            activity.toastOnUiThread(R.string.fin_applet_save_failed)
        })
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // This uses obj, so the player released here belongs to the page being removed.
        val viewPagerItemView = obj as View
        val videoPlayer = viewPagerItemView.findViewById<VideoPlayer>(R.id.video_Player)
        videoPlayer?.release()
        // Dismisses the last sheet shown, even if it was opened on a different page.
        bottomSheet?.dismiss()
        container.removeView(obj as View)
    }

    override fun getCount(): Int {
        return mediaViewerData.size
    }

    /**
     * instantiateItem returns the page root itself, so identity comparison is enough.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }

    /**
     * Video pages get no source here, because setPrimaryItem sets it once the page is selected.
     * Image pages start loading at once and show the progress bar until either callback fires.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {

        val viewPagerItemView = LayoutInflater.from(container.context)
            .inflate(R.layout.fin_applet_item_midia_viewer, container, false)
        val imageView: SubsamplingScaleImageView = viewPagerItemView.findViewById(R.id.image)
        val videoPlayer: VideoPlayer = viewPagerItemView.findViewById(R.id.video_Player)
        val progressBar: ProgressBar = viewPagerItemView.findViewById(R.id.progress)
        val data = mediaViewerData.get(position)
        if (data.type == 2) {
            imageView.setZoomEnabled(false)
            imageView.visibility = View.GONE
            videoPlayer.visibility = View.VISIBLE

            videoPlayer.setOnLongClickListener {
                showBottomSheet(viewPagerItemView, data)
                true
            }
        } else {
            imageView.setZoomEnabled(true)
            imageView.visibility = View.VISIBLE
            videoPlayer.visibility = View.GONE
            // A single tap on an image closes the viewer through onBackPressed.
            imageView.setOnClickListener { activity.onBackPressed() }

            imageView.setOnLongClickListener {
                showBottomSheet(viewPagerItemView, data)
                true
            }
            // This default limit applies until scaleAndDisplayImage installs the computed limits.
            imageView.maxScale =PICTURE_MAX_SCALE
            val imageLoader = ImageLoader.with(activity)
            progressBar.visibility = View.VISIBLE
            imageLoader.load(data.url, object : FileLoadCallback {
                override fun onLoadFailure() {
                    // Both callbacks switch to the UI thread before they touch the progress bar or
                    // the image view.
                    activity.runOnUiThread {
                        progressBar.visibility = View.GONE
                        scaleAndDisplayImage(imageView, null)
                    }
                }

                override fun onLoadSuccess(r: File) {
                    activity.runOnUiThread {
                        progressBar.visibility = View.GONE
                        scaleAndDisplayImage(imageView, r)
                    }
                }
            })
        }
        container.addView(viewPagerItemView, 0)
        return viewPagerItemView
    }

    /**
     * ViewPager calls this repeatedly for the same page, so the position check makes the
     * stop-and-load step run only once per change.
     */
    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        super.setPrimaryItem(container, position, obj)
        if (mLatestPrimaryItemPosition != position) {
            mLatestPrimaryItemPosition = position
            mVideoPlayer?.stop()
            val data = mediaViewerData.get(position)
            val videoUrl = data.url
            // An entry without a URL still records the position and stops the previous player, but
            // it gets no new source.
            if (videoUrl == null || videoUrl.isEmpty()) {
                return
            }
            if (data.type == 2) {
                val videoPlayer: VideoPlayer = (obj as View).findViewById(R.id.video_Player)
                // The cache directory is set before setVideoSource so the player has it when the
                // source is applied.
                videoPlayer.videoFileCacheDir = videoFileCacheDir
                videoPlayer.setVideoSource(VideoSource("finapplet", data), true, true, true)
                mVideoPlayer = videoPlayer
            }
        }
    }

    /**
     * The threshold is a height/width ratio, and 8 is the base zoom range used in every maxScale
     * branch.
     */
    companion object {
        const val LOG_TAG = "MediaViewerAdapter"

        const val PICTURE_ASPECT_RATIO_THRESHOLD = 2.2f

        const val PICTURE_MAX_SCALE = 8f
    }
}
