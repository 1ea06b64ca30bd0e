package dev.kiki.core.install

/**
 * Server error exception.
 */
class ServerException(
    exception: Throwable,
) : UpdateInfoException(exception)
