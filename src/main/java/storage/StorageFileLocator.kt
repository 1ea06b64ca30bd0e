/*
 * Contract for resolving an external file, optionally preparing its parent directory.
 */
package storage

import android.content.Context
import java.io.File

interface StorageFileLocator {
    fun getExternalFile(
        context: Context,
        storageFolderPath: String,
        fileName: String,
        createParentIfNeeded: Boolean = true
    ): File
}
