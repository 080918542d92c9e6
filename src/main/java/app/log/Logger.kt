package app.log

import com.syvonix.lib.applet.client.FinAppTrace

/**
 * Debug log lines made of a message and a value, under the given tag.
 */
object Logger {
    @JvmStatic
    fun log(message: String, value: Any?, tag: String) {
        // The value is joined by string concatenation, so null prints as "null".
        FinAppTrace.d(tag, message + value)
    }

    @JvmStatic
    fun log(message: StringBuilder, value: Any?, tag: String) {
        // The value is appended to the caller's builder, which is changed in place.
        FinAppTrace.d(tag, message.append(value).toString())
    }

    @JvmStatic
    fun logError(message: String, value: Any?, tag: String) {
        FinAppTrace.e(tag, message + value)
    }
}
