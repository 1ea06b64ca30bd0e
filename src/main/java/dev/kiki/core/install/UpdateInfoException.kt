package dev.kiki.core.install

/**
 * Error carried by a failed UpdateInfoResult.
 */
sealed class UpdateInfoException(
    val exception: Throwable,
)
