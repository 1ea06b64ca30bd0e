/*
 * Sealed base for the singleton states a DownloadablePart's state holds.
 */
package download

sealed class DownloadState
