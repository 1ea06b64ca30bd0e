/*
 * Backs an APK descriptor with a file, opening a new stream on each call.
 */
package app.apk

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

internal class FileApkDescriptor(private val file: File) : ApkFileDescriptor {
    override val length: Long
        get() = file.length()

    override fun getInputStream(): InputStream {
        return FileInputStream(file)
    }
}
