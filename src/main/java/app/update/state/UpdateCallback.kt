/*
 * Callbacks for freeing up storage, going ahead with an update, or cancelling it.
 */
package app.update.state

interface UpdateCallback {
    fun onFreeUpStorage()
    fun onUpdate()
    fun onCancel()
}
