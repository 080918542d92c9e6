package app.task

import java.io.InputStream

/**
 * An opened content stream together with the MIME type it was opened as (null when unknown).
 */
class ResourceStream(val inputStream: InputStream?, val mimeType: String?)
