/*
 * Runs an app install through the Android PackageInstaller session API, with an optional OBB step
 * before the APK step. install stores the model in the downloader holder and then, on the IO
 * dispatcher, either marks the OBB step as starting or writes the APK files into a new session and
 * commits it; handleInstallResult picks the flow up again once the OBB step reports its outcome.
 * Session events reach onSessionStateChanged through the observer registered in init, and are
 * turned into InstallState values in stateDataSource. emitState wraps each final state as
 * Finished, and a successful one also clears the holder and abandons sessions. The lock serialises
 * install setup with finishInstallation.
 */
package app.installer.sai

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller.Session
import android.content.pm.PackageInstaller.SessionParams
import android.os.Build
import androidx.annotation.RequiresApi
import app.apk.ApkFileDescriptor
import app.apk.ApkSequence
import app.apk.FileApkDescriptor
import app.core.GlobalDispatchers
import app.core.SdkVersionChecker
import app.installer.SaiInstallStateDataSource
import app.installer.SessionEventHub
import app.installer.SessionStateObserver
import app.installer.error.InstallDataException
import app.installer.error.InstallException
import app.installer.error.InstallPolicyException
import app.installer.error.InstallSessionException
import app.installer.error.InstallStateException
import app.installer.session.SaiInstallProgressDataSource
import app.installer2.AppInstallStatus
import app.installer2.InstallState
import app.installer2.InstallerEvent
import app.installer2.InstallerEvent.Completed
import app.installer2.InstallerEvent.Ready
import app.installer2.InstallerEvent.UserActionRequired
import app.installer2.InstallerEvent.Started
import app.model.AppDownloaderModel
import app.registry2.ServiceRegistry
import app.util.isAbleToLaunch
import download3.FileDownloader
import download3.InstallResult
import java.io.File
import java.io.IOException
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first

