/*
 * Builds the display model for one update row from an UpdateInfo, choosing between an
 * update-available form and an up-to-date form.
 */
package update

import android.content.Context
import app.util.formatFileSize
import dev.kiki.core.R
import dev.kiki.core.update.UpdateType
import dev.kiki.core.update.model.UpdateInfo

data class UpdateModel(
    val name: String,
    val availableVersion: String,
    val description: String,
    val downloadSize: String? = null,
    val releaseNotes: String? = null,
    val isImmediateUpdate: Boolean = false
) {
    companion object {
        fun create(context: Context, updateInfo: UpdateInfo): UpdateModel {
            // When an update is available, the strings fill resource placeholders and the release
            // notes are joined with a comma and a line break, so "Fix crash" and "New icon" end up
            // on two lines and an empty list gives an empty string. Otherwise downloadSize and
            // releaseNotes stay null, which makes UpdateViewHolder hide both views, and
            // isImmediateUpdate stays false.
            return if (updateInfo.isUpdateAvailable(context)) UpdateModel(
                name = updateInfo.name,
                availableVersion = context.getString(
                    R.string.kiki_available_version_place_holder,
                    updateInfo.availableVersionName
                ),
                description = updateInfo.description,
                downloadSize = context.getString(
                    R.string.kiki_download_size_place_holder,
                    updateInfo.downloadSize.formatFileSize(context)
                ),
                releaseNotes = updateInfo.releaseNotes.joinToString(",\n"),
                isImmediateUpdate = updateInfo.updateType == UpdateType.IMMEDIATE
            ) else UpdateModel(
                name = updateInfo.name,
                availableVersion = context.getString(R.string.kiki_up_to_date_title),
                description = context.getString(
                    R.string.kiki_up_to_date_description_place_holder,
                    updateInfo.name,
                    updateInfo.availableVersionCode
                )
            )
        }
    }
}
