/*
 * Describes one library by name, LibraryType category and version string.
 */
package features

data class LibraryInfoDomain(
    val name: String,
    val type: LibraryType,
    val versionCode: String,
)
