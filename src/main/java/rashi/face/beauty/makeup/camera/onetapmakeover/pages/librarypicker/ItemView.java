/*
 * Abstract frame-layout cell for the library picker that exposes its LibraryItem and an ImageView,
 * and can put that image back to a shared placeholder drawable.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

public abstract class ItemView extends FrameLayout {
    protected final Context context;
    /**
     * Static, so every ItemView shares them; only the one-argument constructor loads both
     * drawables, overwriting them on each such construction.
     */
    protected static Drawable defaultDrawable;
    protected static Drawable badDrawable;
    protected ImageView imageView;

    public ItemView(Context context) {
        super(context);
        this.context = context;

        defaultDrawable = this.getResources().getDrawable(R.drawable.photo_default);
        badDrawable = this.getResources().getDrawable(R.drawable.photo_bad);
    }

    public ItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    abstract public LibraryItem getItem();

    /**
     * Subclasses must assign imageView before this runs, and the placeholder comes from a prior
     * one-argument construction.
     */
    public void resetImage() {
        imageView.setImageDrawable(defaultDrawable);
    }

    public ImageView getImageView() {
        return imageView;
    }

}
