/*
 * Holds typed references to the views of the kiki_app_action_view layout: a FrameLayout root, an
 * image view, a state text view, a primary button, and a LinearLayout that holds a ProgressBar.
 * Callers either call inflate, which always ends in bind, or pass an existing view tree to bind
 * directly. bind looks up each child by id and builds an instance only when all five are found.
 * Every field is final, so an instance never changes which views it refers to.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import dev.kiki.core.R;

public final class AppActionBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final AppCompatImageView downloadActionButton;

    @NonNull
    public final AppCompatTextView downloadStateTextView;

    @NonNull
    public final AppCompatButton primaryButton;

    @NonNull
    public final LinearLayout progressParent;

    @NonNull
    public final ProgressBar progressBar;

    /**
     * Private, so instances come only from bind, which has already checked that no argument is
     * null.
     */
    private AppActionBinding(
            @NonNull final FrameLayout rootView,
            @NonNull final AppCompatImageView downloadActionButton,
            @NonNull final AppCompatTextView downloadStateTextView,
            @NonNull final AppCompatButton primaryButton,
            @NonNull final LinearLayout progressParent,
            @NonNull final ProgressBar progressBar) {
        this.rootView = rootView;
        this.downloadActionButton = downloadActionButton;
        this.downloadStateTextView = downloadStateTextView;
        this.primaryButton = primaryButton;
        this.progressParent = progressParent;
        this.progressBar = progressBar;
    }

    /**
     * Same object as getRoot, but typed as the FrameLayout that bind casts the layout root to.
     */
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
    public static AppActionBinding inflate(
            @NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup parent,
            final boolean attachToParent) {
        // With attachToRoot false, inflate returns the layout's own root instead of parent, and
        // that root is what bind must search. parent still supplies the root's layout parameters,
        // and attaching is done separately below.
        final View root = inflater.inflate(R.layout.kiki_app_action_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static AppActionBinding bind(@NonNull final View rootView) {
        // id of the view being looked up; reported if that view is missing
        int id;
        id = R.id.download_action_button;
        final AppCompatImageView downloadActionButton = ViewBindings.findChildViewById(rootView, id);
        if (downloadActionButton != null) {
            id = R.id.download_state_textView;
            final AppCompatTextView downloadStateTextView = ViewBindings.findChildViewById(rootView, id);
            if (downloadStateTextView != null) {
                id = R.id.primary_button;
                final AppCompatButton primaryButton = ViewBindings.findChildViewById(rootView, id);
                if (primaryButton != null) {
                    id = R.id.progress_parent;
                    final LinearLayout progressParent = ViewBindings.findChildViewById(rootView, id);
                    if (progressParent != null) {
                        id = R.id.progressbar;
                        final ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
                        if (progressBar != null) {
                            // rootView must be a FrameLayout; any other root type makes this cast
                            // throw ClassCastException.
                            return new AppActionBinding((FrameLayout) rootView, downloadActionButton, downloadStateTextView, primaryButton, progressParent, progressBar);
                        }
                    }
                }
            }
        }
        // Reached when the first missing lookup breaks the chain, so id holds that view's id. For
        // example, if primary_button is absent, the message names primary_button and the two later
        // views are never looked up.
        final String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
