/*
 * Draws a view's background as a rounded rectangle or circle filled with a colour. RoundedDelegate
 * reads the corner and circle attributes, replaces the view's background with a RoundedDrawable
 * that carries over any plain colour, and passes later shape and colour changes to it.
 * RoundedDrawable can also paint a bitmap through a shader. It works out its destination rectangle
 * lazily in updateBounds, guarded by a dirty flag that shape and bounds changes set. create picks
 * a subclass by platform level; the subclass supplies the gravity step and, on newer platforms, a
 * matching outline.
 */
package w;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.GravityCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;

import com.pf.common.res.R;

/**
 * Rounded corner (or circular) Color View.
 */
public final class RoundedColorView extends View {
    private final RoundedDelegate delegate;

    public RoundedColorView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedColorView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        delegate = new RoundedDelegate(this, attrs, defStyle);
    }

    /**
     * Sets the corner radius.
     */
    public void setCornerRadius(final float radius) {
        if (delegate != null) {
            delegate.setCornerRadius(radius);
        }
    }

    /**
     * Set whether or not to render the view in a circle
     */
    public void setCircular(final boolean circular) {
        if (delegate != null) {
            delegate.setCircular(circular);
        }
    }

    public void setColor(int color) {
        if (delegate != null) {
            delegate.setColor(color);
        }
    }

    /**
     * Holds the shape settings and the drawable that replaced the view's background; used by both
     * RoundedColorView and RoundedColorLayout.
     */
    static final class RoundedDelegate {
        private final View view;
        private RoundedDrawable drawable;
        private float cornerRadius;
        private boolean circular;
        private float borderWidth;
        private int borderColor;

        public RoundedDelegate(final View view, final AttributeSet attrs, final int defStyle) {
            this.view = view;
            final TypedArray attributes = view.getContext().obtainStyledAttributes(attrs, R.styleable.RoundedColorView);
            // Read as whole pixel offsets, so a fractional dimension is truncated before it
            // becomes the radius.
            cornerRadius = attributes.getDimensionPixelOffset(R.styleable.RoundedColorView_corner_radius, 0);
            circular = attributes.getBoolean(R.styleable.RoundedColorView_circular, false);
            borderWidth = attributes.getDimensionPixelOffset(R.styleable.RoundedColorView_border_width, 0);
            borderColor = attributes.getColor(R.styleable.RoundedColorView_border_color, 0);
            attributes.recycle();
            // Runs after the attributes are read, so the first shape applied uses the XML radius
            // or circle flag.
            replaceBackground();
        }

        private void replaceBackground() {
            // With no resources and no bitmap, the drawable is a pure colour fill with a one-pixel
            // intrinsic size, transparent until a colour is given.
            drawable = RoundedDrawable.create(null, null);
            Drawable layoutDrawable = view.getBackground();
            // Only a ColorDrawable's colour carries over; any other background is replaced with
            // nothing taken from it.
            if (layoutDrawable instanceof ColorDrawable) {
                drawable.setColor(((ColorDrawable) layoutDrawable).getColor());
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                view.setBackground(drawable);
            } else {
                view.setBackgroundDrawable(drawable);
            }
            applyShape();
        }

        public void setCornerRadius(final float cornerRadius) {
            this.cornerRadius = cornerRadius;
            applyShape();
        }

        public void setCircular(boolean circular) {
            this.circular = circular;
            applyShape();
        }

        /**
         * Changes only the fill colour; the shape stays as it is.
         */
        public void setColor(int color) {
            drawable.setColor(color);
        }

        /**
         * The circle flag wins over the radius; when it is off, setCornerRadius also clears the
         * drawable's circle mode and restores the stored radius.
         */
        private void applyShape() {
            if (circular) {
                drawable.setCircular(true);
            } else {
                drawable.setCornerRadius(cornerRadius);
            }
        }
    }

    /**
     * Paints either a colour fill alone or a bitmap over that colour, clipped to a rounded
     * rectangle whose radius is set directly or, in circle mode, is half the shorter side.
     */
    static class RoundedDrawable extends Drawable {
        final Bitmap bitmap;
        final Rect destRect = new Rect();
        private final BitmapShader shader;
        private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Matrix matrix = new Matrix();
        private final RectF destRectF = new RectF();
        private final Paint colorPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private float cornerRadius;
        /**
         * Density used to scale the bitmap's intrinsic size; stays at the default when no
         * resources are given.
         */
        private int targetDensity = DisplayMetrics.DENSITY_DEFAULT;
        /**
         * The drawable fills its bounds unless it is circular.
         */
        private int gravity = Gravity.FILL;
        private boolean circular;
        private int scaledHeight;
        private int scaledWidth;
        /**
         * Starts true so the first draw or outline request computes destRect.
         */
        private boolean dirty = true;

        RoundedDrawable(final Resources resources, final Bitmap bitmap) {
            if (resources != null) {
                targetDensity = resources.getDisplayMetrics().densityDpi;
            }
            this.bitmap = bitmap;
            if (bitmap != null) {
                computeScaledSize();
                shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            } else {
                // -1 marks the absence of a bitmap; the intrinsic size getters report 1 instead of
                // these values.
                scaledHeight = -1;
                scaledWidth = -1;
                shader = null;
            }
            // Transparent by default, so a drawable with no colour set draws no fill.
            colorPaint.setColor(Color.TRANSPARENT);
        }

        private void computeScaledSize() {
            scaledWidth = bitmap.getScaledWidth(targetDensity);
            scaledHeight = bitmap.getScaledHeight(targetDensity);
        }

        @Override
        public void setFilterBitmap(final boolean filter) {
            bitmapPaint.setFilterBitmap(filter);
            invalidateSelf();
        }

        @Override
        public void setDither(final boolean dither) {
            bitmapPaint.setDither(dither);
            invalidateSelf();
        }

        /**
         * Both subclasses that create returns override this.
         */
        void applyGravity(final int gravity, final int w, final int h, final Rect container, final Rect outRect) {
            throw new UnsupportedOperationException();
        }

        void updateBounds() {
            if (!dirty) {
                return;
            }
            if (circular) {
                // Example with no bitmap and bounds 100 by 60: size is 60, but FILL gravity still
                // stretches destRect to 100 by 60, so the inset removes dx = 20 from each side and
                // dy = 0, giving a centred 60 by 60 square with radius 30.
                int size = bitmap == null ? Math.min(getBounds().width(), getBounds().height()) : Math.min(scaledWidth, scaledHeight);
                applyGravity(gravity, size, size, getBounds(), destRect);
                int min = Math.min(destRect.width(), destRect.height());
                int dx = Math.max(0, (destRect.width() - min) / 2);
                int dy = Math.max(0, (destRect.height() - min) / 2);
                destRect.inset(dx, dy);
                cornerRadius = min * 0.5f;
            } else {
                if (bitmap == null) {
                    applyGravity(gravity, getBounds().width(), getBounds().height(), getBounds(), destRect);
                } else {
                    applyGravity(gravity, scaledWidth, scaledHeight, getBounds(), destRect);
                }
            }
            destRectF.set(destRect);
            if (shader != null && bitmap != null) {
                matrix.setTranslate(destRectF.left, destRectF.top);
                // Maps the whole bitmap onto destRect: translate to its corner, then scale each
                // axis by destination size over bitmap size.
                matrix.preScale(destRectF.width() / bitmap.getWidth(), destRectF.height() / bitmap.getHeight());
                shader.setLocalMatrix(matrix);
                bitmapPaint.setShader(shader);
            }
            dirty = false;
        }

        @Override
        public void draw(final Canvas canvas) {
            // With no bitmap only the colour shape is drawn; its radius is whatever
            // setCornerRadius or circle mode left.
            if (bitmap == null) {
                updateBounds();
                canvas.drawRoundRect(destRectF, cornerRadius, cornerRadius, colorPaint);
            } else {
                updateBounds();
                // A null shader means square corners were chosen, so a plain rectangle and bitmap
                // draw are used; otherwise the colour and the shader-filled bitmap share the same
                // rounded shape.
                if (bitmapPaint.getShader() == null) {
                    canvas.drawRect(destRect, colorPaint);
                    canvas.drawBitmap(bitmap, null, destRect, bitmapPaint);
                } else {
                    canvas.drawRoundRect(destRectF, cornerRadius, cornerRadius, colorPaint);
                    canvas.drawRoundRect(destRectF, cornerRadius, cornerRadius, bitmapPaint);
                }
            }
        }

        @Override
        public void setAlpha(final int alpha) {
            // Alpha and the colour filter apply to the bitmap paint only; the colour fill keeps
            // the alpha of its own colour.
            if (alpha != bitmapPaint.getAlpha()) {
                bitmapPaint.setAlpha(alpha);
                invalidateSelf();
            }
        }

        @Override
        public int getAlpha() {
            return bitmapPaint.getAlpha();
        }

        @Override
        public void setColorFilter(final ColorFilter cf) {
            bitmapPaint.setColorFilter(cf);
            invalidateSelf();
        }

        @Override
        public ColorFilter getColorFilter() {
            return bitmapPaint.getColorFilter();
        }

        public void setCircular(final boolean circular) {
            this.circular = circular;
            dirty = true;
            // Circle mode reinstalls the shader even when a square radius had removed it.
            if (circular) {
                computeCornerRadius();
                bitmapPaint.setShader(shader);
                invalidateSelf();
            } else {
                setCornerRadius(0);
            }
        }

        private void computeCornerRadius() {
            // Uses integer division on the scaled size; with no bitmap both sizes are -1, this
            // yields 0, and the real radius then comes from updateBounds.
            cornerRadius = Math.min(scaledHeight, scaledWidth) / 2;
        }

        public void setCornerRadius(final float cornerRadius) {
            // An unchanged radius on a drawable that is not circular returns early without
            // invalidating.
            if (this.cornerRadius == cornerRadius && !circular) {
                return;
            }
            // Leaving circular mode makes updateBounds lay out the full bounds again.
            dirty |= circular;
            this.circular = false;
            // Radii of 0.05 pixels or less count as square and drop the shader, which sends draw
            // down the plain rectangle path.
            if (hasRoundedCorners(cornerRadius)) {
                bitmapPaint.setShader(shader);
            } else {
                bitmapPaint.setShader(null);
            }
            this.cornerRadius = cornerRadius;
            invalidateSelf();
        }

        @Override
        protected void onBoundsChange(final Rect bounds) {
            super.onBoundsChange(bounds);
            // The radius is recomputed here from the bitmap size and again from the laid-out
            // square in updateBounds on the next draw.
            if (circular) {
                computeCornerRadius();
            }
            dirty = true;
        }

        public float getCornerRadius() {
            return cornerRadius;
        }

        @Override
        public int getIntrinsicWidth() {
            return bitmap == null ? 1 : scaledWidth;
        }

        @Override
        public int getIntrinsicHeight() {
            return bitmap == null ? 1 : scaledHeight;
        }

        @Override
        public int getOpacity() {
            // Opaque only for a filling, non-circular bitmap without alpha at full paint alpha and
            // square corners; a colour-only drawable always reports translucent.
            return this.gravity != Gravity.FILL || this.circular ||
                    bitmap == null || bitmap.hasAlpha() || bitmapPaint.getAlpha() < 255 || hasRoundedCorners(cornerRadius) ?
                    PixelFormat.TRANSLUCENT : PixelFormat.OPAQUE;
        }

        public void setColor(int color) {
            colorPaint.setColor(color);
            invalidateSelf();
        }

        /**
         * Platform level 21 and up gets the subclass that also provides an outline.
         */
        public static RoundedDrawable create(final Resources resources, final Bitmap bitmap) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return new Api21RoundedDrawable(resources, bitmap);
            } else {
                return new LegacyRoundedDrawable(resources, bitmap);
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private static class Api21RoundedDrawable extends RoundedDrawable {
            protected Api21RoundedDrawable(final Resources resources, final Bitmap bitmap) {
                super(resources, bitmap);
            }

            @Override
            public void getOutline(final Outline outline) {
                // Lays out destRect first so the outline matches the drawn rounded shape.
                updateBounds();
                outline.setRoundRect(this.destRect, getCornerRadius());
            }

            @Override
            void applyGravity(final int gravity, final int w, final int h, final Rect container, final Rect outRect) {
                // Layout direction 0 is left-to-right, which resolves relative gravities such as
                // START.
                Gravity.apply(gravity, w, h, container, outRect, 0);
            }
        }

        private static boolean hasRoundedCorners(float cornerRadius) {
            return cornerRadius > 0.05f;
        }

        private static class LegacyRoundedDrawable extends RoundedDrawable {
            LegacyRoundedDrawable(final Resources resources, final Bitmap bitmap) {
                super(resources, bitmap);
            }

            @Override
            void applyGravity(final int gravity, final int w, final int h, final Rect container, final Rect outRect) {
                // GravityCompat gives the same placement below platform level 21.
                GravityCompat.apply(gravity, w, h, container, outRect, 0);
            }
        }
    }
}
