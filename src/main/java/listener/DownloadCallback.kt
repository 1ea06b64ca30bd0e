package listener

import download.DownloadPlan

/**
 * Suspending hooks for the whole plan's start and finish, and for each part.
 */
interface DownloadCallback {

    suspend fun onStarted()

    suspend fun onFinished()

    suspend fun onPartStarted(downloadComponent: DownloadPlan)

    suspend fun onPartFailed(downloadComponent: DownloadPlan)

    suspend fun onPartFinished(downloadComponent: DownloadPlan)
}
