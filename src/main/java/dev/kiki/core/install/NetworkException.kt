package dev.kiki.core.install

/**
 * Network exception.
 */
class NetworkException(
    exception: Throwable,
) : UpdateInfoException(exception)
