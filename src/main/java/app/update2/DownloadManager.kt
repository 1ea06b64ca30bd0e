/*
 * Runs an app update from the request to the stored files. It fetches an InstallRequest from
 * UpdateRepository, or takes one passed in, and builds a DownloadPlan from it. It then either
 * finalizes files that already verify or hands the plan to DownloadController. Download events
 * come back through the DownloadCallback registered in init, which sets isUpdating and publishes
 * each DownloadState to InstallStateEmitter and to the status flow. A finished plan is either
 * moved into place directly or patched first, and a failed patch resets the plan and downloads it
 * again.
 */
package app.update2

import android.content.Context
import api.getOrNull
import api.isSuccessful
import app.config.AppTokenProvider
import app.core.PackageInfoHelper
import app.download.DownloadVerifier
import app.download2.DownloadController
import app.install.InstallStateEmitter
import app.install.model.InstallRequest
import app.model.AppDownloaderModel
import app.registry2.ServiceRegistry
import app.settings.ApplicationVersionStore
import app.storage.file.AppFileStorage
import app.storage.file.ObbFileStorage
import app.storage.file.PatchFileStorage
import app.util.booleanOrTrue
import download.Cancelled
import download.Completed
import download.DownloadPlan
import download.DownloadState
import download.DownloadablePart
import download.Failed
import download.Idle
import download.Queued
import download.Running
import download.Stopped
import download2.DownloadProgress
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import listener.DownloadCallback
import patch.PatchApplier
import storage.TempFileType
import storage2.FileManager

class DownloadManager {
    private var repository: UpdateRepository = UpdateRepository()
    /**
     * Each collaborator is fetched from ServiceRegistry by class name and cast on first access, so
     * a missing or wrong-typed entry throws at that moment rather than at construction.
     */
    private val contextLazy = lazy {
        ServiceRegistry.getServices()[Context::class.java.name] as Context
    }
    private val fileSystemHelperLazy: Lazy<DownloadVerifier> = lazy {
        ServiceRegistry.getServices()[DownloadVerifier::class.java.name] as DownloadVerifier
    }
    private val updateStateUseCaseLazy: Lazy<InstallStateEmitter> = lazy {
        ServiceRegistry.getServices()[InstallStateEmitter::class.java.name] as InstallStateEmitter
    }
    private val statusDataSourceLazy: Lazy<ApplicationVersionStore> = lazy {
        ServiceRegistry.getServices()[ApplicationVersionStore::class.java.name] as ApplicationVersionStore
    }
    private val storageManagerLazy: Lazy<FileManager> = lazy {
        ServiceRegistry.getServices()[FileManager::class.java.name] as FileManager
    }
    private val downloaderLazy: Lazy<DownloadController> = lazy {
        ServiceRegistry.getServices()[DownloadController::class.java.name] as DownloadController
    }
    private val appInfoDataSourceLazy: Lazy<AppTokenProvider> = lazy {
        ServiceRegistry.getServices()[AppTokenProvider::class.java.name] as AppTokenProvider
    }

    /**
     * Both flows are created with no replay and no buffer. Emit suspends until every current
     * collector takes the value, values emitted with no collector are lost, and a late collector
     * never sees earlier states.
     */
    private val mutableState: MutableSharedFlow<DownloadProgress> = MutableSharedFlow()
    val state: Flow<DownloadProgress> = mutableState
    private val mutableStatus: MutableSharedFlow<DownloadState> = MutableSharedFlow()
    val status: Flow<DownloadState> = mutableStatus

    private val context by contextLazy
    private val fileSystemHelper by fileSystemHelperLazy
    private val updateStateUseCase by updateStateUseCaseLazy
    private val statusDataSource by statusDataSourceLazy
    private val storageManager by storageManagerLazy
    private val downloader by downloaderLazy
    private val appInfoDataSource by appInfoDataSourceLazy

    /**
     * This is replaced on each handled request and never reset to null here, so after a cancel or
     * failure it still describes the last request.
     */
    var appDownloaderModel: AppDownloaderModel? = null
        private set

    /**
     * This is true only from onStarted until onCancelled, onFailed or onCompleted. When the files
     * already verify, the downloader is bypassed and this flag is never touched.
     */
    var isUpdating: Boolean = false
        private set

    /**
     * Registering the listener forces the downloader lazy, so constructing this class needs a
     * DownloadController already in ServiceRegistry.
     */
    init {
        val listener = createUpdateListener()
        downloader.setDownloadListener(listener)
    }

    private fun clearStoredFiles() {
        // Clear the stored patch, app and obb files
        storageManager.clearStorage(PatchFileStorage(), true)
        storageManager.clearStorage(AppFileStorage(), true)
        storageManager.clearStorage(ObbFileStorage(), true)
    }

