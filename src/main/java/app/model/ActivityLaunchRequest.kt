package app.model

import android.content.Intent

/**
 * An activity to start for a result under [requestCode].
 */
data class ActivityLaunchRequest(val intent: Intent, val requestCode: Int)
