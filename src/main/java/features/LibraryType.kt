/*
 * Maps library categories to integer codes, with 0 standing for the unknown type.
 */
package features

enum class LibraryType(val value: Int) {
    TYPE_UNKNOWN(0),
    NDK(1),
    BUILT_IN(2),
    DYNAMIC(3),
    STATIC(4),
}
