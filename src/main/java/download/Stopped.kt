/*
 * Singleton DownloadState value that can be stored in a part's state.
 */
package download

object Stopped : DownloadState()
