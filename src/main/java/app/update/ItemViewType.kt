/*
 * Gives each list row kind a fixed integer view type, 0 to 3.
 */
package app.update

enum class ItemViewType(val viewType: Int) {
    LOADING_VIEW_TYPE(0),
    DATA_VIEW_TYPE(1),
    ERROR_VIEW_TYPE(2),
    EMPTY_VIEW_TYPE(3),
}
