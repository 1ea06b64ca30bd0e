/*
 * Receives each event that SessionEventHub forwards, keyed by session id.
 */
package app.installer

import app.installer2.InstallerEvent

fun interface SessionStateObserver {
    fun onSessionStateChanged(sessionId: Int, sessionState: InstallerEvent)
}
