/*
 * Singleton state that DownloadPlan.hasFailures treats as a failure.
 */
package download

object Failed : DownloadState()
