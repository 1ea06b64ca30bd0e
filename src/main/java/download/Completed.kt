/*
 * Singleton state; a plan is complete only when every part holds it.
 */
package download

object Completed : DownloadState()
