/*
 * Contract for locating one download's temp, external and finished files, with every name derived
 * from pathSuffix.
 */
package app.storage.file

import android.content.Context
import java.io.File
import storage.TempFileType

interface FileStorage {

    var pathSuffix: String

    /**
     * Callers that pass no type get the internal temp file.
     */
    fun getTempDownloadFile(context: Context, tempFileType: TempFileType = TempFileType.INTERNAL_TEMP): File

    fun getInternalTempFile(context: Context): File

    fun getExternalTempFile(context: Context): File

    fun getExternalFile(context: Context, createParentIfNeeded: Boolean = true): File?

    fun isFilePresent(context: Context): Boolean

    fun hasParentContent(context: Context): Boolean

    fun getCompleteFile(context: Context): File?
}
