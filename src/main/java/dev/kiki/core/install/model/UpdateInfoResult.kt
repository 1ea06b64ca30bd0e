package dev.kiki.core.install.model

import dev.kiki.core.install.UpdateInfoException
import dev.kiki.core.update.model.UpdateInfo

/**
 * Result type for UpdateInfo operations.
 */
sealed class UpdateInfoResult {
    data class Success(val value: UpdateInfo) : UpdateInfoResult()
    data class Failure(val cause: UpdateInfoException) : UpdateInfoResult()
}

/**
 * Unwrap the Success value or handle error.
 *
 * @param ifSuccess Called with the UpdateInfo value on success
 * @param ifFailure Called with the exception on failure
 */
fun UpdateInfoResult.fold(
    ifSuccess: (UpdateInfo) -> Unit,
    ifFailure: (UpdateInfoException) -> Unit
) {
    // Exactly one of the two callbacks runs per call. Both subclasses of the sealed class are
    // covered.
    when (this) {
        is UpdateInfoResult.Success -> ifSuccess(this.value)
        is UpdateInfoResult.Failure -> ifFailure(this.cause)
    }
}
