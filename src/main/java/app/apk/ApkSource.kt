/*
 * Contract for stepping through APK payloads and reporting current and remaining sizes.
 */
package app.apk

import java.io.InputStream

internal interface ApkSource {
    fun hasNext(): Boolean
    fun getInputStream(): InputStream?
    fun getLength(): Long?
    fun advance()
    fun getTotalLength(): Long
}
