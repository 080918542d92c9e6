/*
 * Function object that reports failure to the callback reached through holder.outer.
 */
package app.image

/**
 * 加载图片失败的回调
 */
internal class LoadFailureCallbackAction(
    private val holder: LoadNHolder
) : () -> Unit {
    override fun invoke() {
        holder.outer.callback.onLoadFailure()
    }
}
