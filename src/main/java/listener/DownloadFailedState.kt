/*
 * Covers each callback of okdownload's task lifecycle: task start and end, the trial connection,
 * the choice between resuming from a breakpoint and starting over, and per-block connect and fetch
 * events. None of them keeps state.
 */
package listener

import com.liulishuo.okdownload.DownloadListener
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.cause.ResumeFailedCause

/**
 * A DownloadListener with empty callbacks, so subclasses override only the ones they need.
 */
open class DownloadFailedState : DownloadListener {

    override fun taskStart(task: DownloadTask) {}

    override fun connectTrialStart(task: DownloadTask, requestHeaderFields: MutableMap<String, MutableList<String>>) {}

    override fun connectTrialEnd(task: DownloadTask, responseCode: Int, responseHeaderFields: MutableMap<String, MutableList<String>>) {}

    /**
     * Called when a saved breakpoint cannot be resumed; cause gives the reason, and here it is
     * ignored.
     */
    override fun downloadFromBeginning(task: DownloadTask, info: BreakpointInfo, cause: ResumeFailedCause) {}

    override fun downloadFromBreakpoint(task: DownloadTask, info: BreakpointInfo) {}

    override fun connectStart(task: DownloadTask, blockIndex: Int, requestHeaderFields: MutableMap<String, MutableList<String>>) {}

    override fun connectEnd(task: DownloadTask, blockIndex: Int, responseCode: Int, responseHeaderFields: MutableMap<String, MutableList<String>>) {}

    override fun fetchStart(task: DownloadTask, blockIndex: Int, contentLength: Long) {}

    /**
     * increaseBytes is the increment for one block, so a subclass that tracks progress has to sum
     * it.
     */
    override fun fetchProgress(task: DownloadTask, blockIndex: Int, increaseBytes: Long) {}

    override fun fetchEnd(task: DownloadTask, blockIndex: Int, contentLength: Long) {}

    /**
     * realCause is nullable, and overrides that read it must allow for null.
     */
    override fun taskEnd(task: DownloadTask, cause: EndCause, realCause: Exception?) {}
}
