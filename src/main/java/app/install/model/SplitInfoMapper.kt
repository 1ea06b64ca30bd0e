/*
 * Copies a SplitInfo's name and hash into a new SplitInfoDto.
 */
package app.install.model

import dto.SplitInfoDto

fun SplitInfo.toSplitDto(): SplitInfoDto {
    return SplitInfoDto(
        name = this.name,
        hash = this.hash
    )
}
