/*
 * Row holder for an empty item that forwards taps to the item's onClickItem callback.
 */
package update.ui

import app.update.ViewItem
import binding.FirstEmptyItemBinding

class ClickableViewHolder(
    private val view: FirstEmptyItemBinding
) : BaseItemViewHolder<ViewItem>(view.root) {
    override fun bind(item: ViewItem) {
        // Binding any other ViewItem kind throws here.
        item as ViewItem.EmptyItem

        view.root.setOnClickListener { item.onClickItem.invoke() }
        view.root.background.setAlpha(142)
    }
}
