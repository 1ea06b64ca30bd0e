package dev.kiki.core.install.model

/**
 * Install error codes
 */
enum class InstallErrorCode {
    /**
     * This is the only value, so install errors cannot be told apart.
     */
    ERROR_UNKNOWN
}
