/*
 * Lists the two modes an update can use: flexible or immediate.
 */
package dev.kiki.core.update

enum class UpdateType {
    FLEXIBLE,
    IMMEDIATE,
}
