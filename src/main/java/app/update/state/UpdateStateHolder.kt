package app.update.state

import download2.DownloadProgress

/**
 * Simple holder of [UpdateState] that tracks [state] and [detail].
 * Reading [state] never yields null; an unset state reads as [UpdateState.NONE].
 */
open class UpdateStateHolder {
    /**
     * Assigning null is allowed, but it reads back as NONE.
     */
    var state: UpdateState? = UpdateState.NONE
        get() = field ?: UpdateState.NONE
    var detail: DownloadProgress? = null
}
