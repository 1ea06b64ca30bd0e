/*
 * Copies an ObbInfo's name and hash into a new ObbInfoDto.
 */
package app.install.model

import dto.ObbInfoDto

fun ObbInfo.toObbInfoDto(): ObbInfoDto {
    return ObbInfoDto(
        name = this.name,
        hash = this.hash
    )
}
