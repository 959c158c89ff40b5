/*
 * Grid cell that inflates its layout into itself and offers setters for a new-item icon, a
 * description, and a thumbnail with an error overlay. It also holds the film id that
 * BeautyTipGridAdapter compares to decide whether the cell needs rebinding.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.pages.moreview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Objects;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

public class BeautyTipGridItemView extends RelativeLayout {
    /**
     * Starts at 0 until setFilmId is called, so a new cell never matches an item with a nonzero
     * id.
     */
    private long filmId;
    private View newIconView;
    private TextView descriptionView;
    private ImageView thumbnailView;
    private View thumbnailErrorView;

    public BeautyTipGridItemView(Context context) {
        super(context);
        inflateViews(context);
    }

    private void inflateViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with this view as parent, so the layout's children attach here and the returned
        // view is this one. requireNonNull fails at once if no inflater service is returned.
        View view = Objects.requireNonNull(inflater).inflate(R.layout.view_item_beauty_tips_grid_item, this);

        newIconView = view.findViewById(R.id.beautyTipsGridItemNewIcon);
        descriptionView = (TextView)view.findViewById(R.id.beautyTipsGridItemDescription);
        thumbnailView = (ImageView)view.findViewById(R.id.beautyTipsGridItemThumbnail);
        thumbnailErrorView = view.findViewById(R.id.beautyTipsGridItemThumbnailError);
    }

    public void setNewIconVisible(boolean visible) {
        newIconView.setVisibility(visible
                ? View.VISIBLE
                : View.GONE);
    }

    public void setDescription(CharSequence description) {
        // Null-checked, unlike the icon, thumbnail and error views, which must be present in the
        // layout for their setters to work.
        if (descriptionView != null) {
            descriptionView.setText(description);
        }
    }

    public ImageView getThumbnailView() {
        return thumbnailView;
    }

    /**
     * Hides the error overlay and shows the default loading frame.
     */
    public void resetThumbnail() {
        this.setThumbnailError(false);
        thumbnailView.setImageResource(getDefaultThumbnail());
    }

    private void setThumbnailError(boolean visible) {
        thumbnailErrorView.setVisibility(visible
                ? View.VISIBLE
                : View.GONE);
    }

    public void setFilmId(long filmId) {
        this.filmId = filmId;
    }

    public long getFilmId() {
        return this.filmId;
    }

    public void clearDescription() {
        if (descriptionView != null) {
            // Sets the app name as placeholder text rather than leaving it empty.
            descriptionView.setText(R.string.app_name);
        }
    }

    public static int getDefaultThumbnail() {
        return R.drawable.preloading_frame;
    }
}
