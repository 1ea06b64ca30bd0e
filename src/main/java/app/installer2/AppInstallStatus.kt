/*
 * Maps installer status codes to named constants. Each constant holds its integer code, and
 * fromCode turns a raw code back into a constant.
 */
package app.installer2

enum class AppInstallStatus(val code: Int) {
    STATUS_SUCCESS(0),
    STATUS_FAILURE(1),
    STATUS_FAILURE_BLOCKED(2),
    STATUS_FAILURE_ABORTED(3),
    STATUS_FAILURE_INVALID(4),
    STATUS_FAILURE_CONFLICT(5),
    STATUS_FAILURE_STORAGE(6),
    STATUS_FAILURE_INCOMPATIBLE(7),
    STATUS_FAILURE_DISMISSED(
        118
    ),
    STATUS_FAILURE_INSTALL_CREATION(119),

    STATUS_FAILURE_INSTALL_OBB(120),

    STATUS_FAILURE_UNABLE_TO_USE_SAI(121),

    STATUS_FAILURE_SWITCH_TO_LEGACY_INSTALLER(122),

    STATUS_FAILURE_FORCED_TO_SWITCH_TO_LEGACY_INSTALLER(123),

    STATUS_FAILURE_STORAGE_PERMISSION_DENIED(124)
    ;

    companion object {
        /**
         * Scans every constant in declaration order and returns the first match, so fromCode(118)
         * gives STATUS_FAILURE_DISMISSED, while an unmatched code such as 999 falls back to
         * STATUS_FAILURE instead of throwing.
         */
        fun fromCode(statusCode: Int): AppInstallStatus {
            for (status in values()) {
                if (status.code == statusCode) {
                    return status
                }
            }
            return STATUS_FAILURE
        }
    }
}
