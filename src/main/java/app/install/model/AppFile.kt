/*
 * Holds one file's size, hash, name and CDN URL list; serializable.
 */
package app.install.model

import java.io.Serializable

class AppFile(
    val size: Long,
    val hash: String,
    val name: String,
    val cdnUrls: List<String>
) : Serializable
