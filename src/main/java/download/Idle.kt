/*
 * Singleton DownloadState value that a part's state field can hold.
 */
package download

object Idle : DownloadState()
