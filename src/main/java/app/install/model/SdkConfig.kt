package app.install.model

/**
 * Model that stores the SDK configuration.
 */

data class SdkConfig(
    val shareLink: String,
)
