/*
 * Holds one patch's URLs, size, numeric hash, upgrade version code and old-version hash.
 */
package app.install.model

import java.math.BigInteger

class PatchInfo(
    val url: List<String>,
    val size: Long,
    val hash: BigInteger,
    val upgradeVersionCode: Long,
    val oldVersionHash: String
)
