/*
 * Singleton DownloadState value assignable to a part's state field.
 */
package download

object Queued : DownloadState()
