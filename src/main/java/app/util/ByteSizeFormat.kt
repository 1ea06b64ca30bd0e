/*
 * Formats a byte count as localized text: the count is divided by the largest power of 1024 not
 * above it, shown with up to two decimals and followed by that power's unit string. For example,
 * 5,000,000 gives index 2, and 5,000,000 / 1,048,576 prints as 4.77 with the megabytes string.
 */
package app.util

import android.content.Context
import androidx.core.os.ConfigurationCompat
import dev.kiki.core.R
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.log10
import kotlin.math.pow

@SuppressWarnings("MagicNumber")
fun Long.formatFileSize(context: Context): String {
  // Zero and negative counts print 0 bytes, which also keeps log10 away from non-positive input.
  if (this <= 0) return formatNumber(0.0, context) + " " + context.getString(R.string.kiki_size_bytes)
  // The order matters: index 0 is bytes, and each later index is one more power of 1024.
  val units = intArrayOf(R.string.kiki_size_bytes, R.string.kiki_size_kbytes, R.string.kiki_size_mbytes, R.string.kiki_size_gbytes, R.string.kiki_size_tbytes)
  // The unit index is floor(log base 1024). For example, 1536 gives index 1: 1536 / 1024 = 1.5
  // kilobytes.
  val digitGroups = (log10(this.toDouble()) / log10(1024.0)).toInt()
  return formatNumber(this.toDouble() / 1024.0.pow(digitGroups.toDouble()), context) + " " + context.getString(units[digitGroups])
}

/**
 * Up to two decimals, with the separators of the context's locale.
 */
fun formatNumber(number: Double, context: Context): String {
  val locale = ConfigurationCompat.getLocales(context.resources.configuration)[0] ?: Locale.getDefault()
  // The "#.##" pattern drops trailing zeros, so 2.0 prints as 2 and 1.5 as 1.5.
  return DecimalFormat("#.##", DecimalFormatSymbols.getInstance(locale)).format(number)
}
