/*
 * Describes an APK payload by its byte length and a readable stream.
 */
package app.apk

import java.io.InputStream

internal interface ApkFileDescriptor {
    val length: Long

    fun getInputStream(): InputStream?
}
