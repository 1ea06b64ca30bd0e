package logging

import android.util.Log

/** Logs reported errors at or above the priority that [LoggerConfig] sets. */
internal object ErrorReporter {

    private const val TAG = "KikiCore"

    @Volatile
    private var config = LoggerConfig(Log.WARN)

    fun configure(config: LoggerConfig) {
        this.config = config
    }

    fun report(error: Throwable) {
        if (Log.ERROR >= config.logLevel) Log.e(TAG, error.message, error)
    }
}
