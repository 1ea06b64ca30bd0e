/*
 * Decides whether a file's filesystem has room for a download plus a fixed 5,242,880-byte margin.
 */
package app.download

import android.os.Build
import android.os.StatFs
import java.io.File

internal object StorageSpaceChecker {

    fun hasEnoughSpace(file: File, requiredByte: Long): Boolean {
        val stat: StatFs? = when {
            // Stats the parent directory when it exists, else the file itself. With neither,
            // available space falls back to the margin alone, so any non-negative request fails.
            file.parentFile?.exists() == true -> StatFs(file.parent!!)
            file.exists() -> StatFs(file.path)
            else -> null
        }

        val availableBytes = when {
            // Let's take some offset of 5mb to make sure the storage is left
            stat == null -> 5_242_880L
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ->
                stat.availableBlocksLong * stat.blockSizeLong
            else ->
                stat.availableBlocks.toLong() * stat.blockSize.toLong()
        }

        // Strict comparison: a request of 10,000,000 bytes needs more than 15,242,880 bytes free.
        return requiredByte + 5_242_880 < availableBytes
    }
}
