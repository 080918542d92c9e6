/*
 * Answers a WebView's file-input requests by opening a document picker or the camera and returning
 * the chosen Uris through the WebView's callback. onShowFileChooser stores an array callback and
 * openFileChooser stores a single-Uri callback. Both then call onFileChooser, which reads the
 * accept types and either launches one action directly or shows a bottom sheet of choices. Each
 * launch runs only inside checkPermissions' granted lambda and starts an activity for result under
 * one of three request codes. The host activity must forward onActivityResult here, where results
 * are routed by request code to whichever callback is pending, and that callback is then cleared.
 */
package com.syvonix.lib.applet.page.view.webview

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.view.MenuItem
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import app.util.createCameraFile
import app.util.getFileUriForProvider
import app.util.insertImageToGallery
import app.util.insertVideoToGallery
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheetListener
import com.syvonix.lib.applet.externallib.bottomsheet.menu.BottomSheetMenuItem
import com.syvonix.lib.applet.modules.permission.checkPermissions

class FinHTMLWebViewFilePicker(private val activity: Activity) {
    /**
     * Set by onShowFileChooser. When it is non-null, the result handlers answer it instead of
     * valueCallback.
     */
    private var valueCallbackAboveL: ValueCallback<Array<Uri>>? = null
    private var valueCallback: ValueCallback<Uri>? = null
    /**
     * The camera writes to these Uris, and onActivityResult delivers them as the result. They are
     * kept in fields because they must outlive the launch.
     */
    private var cameraImageFileUri: Uri? = null
    private var cameraVideoFileUri: Uri? = null

    companion object {
        /**
         * These let onActivityResult tell which launched activity has returned.
         */
        private const val REQ_CODE_FILE_CHOOSER = 0x01
        private const val REQ_CODE_TAKE_PHOTO = 0x02
        private const val REQ_CODE_TAKE_VIDEO = 0x03
    }

    /**
     * Gives null to any pending callback so the page learns the request ended without a file. It
     * then clears both, so a later result hits onActivityResult's early return.
     */
    private fun cancelFilePathCallback() {
        valueCallback?.onReceiveValue(null)
        valueCallback = null
        valueCallbackAboveL?.onReceiveValue(null)
        valueCallbackAboveL = null
    }