internal class SaiInstallManager(
) : SessionStateObserver {

	/**
	 * Looks up the registry entry keyed by T's fully qualified class name. A missing or mistyped
	 * entry fails at the cast, the first time the matching lazy value is read.
	 */
	private inline fun <reified T : Any> service(): T {
		return ServiceRegistry.getServices()[T::class.java.name] as T
	}

	/**
	 * Each lazy defers the registry lookup to first use. However, init and the sessionAvailable
	 * initialiser read buildInfo, sessionStateDataSource and localDataSource during construction,
	 * so those three must be registered before this class is built.
	 */
	private val contextLazy = lazy { service<Context>() }
	private val obbDataSourceLazy = lazy { service<FileDownloader>() }
	private val progressDataSourceLazy = lazy { service<SaiInstallProgressDataSource>() }
	private val stateDataSourceLazy = lazy { service<SaiInstallStateDataSource>() }
	private val installFileDataSourceLazy = lazy { service<ApkSessionWriter>() }
	private val modelHolderLazy = lazy { service<DownloaderHolder>() }
	private val dispatchersLazy = lazy { service<GlobalDispatchers>() }
	private val sessionUtilsLazy = lazy { service<PackageSessionManager>() }
	private val buildInfoLazy = lazy { service<SdkVersionChecker>() }
	private val sessionStateDataSourceLazy = lazy { service<SessionEventHub>() }
	private val localDataSourceLazy = lazy { service<InstallerSettings>() }

	private val context: Context get() = contextLazy.value
	private val obbDataSource: FileDownloader get() = obbDataSourceLazy.value
	private val progressDataSource: SaiInstallProgressDataSource get() = progressDataSourceLazy.value
	private val stateDataSource: SaiInstallStateDataSource get() = stateDataSourceLazy.value
	private val installFileDataSource: ApkSessionWriter get() = installFileDataSourceLazy.value
	private val modelHolder: DownloaderHolder get() = modelHolderLazy.value
	private val dispatchers: GlobalDispatchers get() = dispatchersLazy.value
	private val sessionUtils: PackageSessionManager get() = sessionUtilsLazy.value
	private val buildInfo: SdkVersionChecker get() = buildInfoLazy.value
	private val sessionStateDataSource: SessionEventHub get() = sessionStateDataSourceLazy.value
	private val localDataSource: InstallerSettings get() = localDataSourceLazy.value

	/**
	 * onSessionStateChanged is Lollipop-only, so the observer is registered only on API 21 and
	 * above.
	 */
	init {
		if (buildInfo.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
			sessionStateDataSource.addObserver(this)
		}
	}

	/**
	 * Every launch below names its dispatcher explicitly. This scope is never cancelled in this
	 * class.
	 */
	private val scope = MainScope()
	/**
	 * Read once at construction. Only disableSessionInstaller changes it, and only to false.
	 */
	private var sessionAvailable: Boolean = localDataSource.isSaiInstallerAvailable
	private val lock = Any()

	/**
	 * SUCCESS goes on to the APK step with the held model. FAILURE reports
	 * STATUS_FAILURE_INSTALL_OBB under the held sessionId, or does nothing if no model is held.
	 */
	fun handleInstallResult(obbInstallationStatus: InstallResult) {
		when (obbInstallationStatus) {
			InstallResult.CANCEL -> {
				stateDataSource.setState(InstallState.Cancelled)
			}

			InstallResult.SUCCESS -> {
				startInstallation()
			}

			InstallResult.FAILURE -> {
				reportFailureStatus(AppInstallStatus.STATUS_FAILURE_INSTALL_OBB)
			}
		}
	}

	fun install(
		model: AppDownloaderModel,
		onInitialize: (AppDownloaderModel) -> Unit
	) {
		// Old sessions are abandoned before the new model is stored, so later session events refer
		// to this install. The lock covers only this setup, not the launched coroutine.
		synchronized(lock) {
			if (buildInfo.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP))
				sessionUtils.abandonAllSessions()
			modelHolder.initDownloader(model)
			onInitialize(model)

			scope.launch(dispatchers.io) {
				// If OBB items are pending, only the Starting state is set here; APK installation
				// waits for handleInstallResult(SUCCESS).
				if (isObbInstallationRequired(model)) {
					runInstallation(model, ::startObbInstallation)
				} else {
					runInstallation(model, ::tryForInstallation)
				}
			}
		}
	}

	@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
	override fun onSessionStateChanged(
		sessionId: Int,
		sessionState: InstallerEvent,
	) {
		// A Started event with a null package name passes an empty string to attachSession. Every
		// Completed event goes to onSessionFailure, Ready counts as success, and any other event
		// is ignored.
		when (sessionState) {
			is Started -> prepareSession(
				sessionState.packageName.orEmpty(),
				sessionId,
			)

			is UserActionRequired -> onUserConfirmationRequired(sessionId, sessionState.confirmationIntent)
			is Completed -> onSessionFailure(sessionId, sessionState)
			is Ready -> reportSuccess()
			else -> Unit
		}
	}

	private fun reportSuccess() {
		emitState(
			InstallState.Success(),
		)
	}

	@SuppressLint("NewApi")
	private fun onSessionFailure(
		sessionId: Int,
		sessionState: Completed,
	) {
		val model = modelHolder.getDownloader() ?: return
		// For example, a STATUS_FAILURE code with a model that is not SAI-supported becomes
		// NeedsLegacyInstaller. Any other code, or an SAI-supported model, becomes Failure with
		// the code mapped by fromCode.
		val state =
			if (sessionState.packageInstallerStatusCode == AppInstallStatus.STATUS_FAILURE.code &&
				!model.appDownloaderModel.isSaiSupported
			) {
				InstallState.NeedsLegacyInstaller()
			} else {
				InstallState.Failure(
					sessionId,
					AppInstallStatus.fromCode(sessionState.packageInstallerStatusCode),
				)
			}
		emitState(state)
	}

	private fun onUserConfirmationRequired(
		sessionId: Int,
		confirmationIntent: Intent,
	) {
		// -1 marks missing progress. waitForProgress later treats it as an error and throws
		// InstallPolicyException.
		val progress = modelHolder.getDownloader()?.progress ?: -1
		// If the confirmation intent cannot be launched, finishInstallation reports a failure and
		// turns SAI off for good.
		if (confirmationIntent.isAbleToLaunch(context)) {
			stateDataSource.setState(
				InstallState.UserConfirmPending(
					sessionId = sessionId,
					confirmationIntent = confirmationIntent,
					committedSessionProgress = progress,
				),
			)
		} else {
			finishInstallation()
		}
	}

	@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
	private fun prepareSession(
		packageName: String,
		sessionId: Int,
	) {
		val state = if (attachSession(packageName, sessionId)) {
			InstallState.Created(sessionId)
		} else {
			InstallState.Failure(sessionId, AppInstallStatus.STATUS_FAILURE_INSTALL_CREATION)
		}
		// A Failure is first stored as it is, then emitted again wrapped as Finished. Created is
		// only stored.
		stateDataSource.setState(state)
		(state as? InstallState.Failure)?.let(::emitState)
	}

	private fun startInstallation() {
		// With no held model there is nothing to install, so a creation failure is reported with
		// sessionId -1.
		val model = modelHolder.getDownloader()?.appDownloaderModel

		if (model != null) {
			scope.launch(dispatchers.io) {
				runInstallation(model, ::tryForInstallation)
			}
		} else {
			reportSessionStatus(
				sessionId = -1,
				AppInstallStatus.STATUS_FAILURE_INSTALL_CREATION,
			)
		}
	}

	private fun reportFailureStatus(
		status: AppInstallStatus,
	) {
		// Without a held model nothing is reported.
		val model = modelHolder.getDownloader() ?: return
		val state = InstallState.Failure(
			model.sessionId,
			status,
		)

		stateDataSource.setState(state)
		emitState(state)
	}

	/**
	 * Returns true only when the resolved name is non-null and non-blank and updateDownloader
	 * returns true. A null from updateDownloader counts as false.
	 */
	@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
	private fun attachSession(
		packageName: String,
		sessionId: Int,
	): Boolean = sessionUtils
		.resolvePackageName(packageName, sessionId)
		?.takeIf(CharSequence::isNotBlank)
		?.let {
			modelHolder.updateDownloader {
				it.sessionId = sessionId
			}
		} ?: false

	private fun reportSessionStatus(
		sessionId: Int,
		status: AppInstallStatus,
	) {
		// A sessionId of -1 always yields Failure. For a real id, only an SAI-supported model
		// yields Failure; a model that is not SAI-supported, or no model at all, yields
		// NeedsLegacyInstaller.
		val state = if (sessionId == -1) {
			InstallState.Failure(sessionId, status)
		} else {
			val model = modelHolder.getDownloader()
			if (model?.appDownloaderModel?.isSaiSupported == true) {
				InstallState.Failure(
					sessionId,
					status,
				)
			} else {
				InstallState.NeedsLegacyInstaller()
			}
		}
		stateDataSource.setState(state)
		emitState(state)
	}

	private fun emitState(
		installationState: InstallState,
	) {
		// Every emitted state is wrapped as Finished with isUiNotifiable = true. On success,
		// abortInstallation then clears the downloader and abandons all sessions.
		stateDataSource.setState(InstallState.Finished(installationState, isUiNotifiable = true))
		if (installationState.isSuccess) {
			abortInstallation()
		}
	}

	/**
	 * A missing state is left alone, and a Finished state is not overwritten by UserConfirmed.
	 */
	private fun reportProgress(sessionId: Int) {
		val state = stateDataSource.getState() ?: return
		if (state !is InstallState.Finished) {
			stateDataSource.setState(InstallState.UserConfirmed(sessionId))
		}
	}

	/**
	 * Only sets Starting; the APK step follows when handleInstallResult receives SUCCESS.
	 */
	private fun startObbInstallation(
		model: AppDownloaderModel,
	) {
		stateDataSource.setState(InstallState.Starting)
	}

	/**
	 * createSession and openSession throw IOException on failure, which runInstallation reports as
	 * STATUS_FAILURE_INSTALL_CREATION.
	 */
	@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
	private fun openPackageSession(
		packageName: String,
	): Session = with(context.packageManager.packageInstaller) {
		openSession(
			createSession(
				SessionParams(SessionParams.MODE_FULL_INSTALL).apply {
					setAppPackageName(packageName)
				},
			),
		)
	}

	/**
	 * The flag is persisted through localDataSource and cleared in memory, so isSaiAvailable stays
	 * false for the rest of this instance.
	 */
	private fun disableSessionInstaller() {
		sessionAvailable = false
		localDataSource.disableSaiInstaller()
	}

	private fun releaseResources() {
		progressDataSource.release()
		sessionStateDataSource.release()
	}

	/**
	 * Holds the lock so that this shutdown cannot interleave with the setup in install.
	 */
	private fun finishInstallation() {
		synchronized(lock) {
			modelHolder // if session is active, update session state to failure
				.getDownloader()
				?.let {
					if (it.appDownloaderModel.isSaiSupported) {
						reportSessionStatus(-1, AppInstallStatus.STATUS_FAILURE_UNABLE_TO_USE_SAI)
					} else {
						emitState(InstallState.NeedsLegacyInstaller())
					}
				}
			disableSessionInstaller()
			releaseResources()
		}
	}

	/**
	 * Catch clauses are tried in order, so InstallSessionException maps to UNABLE_TO_USE_SAI even
	 * if it extends InstallException. Exceptions of other types are not caught here.
	 */
	private suspend fun runInstallation(
		model: AppDownloaderModel,
		installationMethod: suspend (AppDownloaderModel) -> Unit,
	) {
		try {
			installationMethod(model)
		} catch (e: InstallSessionException) {
			reportSessionStatus(-1, AppInstallStatus.STATUS_FAILURE_UNABLE_TO_USE_SAI)
		} catch (e: InstallException) {
			reportSessionStatus(-1, AppInstallStatus.STATUS_FAILURE_INSTALL_CREATION)
		}
		catch (e: InstallStateException) {
			reportSessionStatus(-1, AppInstallStatus.STATUS_FAILURE_INSTALL_CREATION)
		} catch (e: IOException) {
			reportSessionStatus(-1, AppInstallStatus.STATUS_FAILURE_INSTALL_CREATION)
		}
	}

	internal suspend fun tryForInstallation(
		model: AppDownloaderModel,
	) : Unit {
		// A model that requires legacy and does not need SAI is switched to legacy with an
		// explicit status.
		if (model.isLegacyRequired && !model.isSaiSupported) {
			emitState(InstallState.NeedsLegacyInstaller(AppInstallStatus.STATUS_FAILURE_FORCED_TO_SWITCH_TO_LEGACY_INSTALLER))
			return
		}

		// If SAI is unavailable, an SAI-supported model throws, which runInstallation turns into
		// UNABLE_TO_USE_SAI. Any other model switches to the legacy installer.
		if (!isSaiAvailable()) {
			if (model.isSaiSupported) {
				throw InstallSessionException("sai is not able to install package.")
			} else {
				emitState(InstallState.NeedsLegacyInstaller())
			}
		} else {
			// isSaiAvailable includes the API 21 check, so this Lollipop-only path is reached only
			// on 21 and above.
			installApkFiles(model)
		}
	}

	@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
	private suspend fun installApkFiles(
		model: AppDownloaderModel,
	) {
		val files = withContext(dispatchers.io) {
			installFileDataSource.fetchSplitFiles(model.apkFiles)
		}

		// Both null and empty lists end here. For SAI-capable models, the downloads are cleared
		// before failing with INSTALL_CREATION.
		if (files.isNullOrEmpty()) {
			if (model.isSaiSupported) {
				installFileDataSource.clearDownloads()
			}
			throw InstallStateException("apk files not found. packageName")
		}
		// The session is opened under context.packageName, not under a name taken from the model.
		mergeAndInstall(context.packageName, files)
	}

	@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
	private suspend fun mergeAndInstall(
		packageName: String,
		files: List<File>,
	) {
		// Each file becomes one FileApkDescriptor, in list order.
		val apk: ApkSequence = files
			.map(::FileApkDescriptor)
			.toMutableList<ApkFileDescriptor>()
			.let(::ApkSequence)

		val session = openPackageSession(packageName)
		val mergeResult = installFileDataSource.writeApks(
			session = session,
			apkSource = apk,
		)

		// A false result from writeApks abandons the uncommitted session and fails with
		// INSTALL_CREATION.
		if (mergeResult) {
			commitSession(session)
		} else {
			session.abandon()
			throw InstallException("merge result failure. packageName : $packageName")
		}
	}

	@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
	fun commitSession(session: Session) {
		// The explicit package keeps the result broadcast inside this app.
		val intent = Intent("action.ACTION_INSTALLER_EVENT").setPackage(context.packageName)
		// Mutable so that the installer can add its status extras when it sends the broadcast.
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across commits.
		val flags = if (buildInfo.isSdkAtLeast(Build.VERSION_CODES.M)) {
			PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
		} else {
			0
		}
		val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, flags)
		session.commit(pendingIntent.intentSender)
		// Closing drops only this handle; the committed install goes on in the system.
		session.close()
	}

	fun isSaiAvailable(): Boolean =
		buildInfo.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP) &&
			sessionAvailable

	/**
	 * True only when a downloader is held and its state reports isNeedsLegacyInstaller.
	 */
	fun needsLegacyInstaller(): Boolean =
		modelHolder.getDownloader()?.state?.isNeedsLegacyInstaller == true

	fun resumeInstallation() {
		val sessionId = modelHolder
			.getDownloader()
			?.sessionId
		// With no held sessionId, a creation failure is reported with -1.
		if (sessionId == null) {
			reportSessionStatus(-1, AppInstallStatus.STATUS_FAILURE_INSTALL_CREATION)
			return
		}

		scope.launch(dispatchers.io) {
			try {
				// true means no progress arrived, so the install is reported as dismissed. false
				// means progress moved on, or the state was not UserConfirmPending; in both cases
				// UserConfirmed is set.
				waitForProgress().let {
					if (it) reportDismissed(sessionId)
					else reportProgress(sessionId)
				}
			} catch (e: Exception) {
				// Any exception, including the two that waitForProgress throws, is reported under
				// the real sessionId. Depending on the model, that gives Failure or
				// NeedsLegacyInstaller.
				reportSessionStatus(sessionId, AppInstallStatus.STATUS_FAILURE)
			}
		}
	}

	/**
	 * Reports a creation failure and abandons sessions; it does not start a new install.
	 */
	fun retryInstallation() {
		reportSessionStatus(-1, AppInstallStatus.STATUS_FAILURE_INSTALL_CREATION)
		if (buildInfo.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
			sessionUtils.abandonAllSessions()
		}
	}

	fun abortInstallation() {
		modelHolder
			.getDownloader()
			?.let {
				// A state that is not yet Finished is closed as ABORTED with isUiNotifiable false,
				// so this path is marked as not for the UI. Then the holder is cleared.
				if (it.state !is InstallState.Finished) {
					stateDataSource.setState(
						InstallState.Finished(
							InstallState.Failure(
								it.sessionId,
								AppInstallStatus.STATUS_FAILURE_ABORTED,
							),
							isUiNotifiable = false,
						),
					)
				}
				modelHolder.clearDownloader()
			}
		if (buildInfo.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
			sessionUtils.abandonAllSessions()
		}
	}

	private suspend fun reportDismissed(sessionId: Int) {
		val state = InstallState.Failure(
			sessionId = sessionId,
			saiAppInstallationStatus = AppInstallStatus.STATUS_FAILURE_DISMISSED,
		)
		withContext(dispatchers.main) { emitState(state) }
	}

	/**
	 * Returns false at once unless the state is UserConfirmPending. Otherwise it waits up to 4000
	 * ms for a progress value above the committed one. For example, with committed 40, an emission
	 * of 55 within 4 s returns false. If nothing above 40 arrives, the timeout yields null and the
	 * method returns true.
	 */
	private suspend fun waitForProgress(): Boolean {
		val model = modelHolder.getDownloader() ?: throw InstallDataException("No model found for package name")

		val state = model.state
		if (state !is InstallState.UserConfirmPending) return false

		if (state.committedSessionProgress == -1) {
			throw InstallPolicyException("No progress data found for package name")
		}

		return withTimeoutOrNull(4000L) {
			model.progressFlow.filter { it > state.committedSessionProgress }.first()
			false
		} ?: true
	}

	/**
	 * Delegates to checkPendingItems; a true result sends install down the OBB path.
	 */
	private suspend fun isObbInstallationRequired(
		model: AppDownloaderModel,
		) = obbDataSource.checkPendingItems(model)

	companion object
}
