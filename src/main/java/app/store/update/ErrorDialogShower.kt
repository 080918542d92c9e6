/*
 * Opens FinAppletTypeInfoActivity in its error state; when showMessage is false, only the title is
 * passed on and the message is dropped.
 */
package app.store.update

import android.content.Context
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.store.FinAppletTypeInfoActivity

/**
 * 错误弹窗的包装器
 */
internal class ErrorDialogShower(private val context: Context) : (String, String, Boolean) -> Unit {
    override fun invoke(title: String, message: String, showMessage: Boolean) {
        val error = if (showMessage) Error(title, message) else Error(title, "")
        FinAppletTypeInfoActivity.startWithError(context, error)
    }
}
