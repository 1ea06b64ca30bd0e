package download3

/**
 * Receives the percentage of the expansion files moved so far.
 */
interface ObbProgressCallback {
    fun onProgress(progress: Int) {}
}
