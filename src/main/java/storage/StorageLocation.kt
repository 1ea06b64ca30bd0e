/*
 * Storage kinds, each with its folder name and file extension.
 */
package storage

enum class StorageLocation(
    val folderName: String,
    val extension: String,
) {
    APP("apk", ".apk"),
    OBB("obb", ""),
}
