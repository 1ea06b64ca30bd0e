/*
 * Holds a name and hash pair, mapped to ObbInfoDto by toObbInfoDto.
 */
package app.install.model

class ObbInfo(
    val name: String,
    val hash: String
)
