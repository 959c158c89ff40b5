/*
 * Wraps another drawable and shows only part of it, driven by the level. The level says how much
 * is hidden from the left (horizontal) or from the top (vertical), and the visible part stays
 * anchored to the right or bottom edge. Level changes reach the wrapped drawable inverted, while
 * bounds, state, alpha, filters and callbacks pass straight through. A ClipState holds the wrapped
 * drawable and orientation, and getConstantState hands it out so copies can be made, each with its
 * own wrapped drawable.
 */
package w;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

import java.util.Objects;

public class ReverseClipDrawable extends Drawable implements Drawable.Callback {
    public enum Orientation {
        HORIZONTAL, VERTICAL
    }

    private final ClipState state;
    /**
     * Reused across draws so that drawing allocates no rectangle.
     */
    private final Rect tempBounds = new Rect();

    /**
     * Initializes the ReverseClipDrawable with the specified {@link Drawable} and the
     * specified orientation {@link Orientation}.
     *
     * @param drawable The drawable that will be animated using level property.
     * @param orientation The orientation for the ReverseClipDrawable.
     */
    public ReverseClipDrawable(Drawable drawable, Orientation orientation) {
        // The private constructor leaves the state without a drawable or orientation; both are
        // filled in here.
        this(null);
        state.drawable = drawable;
        state.orientation = orientation;

        if (drawable != null) {
            // Registering as callback routes the wrapped drawable's invalidation and scheduling
            // through the three callback methods below, which re-address them to this drawable's
            // own host.
            drawable.setCallback(this);
        }
    }

    private ReverseClipDrawable(ClipState clipState) {
        state = new ClipState(clipState, this);
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        final Callback callback = getCallback();
        if (callback != null) {
            callback.invalidateDrawable(this);
        }
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        final Callback callback = getCallback();
        if (callback != null) {
            callback.scheduleDrawable(this, what, when);
        }
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        final Callback callback = getCallback();
        if (callback != null) {
            callback.unscheduleDrawable(this, what);
        }
    }

    @Override
    public int getChangingConfigurations() {
        return super.getChangingConfigurations() | state.changingConfigs |
                state.drawable.getChangingConfigurations();
    }

    @Override
    public boolean getPadding(Rect padding) {
        return state.drawable.getPadding(padding);
    }

    @Override
    public boolean setVisible(final boolean visible, final boolean restart) {
        state.drawable.setVisible(visible, restart);
        return super.setVisible(visible, restart);
    }

    @Override
    public void setAlpha(int alpha) {
        state.drawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        state.drawable.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return state.drawable.getOpacity();
    }

    @Override
    public boolean isStateful() {
        return state.drawable.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        return this.state.drawable.setState(state);
    }

    /**
     * Forwards the inverted level to the wrapped drawable.
     */
    @Override
    protected boolean onLevelChange(final int level) {
        // Example: a level of 2500 here gives the wrapped drawable a level of 7500.
        state.drawable.setLevel(10000 - level);
        invalidateSelf();
        return true;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        state.drawable.setBounds(bounds);
    }

    @Override
    public void draw(Canvas canvas) {
        // Nothing is drawn at level 10000, where the kept part is empty.
        if (getLevel() == 10000) {
            return;
        }

        final Rect bounds = getBounds();
        final Rect tempBounds = this.tempBounds;

        // clipLevelInternal is the kept share out of 10000. Example: horizontal, width 200, level
        // 2500 gives clipLevelInternal 7500 and w = 200 - (2500 * 200) / 10000 = 150, so with
        // right gravity the rightmost 150 pixels are drawn and the left 50 are clipped.
        int clipLevelInternal = 10000 - getLevel();
        final int width = bounds.width();
        final int w = (state.orientation == Orientation.HORIZONTAL) ?
                width - ((10000 - clipLevelInternal) * width) / 10000 : width;
        final int height = bounds.height();
        final int h = (state.orientation == Orientation.VERTICAL) ?
                height - ((10000 - clipLevelInternal) * height) / 10000 : height;
        final int gravity = (state.orientation == Orientation.HORIZONTAL) ?
                Gravity.RIGHT : Gravity.BOTTOM;
        // Places the w by h box inside the bounds at the right or bottom edge and writes it into
        // tempBounds as the clip rectangle.
        Gravity.apply(gravity, w, h, getBounds(), 0, 0, tempBounds);
        // Empty bounds give a zero width or height, and then nothing is drawn.
        if (w > 0 && h > 0) {
            canvas.save();
            canvas.clipRect(tempBounds);
            state.drawable.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return state.drawable.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return state.drawable.getIntrinsicHeight();
    }

    @Override
    public ConstantState getConstantState() {
        // Records the combined changing configurations before handing out the state, so copies
        // report the same value.
        if (state.hasConstantState()) {
            state.changingConfigs = getChangingConfigurations();
            return state;
        }
        return null;
    }

    /**
     * Its drawable and orientation are read on every draw and copy, so both must be set before
     * either happens.
     */
    private static final class ClipState extends ConstantState {
        Drawable drawable;
        Orientation orientation;
        int changingConfigs;
        private boolean drawableReady;
        private boolean initialized;


        ClipState(ClipState copyState, Callback callback) {
            if (copyState != null) {
                // Each copy gets a fresh wrapped drawable from the source's constant state, so
                // level and bounds are not shared; requireNonNull throws if that drawable has no
                // constant state.
                drawable = Objects.requireNonNull(copyState.drawable.getConstantState()).newDrawable();
                drawable.setCallback(callback);
                orientation = copyState.orientation;
                initialized = true;
                drawableReady = true;
            }
        }

        @Override
        public Drawable newDrawable() {
            return new ReverseClipDrawable(this);
        }

        @Override
        public Drawable newDrawable(Resources res) {
            // The resources argument is not used; both overloads build the same copy.
            return new ReverseClipDrawable(this);
        }

        @Override
        public int getChangingConfigurations() {
            return changingConfigs;
        }

        /**
         * Checks once whether the wrapped drawable can itself be copied and caches the answer;
         * states built by copying are marked ready without the check.
         */
        boolean hasConstantState() {
            if (!initialized) {
                drawableReady = drawable.getConstantState() != null;
                initialized = true;
            }
            return drawableReady;
        }
    }

}
