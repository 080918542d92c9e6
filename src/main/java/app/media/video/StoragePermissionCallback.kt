/*
 * Runs TempImageSaver when storage permission is denied, whatever permission names arrive.
 */
package app.media.video

class StoragePermissionCallback(private val saveToTemp: TempImageSaver) : (Array<String>) -> Unit {
    override fun invoke(args: Array<String>) {
        onPermissionDenied(args)
    }
    fun onPermissionDenied(args: Array<String>) {
        saveToTemp()
    }
}
