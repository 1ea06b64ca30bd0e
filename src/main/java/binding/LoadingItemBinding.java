/*
 * Gives typed access to the single ProgressBar inside the FrameLayout root of the
 * kiki_item_loading layout. inflate produces the view tree, and bind checks that the bar is
 * present before building the binding.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import dev.kiki.core.R;

public final class LoadingItemBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final ProgressBar progressBar;

    private LoadingItemBinding(
            @NonNull final FrameLayout rootView,
            @NonNull final ProgressBar progressBar) {
        this.rootView = rootView;
        this.progressBar = progressBar;
    }

    @NonNull
    public FrameLayout getRootView() {
        return rootView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static LoadingItemBinding inflate(
            @NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup parent,
            final boolean attachToParent) {
        // Passing parent with attachToRoot false lets parent supply the root's layout parameters,
        // while inflate still returns the layout root for bind.
        final View root = inflater.inflate(R.layout.kiki_item_loading, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LoadingItemBinding bind(@NonNull final View rootView) {
        // id can be final here because only one id is ever looked up, unlike the reassigned id in
        // the bindings with several children.
        final int id;
        id = R.id.progressbar;
        final ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
        if (progressBar != null) {
            return new LoadingItemBinding((FrameLayout) rootView, progressBar);
        }
        // Reached only when the progressbar id is not found under rootView; its resource name is
        // added to the exception message.
        final String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
