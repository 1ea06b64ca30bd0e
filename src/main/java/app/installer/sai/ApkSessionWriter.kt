package app.installer.sai

import android.content.pm.PackageInstaller
import android.os.Build
import androidx.annotation.RequiresApi
import app.apk.ApkSource
import app.registry2.ServiceRegistry
import app.download.DownloadVerifier
import java.io.File

/**
 * Handles the actual writing of APK data to PackageInstaller sessions.
 */
class ApkSessionWriter {

    private val downloadHelper: DownloadVerifier by lazy {
        ServiceRegistry.getServices()[DownloadVerifier::class.java.name] as DownloadVerifier
    }

    /**
     * Returns all downloaded files if no split names are given,
     * otherwise the files for the given splits.
     */
    suspend fun fetchSplitFiles(splitNames: List<String>?): List<File>? {
        return if (splitNames.isNullOrEmpty()) {
            downloadHelper.getInstalledFiles()
        } else {
            downloadHelper.getSplitFiles(splitNames)
        }
    }

    /**
     * Delegates cleanup to the download file system helper.
     */
    fun clearDownloads() {
        downloadHelper.cleanup(removeTempFiles = true)
    }

    /**
     * Writes APK data from ApkSource to PackageInstaller Session.
     *
     * @param session The PackageInstaller session
     * @param apkSource Source providing APK input streams
     * @return true if all APKs were written successfully
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    internal suspend fun writeApks(session: PackageInstaller.Session, apkSource: ApkSource): Boolean {
        var written = 0L
        var index = 0
        val total = apkSource.getTotalLength()

        session.setStagingProgress(0f)

        // Any exception while writing gives false.
        return runCatching {
            while (apkSource.hasNext()) {
                apkSource.advance()
                apkSource.getInputStream().use { stream ->
                    val size = apkSource.getLength() ?: 0L

                    // Returning here leaves writeApks at once with false, after closing the
                    // stream. One missing or empty entry stops the whole write.
                    if (stream == null || size == 0L) {
                        return false
                    }

                    // Entries are named 0.apk, 1.apk and so on, so each name is unique within the
                    // session.
                    val name = "%d.apk".format(index++)
                    session.openWrite(name, 0, size).use { output ->
                        val buffer = ByteArray(0x100000)
                        var bytesRead: Int
                        
                        while (stream.read(buffer).also { bytesRead = it } > 0) {
                            output.write(buffer, 0, bytesRead)
                            written += bytesRead
                            // Progress covers all entries together. For example, 3 MB written of
                            // 12 MB total gives 0.25.
                            session.setStagingProgress(written.toFloat() / total)
                        }

                        // Flushes the entry to disk before the stream is closed.
                        session.fsync(output)
                    }
                }
            }
            
            session.setStagingProgress(1f)
            true
        }.getOrDefault(false)
    }
}
