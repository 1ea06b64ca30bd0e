/*
 * Reports whether any activity resolves the intent; lookup errors count as false.
 */
package app.util

import android.content.Context
import android.content.Intent

fun Intent.isAbleToLaunch(context: Context): Boolean {
  return try {
    this.resolveActivity(context.packageManager) != null
  } catch (e: Exception) {
    false
  }
}
