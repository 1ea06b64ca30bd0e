/*
 * Binds the kiki_fragment_update layout, a FrameLayout root that contains an UpdateRecyclerView
 * and an AppActionView. bind looks the two up by id, recycler view first, and constructs the
 * binding only when both exist. Either inflate overload ends in bind.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import dev.kiki.core.R;
import dev.kiki.core.ui.widget.UpdateRecyclerView;
import dev.kiki.core.ui.widget.action.AppActionView;

public final class UpdateFragmentBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final UpdateRecyclerView recyclerView;

    @NonNull
    public final AppActionView updateButton;

    private UpdateFragmentBinding(
            @NonNull final FrameLayout rootView,
            @NonNull final UpdateRecyclerView recyclerView,
            @NonNull final AppActionView updateButton) {
        this.rootView = rootView;
        this.recyclerView = recyclerView;
        this.updateButton = updateButton;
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

    /**
     * Convenience form with no parent and no attaching, so the caller must place getRoot() in a
     * view hierarchy itself.
     */
    @NonNull
    public static UpdateFragmentBinding inflate(@NonNull final LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static UpdateFragmentBinding inflate(
            @NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup parent,
            final boolean attachToParent) {
        // attachToRoot false keeps the return value as the layout root; when attaching is asked
        // for, it happens through addView, so bind still receives that root.
        final View root = inflater.inflate(R.layout.kiki_fragment_update, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static UpdateFragmentBinding bind(@NonNull final View rootView) {
        // id of the view being looked up; reported if that view is missing
        int id;
        id = R.id.recyclerView;
        // The generic result is cast to the declared type at this assignment, so a view with this
        // id of an unrelated class throws ClassCastException here.
        final UpdateRecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
        if (recyclerView != null) {
            id = R.id.updateButton;
            final AppActionView updateButton = ViewBindings.findChildViewById(rootView, id);
            if (updateButton != null) {
                return new UpdateFragmentBinding((FrameLayout) rootView, recyclerView, updateButton);
            }
        }
        // If recyclerView is missing, updateButton is never looked up, and id still names
        // recyclerView in the message.
        final String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
