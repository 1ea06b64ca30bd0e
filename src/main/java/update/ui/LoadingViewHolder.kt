/*
 * Row holder for the loading item that tints its indeterminate progress bar with the theme's
 * updateLoadingColor attribute.
 */
package update.ui

import app.theme.ThemeAttributes
import app.update.ViewItem
import app.util.setIndeterminateTint
import binding.LoadingItemBinding
import dev.kiki.core.R

class LoadingViewHolder(
    private val view: LoadingItemBinding
) : BaseItemViewHolder<ViewItem>(view.root) {
    override fun bind(item: ViewItem) {
        // The base bind is empty, so this call has no effect.
        super.bind(item)
        val context = view.root.context
        val color = ThemeAttributes.resolveColor(context, R.attr.updateLoadingColor)
        view.progressBar.setIndeterminateTint(color)
        view.root.background.setAlpha(142)
    }
}
