/*
 * Collects native library names from text files under fixed system and vendor config directories,
 * doing the reads on the IO dispatcher. Only files whose names contain public.libraries and end in
 * .txt are read. Lines ending in .so are taken with the suffix removed, and a set merges
 * duplicates across files.
 */
package features

import app.core.GlobalDispatchers
import app.registry2.ServiceRegistry
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FilenameFilter
import java.io.IOException

class NativeLibraryScanner private constructor(
    private val nativeDirectories: Array<String>
) {
    constructor() : this(arrayOf("/system/etc", "/vendor/etc"))

    // Looked up in the shared service map by class name
    private val dispatchers by lazy {
        ServiceRegistry.getServices()[GlobalDispatchers::class.java.name] as GlobalDispatchers
    }

    /**
     * Lines are matched whole, so a name followed by spaces or other text is skipped; "libc.so"
     * yields "libc".
     */
    private fun readSoLibraryNames(file: File): List<String> = file.readLines()
        .filter { it.endsWith(".so") }
        .map { it.removeSuffix(".so") }

    private fun isLibraryListFile(fileName: String): Boolean =
        fileName.contains("public.libraries") && fileName.endsWith(".txt")

    suspend fun loadNativeLibraries(): List<String> = withContext(dispatchers.io) {
        // A library listed in several files appears once, in order of first insertion.
        val libraries = mutableSetOf<String>()
        try {
            // Paths that are missing or not directories are skipped, as is a null listing.
            nativeDirectories.forEach { dirPath ->
                File(dirPath).takeIf(File::isDirectory)?.listFiles(FilenameFilter { _, name ->
                    isLibraryListFile(name)
                })?.forEach { file ->
                    if (file.isFile && file.canRead()) {
                        libraries.addAll(readSoLibraryNames(file))
                    }
                }
            }
        } catch (e: IOException) {
            // A read failure ends the scan; what was collected so far is returned
        }
        libraries.toList()
    }

    companion object
}
