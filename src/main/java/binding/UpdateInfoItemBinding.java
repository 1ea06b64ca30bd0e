/*
 * Binds the kiki_item_update_info layout, whose LinearLayout root holds an icon, name, version,
 * description, download size, release-note views, a close button and two nested LinearLayouts.
 * bind resolves ten children by id in a fixed order and stops at the first one that is absent. The
 * root itself also fills containerLayout. Every field is final and set once in the private
 * constructor, so a binding is produced only by bind, which inflate also calls.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import dev.kiki.core.R;

public final class UpdateInfoItemBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final AppCompatImageView closeButton;

    @NonNull
    public final AppCompatTextView description;

    @NonNull
    public final LinearLayout developerInfoParent;

    @NonNull
    public final AppCompatTextView downloadSize;

    @NonNull
    public final AppCompatImageView icon;

    @NonNull
    public final AppCompatTextView name;

    @NonNull
    public final AppCompatTextView releaseNoteButton;

    @NonNull
    public final AppCompatTextView releaseNoteTextView;

    /**
     * Refers to the same LinearLayout as getRootView; bind fills it from rootView, not from an id
     * lookup.
     */
    @NonNull
    public final LinearLayout containerLayout;

    @NonNull
    public final AppCompatTextView version;

    @NonNull
    public final LinearLayout versionsParent;

    private UpdateInfoItemBinding(
            @NonNull final LinearLayout rootView,
            @NonNull final AppCompatImageView closeButton,
            @NonNull final AppCompatTextView description,
            @NonNull final LinearLayout developerInfoParent,
            @NonNull final AppCompatTextView downloadSize,
            @NonNull final AppCompatImageView icon,
            @NonNull final AppCompatTextView name,
            @NonNull final AppCompatTextView releaseNoteButton,
            @NonNull final AppCompatTextView releaseNoteTextView,
            @NonNull final LinearLayout containerLayout,
            @NonNull final AppCompatTextView version,
            @NonNull final LinearLayout versionsParent) {
        this.rootView = rootView;
        this.closeButton = closeButton;
        this.description = description;
        this.developerInfoParent = developerInfoParent;
        this.downloadSize = downloadSize;
        this.icon = icon;
        this.name = name;
        this.releaseNoteButton = releaseNoteButton;
        this.releaseNoteTextView = releaseNoteTextView;
        this.containerLayout = containerLayout;
        this.version = version;
        this.versionsParent = versionsParent;
    }

    /**
     * Same instance as getRoot and containerLayout, typed as LinearLayout.
     */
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
    public static UpdateInfoItemBinding inflate(
            @NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup parent,
            final boolean attachToParent) {
        // attachToRoot is false so inflate returns the inflated LinearLayout itself; when
        // attachToParent is true, addView attaches it afterwards and bind still gets that root.
        final View root = inflater.inflate(R.layout.kiki_item_update_info, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static UpdateInfoItemBinding bind(@NonNull final View rootView) {
        // id of the view being looked up; reported if that view is missing
        int id;
        // Lookups run from closeButton first to versionsParent last. Because the checks are
        // nested, each later lookup happens only if every earlier one succeeded.
        id = R.id.closeButton;
        final AppCompatImageView closeButton = ViewBindings.findChildViewById(rootView, id);
        if (closeButton != null) {
            id = R.id.description;
            final AppCompatTextView description = ViewBindings.findChildViewById(rootView, id);
            if (description != null) {
                id = R.id.developerInfoParent;
                // developerInfoParent and versionsParent are found by id like the text views, so
                // the layout must give these containers ids, or bind throws.
                final LinearLayout developerInfoParent = ViewBindings.findChildViewById(rootView, id);
                if (developerInfoParent != null) {
                    id = R.id.downloadSize;
                    final AppCompatTextView downloadSize = ViewBindings.findChildViewById(rootView, id);
                    if (downloadSize != null) {
                        id = R.id.icon;
                        final AppCompatImageView icon = ViewBindings.findChildViewById(rootView, id);
                        if (icon != null) {
                            id = R.id.name;
                            final AppCompatTextView name = ViewBindings.findChildViewById(rootView, id);
                            if (name != null) {
                                id = R.id.releaseNoteButton;
                                final AppCompatTextView releaseNoteButton = ViewBindings.findChildViewById(rootView, id);
                                if (releaseNoteButton != null) {
                                    id = R.id.releaseNoteTextView;
                                    final AppCompatTextView releaseNoteTextView = ViewBindings.findChildViewById(rootView, id);
                                    if (releaseNoteTextView != null) {
                                        // No lookup and no change to id here: containerLayout is
                                        // the root itself, so id still holds releaseNoteTextView's
                                        // id until the next assignment. The cast throws
                                        // ClassCastException if the root is not a LinearLayout.
                                        final LinearLayout containerLayout = (LinearLayout) rootView;
                                        id = R.id.version;
                                        final AppCompatTextView version = ViewBindings.findChildViewById(rootView, id);
                                        if (version != null) {
                                            id = R.id.versionsParent;
                                            final LinearLayout versionsParent = ViewBindings.findChildViewById(rootView, id);
                                            if (versionsParent != null) {
                                                // rootView appears twice, as the private root and as
                                                // containerLayout, so both fields point to the same
                                                // view.
                                                return new UpdateInfoItemBinding((LinearLayout) rootView, closeButton, description, developerInfoParent, downloadSize, icon, name, releaseNoteButton, releaseNoteTextView, containerLayout, version, versionsParent);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Example: if downloadSize is missing, the chain stops after three successful lookups, id
        // equals R.id.downloadSize, and icon through versionsParent are never searched.
        final String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
