package download3

/**
 * How moving the expansion files into place ended.
 */
enum class InstallResult {
    SUCCESS,
    FAILURE,
    CANCEL,
}
