/*
 * Wraps the root view of the kiki_item_first_empty layout, which exposes no child views, so
 * binding reduces to a null check on the root.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import dev.kiki.core.R;

public final class FirstEmptyItemBinding implements ViewBinding {
    @NonNull
    private final View rootView;

    private FirstEmptyItemBinding(@NonNull final View rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static FirstEmptyItemBinding inflate(
            @NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup parent,
            final boolean attachToParent) {
        // Inflated without attaching, so the layout root, not parent, is what gets bound.
        final View root = inflater.inflate(R.layout.kiki_item_first_empty, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FirstEmptyItemBinding bind(@NonNull final View rootView) {
        // This is the only validation here: there are no child ids to look up, so a null root is
        // rejected with a message naming the parameter.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        return new FirstEmptyItemBinding(rootView);
    }
}
