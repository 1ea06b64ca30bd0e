package logging

/** The lowest android.util.Log priority that [ErrorReporter] writes. */
internal data class LoggerConfig(val logLevel: Int)
