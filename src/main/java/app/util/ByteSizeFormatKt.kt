package app.util

import android.content.Context
import dev.kiki.core.R
import kotlin.math.log10
import kotlin.math.pow

@SuppressWarnings("MagicNumber")
fun Long.formatFileSize(context: Context): String {
  if (this <= 0) return formatNumber(0.0, context) + " " + context.getString(R.string.kiki_size_bytes)
  val units = intArrayOf(R.string.kiki_size_bytes, R.string.kiki_size_kbytes, R.string.kiki_size_mbytes, R.string.kiki_size_gbytes, R.string.kiki_size_tbytes)
  // The unit index is floor(log base 1024). For example, 1536 gives index 1: 1536 / 1024 = 1.5
  // kilobytes.
  val digitGroups = (log10(this.toDouble()) / log10(1024.0)).toInt()
  return formatNumber(this.toDouble() / 1024.0.pow(digitGroups.toDouble()), context) + " " + context.getString(units[digitGroups])
}
