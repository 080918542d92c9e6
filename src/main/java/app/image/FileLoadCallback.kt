/*
 * Load callback specialised to loaded File results.
 */
package app.image

import java.io.File

interface FileLoadCallback : LoadCallback<File>
