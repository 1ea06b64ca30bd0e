package listener

import download.DownloadPlan

/**
 * Suspending hooks for a plan's download: its start and progress, and how it ended.
 */
interface DownloadCallback {

    suspend fun onStarted()

    suspend fun onCancelled()

    suspend fun onProgress(downloadComponent: DownloadPlan)

    suspend fun onCompleted(downloadComponent: DownloadPlan)

    suspend fun onFailed(downloadComponent: DownloadPlan)
}
