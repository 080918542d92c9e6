/*
 * Counts completions in a shared IntRef and calls onResult(true) when the count equals size; later
 * calls past size do nothing.
 */
package app.pkg.unzip

import kotlin.jvm.internal.Ref

internal class PackageCountAction(
    private val packageIndex: Ref.IntRef,
    private val size: Int,
    private val onResult: (Boolean) -> Unit
) : () -> Unit {
    override fun invoke() {
        packageIndex.element++
        if (packageIndex.element == size) {
            onResult(true)
        }
    }
}
