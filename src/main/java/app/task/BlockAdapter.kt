/*
 * Lets a no-argument block be used where a function of Unit is expected.
 */
package app.task

class BlockAdapter<T>(private val block: () -> T) : (Unit) -> T {
    override fun invoke(input: Unit): T {
        return block()
    }

}
