/*
 * Declares the contract for looking up update info, starting or cancelling an update flow, and
 * registering listeners for update state. startUpdateFlow is overloaded with and without an
 * UpdateInfo and a nullable shouldHideUi flag.
 */
package dev.kiki.core

import android.content.Context
import dev.kiki.core.install.UpdateStateListener
import dev.kiki.core.update.UpdateInfoListener
import dev.kiki.core.update.model.UpdateInfo

interface UpdateManager {
    fun checkUpdateInfoStatus(updateInfoListener: UpdateInfoListener)
    fun startUpdateFlow(
        context: Context,
        updateInfo: UpdateInfo,
        shouldHideUi: Boolean?,
    )
    fun startUpdateFlow(
        context: Context,
        shouldHideUi: Boolean?,
    )
    fun startUpdateFlow(context: Context)
    fun startUpdateFlow(context: Context, updateInfo: UpdateInfo)
    fun registerListener(updateStateListener: UpdateStateListener)
    fun unregisterListener(updateStateListener: UpdateStateListener)
    fun cancelUpdateFlow()

    val shareLink: String
}
