/*
 * Binds an update row from a DataItem's UpdateModel: the name, bold version text, optional
 * download size, release notes, description and an app icon from PackageInfoHelper. The close
 * button is made invisible for immediate updates and otherwise calls onCloseClick. The
 * release-notes button is hidden when the notes are null or empty, and otherwise calls
 * onReleaseNotesClick. Both the version text and the release-notes label are spans covering the
 * whole string.
 */
package update.ui

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import app.core.PackageInfoHelper
import app.theme.ThemeAttributes
import app.update.ViewItem
import app.util.getAppIcon
import app.util.invisible
import binding.UpdateInfoItemBinding
import dev.kiki.core.R

class UpdateViewHolder(
    private val view: UpdateInfoItemBinding
) : BaseItemViewHolder<ViewItem>(view.root) {
    override fun bind(item: ViewItem) {
        item as ViewItem.DataItem

        view.name.text = item.info.name
        setVersionText(view, item.info.availableVersion)
        // Up-to-date models carry no size, so this view collapses with GONE.
        view.downloadSize.visibility =
            if (item.info.downloadSize.isNullOrEmpty()) View.GONE else View.VISIBLE
        view.downloadSize.text = item.info.downloadSize
        view.releaseNoteTextView.text = item.info.releaseNotes
        view.description.text = item.info.description

        val context = view.root.context
        view.icon.setImageDrawable(
            PackageInfoHelper.getPackageInfo(context).getAppIcon(context)
        )

        // Immediate updates give the row no way to be dismissed.
        if (item.info.isImmediateUpdate) view.closeButton.invisible()
        else view.closeButton.setOnClickListener {
            item.onCloseClick?.invoke()
        }

        view.releaseNoteButton.visibility =
            if (item.info.releaseNotes.isNullOrEmpty()) View.GONE else View.VISIBLE
        view.releaseNoteButton.setOnClickListener {
            item.onReleaseNotesClick?.invoke()
        }

        view.root.background.setAlpha(142)
        applyReleaseNoteStyle(view)
    }

    /**
     * Colors the whole release-notes action label with the theme's updateButtonColor, with the
     * span running from 0 to its length.
     */
    private fun applyReleaseNoteStyle(binding: UpdateInfoItemBinding) {
        val context = binding.root.context
        val accentColor = ThemeAttributes.resolveColor(context, R.attr.updateButtonColor)
        val text = binding.root.context.getString(R.string.kiki_release_note_action)
        val spannable = SpannableString(text)
        spannable.setSpan(
            ForegroundColorSpan(accentColor), 0, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        binding.releaseNoteButton.text = spannable
    }

    /**
     * Bolds the entire version string, which is either the filled available-version placeholder or
     * the up-to-date title.
     */
    private fun setVersionText(binding: UpdateInfoItemBinding, versionText: String) {
        val spannable = SpannableString(versionText)
        spannable.setSpan(
            StyleSpan(Typeface.BOLD), 0, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        binding.version.text = spannable
    }
}
