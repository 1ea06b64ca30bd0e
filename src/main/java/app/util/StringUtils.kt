/*
 * Returns the last lastN characters, or throws if the string is shorter; "abcde" with 2 gives
 * "de".
 */
package app.util

fun String.getLastNChars(lastN: Int): String {
  return if (this.length == lastN) {
    this
  } else if (this.length > lastN) {
    this.substring(this.length - lastN)
  } else {
    throw IllegalArgumentException("word has less than $lastN characters!")
  }
}
