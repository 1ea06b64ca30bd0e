/*
 * Collects install session events from two sources and fans them out to the registered
 * SessionStateObservers. On API 21 and above, init wires up two sources: an InstallResultReceiver
 * for the app's installer broadcast, and a SessionCallbackRegistrar for PackageInstaller
 * callbacks. Receiver results come in through the InstallSessionCallback methods and are wrapped
 * as InstallerResult. dispatchStatus then maps them to InstallerEvent. Both paths end in
 * dispatchCallback, which filters by session before notifying. release undoes the registrations
 * and drops all observers.
 */
package app.installer

import android.content.Context
import android.content.IntentFilter
import android.content.Intent
import android.os.Build
import androidx.annotation.RequiresApi
import app.core.SdkVersionChecker
import app.installer.receiver.InstallResultReceiver
import app.installer.sai.DownloaderHolder
import app.installer.sai.PackageSessionManager
import app.installer2.InstallerEvent
import app.installer2.InstallerResult
import app.registry2.ServiceRegistry
import installer.InstallSessionCallback

class SessionEventHub : InstallSessionCallback {
    /**
     * Each dependency is resolved from ServiceRegistry on first use. init reads buildInfo, context
     * and sessionUtils, so these must be registered before this class is constructed.
     */
    private val sessionUtils: PackageSessionManager by lazy {
        ServiceRegistry.getServices()[PackageSessionManager::class.java.name] as PackageSessionManager
    }

    private val context: Context by lazy {
        ServiceRegistry.getServices()[Context::class.java.name] as Context
    }

    private val buildInfo: SdkVersionChecker by lazy {
        ServiceRegistry.getServices()[SdkVersionChecker::class.java.name] as SdkVersionChecker
    }

    private val modelHolder: DownloaderHolder by lazy {
        ServiceRegistry.getServices()[DownloaderHolder::class.java.name] as DownloaderHolder
    }

    /**
     * Created at every API level, but it is only given a callback and registered in init on API 21
     * and above.
     */
    private val sessionReceiver = InstallResultReceiver()
    /**
     * A set, so adding the same observer twice still delivers each event to it once.
     */
    private val observers: HashSet<SessionStateObserver> = HashSet()
    private var callbackRegistrar: SessionCallbackRegistrar? = null

    /**
     * The receiver gets its callback before it is registered, so no broadcast can arrive without a
     * handler.
     */
    init {
        if (buildInfo.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            sessionReceiver.setCallback(this)
            callbackRegistrar = SessionCallbackRegistrar(
                context, sessionUtils, ::dispatchCallback
            )
            registerCallback(context)
            registerReceiver(context)
        }
    }

    private fun registerReceiver(context: Context) {
        // Listens for the app-defined installer action. On API 33 and above it is registered with
        // RECEIVER_NOT_EXPORTED, so broadcasts from other apps are not delivered.
        val filter = IntentFilter("action.ACTION_INSTALLER_EVENT")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(sessionReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(sessionReceiver, filter)
        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun registerCallback(context: Context) {
        if (callbackRegistrar != null) {
            callbackRegistrar!!.registerCallback(context)
        }
    }

    /**
     * Maps each result kind to its event. NeedUserConfirm becomes UserActionRequired with the
     * confirmation intent, Failure becomes Completed with the raw installer code, and Success
     * becomes Ready.
     */
    private fun dispatchStatus(sessionId: Int, sessionStatus: InstallerResult) {
        val state = when (sessionStatus) {
            is InstallerResult.NeedUserConfirm -> {
                InstallerEvent.UserActionRequired(
                    sessionId,
                    sessionStatus.packageName,
                    sessionStatus.confirmationIntent
                )
            }

            is InstallerResult.Failure -> {
                InstallerEvent.Completed(
                    sessionId,
                    sessionStatus.packageName,
                    sessionStatus.packageInstallerResult
                )
            }

            is InstallerResult.Success -> {
                InstallerEvent.Ready(
                    sessionId,
                    sessionStatus.packageName
                )
            }

        }
        dispatchCallback(sessionId, state)
    }

    /**
     * Drops the event silently unless the device is on API 21 or above and shouldDispatch passes.
     * For example, with no downloader and a session id that PackageSessionManager does not know,
     * observers receive nothing.
     */
    private fun dispatchCallback(sessionId: Int, sessionState: InstallerEvent) {
        if (buildInfo.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP) && shouldDispatch(sessionId)) {
            for (observer in observers) {
                observer.onSessionStateChanged(sessionId, sessionState)
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun shouldDispatch(sessionId: Int): Boolean {
        // Either condition is enough. While any downloader exists, events for every session pass,
        // not only the downloader's own.
        return modelHolder.hasDownloader() || sessionUtils.hasSession(sessionId)
    }

    fun addObserver(observer: SessionStateObserver) {
        observers.add(observer)
    }

    override fun onConfirmationRequired(
        sessionId: Int,
        packageName: String?,
        confirmationIntent: Intent
    ) {
        dispatchStatus(
            sessionId,
            InstallerResult.NeedUserConfirm(
                sessionId,
                packageName,
                confirmationIntent
            )
        )
    }

    override fun onSessionFinished(sessionId: Int, packageName: String?) {
        dispatchStatus(
            sessionId,
            InstallerResult.Success(
                sessionId,
                packageName
            )
        )
    }

    /**
     * Wrapped as Failure, so observers see Completed with the code passed through unchanged.
     */
    override fun onInstallResult(sessionId: Int, packageName: String?, packageInstallerResult: Int) {
        dispatchStatus(
            sessionId,
            InstallerResult.Failure(
                sessionId,
                packageName,
                packageInstallerResult
            )
        )
    }

    /**
     * Observers are cleared on every API level. The registrations are undone only on API 21 and
     * above, matching init.
     */
    fun release() {
        if (buildInfo.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            callbackRegistrar?.unregisterCallback()
            // Call at most once. Android throws IllegalArgumentException when unregistering a
            // receiver that is not registered, and below API 21 init registers none.
            context.unregisterReceiver(sessionReceiver)
        }
        observers.clear()
    }
}