    private fun createUpdateListener(): DownloadCallback = object : DownloadCallback {
        override suspend fun onStarted() {
            isUpdating = true
            setStatus(Stopped)
        }

        override suspend fun onProgress(downloadComponent: DownloadPlan) {
            mutableState.emit(
                DownloadProgress(downloadComponent.getTotalSize(), downloadComponent.getPercent(), downloadComponent.getDownloadedSize()),
            )
        }

        override suspend fun onCancelled() {
            isUpdating = false
            setStatus(Idle)
        }

        override suspend fun onFailed(downloadComponent: DownloadPlan) {
            isUpdating = false
            // A failed plan with any cancelled part is reported as Cancelled instead of Failed.
            setStatus(if (downloadComponent.anyCancelled()) Cancelled else Failed)
        }

        override suspend fun onCompleted(downloadComponent: DownloadPlan) {
            isUpdating = false
            // Queued covers the gap between the end of the download and either Completed or a
            // restarted download after a failed patch.
            setStatus(Queued)
            // The completed plan goes through the full-or-patch decision.
            applyPatchIfOffered(downloadComponent)
        }
    }

    // Clears the storage when the installed version code differs from the saved one
    fun updateVersionIfChanged(): Boolean {
        // For example, with a stored version of 41 and an installed version of 42, the files are
        // cleared, 42 is saved and the call returns true. A second call then returns false.
        val appVersion = PackageInfoHelper.getVersionCode(context)
        return if (appVersion != statusDataSource.version) {
            clearStoredFiles()
            statusDataSource.version = appVersion
            true
        } else {
            false
        }
    }

    suspend fun checkUpdate() =
        repository.checkUpdate(appInfoDataSource.getAppToken())

    suspend fun emitCanceled() {
        updateStateUseCase.emitCanceled()
    }

    suspend fun setStatus(status: DownloadState) {
        // The emitter hears the state first. The flow emit then suspends until current collectors
        // receive it, so callers of setStatus wait for both.
        updateStateUseCase.emitState(status)
        mutableStatus.emit(status)
    }

    suspend fun cancelAll() {
        // Idle is published before the cancel, so a cancel that also triggers onCancelled
        // publishes Idle a second time.
        setStatus(Idle)
        downloader.cancel()
    }

    suspend fun startUpdate() = processUpdate()

    suspend fun processUpdate(downloadInfoResponse: InstallRequest? = null) {
        // Running is published before either branch. A failed fetch ends in Failed without
        // reaching the downloader, and requireNotNull throws if a successful result holds null.
        setStatus(Running)
        if (downloadInfoResponse != null) {
            handleDownloadInfo(downloadInfoResponse)
        } else {
            val responseOrError = repository.downloadUpdate(appInfoDataSource.getAppToken())
            if (responseOrError.isSuccessful()) {
                handleDownloadInfo(requireNotNull(responseOrError.getOrNull()))
            } else {
                setStatus(Failed)
            }
        }
    }

    private suspend fun handleDownloadInfo(downloadInfo: InstallRequest) {
        appDownloaderModel = downloadInfo.toAppDownloaderModel()
        val downloadComponent = DownloadPlan.create(context, downloadInfo)
        // Files that already verify skip the downloader, so no DownloadCallback fires and the plan
        // goes straight to completeDownload.
        if (fileSystemHelper.verifyDownloadAsync(downloadInfo)) {
            completeDownload(downloadComponent)
        } else {
            startDownload(downloadComponent)
        }
    }

    private suspend fun applyPatchIfOffered(downloadComponent: DownloadPlan) {
        // Only the base part, which DownloadPlan.create always adds last, can carry a patch. An
        // empty plan counts as a full download, because booleanOrTrue treats null as true.
        val diffPart = downloadComponent.downloadableParts.lastOrNull()
        // For example, a last part whose isFullDownload returns false goes to applyPatch, where
        // requireNotNull cannot fail because the part exists.
        if (diffPart?.isFullDownload().booleanOrTrue()) {
            completeDownload(downloadComponent)
        } else {
            applyPatch(requireNotNull(diffPart), downloadComponent)
        }
    }

    private suspend fun completeDownload(downloadComponent: DownloadPlan) {
        fileSystemHelper.moveDownloadedParts(downloadComponent)
        setStatus(Completed)
    }

    private suspend fun startDownload(downloadComponent: DownloadPlan) {
        downloader.start(downloadComponent)
    }

    private suspend fun applyPatch(
        diffPart: DownloadablePart,
        downloadComponent: DownloadPlan,
    ) {
        // Both temp files come from the base part's storage. The first holds the downloaded patch
        // and the second is passed to PatchApplier together with the expected hash.
        val patchFile = diffPart.storageBehaviour.getTempDownloadFile(context, TempFileType.INTERNAL_PATCH_TEMP)
        val diffedFile = diffPart.storageBehaviour.getTempDownloadFile(context, TempFileType.INTERNAL_TEMP)

        val patchStatus = PatchApplier.applyPatch(context, patchFile, diffedFile, diffPart.getDownloadHash())
        // An ignored patch is handled like a successful one: the parts are moved and Completed is
        // published, the same two steps as in completeDownload.
        if (patchStatus.isSuccessOrIgnored()) {
            fileSystemHelper.moveDownloadedParts(downloadComponent)
            setStatus(Completed)
        } else {
            // Patching failed: delete the patch file, reset the parts and download again
            patchFile.delete()
            downloadComponent.resetParts()
            // The restarted download reports through the same listener, so on completion
            // onCompleted runs applyPatchIfOffered on the reset plan again.
            startDownload(downloadComponent)
        }
    }
}
