package app.core

import android.util.Log
import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A lifecycle-aware observable that emits values only once to safely notify changes in app data.
 */
class SingleLiveEvent<T: Any?> : MutableLiveData<T?>() {
    // Atomic flag to track if there's a pending notification
    private val pending = AtomicBoolean(false)

    /**
     * Observe the state of the LiveData and allow only one observer to receive the update.
     */
    @MainThread
    override fun observe(owner: LifecycleOwner, observer: Observer<in T?>) {
        // Warn developers if multiple observers are attached
        if (hasActiveObservers()) {
            // Every observer is wrapped, but only the first to consume the pending flag gets the
            // value.
            Log.w(TAG, Throwable("Multiple observers registered but only one will be notified of changes."))
        }

        // Link a single observer to the backing observer
        super.observe(owner, Observer { t ->
            if (pending.compareAndSet(true, false)) {
                // compareAndSet allows one delivery per setValue, whatever the number of
                // observers.
                observer.onChanged(t)
            }
        })
    }

    /**
     * Set a value and mark it as pending notification.
     */
    @MainThread
    override fun setValue(t: T?) {
        // Set the flag before super.setValue, which dispatches at once to active observers.
        pending.set(true)
        super.setValue(t)
    }

    /**
     * Clear the pending state and reset LiveData's value.
     */
    fun reset() {
        // Clearing the flag first means the null set below reaches no observer.
        pending.set(false)
        super.setValue(null)
    }

    companion object {
        private const val TAG = "SingleLiveEvent"
    }
}
