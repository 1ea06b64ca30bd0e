/*
 * Row holder for an error item that shows the error message and wires the retry button.
 */
package update.ui

import app.update.ViewItem
import binding.ErrorItemBinding

class ErrorViewHolder(
    private val view: ErrorItemBinding
) : BaseItemViewHolder<ViewItem>(view.root) {
    override fun bind(item: ViewItem) {
        item as ViewItem.ErrorItem
        view.errorTextView.text = item.error.message
        view.root.background.setAlpha(142)

        view.errorRetryButton.setOnClickListener {
            // A null onRetryClick makes the tap do nothing.
            item.onRetryClick?.invoke()
        }
    }
}
