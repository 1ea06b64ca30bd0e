/*
 * Downloads the parts of a DownloadPlan one after another with OkDownload, after checking free
 * space, and verifies each finished file against its expected hash. start stores the plan and
 * calls dispatchNext, which reports completion or failure or enqueues a single-connection task for
 * the first unfinished part. The task listener feeds progress into that same first unfinished
 * part. When a task ends, handleTaskEnd turns the end cause into a new part state and calls
 * dispatchNext again, which keeps the loop going. The plan, the current task and the callback are
 * shared mutable fields, and start must run before anything reads downloadComponent.
 */
package app.download2

import android.content.Context
import app.download.StorageSpaceChecker
import app.registry2.ServiceRegistry
import app.util.booleanOrFalse
import app.util.hashIsSameWith
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo
import com.liulishuo.okdownload.core.cause.EndCause
import download.Completed
import download.DownloadPlan
import download.DownloadablePart
import download.Failed
import download.Cancelled
import download.Stopped
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import listener.DownloadCallback
import listener.DownloadFailedState
import storage.TempFileType

class DownloadController : CoroutineScope {
    /**
     * Resolved on first use of context; the unchecked cast throws if the registry holds no Context
     * under that key.
     */
    private val  contextLazy = lazy { ServiceRegistry.getServices()[Context::class.java.name] as Context }
    private val  context by contextLazy
    private var downloadListener: DownloadCallback? = null
    private var downloadTask: DownloadTask? = null
    /**
     * Set only by start; a listener callback or dispatch that runs before start throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var downloadComponent: DownloadPlan
    /**
     * Dispatchers.IO carries no Job, so coroutines launched here have no parent that cancel()
     * could stop.
     */
    override val coroutineContext: CoroutineContext get() = Dispatchers.IO

    /**
     * Example: parts of 100 and 50 bytes, with the first already stored, give totalSize 150 and
     * currentSize 100, so 50 free bytes are needed.
     */
    private fun hasEnoughFreeSpace(): Boolean {
        var currentSize = 0L
        var totalSize = 0L
        downloadComponent.downloadableParts.forEach {

            if (it.storageBehaviour.hasParentContent(context) || it.isStorageReady(context)) {
                currentSize += it.getSize()
            }
            totalSize += it.getSize()

        }
        val freeSpaceNeeded = totalSize - currentSize
        val availableSpace = context.filesDir
        return StorageSpaceChecker.hasEnoughSpace(availableSpace, freeSpaceNeeded)
    }

    /**
     * Completion is checked before failures. If neither holds and no unfinished part is left,
     * nothing is reported.
     */
    private fun dispatchNext() {
        when {
            downloadComponent.isCompleted() ->
                launchSuspend { downloadListener?.onCompleted(downloadComponent) }

            downloadComponent.hasFailures() ->
                launchSuspend { downloadListener?.onFailed(downloadComponent) }

            else -> downloadComponent.findFirstUnfinished()?.let { downloadPart(it) }
        }
    }

    /**
     * A part without a URL is marked Failed without any network call, and dispatchNext decides
     * what follows.
     */
    private fun downloadPart(downloadablePart: DownloadablePart) {
        val downloadUrl = downloadablePart.getUrl()
        if (downloadUrl == null) {
            downloadablePart.state = Failed
            dispatchNext()
            return
        }
        // Full downloads and patches go to different temp file types.
        val fileType = if (downloadablePart.isFullDownload()) {
            TempFileType.INTERNAL_TEMP
        } else {
            TempFileType.INTERNAL_PATCH_TEMP
        }

        val downloadedFile = downloadablePart.storageBehaviour.getTempDownloadFile(context, fileType)
        // One connection per task, with progress callbacks throttled to at most one every 500 ms.
        downloadTask = DownloadTask.Builder(downloadUrl, downloadedFile).setConnectionCount(1)
            .setFilename("")
            .setMinIntervalMillisCallbackProcess(500)
            .build()
        // A fresh listener is built for each task; onStarted is posted after the task is queued.
        requireNotNull(downloadTask).enqueue(createListener())

        launchSuspend { downloadListener?.onStarted() }
    }

