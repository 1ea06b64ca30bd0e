/*
 * Kinds of temporary file: internal or external, plain or patch.
 */
package storage

enum class TempFileType {
    INTERNAL_TEMP,
    EXTERNAL_TEMP,
    INTERNAL_PATCH_TEMP,
    EXTERNAL_PATCH_TEMP
}
