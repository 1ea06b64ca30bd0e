package dev.kiki.core.install

/**
 * Unknown error exception.
 */
class UnknownException(
    exception: Throwable,
) : UpdateInfoException(exception)
