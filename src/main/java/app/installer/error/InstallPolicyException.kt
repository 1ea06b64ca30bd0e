/*
 * Unchecked exception that carries only a message string and no extra state.
 */
package app.installer.error

class InstallPolicyException(message: String) : RuntimeException(message)
