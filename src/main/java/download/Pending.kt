/*
 * Internal state every part starts in and returns to on reset or clearProgress.
 */
package download

internal object Pending : DownloadState()
