/*
 * Receives callbacks for update status changes, download byte progress, integer error codes and
 * update-info lookup results.
 */
package dev.kiki.core.install

import dev.kiki.core.install.model.UpdateInfoResult

interface UpdateStateListener {
    fun onUpdateStatusChanged(updateStatus: UpdateStatus)
    fun onDownloadProgressChanged(totalBytesToDownload: Long, bytesDownloaded: Long)
    fun onUpdateErrorHappened(errorCode: Int)
    fun onGetUpdateInfo(result: UpdateInfoResult)
}
