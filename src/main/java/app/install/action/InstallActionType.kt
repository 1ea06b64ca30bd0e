/*
 * Names the install actions, each tied to a fixed string identifier.
 */
package app.install.action

enum class InstallActionType(val actionName: String) {
    CREATE_INSTALL_ACTION("create_install_action"),
    CANCEL_INSTALL_ACTION("cancel_install_action");
}
