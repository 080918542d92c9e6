/*
 * Adapts GallerySaveTask to the no-argument granted callback of checkPermissions.
 */
package app.media.video

class GallerySaveRunner(private val saveToGallery: GallerySaveTask) : () -> Unit {
    override fun invoke() {
        saveToGallery()
    }
}
