/*
 * Update states, each with an integer code: NONE is -1, and the rest run from 0 to 8.
 */
package dev.kiki.core.install

/**
 * Update status enum values.
 */
enum class UpdateStatus(val code: Int) {
    NONE(-1),
    DOWNLOADING(0),
    DOWNLOADED(1),
    CHECKING(2),
    INSTALLING(3),
    INSTALLED(4),
    FAILED(5),
    CANCELED(6),
    CANCELED_IMMEDIATE_UPDATE(7),
    UP_TO_DATE(8)
}
