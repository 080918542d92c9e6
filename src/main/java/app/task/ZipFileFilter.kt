package app.task

import java.io.File
import java.io.FilenameFilter

/**
 * Accepts the entries an unzip leaves in a folder, leaving out the .zip archives themselves.
 */
class ZipFileFilter : FilenameFilter {
    /**
     * Only the name is checked, so directories pass, and so does "a.ZIP".
     */
    override fun accept(dir: File, name: String): Boolean = !name.endsWith(".zip")
}
