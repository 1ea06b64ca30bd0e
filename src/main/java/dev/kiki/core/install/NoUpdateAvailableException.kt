package dev.kiki.core.install

/**
 * No update available exception
 */
class NoUpdateAvailableException(
    exception: Throwable,
) : UpdateInfoException(exception)
