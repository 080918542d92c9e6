/*
 * Passes directories and refuses every other kind of file.
 */
package app.task

import java.io.File
import java.io.FileFilter

/**
 * Accepts sub-directories only.
 */
class DirectoryFilter : FileFilter {
    override fun accept(file: File): Boolean = file.isDirectory
}
