/*
 * Base row holder for the update list; bind does nothing unless overridden.
 */
package update.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class BaseItemViewHolder<T>(view: View) : RecyclerView.ViewHolder(view) {
    open fun bind(item: T) {}
}
