/*
 * Passes regular files named *.js and refuses directories with that suffix.
 */
package app.task

import java.io.File
import java.io.FileFilter

/**
 * Accepts .js files.
 */
class ScriptFilter : FileFilter {
    override fun accept(file: File): Boolean = file.isFile && file.name.endsWith(".js")
}
