/*
 * Singleton state that DownloadPlan counts as both cancelled and failed.
 */
package download

object Cancelled : DownloadState()
