/*
 * Drives a row of swatch views that it finds by id inside one root view. The Builder collects ids,
 * the listener, label settings and drawables, and build() looks up each swatch and arrow view
 * once. bindColors or bindTextures then fill swatches by position and hide the ones beyond the
 * data. Selection is kept only in each swatch view's activated flag, which select, deselectAll and
 * getSelectedIndex read or write. A click records the swatch's previous activated flag, clears all
 * selections and arrows, then reports the index, so the listener must call select or showArrow
 * itself.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.common.collect.ImmutableList;
import com.makeramen.roundedimageview.RoundedImageView;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

import w.RoundedColorView;
import w.StrokeTextView;

public final class ColorSwatchPanel
{
    /**
     * Default swatch ids in on-screen order. A swatch's position in this list is the index
     * reported to the listener and the position bindColors and bindTextures fill.
     */
    public static final List<Integer> COLOR_CHOOSER_IDS = ImmutableList.of(
            R.id.colorChooser1,
            R.id.colorChooser2,
            R.id.colorChooser3,
            R.id.colorChooser4,
            R.id.colorChooser5);

    /**
     * Default arrow ids. showArrow(i) shows the i-th entry, so arrows pair with swatches only by
     * position.
     */
    public static final List<Integer> COLOR_ARROW_IDS = ImmutableList.of(
            R.id.colorArrow1,
            R.id.colorArrow2,
            R.id.colorArrow3,
            R.id.colorArrow4,
            R.id.colorArrow5);

    /**
     * Root view in which every swatch and arrow id is looked up.
     */
    private final View view;

    private final int fillColor;
    private final int strokeColor;

    private final Drawable unselectedDrawable;
    private final Drawable selectedDrawable;

    private final BitmapTransformation imageTransformation;

    /**
     * Both lists are fixed at construction and wrapped as unmodifiable.
     */
    private final List<ColorSwatch> swatches;
    private final List<View> arrowViews;

    /**
     * Fields are assigned before createSwatches because createSwatch reads view, fillColor and
     * strokeColor from this object. hideArrows runs last so that every arrow starts out INVISIBLE.
     */
    private ColorSwatchPanel(final Builder builder)
    {
        view = builder.view;
        fillColor = builder.fillColor;
        strokeColor = builder.strokeColor;
        unselectedDrawable = builder.unselectedDrawable;
        selectedDrawable = builder.selectedDrawable;
        imageTransformation = builder.transformation;

        swatches = createSwatches(builder);
        arrowViews = findViews(builder.arrowIds);

        hideArrows();
    }

    private List<ColorSwatch> createSwatches(final Builder builder)
    {
        final List<ColorSwatch> swatches = new ArrayList<>();

        for (int i = 0; i < builder.swatchIds.size(); i++)
        {
            final int id = builder.swatchIds.get(i);
            // The index passed here is the list position, so with the default ids the second
            // chooser gets index 1 and the label "2".
            final ColorSwatch swatch = createSwatch(view.findViewById(id), i, builder);

            swatches.add(swatch);
        }

        return Collections.unmodifiableList(swatches);
    }

    private ColorSwatch createSwatch(final View view, final int index, final Builder builder)
    {
        // Without a listener no click handler is set, so this class leaves the swatches
        // unclickable.
        final View.OnClickListener clickListener = builder.listener != null ? createClickListener(index, builder.listener) : null;

        final ColorSwatch swatch = new ColorSwatch(view, clickListener);

        if (builder.showLabels)
        {
            swatch.setTextFillColor(fillColor);
            swatch.setTextStrokeColor(strokeColor);
            swatch.setText(String.valueOf(index + 1));
            swatch.setTextHeightRatio(builder.textHeightRatio);
        }

        if (builder.transformation != null)
        {
            swatch.setImageTransformation(builder.transformation);
        }

        return swatch;
    }

    private View.OnClickListener createClickListener(final int index, final SwatchListener listener)
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // This is read before deselectAll clears it, so the listener learns whether this
                // swatch was already selected when it was clicked.
                boolean isActive = view.isActivated();

                deselectAll();
                hideArrows();

                listener.onSwatchSelected(index, isActive);
            }
        };
    }

    private List<View> findViews(final Iterable<Integer> ids)
    {
        final List<View> views = new ArrayList<>();

        for (int id : ids)
        {
            views.add(view.findViewById(id));
        }

        return Collections.unmodifiableList(views);
    }

    /**
     * A null or empty list returns early and leaves the swatches unchanged. Otherwise swatches are
     * matched to colors by position: with 5 swatches and 3 colors, swatches 0 to 2 are shown and
     * colored, and swatches 3 and 4 become GONE. The data's selected flag only picks the overlay
     * drawable and does not change the activated flag that getSelectedIndex reads.
     */
    public void bindColors(final List<YMKPrimitiveData.ColorData> colors)
    {
        if (colors == null || colors.isEmpty())
        {
            return;
        }

        for (int i = 0; i < swatches.size(); i++)
        {
            final ColorSwatch swatch = swatches.get(i);

            if (i < colors.size())
            {
                final YMKPrimitiveData.ColorData data = colors.get(i);

                swatch.show();
                swatch.setColor(data.getColor());
                swatch.setImage(getStateDrawable(data.isSelected()));
            }
            else
            {
                swatch.hide();
            }
        }
    }

    /**
     * Matches URLs to swatches by position like bindColors, but a swatch whose URL is null or
     * empty is left as it was rather than shown or hidden.
     */
    public void bindTextures(final Context context, final List<String> urls)
    {
        for (int i = 0; i < swatches.size(); i++)
        {
            final ColorSwatch swatch = swatches.get(i);

            if (i < urls.size())
            {
                final String url = urls.get(i);

                if (!TextUtils.isEmpty(url))
                {
                    swatch.show();
                    swatch.loadTexture(context, url);
                }
            }
            else
            {
                swatch.hide();
            }
        }
    }

    /**
     * Precondition: index is within the swatch list. Deselecting first keeps at most one swatch
     * activated.
     */
    public void select(final int index)
    {
        deselectAll();

        swatches.get(index).setSelected(true);
    }

    /**
     * Returns the position of the first activated swatch, or -1 when none is activated.
     */
    public int getSelectedIndex()
    {
        for (int i = 0; i < swatches.size(); i++)
        {
            if (swatches.get(i).isSelected())
            {
                return i;
            }
        }

        return -1;
    }

    private Drawable getStateDrawable(boolean isSelected)
    {
        return isSelected ?
                selectedDrawable :
                unselectedDrawable;
    }

    /**
     * Hides every arrow, then shows the one at index. With no arrow views it only hides. When
     * arrows exist, index must be within the arrow list.
     */
    public void showArrow(final int index)
    {
        hideArrows();

        if (arrowViews.isEmpty())
        {
            return;
        }

        arrowViews.get(index).setVisibility(View.VISIBLE);
    }

    public void reset()
    {
        deselectAll();
        hideArrows();
    }

    public void deselectAll()
    {
        for (ColorSwatch swatch : swatches)
        {
            swatch.setSelected(false);
        }
    }

    /**
     * INVISIBLE keeps each arrow's layout space, whereas hidden swatches use GONE and collapse.
     */
    private void hideArrows()
    {
        for (View view : arrowViews)
        {
            view.setVisibility(View.INVISIBLE);
        }
    }

    public View getView()
    {
        return view;
    }

    /**
     * Wraps one swatch view and its color, texture and label children. The image and text views
     * are checked for null, so their setters do nothing when the layout lacks them.
     */
    private static final class ColorSwatch
    {
        private final View view;
        private final RoundedColorView colorView;
        private final RoundedImageView imageView;
        private final StrokeTextView textView;

        /**
         * Set from the builder and read only by later texture loads.
         */
        private BitmapTransformation transformation;

        public ColorSwatch(final View view, final View.OnClickListener clickListener)
        {
            this.view = view;

            if (clickListener != null)
            {
                this.view.setOnClickListener(clickListener);
            }

            colorView = view.findViewById(R.id.colorView);
            imageView = view.findViewById(R.id.textureImageView);
            textView = view.findViewById(R.id.strokeText);
        }

        /**
         * The view's activated flag is the only place selection is stored.
         */
        public void setSelected(boolean isSelected)
        {
            view.setActivated(isSelected);
        }

        public boolean isSelected()
        {
            return view.isActivated();
        }

        public void show()
        {
            view.setVisibility(View.VISIBLE);
        }

        public void hide()
        {
            view.setVisibility(View.GONE);
        }

        public void setColor(int color)
        {
            colorView.setColor(color);
        }

        public void setImage(final Drawable drawable)
        {
            if (imageView != null)
            {
                imageView.setImageDrawable(drawable);
            }
        }

        /**
         * The current drawable becomes the placeholder before the image is cleared, so the old
         * texture stays visible until Glide's cross-fade brings in the new one.
         */
        public void loadTexture(final Context context, final String url)
        {
            if (imageView == null)
            {
                return;
            }

            final RequestOptions options = new RequestOptions()
                .placeholder(imageView.getDrawable());

            final BitmapTransformation transformation = this.transformation;

            // The transform is added only when one was given through the builder.
            if (transformation != null)
            {
                options
                    .transform(transformation);
            }

            imageView.setImageBitmap(null);

            Glide.with(context)
                .load(url)
                .transition(new DrawableTransitionOptions().crossFade())
                .apply(options)
                .into(imageView);
        }

        public void setTextHeightRatio(final float ratio)
        {
            if (textView != null)
            {
                textView.setTextHeightRatio(ratio);
            }
        }

        public void setTextFillColor(final int color)
        {
            if (textView != null)
            {
                textView.setTextFillColor(color);
            }
        }

        public void setTextStrokeColor(final int color)
        {
            if (textView != null)
            {
                textView.setTextStrokeColor(color);
            }
        }

        public void setText(final String text)
        {
            if (textView != null)
            {
                textView.setText(text);
            }
        }

        public void setImageTransformation(final BitmapTransformation transformation)
        {
            this.transformation = transformation;
        }
    }

    /**
     * Collects optional settings; only the root view is required. Drawables that are never set
     * stay null, and setImage then passes null to the image view.
     */
    public static final class Builder
    {
        private final View view;

        private SwatchListener listener;
        private boolean showLabels;
        /**
         * Label fill and stroke colors. The builder has no setters for them, so these defaults
         * always apply when labels are enabled.
         */
        private int fillColor = Color.parseColor("#FF3A3A3A");
        private int strokeColor = Color.parseColor("#99FFFFFF");

        private Drawable unselectedDrawable;
        private Drawable selectedDrawable;

        private List<Integer> swatchIds = COLOR_CHOOSER_IDS;
        private List<Integer> arrowIds = COLOR_ARROW_IDS;

        /**
         * Passed to each label only when enableLabels was called.
         */
        private float textHeightRatio = 0.4f;

        private BitmapTransformation transformation;

        public Builder(final View view)
        {
            this.view = view;
        }

        public Builder setListener(final SwatchListener listener)
        {
            this.listener = listener;
            return this;
        }

        public Builder enableLabels()
        {
            showLabels = true;
            return this;
        }

        public Builder setUnselectedDrawable(final Drawable drawable)
        {
            unselectedDrawable = drawable;
            return this;
        }

        public Builder setSelectedDrawable(final Drawable drawable)
        {
            selectedDrawable = drawable;
            return this;
        }

        /**
         * Copied into an immutable list, so later changes to the caller's collection don't reach
         * the panel. Guava rejects null elements here.
         */
        public Builder setSwatchIds(final Collection<Integer> ids)
        {
            swatchIds = ImmutableList.copyOf(ids);
            return this;
        }

        public Builder setArrowIds(final Collection<Integer> ids)
        {
            arrowIds = ImmutableList.copyOf(ids);
            return this;
        }

        public Builder setTextHeightRatio(final float ratio)
        {
            textHeightRatio = ratio;
            return this;
        }

        public Builder setImageTransformation(final BitmapTransformation transformation)
        {
            this.transformation = transformation;
            return this;
        }

        public ColorSwatchPanel build()
        {
            return new ColorSwatchPanel(this);
        }
    }

    public interface SwatchListener
    {
        /**
         * Invoked when a swatch is clicked, after all swatches were deselected.
         *
         * @param index index of the clicked swatch
         * @param isPressed whether the swatch was already activated when it was clicked
         */
        void onSwatchSelected(int index, boolean isPressed);
    }
}
