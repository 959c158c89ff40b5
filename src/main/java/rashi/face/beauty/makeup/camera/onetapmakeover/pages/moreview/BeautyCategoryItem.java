package rashi.face.beauty.makeup.camera.onetapmakeover.pages.moreview;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One category banner of the category page: its cover image with the category's name over it.
 * categoryItemId records which category the banner shows (a new view starts at 0), so a cover
 * that arrives late is put only on the banner still showing its category.
 */
public class BeautyCategoryItem extends FrameLayout {
    private long categoryItemId;
    private final ImageView thumbnailView;
    private final TextView nameView;

    public BeautyCategoryItem(Context context) {
        super(context);
        thumbnailView = new ImageView(context);
        thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(thumbnailView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        nameView = new TextView(context);
        nameView.setTextColor(0xFFFFFFFF);
        addView(nameView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.TOP));
    }

    public void setCategoryItemId(long id) {
        categoryItemId = id;
    }

    public long getCategoryItemId() {
        return categoryItemId;
    }

    public void clearThumbnail() {
        thumbnailView.setImageDrawable(null);
    }

    public void setThumbnail(int resId) {
        thumbnailView.setImageResource(resId);
    }

    public void setThumbnail(Bitmap bitmap) {
        thumbnailView.setImageBitmap(bitmap);
    }

    public void setCategoryName(String name) {
        nameView.setText(name);
    }

    /** The name's shadow: its colour, offset (dx, dy) and blur radius. */
    public void setTextShadow(int color, float dx, float dy, float radius) {
        nameView.setShadowLayer(radius, dx, dy, color);
    }
}
