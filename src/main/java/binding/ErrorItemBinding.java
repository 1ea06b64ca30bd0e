/*
 * Binds the kiki_item_error layout, whose LinearLayout root holds an icon, a retry button and a
 * text view, into one object with a field per view. inflate creates the layout and passes its root
 * to bind. bind resolves the three children by id in a fixed order and throws on the first one it
 * cannot find.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import dev.kiki.core.R;

public final class ErrorItemBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final AppCompatImageView errorIcon;

    @NonNull
    public final AppCompatButton errorRetryButton;

    @NonNull
    public final AppCompatTextView errorTextView;

    /**
     * Only bind calls this, after confirming that each child view was found.
     */
    private ErrorItemBinding(
            @NonNull final LinearLayout rootView,
            @NonNull final AppCompatImageView errorIcon,
            @NonNull final AppCompatButton errorRetryButton,
            @NonNull final AppCompatTextView errorTextView) {
        this.rootView = rootView;
        this.errorIcon = errorIcon;
        this.errorRetryButton = errorRetryButton;
        this.errorTextView = errorTextView;
    }

    @NonNull
    public LinearLayout getRootView() {
        return rootView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static ErrorItemBinding inflate(
            @NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup parent,
            final boolean attachToParent) {
        // attachToRoot is false so the returned view is the layout root itself; when
        // attachToParent is true, that root is added to parent explicitly before binding.
        final View root = inflater.inflate(R.layout.kiki_item_error, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ErrorItemBinding bind(@NonNull final View rootView) {
        // id of the view being looked up; reported if that view is missing
        int id;
        id = R.id.errorIcon;
        final AppCompatImageView errorIcon = ViewBindings.findChildViewById(rootView, id);
        if (errorIcon != null) {
            id = R.id.errorRetryButton;
            final AppCompatButton errorRetryButton = ViewBindings.findChildViewById(rootView, id);
            if (errorRetryButton != null) {
                id = R.id.errorTextView;
                final AppCompatTextView errorTextView = ViewBindings.findChildViewById(rootView, id);
                if (errorTextView != null) {
                    // The root is cast to LinearLayout, so binding a view of another type throws
                    // ClassCastException even when all three children exist.
                    return new ErrorItemBinding((LinearLayout) rootView, errorIcon, errorRetryButton, errorTextView);
                }
            }
        }
        // id still holds the id of the lookup that returned null, for example errorTextView when
        // only that child is missing, and its resource name goes into the exception message.
        final String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
