package dev.kiki.core.update

import dev.kiki.core.install.UpdateInfoException
import dev.kiki.core.update.model.UpdateInfo

/**
 * Callback for the result of loading update info; failures arrive as UpdateInfoException.
 */
interface UpdateInfoListener {
    /** Method called when update info is successfully loaded. */
    fun onSuccess(updateInfo: UpdateInfo)

    /**
     * Method called when [updateInfo][UpdateInfo] could not be retrieved.
     *
     * @param cause error throwable
     */
    fun onFailure(cause: UpdateInfoException)
}
