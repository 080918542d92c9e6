package com.syvonix.mop.plugins.common.utils.file

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

object FileUtils {

    /**
     * Creates the folder with its parents; true when it exists afterwards as a folder.
     */
    fun createDirectory(path: String): Boolean {
        val dir = File(path)
        // If a file already sits at path, the result is false and the file is left alone.
        return if (dir.exists()) dir.isDirectory else dir.mkdirs()
    }

    /**
     * SimpleDateFormat is not thread-safe, so do not share one formatter across threads.
     */
    fun formatNow(formatter: SimpleDateFormat): String = formatter.format(Date())
}
