@file:JvmName("ChannelResolver")

package app.release

import api.ErrorCode

/** Maps this numeric code to its [ErrorCode], or [ErrorCode.UNKNOWN] when none matches. */
fun Int.fromCode(): ErrorCode {
    // The first entry with a matching code wins, so a duplicate code resolves to the earlier
    // entry.
    return ErrorCode.entries.find { it.code == this } ?: ErrorCode.UNKNOWN
}