    private fun createListener() = object : DownloadFailedState() {
        // On resume, the saved total offset is passed to the part currently being downloaded. This
        // runs in a coroutine, so it can interleave with fetchProgress updates.
        override fun downloadFromBreakpoint(task: DownloadTask, info: BreakpointInfo) {
            launch {
                val currentOffset = info.totalOffset
                downloadComponent.findFirstUnfinished()?.updateProgress(currentOffset)
            }
        }

        override fun fetchStart(task: DownloadTask, blockIndex: Int, contentLength: Long) {
            downloadComponent.findFirstUnfinished()?.state = Stopped
        }

        // The byte delta is applied on the callback thread; only the report to the callback is
        // posted as a coroutine.
        override fun fetchProgress(task: DownloadTask, blockIndex: Int, increaseBytes: Long) {
            downloadComponent.findFirstUnfinished()?.updateProgress(increaseBytes)
            launch {
                downloadListener?.onProgress(downloadComponent)
            }
        }

        override fun taskEnd(task: DownloadTask, cause: EndCause, realCause: Exception?) {
            // A cancelled task ends here with CANCELED and is ignored, so cancel() never starts
            // the next part; cancel() reports onCancelled itself.
            if (cause != EndCause.CANCELED)
                handleTaskEnd(task, cause)
        }
    }

    /**
     * The finished part is taken to be the first unfinished one at this moment. If none is left,
     * the plan is reported as failed.
     */
    private fun handleTaskEnd(task: DownloadTask, cause: EndCause) {
                val downloadingPart = downloadComponent.findFirstUnfinished()
                if (downloadingPart == null) {
                    launchSuspend { downloadListener?.onFailed(downloadComponent) }

                } else {
                    // Resolution runs in a coroutine because resolveEndCause may hash the whole
                    // file.
                    launch {
                        // A null result, from SAME_TASK_BUSY, changes no state and starts no next
                        // step.
                        resolveEndCause(cause, task, downloadingPart)?.apply {
                            when (this) {
                                EndCause.COMPLETED -> {
                                    downloadingPart.state = Completed
                                    dispatchNext()
                                }

                                EndCause.CANCELED -> return@apply
                                // ERROR covers both download errors and completed files that
                                // failed the hash check.
                                EndCause.ERROR -> {
                                    failIfOutOfRetries(downloadingPart)
                                    dispatchNext()
                                }

                                // A failed preallocation marks the part Cancelled rather than
                                // Failed.
                                EndCause.PRE_ALLOCATE_FAILED -> {
                                    downloadingPart.state = Cancelled
                                    dispatchNext()
                                }

                                else -> {
                                    downloadingPart.state = Failed
                                    dispatchNext()
                                }
                            }
                        }
                    }
                }
            }


    /**
     * COMPLETED is confirmed or downgraded to ERROR by the hash check, SAME_TASK_BUSY becomes
     * null, and every other cause is returned unchanged.
     */
    private fun resolveEndCause(
        cause: EndCause,
        task: DownloadTask,
        downloadablePart: DownloadablePart,
    ): EndCause? {
         var result : EndCause? = cause


            when (cause) {
                EndCause.COMPLETED -> {
                    // A missing file or a hash mismatch turns the completed download into an error
                    val valid = (
                        task.file?.let {
                            it.hashIsSameWith(
                                downloadablePart.getExpectedHash()
                            )
                        }
                    ).booleanOrFalse()
                    if (!valid) {
                        // The bad file is deleted and the progress is cleared so that a retry
                        // starts from zero bytes.
                        task.file?.delete()
                        downloadablePart.clearProgress()
                        result = EndCause.ERROR

                    } else {
                     result = EndCause.COMPLETED

                    }
                }

                EndCause.SAME_TASK_BUSY -> {
                   result = null
                }

                else -> return result

            }

        return result
    }

    private fun failIfOutOfRetries(downloadingPart: DownloadablePart) {
        // While retries remain, the state is left as is, so dispatchNext can pick the same part
        // again.
        if (!downloadingPart.retryCounter.incrementAndCheck()) {
            downloadingPart.state = Failed
        }
    }

    /**
     * Fire-and-forget: nothing waits on the callback or sees its exceptions here.
     */
    private fun launchSuspend(block: suspend () -> Unit) {
        launch {
            block()
        }
    }

    fun setDownloadListener(downloadListener: DownloadCallback) {
        this.downloadListener = downloadListener
    }

    /**
     * The space check covers the whole plan before any part starts.
     */
    suspend fun start(downloadComponent: DownloadPlan) {
        this.downloadComponent = downloadComponent
        val isEnoughSpace = hasEnoughFreeSpace()
        when {
            isEnoughSpace -> dispatchNext()
            else -> {
                // On insufficient space, the first part is marked Cancelled, and onFailed is
                // called directly in the caller's coroutine; first() throws if the plan has no
                // parts.
                downloadComponent.downloadableParts.first().state = Cancelled
                downloadListener?.onFailed(downloadComponent)
            }
        }
    }

    /**
     * Only the current task is stopped; the states of the parts are left as they are.
     */
    fun cancel() {
        launchSuspend { downloadListener?.onCancelled() }
        downloadTask?.cancel()
        downloadTask = null
    }

}
