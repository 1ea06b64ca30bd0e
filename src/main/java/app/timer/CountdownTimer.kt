package app.timer

import android.os.SystemClock
import java.util.concurrent.TimeUnit

object CountdownTimer {
    /** Whole seconds elapsed on the monotonic clock since boot. */
    fun seconds(): Int = TimeUnit.MILLISECONDS.toSeconds(SystemClock.elapsedRealtime()).toInt()
}
