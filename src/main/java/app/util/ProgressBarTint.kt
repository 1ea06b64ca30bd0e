/*
 * Tints a progress bar's indeterminate drawable. Before Lollipop it wraps the drawable in a
 * tintable compat drawable and unwraps it back; later versions use an SRC_IN color filter.
 */
package app.util

import android.graphics.PorterDuff
import android.os.Build
import android.widget.ProgressBar
import androidx.core.graphics.drawable.DrawableCompat

fun ProgressBar.setIndeterminateTint(color: Int) {
  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
    DrawableCompat.wrap(indeterminateDrawable).apply {
      DrawableCompat.setTint(this, color)
      indeterminateDrawable = DrawableCompat.unwrap(this)
    }
  } else {
    indeterminateDrawable.setColorFilter(
      color, PorterDuff.Mode.SRC_IN
    )
  }
}
