/*
 * Shows UpdateFragment as the activity's content and finishes when the fragment reports its
 * action. After a recreation it reuses the fragment restored by the fragment manager, so no second
 * copy is added.
 */
package dev.kiki.core.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import app.update.UpdateFragment
import app.update.UpdateViewModel

/** Hosts the update screen ([UpdateFragment]); its theme, UpdateTheme, is set in the manifest. */
class UpdateActivity : AppCompatActivity() {

    private val updateViewModel: UpdateViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val fragment = supportFragmentManager.findFragmentById(android.R.id.content) as? UpdateFragment
            ?: UpdateFragment().also {
                supportFragmentManager.beginTransaction().replace(android.R.id.content, it).commit()
            }
        // The communicator is not saved with the fragment, so each onCreate sets it again,
        // including on a restored fragment.
        fragment.setCommunicator(object : UpdateFragment.Communicator {
            override fun onAction() = finish()
        })
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The view model is asked to start the immediate update before the normal back handling
        // finishes the activity.
        updateViewModel.startImmediateUpdate()
        super.onBackPressed()
    }

    companion object {
        fun createIntent(context: Context): Intent =
            Intent(context, UpdateActivity::class.java).apply {
                // Outside an activity, for example from the Application, the start needs a new
                // task.
                if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
    }
}
