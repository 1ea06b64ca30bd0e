/*
 * Runs an install flow for an AppDownloaderModel. It observes InstallFlowViewModel, launches the
 * activities that view model requests for a result, and reports the final InstallOutcome through
 * InstallViewModel before finishing. A fresh launch reads the model from the intent extras and
 * starts the flow, while a recreation restores the model from saved state and only re-attaches the
 * observers.
 */
package dev.kiki.core.installer.legacy

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import app.model.AppDownloaderModel
import download.InstallResultEvent
import flow.InstallFlowViewModel
import app.installer.sai.InstallOutcome
import app.install.viewmodel.InstallViewModel

/**
 * LegacyInstallActivity
 * @suppress
 */
internal class LegacyInstallActivity : AppCompatActivity() {

    private var appToInstall: AppDownloaderModel? = null

    private val installViewModel: InstallViewModel by viewModels()
    private val flowViewModel: InstallFlowViewModel by viewModels()

    private fun observeFlow() {
        flowViewModel.startActivityEvents.observe(this, object : Observer<Pair<Intent, Int>?> {
            override fun onChanged(value: Pair<Intent, Int>?) {
                value?.let {
                    val (intent, requestCode) = it
                    // Each pair is an intent and its request code, and whatever comes back is
                    // handled in onActivityResult.
                    startActivityForResult(intent, requestCode)
                }
            }
        })

        flowViewModel.resultEvents.observe(this, object : Observer<InstallResultEvent> {
            override fun onChanged(event: InstallResultEvent) {
                finishWithStatus(event.outcome)
            }
        })
    }

    private fun finishWithStatus(
        resultStatus: InstallOutcome
    ) {
        // The outcome is reported only when a model was loaded, and finish runs either way.
        if (appToInstall != null) {
            reportInstallStatus(resultStatus)
        }
        finish()
    }

    private fun finishActivity() {
        finish()
    }

    private fun reportInstallStatus(installStatus: InstallOutcome) {
        installViewModel.handleInstallStatus(installStatus)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The flag is written on every save, so it marks a recreation, and the flow is then not
        // restarted.
        if (savedInstanceState != null &&
            savedInstanceState.getBoolean("HAS_OPENED_PACKAGE_INSTALLER")
        ) {
            appToInstall = savedInstanceState.getSerializable(
                "APP_TO_INSTALL"
            ) as? AppDownloaderModel
            // Saved state without a model ends the activity instead of observing the flow.
            if (appToInstall == null) {
                finish()
            } else {
                observeFlow()
            }
        } else {
            val modelFromIntent = intent.extras?.getSerializable(
                "APP_TO_INSTALL"
            ) as? AppDownloaderModel
            if (modelFromIntent == null) {
                finishActivity()
                return
            } else {
                appToInstall = modelFromIntent
                observeFlow()
                flowViewModel.start()
            }
            // Replaces the launching intent, so its APP_TO_INSTALL extra can no longer be read
            // from intent.
            intent = Intent()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Runs for any request or result code and finishes without reporting an InstallOutcome.
        installViewModel.clearUpdateCache()
        finish()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("HAS_OPENED_PACKAGE_INSTALLER", true)
        outState.putSerializable("APP_TO_INSTALL", appToInstall)
    }

    // Back presses are ignored while installing
    override fun onBackPressed() {
        return
    }

    companion object {
        /**
         * Builds the launch intent carrying the APP_TO_INSTALL extra that onCreate reads back.
         */
        fun createIntent(
            activityContext: Context,
            appToInstall: AppDownloaderModel
        ): Intent {
            return Intent(activityContext, LegacyInstallActivity::class.java).apply {
                putExtra("APP_TO_INSTALL", appToInstall)
            }
        }
    }
}
