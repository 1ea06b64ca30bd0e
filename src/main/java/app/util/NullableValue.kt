/*
 * Replace a null Long or Boolean with a fixed default.
 */
package app.util

fun Long?.longOrZero(): Long {
  return this ?: 0L
}

fun Boolean?.booleanOrFalse(): Boolean {
  return this ?: false
}

fun Boolean?.booleanOrTrue(): Boolean {
  return this ?: true
}
