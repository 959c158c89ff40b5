/*
 * Base for viewer overlay holders that show a viewer's avatar and display name. The constructor
 * finds the avatar and name views, wires the avatar click, and then calls the subclass's findViews
 * and setUp. bind stores the ViewerInfo and fills the avatar and name. An avatar click rebuilds a
 * Live.Viewer from the stored info and passes it to the listener. ViewerInfo and ViewerInfoBuilder
 * hold the id, name, avatar URL and background that the subclasses extend.
 */
package ycl.daltarex.pages.live.holder;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import daltarex.R;
import ycl.daltarex.model.Live;

public abstract class ViewerHolder<V extends ViewerHolder.ViewerInfo> {

    private final View view;
    private final ImageView avatarView;
    private final TextView nameView;
    private final ViewerListener listener;
    /**
     * Null until the first bind; onAvatarClick checks for this.
     */
    private ViewerInfo viewer;

    protected ViewerHolder(@NonNull View view, @NonNull ViewerListener listener) {
        this.view = view;
        this.listener = listener;
        this.avatarView = (ImageView) view.findViewById(R.id.user_image);
        this.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAvatarClick();
            }
        });
        this.nameView = (TextView) view.findViewById(R.id.user_name);
        // Runs the subclass's findViews and setUp from this constructor, before the subclass's own
        // field initializers and constructor body run.
        init();
    }

    private void init() {
        findViews();
        setUp();
    }

    protected void onAvatarClick() {
        // A click before any bind does nothing.
        if (viewer != null) {
            // A fresh Live.Viewer receives only the id, avatar URL and display name.
            final Live.Viewer _viewer = new Live.Viewer();
            _viewer.userId = viewer.getId();
            _viewer.avatarUrl = viewer.getAvatarUrl();
            _viewer.displayName = viewer.getDisplayName();
            listener.onViewerClick(_viewer);
        }
    }

    protected void bind(@NonNull V viewer) {
        this.viewer = viewer;

        // A null or empty URL shows the default mugshot drawable.
        if (TextUtils.isEmpty(viewer.getAvatarUrl())) {
            avatarView.setImageResource(R.drawable.daltarex_bc_avatar_mugshot);
        } else {
            avatarView.setImageURI(Uri.parse(viewer.getAvatarUrl()));
        }

        // With a null background, the view keeps whatever background it already had.
        if (viewer.getBackground() != null) {
            avatarView.setBackground(viewer.getBackground());
        }

        nameView.setText(viewer.getDisplayName());
    }

    public final void setVisibility(int visibility) {
        view.setVisibility(visibility);
    }

    public final View getView() {
        return view;
    }

    public final TextView getNameView() {
        return nameView;
    }

    abstract void findViews();

    abstract void setUp();

    public static interface ViewerListener {

        /**
         * Listener that ignores clicks, for holders that need no click handling.
         */
        public static final ViewerListener NO_OP = new ViewerListener() {
            @Override
            public void onViewerClick(Live.Viewer viewer) {
                // no-op
            }
        };

        void onViewerClick(@NonNull Live.Viewer viewer);
    }

    /**
     * Immutable once built; the three-argument constructor sets the background to null.
     */
    static class ViewerInfo {
        private final long id;
        private final String displayName;
        private final String avatarUrl;
        private final Drawable background;

        ViewerInfo(long id, String displayName, String avatarUrl) {
            this.id = id;
            this.displayName = displayName;
            this.avatarUrl = avatarUrl;
            this.background = null;
        }

        ViewerInfo(long id, String displayName, String avatarUrl, Drawable background) {
            this.id = id;
            this.displayName = displayName;
            this.avatarUrl = avatarUrl;
            this.background = background;
        }

        public final long getId() {
            return id;
        }

        public final String getDisplayName() {
            return displayName;
        }

        public final String getAvatarUrl() {
            return avatarUrl;
        }

        public final Drawable getBackground() {
            return background;
        }

    }

    /**
     * Holds the common viewer fields that the GiftBuilder and MessageBuilder subclasses pass on to
     * their data constructors.
     */
    abstract static class ViewerInfoBuilder<T extends ViewerInfo> {
        protected final long id;
        protected final String displayName;
        protected final String avatarUrl;
        protected final Drawable background;

        protected ViewerInfoBuilder(long id, String displayName, String avatarUrl, Drawable background) {
            this.id = id;
            this.displayName = displayName;
            this.avatarUrl = avatarUrl;
            this.background = background;
        }

    }
}
