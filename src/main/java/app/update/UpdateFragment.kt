/*
 * Shows the update screen: a list of update items and an action button, both driven by an
 * UpdateViewModel shared with the host activity. onViewCreated sets up the list and button first,
 * then attaches the observers that scroll, refresh and show them, and only then triggers loading.
 * Storage requests go through a fragment-scoped view model, and legacy installs through a view
 * model held by a registry-provided store. Scroll motion flows back to the shared view model, and
 * an install event scrolls to the top and then notifies the host through its Communicator.
 */
package app.update

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.view.ContextThemeWrapper
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.download.ManageStorageViewModel
import app.install.viewmodel.InstallViewModel
import app.registry2.ServiceRegistry
import app.core.ViewModelStoreHolder
import app.update.state.UpdateCallback
import binding.UpdateFragmentBinding
import dev.kiki.core.R
import dev.kiki.core.installer.legacy.LegacyInstallActivity
import dev.kiki.core.ui.scroller.LinearLayoutManagerWithSmoothScroller

internal class UpdateFragment : Fragment() {

    companion object

    /**
     * Scoped to the activity, so every fragment in that activity reads the same state and events.
     */
    private val updateViewModel: UpdateViewModel by activityViewModels()
    private val manageStorageViewModel: ManageStorageViewModel by viewModels()
    /**
     * Resolved on first use, so the registry must hold a ViewModelStoreHolder under this key by
     * onViewCreated, or the cast throws.
     */
    private val owner by lazy { ServiceRegistry.getServices()[ViewModelStoreHolder::class.java.name] as ViewModelStoreHolder }
    private val viewModelFactory: ViewModelProvider.Factory by lazy { ViewModelProvider.NewInstanceFactory() }
    /**
     * Lives in the registry holder's store rather than this fragment's, so it outlives the view;
     * NewInstanceFactory needs a no-argument constructor.
     */
    private val installViewModel by lazy { ViewModelProvider(owner, viewModelFactory)[InstallViewModel::class.java] }

    private var binding: UpdateFragmentBinding? = null
    /**
     * Throws if read before onCreateView has set the binding.
     */
    private val getBinding get() = binding!!

    /**
     * One adapter per fragment instance, reattached to the list each time a view is created.
     */
    private val adapter = ItemAdapter()
    private var communicator: Communicator? = null

    /**
     * Wraps the context in UpdateTheme, so every view inflated by this fragment picks up that
     * style.
     */
    override fun onGetLayoutInflater(savedInstanceState: Bundle?): LayoutInflater {
        val inflater = super.onGetLayoutInflater(savedInstanceState)
        val context = ContextThemeWrapper(requireContext(), R.style.UpdateTheme)
        return inflater.cloneInContext(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = UpdateFragmentBinding.inflate(inflater)
        return getBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before the observers, which use the adapter, the layout manager and the button.
        setupRecycler()
        observeViewModel()
        observeLegacyViewModel()
        observeInstallIntent()
    }

    private fun observeViewModel() {
        with(updateViewModel) {
            items.observe(viewLifecycleOwner, this@UpdateFragment::submitItems)
            // The emitted value is the adapter position whose row is redrawn.
            progress.observe(viewLifecycleOwner) { adapter.notifyItemChanged(it) }
            installEvents.observe(viewLifecycleOwner) { scrollToTopDelayed() }
            // Pins position 1 at the given pixel offset; this relies on the manager set in
            // setupRecycler being a LinearLayoutManager.
            scrollOffset.observe(viewLifecycleOwner) { (getBinding.recyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(1, it) }
            reloadEvents.observe(viewLifecycleOwner) { getBinding.updateButton.visibility = View.VISIBLE }
            updateEvents.observe(viewLifecycleOwner) { getBinding.recyclerView.smoothScrollToPosition(1) }
            dismissEvents.observe(viewLifecycleOwner, UpdateObserver())

            // Called after every observer is attached, so what loading posts has listeners in
            // place.
            load(requireContext())
        }
    }

    private fun observeLegacyViewModel() {
        with(installViewModel) {
            // Throws if a null model is posted.
            installModel.observe(viewLifecycleOwner) { startActivity(LegacyInstallActivity.createIntent(requireContext(), it!!)) }
            // The result comes back through onActivityResult, where request code 1400 stops the
            // install.
            intentRequest.observe(viewLifecycleOwner) { startActivityForResult(it!!.intent, it.requestCode) }
            observeInstallState()
        }
    }

    private fun observeInstallIntent() {
        // When no activity can handle the intent, the request is silently dropped.
        manageStorageViewModel.intent.observe(viewLifecycleOwner) {
            try {
                startActivity(it!!)
            } catch (ignored: ActivityNotFoundException) {
            }
        }
    }

    private fun setupRecycler() {
        with(getBinding) {
            with(recyclerView) {
                layoutManager = LinearLayoutManagerWithSmoothScroller(requireContext())
                adapter = this@UpdateFragment.adapter
            }
            with(updateButton) {
                // Stays hidden until a reload event makes it visible.
                visibility = View.GONE
                // The button reads state straight from the shared view model's LiveData.
                stateLiveData = updateViewModel.state
                onActionButtonCommunicator = object : UpdateCallback {
                    override fun onFreeUpStorage() = manageStorageViewModel.requestStorageAccess()
                    override fun onUpdate() = updateViewModel.startImmediateDownload()
                    // Cancelling falls back to a flexible download instead of the immediate one.
                    override fun onCancel() = updateViewModel.startFlexibleDownload()
                }
            }
        }
    }

    private fun createScrollListener(): RecyclerView.OnScrollListener {
        return object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Forwards the vertical delta only; horizontal movement is ignored.
                updateViewModel.onScrolled(dy)
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                updateViewModel.onScrollStateChanged(newState)
            }
        }
    }

    private fun submitItems(items: List<ViewItem>) {
        adapter.setItems(items)
        scrollToFirstItem()
        // Items come again on a retry; the list keeps one listener, not one per submission.
        getBinding.recyclerView.clearOnScrollListeners()
        getBinding.recyclerView.addOnScrollListener(createScrollListener())
    }

    private fun scrollToFirstItem() {
        getBinding.recyclerView.smoothScrollToPosition(1)
    }

    private fun scrollToTopDelayed() {
        with(getBinding.recyclerView) {
            smoothScrollToPosition(0)
            // Notifies after 200 ms; if the view was destroyed meanwhile, communicator is null and
            // nothing happens.
            postDelayed({ notifyCommunicator() }, 200)
        }
    }

    private fun notifyCommunicator() {
        communicator?.onAction()
    }

    /**
     * Cleared in onDestroyView, so a host that keeps this fragment across view recreation must set
     * it again.
     */
    fun setCommunicator(communicator: Communicator) {
        this.communicator = communicator
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Any other request code is ignored.
            1400 -> installViewModel.stopInstall()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        communicator = null
    }

    interface Communicator {
        fun onAction()
    }

    // Suppresses and then releases layout passes of the list, ignoring failures.
    private inner class UpdateObserver : Observer<Unit> {
        /**
         * Turning suppression on stops any scroll in progress, and turning it off lets
         * RecyclerView run a layout it deferred.
         */
        override fun onChanged(t: Unit) {
            SafeRunner.runSafely { getBinding.recyclerView.suppressLayout(true) }
            SafeRunner.runSafely { getBinding.recyclerView.suppressLayout(false) }
        }
    }
}
