/*
 * Runs an update screen. load shows an empty row and a loading row, asks the download manager for
 * an update, then swaps the loading row for an error row or a data row. When an update is
 * available, it merges install states and download progress into one state holder exposed as
 * LiveData. Scroll callbacks add up the scrolled distance and, on fling or idle, either snap the
 * offset or send a flexible-install event. Services come lazily from ServiceRegistry by class
 * name, so they must be registered before first use.
 */
package app.update

import android.content.Context
import android.widget.AbsListView
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import api.ApiResult
import app.install.InstallStateEmitter
import app.install.model.InstallRequest
import app.registry2.ServiceRegistry
import app.timer.CountdownTimer
import app.update.info.toDownloadInfo
import app.update.info.toUpdateInfo
import app.update.state.UpdateState
import app.update.state.UpdateStateHolder
import app.update2.DownloadManager
import app.util.booleanOrFalse
import dev.kiki.core.R
import dev.kiki.core.update.UpdateType
import dev.kiki.core.update.model.UpdateInfo
import download2.DownloadProgress
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import update.UpdateModel

class UpdateViewModel : ViewModel() {

    private companion object

    private val itemsData = MutableLiveData<List<ViewItem>>()
    val items: LiveData<List<ViewItem>> = itemsData

    private val progressData = MutableLiveData<Int>()
    val progress: LiveData<Int> = progressData

    private val stateData = MutableLiveData<UpdateStateHolder>()
    val state: LiveData<UpdateStateHolder> = stateData

    private val reloadEvent = MutableLiveData<Unit>()
    val reloadEvents: LiveData<Unit> = reloadEvent

    private val updateEvent = MutableLiveData<Unit>()
    val updateEvents: LiveData<Unit> = updateEvent

    private val dismissEvent = MutableLiveData<Unit>()
    val dismissEvents: LiveData<Unit> = dismissEvent

    /**
     * Backing list for itemsData; it is changed in place and the same instance is posted, so
     * observers see later changes only when a new value is set.
     */
    private val itemList: MutableList<ViewItem> = mutableListOf()

    /**
     * Throws on first access if the registry has no entry under this key or the entry is of
     * another type; the same holds for useCase and threshold.
     */
    private val repository: DownloadManager by lazy {
        ServiceRegistry.getServices()[DownloadManager::class.java.name] as DownloadManager
    }

    private val useCase: InstallStateEmitter by lazy {
        ServiceRegistry.getServices()[InstallStateEmitter::class.java.name] as InstallStateEmitter
    }

    private val installEvent = MutableLiveData<Unit>()
    val installEvents: LiveData<Unit> = installEvent

    private val scrollOffsetData = MutableLiveData<Int>()
    val scrollOffset: LiveData<Int> = scrollOffsetData

    /**
     * A pixel distance from a dimension resource, truncated to Int. It bounds how far the user may
     * scroll before the prompt logic reacts.
     */
    private val threshold: Int by lazy {
        (ServiceRegistry.getServices()[Context::class.java.name] as Context)
            .resources
            .getDimension(R.dimen.kiki_update_threshold_view)
            .toInt()
    }

    private var autoTriggered = false
    private var scrollDistance = 0
    private var scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE
    /**
     * Set when a fling dismisses or a flexible install is sent; it blocks onScrolled until the
     * next idle state clears it.
     */
    private var suppressed = false
    private var job: Job? = null
    private var pendingDownload: InstallRequest? = null
    private var updateInfo: UpdateInfo? = null
    /**
     * Holds the newest holder synchronously, because stateData.value only changes once postValue
     * reaches the main thread.
     */
    private var lastPosted: UpdateStateHolder? = null
    /**
     * Ensures load starts the two collectors at most once.
     */
    private var observing = false

    private fun buildItems(): List<ViewItem> {
        return listOf(
            ViewItem.EmptyItem(::onEmptyItemClicked),
            ViewItem.LoadingItem
        )
    }

    private fun onEmptyItemClicked() {
        autoTriggered = true
        startFlexibleUpdate()
    }

    private fun lastIndex(): Int = itemList.lastIndex

    private fun maybeShowPrompt() {
        // Distances past the threshold are ignored; only shorter scrolls are evaluated.
        if (scrollDistance > threshold) return
        evaluateScroll()
    }

    private fun evaluateScroll() {
        // With a threshold of 100, a distance of 80 is over 70, so it clamps to 100 and the offset
        // becomes screen height minus 100. A distance of 50 goes to the flexible-update path
        // instead.
        if (scrollDistance > threshold * 0.7f) {
            scrollDistance = threshold
            scrollOffsetData.value = CountdownTimer.screenHeight() - threshold
        } else {
            startFlexibleUpdate()
        }
    }

    private fun emitDismiss() {
        dismissEvent.value = Unit
    }


    private fun startFlexibleUpdate() {
        viewModelScope.launch {
            // Only a FLEXIBLE update sends the install event and suppresses scroll handling. For
            // any other type, or before updateInfo is loaded, nothing happens.
            if (updateInfo?.updateType == UpdateType.FLEXIBLE) {
                suppressed = true
                installEvent.value = Unit
            }
        }
    }

