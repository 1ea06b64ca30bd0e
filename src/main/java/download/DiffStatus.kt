/*
 * Outcomes of applying a diff, each carrying a log string; isSuccessOrIgnored is true only for
 * SUCCESS and IGNORED.
 */
package download

enum class DiffStatus(private val actionLogValue: String) {
    IGNORED("diff_ignored"),
    BASE_APK_NOT_FOUND_FAILURE("diff_failure_base_apk_not_found"),
    RESULT_HASH_INVALID_FAILURE("diff_failure_invalid_result_hash"),
    PATCH_OPERATION_FAILURE("diff_failure_patch_operation_failed"),
    PATCH_OPERATION_CANCELLED(actionLogValue = "diff_patch_operation_cancelled"),
    SUCCESS("success");

    fun isSuccessOrIgnored(): Boolean = this == SUCCESS || this == IGNORED
}
