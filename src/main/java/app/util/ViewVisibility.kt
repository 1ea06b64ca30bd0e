/*
 * Shorthand setters for a view's three visibility states.
 */
package app.util

import android.view.View

fun View.visible() {
  visibility = View.VISIBLE
}

fun View.invisible() {
  visibility = View.INVISIBLE
}

fun View.gone() {
  visibility = View.GONE
}