    private fun chooseFile(mimeTypes: Array<String>, allowMultiple: Boolean) {
        // This is deferred as a lambda so the picker opens only when checkPermissions invokes
        // granted.
        val action = {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            when {
                mimeTypes.size > 1 -> {
                    intent.type = "*/*"
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
                }
                mimeTypes.isNotEmpty() -> {
                    // This branch is reached only with exactly one type, so single() cannot throw.
                    intent.type = mimeTypes.single()
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
                }
                else -> {
                    intent.type = "*/*"
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("*/*"))
                }
            }
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
            try {
                activity.startActivityForResult(intent, REQ_CODE_FILE_CHOOSER)
            } catch (e: Throwable) {
                e.printStackTrace()
                cancelFilePathCallback()
            }
        }
        activity.checkPermissions(
            *arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ),
            granted = action
        )
    }

    private fun handleCameraResult(uri: Uri?) {
        // A null Uri sends nothing and leaves the callback pending.
        if (uri != null) {
            if (valueCallbackAboveL != null) {
                valueCallbackAboveL?.onReceiveValue(arrayOf(uri))
                valueCallbackAboveL = null
            } else {
                valueCallback?.onReceiveValue(uri)
                valueCallback = null
            }
        }
    }

    private fun handleFileChooserResult(resultCode: Int, data: Intent?) {
        // This single Uri is used only on the single-Uri callback path.
        var result = if (data != null && resultCode == Activity.RESULT_OK) {
            data.data
        } else {
            null
        }
        if (valueCallbackAboveL != null) {
            // The array callback is answered only when an Intent came back.
            if (data != null) {
                val resultString: String? = data.dataString
                val clipData = data.clipData
                // Multiple selections arrive in clipData, so picking three files gives a
                // three-element array.
                var clipDataArray =
                    if (clipData != null)
                        Array(clipData.itemCount) { i -> clipData.getItemAt(i).uri }
                    else
                        null
                // A non-null dataString replaces the clipData array with a one-element array.
                if (resultString != null) clipDataArray = arrayOf(Uri.parse(resultString))
                valueCallbackAboveL?.onReceiveValue(clipDataArray)
                valueCallbackAboveL = null
            }
        } else {
            valueCallback?.onReceiveValue(result)
            valueCallback = null
        }
    }

    private fun onFileChooser(
        acceptTypes: List<String>?,
        allowMultiple: Boolean,
        capture: Boolean
    ) {
        var acceptImage = false
        var acceptVideo = false
        // Types without an image/ or video/ prefix, such as "application/pdf", set neither flag,
        // as does a null list. Both cases fall through to the general picker.
        acceptTypes?.forEach { acceptType ->
            when {
                acceptType.startsWith("image/") -> acceptImage = true
                acceptType.startsWith("video/") -> acceptVideo = true
            }
        }
        val albumText = activity.getString(R.string.fin_applet_album)
        val takePhotoText = activity.getString(R.string.fin_applet_take_photo)
        val takeVideoText = activity.getString(R.string.fin_applet_take_video)
        when {
            // For example, accepting ["image/png", "video/mp4"] with capture on offers only take
            // photo and take video.
            acceptImage && acceptVideo ->
                if (capture) {
                    showBottomSheet(listOf(takePhotoText to {
                        takePhoto()
                    }, takeVideoText to { takeVideo() }))
                } else {
                    showBottomSheet(listOf(albumText to {
                        chooseFile(arrayOf("image/*", "video/*"), allowMultiple)
                    }, takePhotoText to { takePhoto() }, takeVideoText to { takeVideo() }))
                }
            acceptImage ->
                if (capture) {
                    takePhoto()
                } else {
                    showBottomSheet(listOf(albumText to {
                        chooseFile(arrayOf("image/*"), allowMultiple)
                    }, takePhotoText to { takePhoto() }))
                }
            acceptVideo ->
                if (capture) {
                    takeVideo()
                } else {
                    showBottomSheet(listOf(albumText to {
                        chooseFile(arrayOf("video/*"), allowMultiple)
                    }, takeVideoText to { takeVideo() }))
                }
            else -> chooseFile(arrayOf("*/*"), allowMultiple)
        }
    }

    private fun showBottomSheet(items: List<Pair<String, () -> Unit>>) {
        // Each sheet item's id is its index in items, so onSheetItemSelected can look up the
        // action by itemId.
        val bottomSheetItems =
            items.mapIndexed { index, item -> BottomSheetMenuItem(activity, index, item.first, null) }
                .toMutableList()
        val cancelText = activity.getString(R.string.fin_applet_cancel)
        // Cancel takes id items.size, one past the last action, so with two options it gets id 2.
        bottomSheetItems.add(BottomSheetMenuItem(activity, items.size, cancelText, null))
        BottomSheet.Builder(activity)
            .setMenuItems(bottomSheetItems)
            .setListener(object : BottomSheetListener {
                // This is set after an option runs, so the dismissal that follows does not cancel
                // the callback that the launched activity will answer.
                private var itemSelected = false
                override fun onSheetShown(bottomSheet: BottomSheet, obj: Any?) {

                }

                override fun onSheetDismissed(bottomSheet: BottomSheet, obj: Any?, dismissEvent: Int) {
                    if (!itemSelected) {
                        cancelFilePathCallback()
                    }
                }

                override fun onSheetItemSelected(bottomSheet: BottomSheet, menuItem: MenuItem, obj: Any?) {
                    val title = menuItem.title.toString()
                    // Cancel is matched by its title before items is indexed, because its id is
                    // out of range for items.
                    if (title == cancelText) {
                        cancelFilePathCallback()
                        return
                    }
                    items[menuItem.itemId].second()
                    itemSelected = true
                }

            })
            .show()
    }

    private fun takePhoto() {
        val action = {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The current time in milliseconds names the file, for example 1700000000000.jpg.
                cameraImageFileUri = insertImageToGallery(activity, "${System.currentTimeMillis()}.jpg", "image/jpg")
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cameraImageFileUri = activity.getFileUriForProvider(
                    createCameraFile("${System.currentTimeMillis()}.jpg")
                )
            } else {
                cameraImageFileUri = Uri.fromFile(
                    createCameraFile("${System.currentTimeMillis()}.jpg")
                )
            }

            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, cameraImageFileUri)
            try {
                activity.startActivityForResult(
                    intent,
                    REQ_CODE_TAKE_PHOTO
                )
            } catch (e: Throwable) {
                e.printStackTrace()
                cancelFilePathCallback()
            }
        }
        activity.checkPermissions(
            *arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ),
            granted = action
        )
    }

    /**
     * Mirrors takePhoto with .mp4 files and its own field, so the photo and video target Uris are
     * kept apart.
     */
    private fun takeVideo() {
        val action = {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                cameraVideoFileUri = insertVideoToGallery(activity, "${System.currentTimeMillis()}.mp4", "video/mp4")
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cameraVideoFileUri = activity.getFileUriForProvider(
                    createCameraFile("${System.currentTimeMillis()}.mp4")
                )
            } else {
                cameraVideoFileUri = Uri.fromFile(
                    createCameraFile("${System.currentTimeMillis()}.mp4")
                )
            }

            val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, cameraVideoFileUri)
            try {
                activity.startActivityForResult(intent, REQ_CODE_TAKE_VIDEO)
            } catch (e: Throwable) {
                e.printStackTrace()
                cancelFilePathCallback()
            }
        }
        activity.checkPermissions(
            *arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ),
            granted = action
        )
    }

    /**
     * Returns true, which tells the WebView that the request is handled and the callback will be
     * called later.
     */
    fun onShowFileChooser(
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams
    ): Boolean {
        valueCallbackAboveL = filePathCallback
        // Below API 21 the params are ignored and any file type is offered without a multi-select
        // option.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            onFileChooser(
                fileChooserParams.acceptTypes?.toList(),
                fileChooserParams.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE,
                fileChooserParams.isCaptureEnabled
            )
        } else {
            onFileChooser(null, allowMultiple = false, capture = false)
        }
        return true
    }

    fun openFileChooser(valueCallback: ValueCallback<Uri>, acceptType: String, capture: String) {
        this.valueCallback = valueCallback
        // Capture mode turns on only for the exact string "camera". Any other value offers the
        // album choice as well.
        onFileChooser(listOf(acceptType), false, "camera" == capture)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // With no callback pending, the result belongs to another request or was already answered,
        // so it is ignored.
        if (valueCallback == null && valueCallbackAboveL == null) {
            return
        }
        // Any result code other than RESULT_CANCELED reaches a handler, while a cancel clears the
        // callbacks with null.
        if (resultCode != Activity.RESULT_CANCELED) {
            when (requestCode) {
                REQ_CODE_FILE_CHOOSER -> handleFileChooserResult(resultCode, data)
                // Camera results ignore data and deliver the Uri that was chosen before launch.
                REQ_CODE_TAKE_PHOTO -> handleCameraResult(cameraImageFileUri)
                REQ_CODE_TAKE_VIDEO -> handleCameraResult(cameraVideoFileUri)
            }
        } else {
            cancelFilePathCallback()
        }
    }
}
