package logging

import android.util.Log

/** Logs reported errors and keeps the latest ones, as many as [LoggerConfig] allows. */
internal object ErrorReporter {

    private const val TAG = "KikiCore"

    @Volatile
    private var config = LoggerConfig(0)
    private val errors = ArrayDeque<Throwable>()

    val recentErrors: List<Throwable>
        get() = synchronized(errors) { errors.toList() }

    fun configure(config: LoggerConfig) {
        this.config = config
    }

    fun report(error: Throwable) {
        Log.e(TAG, error.message, error)
        synchronized(errors) {
            errors.addLast(error)
            while (errors.size > config.maxRecentErrors) errors.removeFirst()
        }
    }
}
