/*
 * Applies a downloaded deflate-compressed patch to the installed base APK and reports the outcome
 * as a DiffStatus. applyPatch looks up the base APK, then runPatchFlow checks for it, decodes on
 * the IO dispatcher, verifies the result's hash and deletes files according to the outcome.
 * Decoding passes from decodePatch to inflatePatch, which streams the inflated patch into the
 * imported decodePatch extension on the old file and writes the output to the result file.
 */
package patch

import android.content.Context
import app.install.model.ApkLocator
import app.util.decodePatch
import app.util.hashIsSameWith
import download.DiffStatus
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.math.BigInteger
import java.util.concurrent.CancellationException
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

object PatchApplier {

    suspend fun applyPatch(
        context: Context,
        downloadedPatchFile: File,
        resultFile: File,
        hash: BigInteger?
    ): DiffStatus {
        val existingApkFile: File? = ApkLocator.getBaseApkFile(context)

        return runPatchFlow(
            existingApkFile = existingApkFile,
            downloadedPatchFile = downloadedPatchFile,
            patchResultTempFile = resultFile,
            hash = hash
        )
    }

    private suspend fun runPatchFlow(
        existingApkFile: File?,
        downloadedPatchFile: File,
        patchResultTempFile: File,
        hash: BigInteger?
    ): DiffStatus {
        // Without a base APK nothing can be patched, so both the downloaded patch and any partial
        // result are removed before returning.
        val oldFile: File = existingApkFile ?: run {
            downloadedPatchFile.delete()
            patchResultTempFile.delete()
            return DiffStatus.BASE_APK_NOT_FOUND_FAILURE
        }

        // Gives cancellation a chance before the patch work starts
        yield()

        try {
            patchOnIoThread(
                oldFile = oldFile,
                patchFile = downloadedPatchFile,
                patchResultFile = patchResultTempFile
            )
        } catch (e: CancellationException) {
            // Cancellation is reported as a status instead of being rethrown. Only the result is
            // deleted here, so the downloaded patch is kept after both failure paths.
            patchResultTempFile.delete()
            return DiffStatus.PATCH_OPERATION_CANCELLED
        } catch (e: Exception) {
            patchResultTempFile.delete()
            return DiffStatus.PATCH_OPERATION_FAILURE
        }

        // The patch is deleted only after decoding succeeded, and the hash check below reads only
        // the result file.
        downloadedPatchFile.delete()
        val isHashVerified = patchResultTempFile.hashIsSameWith(
            hash = hash
        )
        if (!isHashVerified) {
            patchResultTempFile.delete()
            return DiffStatus.RESULT_HASH_INVALID_FAILURE
        }

        return DiffStatus.SUCCESS
    }

    private suspend fun patchOnIoThread(
        oldFile: File,
        patchFile: File,
        patchResultFile: File
    ) = withContext(Dispatchers.IO) {
        decodePatch(
            oldFile = oldFile,
            patchFile = patchFile,
            patchResultFile = patchResultFile
        )
    }

    /**
     * This call blocks and runs on the calling thread. patchOnIoThread moves it to Dispatchers.IO.
     */
    fun decodePatch(
        oldFile: File,
        patchFile: File,
        patchResultFile: File
    ) {
        inflatePatch(oldFile, patchFile, patchResultFile)
    }

    private fun inflatePatch(
        oldFile: File,
        patchFile: File,
        patchResultFile: File
    ) {
        // The patch file is raw deflate data without a zlib header
        val inflater = Inflater(true)
        try {
            FileInputStream(patchFile).use { patchRawStream ->
                InflaterInputStream(patchRawStream, inflater, 8192)
                    .use { patchStream ->
                        FileOutputStream(patchResultFile)
                            .use { resultStream ->
                                oldFile.decodePatch(
                                    patchStream = patchStream,
                                    newOutputStream = resultStream
                                )
                            }
                    }
            }
        } finally {
            // InflaterInputStream does not end an Inflater that the caller passed in, so its
            // native memory is released here even when decoding throws.
            inflater.end()
        }
    }
}
