/*
 * Runs a block and discards any Exception it throws.
 */
package app.update

internal object SafeRunner {
    fun runSafely(func: () -> Unit) {
        try {
            func()
        } catch (ignored: Exception) {
        }
    }
}
