/*
 * Counts attempts; incrementAndCheck returns true on calls one to three and false from the fourth
 * on.
 */
package download

class RetryCounter {
    
    var attempts: Int = 0
        private set

    fun incrementAndCheck(): Boolean {
        attempts++
        return attempts < MAX_ATTEMPTS
    }

    companion object {
        private const val MAX_ATTEMPTS = 4
    }
}
