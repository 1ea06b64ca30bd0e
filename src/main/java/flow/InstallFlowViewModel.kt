/*
 * Builds an install-package intent for the first file the DownloadVerifier reports and either
 * hands it, with REQUEST_CODE, to the observer of startActivityEvents or posts a FAILURE result.
 * The three services are looked up in ServiceRegistry only on first use, so they must be
 * registered before start() runs. startActivityEvents is backed by a SingleLiveEvent, while
 * resultEvents is a plain MutableLiveData.
 */
package flow

import android.content.Context
import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.core.SdkVersionChecker
import app.core.SingleLiveEvent
import app.download.DownloadVerifier
import app.installer.sai.InstallOutcome
import app.registry2.ServiceRegistry
import app.util.isAbleToLaunch
import app.util.toUri
import download.InstallResultEvent

/**
 * Installs the downloaded APK through the system installer screen.
 */
class InstallFlowViewModel : ViewModel() {
    private val context: Context by lazy {
        ServiceRegistry.getServices()[Context::class.java.name] as Context
    }
    private val buildInfo: SdkVersionChecker by lazy {
        ServiceRegistry.getServices()[SdkVersionChecker::class.java.name] as SdkVersionChecker
    }
    private val downloadVerifier: DownloadVerifier by lazy {
        ServiceRegistry.getServices()[DownloadVerifier::class.java.name] as DownloadVerifier
    }

    private val startActivitySource = SingleLiveEvent<Pair<Intent, Int>>()
    val startActivityEvents: LiveData<Pair<Intent, Int>?> = startActivitySource
    private val resultSource = MutableLiveData<InstallResultEvent>()
    val resultEvents: LiveData<InstallResultEvent> = resultSource

    fun start() {
        // A null or empty file list leaves apk null, which ends in FAILURE below.
        val apk = downloadVerifier.getInstalledFiles()?.firstOrNull()
        val intent = apk?.let {
            // FLAG_GRANT_READ_URI_PERMISSION lets the activity that receives the intent read the
            // data URI.
            Intent(Intent.ACTION_INSTALL_PACKAGE)
                .setDataAndType(it.toUri(buildInfo, context), APK_MIME_TYPE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // An intent that fails isAbleToLaunch is reported as FAILURE, the same as a missing file.
        if (intent != null && intent.isAbleToLaunch(context)) {
            startActivitySource.value = intent to REQUEST_CODE
        } else {
            resultSource.value = InstallResultEvent(InstallOutcome.FAILURE)
        }
    }

    private companion object {
        const val REQUEST_CODE = 1500
        const val APK_MIME_TYPE = "application/vnd.android.package-archive"
    }
}
