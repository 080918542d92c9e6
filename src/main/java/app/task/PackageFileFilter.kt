package app.task

import java.io.File
import java.io.FileFilter

/**
 * Accepts the subpackage config file an unzipped package leaves: <packName>_subPackageConfig.json.
 */
class PackageFileFilter(private val packName: String) : FileFilter {
    /**
     * Exact, case-sensitive match: pack "app" accepts only "app_subPackageConfig.json".
     */
    override fun accept(file: File): Boolean = file.isFile && file.name == "${packName}_subPackageConfig.json"
}
