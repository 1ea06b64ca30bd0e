/*
 * Singleton DownloadState value a part's state field may hold.
 */
package download

object Running : DownloadState()
