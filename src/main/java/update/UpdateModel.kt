package update

import android.content.Context
import app.util.formatFileSize
import dev.kiki.core.R
import dev.kiki.core.update.UpdateType
import dev.kiki.core.update.model.UpdateInfo

/**
 * View-ready text for one update row; the optional fields stay null when no update is available.
 */
data class UpdateModel(
    val name: String,
    val availableVersion: String,
    val description: String,
    val downloadSize: String? = null,
    val releaseNotes: String? = null,
    val isImmediateUpdate: Boolean = false
) {
    companion object {
        /**
         * Release notes join as "a,\nb" for ["a", "b"]; an empty list yields "", which the row
         * also hides.
         */
        fun create(context: Context, it: UpdateInfo): UpdateModel {
            // When no update is available, downloadSize and releaseNotes stay null and
            // isImmediateUpdate stays false, so the row hides those views.
            return if (it.isUpdateAvailable(context)) UpdateModel(
                name = it.name,
                availableVersion = context.getString(
                    R.string.kiki_available_version_place_holder,
                    it.availableVersionName
                ),
                description = it.description,
                downloadSize = context.getString(
                    R.string.kiki_download_size_place_holder,
                    it.downloadSize.formatFileSize(context)
                ),
                releaseNotes = it.releaseNotes.joinToString(",\n"),
                isImmediateUpdate = it.updateType == UpdateType.IMMEDIATE
            ) else UpdateModel(
                name = it.name,
                availableVersion = context.getString(R.string.kiki_up_to_date_title),
                description = context.getString(
                    R.string.kiki_up_to_date_description_place_holder,
                    it.name,
                    it.availableVersionCode
                )
            )
        }
    }
}
