/*
 * Walks a list of APK descriptors one at a time, exposing the current one's stream and length.
 */
package app.apk

import java.io.InputStream

internal class ApkSequence(
    private val apkFileDescriptors: MutableList<ApkFileDescriptor>
) : ApkSource {
    private var current: ApkFileDescriptor? = null

    override fun hasNext(): Boolean {
        return apkFileDescriptors.isNotEmpty()
    }

    override fun advance() {
        // Removes the head of the list, so call only after hasNext returns true; getTotalLength
        // then leaves this descriptor out.
        current = apkFileDescriptors.removeAt(0)
    }

    override fun getInputStream(): InputStream? {
        return current?.getInputStream()
    }

    override fun getLength(): Long? {
        return current?.length
    }

    override fun getTotalLength(): Long {
        return apkFileDescriptors.sumOf { it.length }
    }
}
