/*
 * Renders an update action area that switches between a primary button and a progress section,
 * driven by UpdateState values pushed through a LiveData. Assigning stateLiveData subscribes
 * stateObserver, which stores the holder and routes its state through setViewState to one show
 * method per state. Those methods toggle visibility with setButtonVisibility, then set text,
 * progress and tint on the inflated binding. Clicks go to onActionButtonCommunicator, and the
 * primary button's callback depends on the last stored state. The subscription is dropped on
 * detach and restored on attach, and a running progress animation is cancelled on detach.
 */
package dev.kiki.core.ui.widget.action

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import app.core.SdkVersionChecker
import app.registry2.ServiceRegistry
import app.update.state.UpdateCallback
import app.update.state.UpdateState
import app.update.state.UpdateStateHolder
import app.util.formatFileSize
import app.util.gone
import app.util.visible
import app.util.setIndeterminateTint
import binding.AppActionBinding
import dev.kiki.core.R
import download2.DownloadProgress
import app.theme.ThemeAttributes

class AppActionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    internal var onActionButtonCommunicator: UpdateCallback? = null

    /**
     * The setter detaches stateObserver from the previous LiveData before observing the new one,
     * so only one source drives the view. Setting null just unsubscribes.
     */
    internal var stateLiveData: LiveData<UpdateStateHolder>? = null
        set(value) {
            field?.removeObserver(stateObserver)
            field = value
            value?.observeForever(stateObserver)
        }

    private val buildInfo: SdkVersionChecker by lazy {
        ServiceRegistry.getServices()[SdkVersionChecker::class.java.name] as SdkVersionChecker
    }

    private val progressBarColor: Int by lazy {
        // Resolving this reads view.rootView, which forces the lazy binding to inflate. In
        // practice it is first read in init, after the binding is already attached.
        ThemeAttributes.resolveColor(view.rootView.context, R.attr.updateLoadingColor)
    }

    private val view: AppActionBinding by lazy {
        // Inflated without attaching to this view. The init block adds the root itself.
        AppActionBinding.inflate(layoutInflater, this, false)
    }
    private val layoutInflater: LayoutInflater
        get() = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private val stateObserver = Observer<UpdateStateHolder> {
        setState(it)
    }
    private var stateHolder: UpdateStateHolder? = null
    private var state: UpdateState = UpdateState.NONE
    private var progressAnimator: ValueAnimator? = null

    init {
        // Clears any existing children so the inflated layout is the only child of this
        // FrameLayout.
        removeAllViews()
        addView(view.rootView)
        tintProgressBar()
        setupClickListeners()
    }

    private fun tintProgressBar() {
        view.progressBar.setIndeterminateTint(progressBarColor)
    }

    private fun setState(holder: UpdateStateHolder) {
        stateHolder = holder
        // Throws IllegalArgumentException if the holder carries a null state, and that happens
        // before any view is touched.
        state = requireNotNull(holder.state)
        setViewState(state)
    }

    private fun setupClickListeners() {
        view.primaryButton.setOnClickListener {
            // Only FAILED_STORAGE calls onFreeUpStorage. Every other visible state, including NONE
            // and UP_TO_DATE, calls onUpdate.
            if (state == UpdateState.FAILED_STORAGE) {
                onActionButtonCommunicator?.onFreeUpStorage()
            } else {
                onActionButtonCommunicator?.onUpdate()
            }
        }

        // This calls onCancel in every state, including DOWNLOAD_FAILED, where the icon is
        // switched to a refresh drawable.
        view.downloadActionButton.setOnClickListener {
            onActionButtonCommunicator?.onCancel()
        }
    }

    private fun setViewState(value: UpdateState) {
        when (value) {
            UpdateState.NONE, UpdateState.DISMISS_IMMEDIATE_UPDATE -> showUpdateState()
            UpdateState.PREPARING -> showPreparingState()
            UpdateState.DOWNLOADING -> setDownloadingAppState(stateHolder?.detail)
            UpdateState.DOWNLOAD_FAILED -> showDownloadFailedState()
            // CHECKING and DOWNLOAD_COMPLETED share the same indeterminate "checking"
            // presentation.
            UpdateState.CHECKING, UpdateState.DOWNLOAD_COMPLETED -> showCheckingState()
            UpdateState.FAILED_STORAGE -> showFailedStorageState()
            UpdateState.INSTALLING -> showInstallingState()
            UpdateState.INSTALL_FAILED -> showInstallFailedState()
            // CANCELED shows the primary button but keeps whatever text the previous state left on
            // it.
            UpdateState.CANCELED -> setButtonVisibility(primaryButtonVisibility = true, downloadViewVisibility = false)
            UpdateState.INSTALLED -> setButtonVisibility(primaryButtonVisibility = false, downloadViewVisibility = false)
            UpdateState.UP_TO_DATE -> showUpToDateState()
        }
    }

    private fun showUpToDateState() {
        setButtonVisibility(primaryButtonVisibility = true, downloadViewVisibility = false)
        view.primaryButton.text = context.getString(R.string.kiki_no_update_available_action)
    }

    private fun showUpdateState() {
        setButtonVisibility(primaryButtonVisibility = true, downloadViewVisibility = false)
        view.primaryButton.text = context.getString(R.string.kiki_update_action)
    }

    private fun showInstallFailedState() {
        setButtonVisibility(primaryButtonVisibility = true, downloadViewVisibility = false)
        view.primaryButton.text = context.getString(R.string.kiki_try_again)
    }

    private fun showInstallingState() {
        setButtonVisibility(primaryButtonVisibility = false, downloadViewVisibility = true)
        view.apply {
            setStateText(context.getString(R.string.kiki_installing))
            progressBar.isIndeterminate = true
            // The action button is hidden because installing offers no cancel here.
            downloadActionButton.gone()
        }
    }

    private fun showFailedStorageState() {
        setButtonVisibility(primaryButtonVisibility = true, downloadViewVisibility = false)

        view.primaryButton.text = context.resources.getString(R.string.kiki_freeup_storage_space)
    }

    private fun showCheckingState() {
        setButtonVisibility(primaryButtonVisibility = false, downloadViewVisibility = true)

        // Posted work runs after the current message. The button hide and the checking text
        // therefore apply after the indeterminate flag set below.
        post {
            view.downloadActionButton.gone()
            view.setStateText(context.resources.getString(R.string.kiki_download_checking))
        }
        view.progressBar.isIndeterminate = true
    }

    private fun showPreparingState() {
        setButtonVisibility(primaryButtonVisibility = false, downloadViewVisibility = true)

        // Along with showDownloadFailedState, this is one of two places that retint the bar after
        // init. Here it restores the theme color after a red failure tint.
        view.setProgressBarColorTint(progressBarColor)
        view.downloadActionButton.setImageResource(R.drawable.kiki_ic_round_close_24)
        view.downloadActionButton.visible()
        view.progressBar.isIndeterminate = true
        view.setStateText(context.resources.getString(R.string.kiki_download_preparing))
    }

    private fun setDownloadingAppState(progressInfo: DownloadProgress?) {
        // A DOWNLOADING state with no detail returns here and leaves the previous presentation on
        // screen.
        progressInfo ?: return
        setButtonVisibility(primaryButtonVisibility = false, downloadViewVisibility = true)

        view.apply {
            downloadActionButton.visible()
            updateProgress(this, progressInfo)

            // The text is built from downloaded and total sizes, each formatted by formatFileSize.
            val stateText = context.resources.getString(
                R.string.kiki_downloading_percentage,
                progressInfo.downloadedSize.formatFileSize(context),
                progressInfo.totalSize.formatFileSize(context)
            )
            setStateText(stateText)
        }
    }

    private fun showDownloadFailedState() {
        setButtonVisibility(primaryButtonVisibility = false, downloadViewVisibility = true)

        view.apply {
            progressBar.isIndeterminate = false

            view.setProgressBarColorTint(Color.RED)
            // If the current text contains "/", it is kept, for example the last size text from
            // downloading. Otherwise it is replaced with the failure message.
            if (!downloadStateTextView.text.contains("/")) {
                view.setStateText(context.getString(R.string.kiki_failed_download))
            }

            // Set after any setStateText call, because setStateText resets the color to the
            // theme's text color.
            downloadStateTextView.setTextColor(Color.RED)
            downloadActionButton.setImageResource(R.drawable.kiki_ic_round_refresh_24)
            downloadActionButton.visible()
        }
    }

    private fun AppActionBinding.setProgressBarColorTint(color: Int) {
        // On Lollipop and later, tint lists are used. Older versions apply an SRC_IN color filter
        // to both drawables instead.
        if (buildInfo.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            progressBar.indeterminateTintList = ColorStateList.valueOf(color)
            progressBar.progressTintList = ColorStateList.valueOf(color)
        } else {
            progressBar.progressDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)
            progressBar.indeterminateDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        }
    }

    private fun updateProgress(binding: AppActionBinding, progressInfo: DownloadProgress?) {
        binding.progressBar.isIndeterminate = false
        // A null progressInfo counts as 0, so it is drawn at MIN_PROGRESS_BAR_PROGRESS.
        val progress = progressInfo?.progress ?: 0
        // Zero progress is shown as a small filled part of the bar
        val progressValue = if (progress == 0) maxOf(progress, MIN_PROGRESS_BAR_PROGRESS) else progress
        // On N and later, the platform animates the change itself. Earlier versions fall back to a
        // manual ValueAnimator.
        if (buildInfo.isSdkAtLeast(Build.VERSION_CODES.N)) {
            binding.progressBar.setProgress(progressValue, true)
        } else {
            // Cancels the previous animation so two animators don't write to the bar at once.
            progressAnimator?.cancel()
            binding.progressBar.max = PROGRESS_BAR_MAX
            // Animates from the bar's current value to the target, for example from 30 to 45 over
            // 80 ms with deceleration.
            ValueAnimator.ofInt(binding.progressBar.progress, progressValue).apply {
                addUpdateListener { animator ->
                    binding.progressBar.progress = animator.animatedValue as Int
                }
                duration = PROGRESS_BAR_ANIMATION_DURATION
                interpolator = DecelerateInterpolator()
                progressAnimator = this
            }.start()
        }
    }

    private fun AppActionBinding.setStateText(stateText: String) {
        // Each call re-resolves the theme text color, which undoes a red color left by a download
        // failure.
        val textColor = ThemeAttributes.resolveColor(view.rootView.context, R.attr.updateTextColor)
        downloadStateTextView.text = stateText.makeBoldPrefix()
        downloadStateTextView.setTextColor(textColor)
        downloadStateTextView.visible()
    }

    private fun String.makeBoldPrefix(): Spannable {
        // indexOf returns -1 when there is no "/", and coercing to 0 makes an empty span. For "3
        // MB/10 MB" the index is 4, so "3 MB" is bolded.
        val index = indexOf("/").coerceAtLeast(0)
        val spannable = SpannableString.valueOf(this)
        spannable.setSpan(StyleSpan(Typeface.BOLD), 0, index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannable
    }

    private fun setButtonVisibility(
        primaryButtonVisibility: Boolean,
        downloadViewVisibility: Boolean
    ) {
        // GONE rather than INVISIBLE, so a hidden section takes no layout space.
        view.primaryButton.visibility = if (primaryButtonVisibility) View.VISIBLE else View.GONE
        view.progressParent.visibility = if (downloadViewVisibility) View.VISIBLE else View.GONE
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Re-subscribes after a detach, since onDetachedFromWindow removed the observer.
        // stateObserver is an observeForever observer, so its subscription does not depend on a
        // lifecycle.
        stateLiveData?.observeForever(stateObserver)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stateLiveData?.removeObserver(stateObserver)
        // Stops a pre-N progress animation so it no longer updates a detached view.
        progressAnimator?.cancel()
        progressAnimator = null
    }

    companion object {
        /**
         * This is out of the 100 max that the pre-N path sets, so an empty download still shows a
         * sliver of progress.
         */
        private const val MIN_PROGRESS_BAR_PROGRESS = 4
        private const val PROGRESS_BAR_MAX = 100
        private const val PROGRESS_BAR_ANIMATION_DURATION = 80L
    }
}
