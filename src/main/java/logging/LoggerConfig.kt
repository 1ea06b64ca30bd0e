package logging

/** How many of the latest reported errors [ErrorReporter] keeps. */
internal data class LoggerConfig(val maxRecentErrors: Int)
