/*
 * Holds collected library and feature lists and converts them into the request DTO sent with
 * client info.
 */
package features

class SystemInfo(
    private val libraryInfo: List<LibraryInfoDomain>,
    private val featureInfo: List<FeatureInfoDomain>
) {
    /**
     * Both lists keep their order; libraries carry the type's value, while features have no type.
     */
    fun toRequestDto(): UpdateClientInfoRequestDto {
        return UpdateClientInfoRequestDto(
            libraries = libraryInfo.map { lib ->
                LibraryDto(
                    name = lib.name,
                    type = lib.type.value,
                    versionCode = lib.versionCode
                )
            },
            features = featureInfo.map { feature ->
                FeatureDto(
                    name = feature.name,
                    versionCode = feature.versionCode
                )
            }
        )
    }
}
