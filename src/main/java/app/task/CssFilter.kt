/*
 * Passes regular files named *.css and refuses directories with that suffix.
 */
package app.task

import java.io.File
import java.io.FileFilter

/**
 * Accepts .css files.
 */
class CssFilter : FileFilter {
    override fun accept(file: File): Boolean = file.isFile && file.name.endsWith(".css")
}
