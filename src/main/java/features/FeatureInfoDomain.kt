/*
 * Holds one device feature's name and its version as a string.
 */
package features

data class FeatureInfoDomain(
    val name: String,
    val versionCode: String,
)
