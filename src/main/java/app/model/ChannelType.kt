package app.model

/**
 * The install channel the update manifest's installType asks for.
 */
enum class ChannelType(val value: Int) {
    /** The package installer session where it can be used, the system installer screen otherwise. */
    SESSION(0),

    /** The system installer screen. */
    LEGACY(1);

    companion object {
        fun fromValue(value: Int): ChannelType = values().firstOrNull { it.value == value } ?: SESSION
    }
}
