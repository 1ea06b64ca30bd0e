package app.timer

import android.content.res.Resources

object CountdownTimer {
    /** The screen's height in pixels; UpdateViewModel snaps the app's row to a threshold above it. */
    fun screenHeight(): Int = Resources.getSystem().displayMetrics.heightPixels
}