    /**
     * Null arguments keep the value from the last posted holder (stateData has it only once the
     * main thread delivers it), so state and progress updates from separate flows merge instead of
     * overwriting each other. postValue lets the collectors call this off the main thread.
     */
    private fun postState(entityState: UpdateState? = null, downloadProgressInfo: DownloadProgress? = null) {
        val currentEntityState = entityState ?: lastPosted?.state
        val currentDownloadProgressInfo = downloadProgressInfo ?: lastPosted?.detail

        val newHolder = UpdateStateHolder().apply {
            state = currentEntityState
            detail = currentDownloadProgressInfo
        }

        lastPosted = newHolder
        stateData.postValue(newHolder)
    }
    private fun observeState() {
        viewModelScope.launch {
            useCase.states
                .collect { status ->
                    postState(entityState = status)
                }
        }
    }

    private fun observeProgress() {
        viewModelScope.launch {
            repository.state.collect { progressInfo ->
                postState(downloadProgressInfo = progressInfo)
            }
        }
    }

    private suspend fun checkForUpdate() {
        if (repository.isUpdating) {
            // When a download is already running, this seeds the state as DOWNLOADING with the
            // first progress value, so the view has data before the collectors start. firstOrNull
            // suspends until the flow emits or completes.
            val currentDownloadProgress = repository.state.firstOrNull()
            postState(entityState = UpdateState.DOWNLOADING, downloadProgressInfo = currentDownloadProgress)
        }
    }

    fun load(context: Context) {
        // Resets to [empty, loading]. The removeLast calls below drop the loading row, so the
        // result row sits at index 1, and progressData receives 1.
        itemList.clear()
        itemList.addAll(buildItems())
        itemsData.value = itemList

        viewModelScope.launch {
            when (val result = repository.checkUpdate()) {
                is ApiResult.Failure -> {
                    val throwable = result.error
                    itemList.removeLast()
                    itemList.add(
                        ViewItem.ErrorItem(throwable).apply {
                            // Retry reruns the whole load with the same context, rebuilding the
                            // list from scratch.
                            onRetryClick = { load(context) }
                        }
                    )
                    progressData.value = lastIndex()
                }
                is ApiResult.Success -> {
                    val response = result.value
                    checkForUpdate()
                    updateInfo = response.toUpdateInfo()
                    // Stays null when the response has no manifest, and that null is later passed
                    // to processUpdate.
                    pendingDownload = response.manifest?.toDownloadInfo()
                    itemList.removeLast()

                    val item = UpdateModel.create(context, response.toUpdateInfo())

                    itemList.add(
                        ViewItem.DataItem(item).apply {
                            onCloseClick = { startFlexibleUpdate() }
                            onReleaseNotesClick = { updateEvent.value = Unit }
                        }
                    )

                    progressData.value = lastIndex()
                    reloadEvent.value = Unit
                    // The flows are only collected when an update is available, once however often
                    // load runs; they run until viewModelScope is cleared.
                    if (!response.toUpdateInfo().isUpdateAvailable(context)) {
                        postState(UpdateState.UP_TO_DATE)
                    } else if (!observing) {
                        observing = true
                        observeState()
                        observeProgress()
                    }
                }
            }
        }
    }

    fun startImmediateDownload() {

        // Reads the main-thread value of stateData, which can trail lastPosted. A previous job is
        // cancelled before the new branch runs.
        val holder = stateData.value?.state
        job?.cancel()
        job = viewModelScope.launch {
            if (holder?.isUpToDate.booleanOrFalse()) {
                startFlexibleUpdate()
            } else {
                repository.processUpdate(pendingDownload)
            }
        }
    }

    fun startFlexibleDownload() {

        val holder = stateData.value?.state
        job?.cancel()
        job = viewModelScope.launch {
            when {
                // The branches are checked in order. A failed state retries the download, an
                // up-to-date state goes to the flexible path, and any other state, including no
                // state yet, cancels all downloads.
                holder?.isFailed().booleanOrFalse() -> {
                    repository.processUpdate(pendingDownload)
                }
                holder?.isUpToDate.booleanOrFalse() -> {
                    startFlexibleUpdate()
                }
                else -> {
                    repository.cancelAll()
                    // job now refers to this coroutine, so it cancels itself
                    job?.cancel()
                }
            }
        }
    }

    fun onScrolled(dy: Int) {
        // While suppressed, the distance is not accumulated, so scrolling after a dismiss does not
        // count toward the threshold.
        if (suppressed) return
        scrollDistance += dy

        // itemList.last() throws if the list is empty, so this relies on load having run first.
        // While a loading or error row is last, distance still accumulates but nothing else
        // happens.
        val last = itemList.last()
        when {
            last is ViewItem.ErrorItem -> return
            last is ViewItem.LoadingItem -> return
            else -> {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING &&
                    scrollDistance < threshold
                ) {
                    // A fling that has not yet covered the threshold dismisses and then evaluates
                    // right away, instead of waiting for idle.
                    suppressed = true
                    emitDismiss()
                    evaluateScroll()
                    return
                }
            }
        }
    }

    fun onScrollStateChanged(newState: Int) {
        scrollState = newState
        // Idle ends the gesture. The prompt is evaluated only if nothing suppressed it during that
        // gesture, and suppression is then cleared for the next one.
        if (newState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            if (!suppressed) maybeShowPrompt()
            suppressed = false
        }
    }

    fun startImmediateUpdate() {
        val info = updateInfo

        // Only an immediate-type update tells the install state emitter to dismiss; otherwise the
        // call does nothing.
        if (info != null && info.isImmediateUpdate()) {
            viewModelScope.launch {
                useCase.emitDismissImmediateUpdate()
            }
        }
    }

}
