/*
 * Feeds a RecyclerView from a list of ViewItem rows, picking a layout for each row from its
 * integer view type. getItemViewType reads that integer from the item, onCreateViewHolder maps it
 * back to an ItemViewType and inflates the matching binding into a holder, and onBindViewHolder
 * passes the same item to that holder. setItems swaps in a whole new list.
 */
package app.update

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import binding.ErrorItemBinding
import binding.FirstEmptyItemBinding
import binding.LoadingItemBinding
import binding.UpdateInfoItemBinding
import update.ui.BaseItemViewHolder
import update.ui.ClickableViewHolder
import update.ui.ErrorViewHolder
import update.ui.LoadingViewHolder
import update.ui.UpdateViewHolder

class ItemAdapter : RecyclerView.Adapter<BaseItemViewHolder<ViewItem>>() {
    private var items: List<ViewItem> = emptyList()

    /**
     * The given list reference is stored as is; notifyDataSetChanged then rebinds every visible
     * row, with no per-item diff or animation.
     */
    fun setItems(value: List<ViewItem>) {
        items = value
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(
        view: ViewGroup,
        viewType: Int
    ): BaseItemViewHolder<ViewItem> {
        // Unknown view types fall back to the loading item
        val itemViewType =
            ItemViewType.values().find { it.viewType == viewType } ?: ItemViewType.LOADING_VIEW_TYPE
        val inflater = LayoutInflater.from(view.context)

        // Each binding is inflated with attachToParent false because RecyclerView attaches the row
        // view itself.
        return when (itemViewType) {
            ItemViewType.LOADING_VIEW_TYPE -> LoadingViewHolder(
                LoadingItemBinding.inflate(
                    inflater,
                    view,
                    false
                )
            )

            ItemViewType.DATA_VIEW_TYPE -> UpdateViewHolder(
                UpdateInfoItemBinding.inflate(inflater, view, false)
            )

            ItemViewType.ERROR_VIEW_TYPE -> ErrorViewHolder(
                ErrorItemBinding.inflate(
                    inflater,
                    view,
                    false
                )
            )

            ItemViewType.EMPTY_VIEW_TYPE -> ClickableViewHolder(
                FirstEmptyItemBinding.inflate(inflater, view, false)
            )
        }
    }


    override fun getItemViewType(position: Int): Int {
        // The integer comes straight from the item, so it must equal some ItemViewType viewType or
        // onCreateViewHolder will build a loading row for it.
        return items[position].viewType
    }


    override fun onBindViewHolder(viewHolder: BaseItemViewHolder<ViewItem>, position: Int) {
        // RecyclerView reuses a holder only for items of the view type it was created for, so bind
        // receives the item kind its holder expects.
        viewHolder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

}
