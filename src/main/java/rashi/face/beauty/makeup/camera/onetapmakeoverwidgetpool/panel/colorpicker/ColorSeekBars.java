/*
 * Restyles SeekBar drawables at run time. The gradient helpers recolor layer 0 of a LayerDrawable
 * progress track. setThumbColor tints layer 1 of a LayerDrawable thumb. setupProgress swaps the
 * progress layer for a level-driven fill plus a centered dot. Unless asked to work in place, the
 * recoloring helpers build a new drawable from the constant state and mutate it. Drawables
 * inflated from one resource share that state, so editing it directly would change every seek bar
 * that uses it.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.widget.SeekBar;

import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.Log;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ColorResolver;

import w.HalfColorDrawable;
import w.ReverseClipDrawable;

public final class ColorSeekBars {
    public static void setWhiteToColor(SeekBar seekBar, int color) {
        // OR-ing 0xff000000 forces full alpha, e.g. 0x00336699 becomes 0xFF336699.
        setGradientColors(seekBar, new int[]{Color.WHITE, color | 0xff000000}, false);
    }

    /**
     * Forces full alpha the same way as setWhiteToColor, with black as the starting color.
     */
    public static void setBlackToColor(SeekBar seekBar, int color) {
        setGradientColors(seekBar, new int[]{Color.BLACK, color | 0xff000000}, false);
    }

    public static void setRainbow(SeekBar seekBar) {
        // Red sits at both ends so the sweep wraps around the hue circle: red, yellow, green,
        // cyan, blue, magenta, then red again.
        setGradientColors(seekBar, new int[]{Color.RED, Color.YELLOW,
                Color.GREEN, Color.CYAN, Color.BLUE,
                Color.MAGENTA,
                Color.RED}, false);
    }

    /**
     * The progress drawable must be a LayerDrawable whose layer 0 is a GradientDrawable, or the
     * cast throws. With inPlace true, the shared drawable is edited in place. Otherwise a mutated clone
     * is installed, so only this seek bar changes. With no constant state, nothing changes and the
     * error is only logged.
     */
    public static void setGradientColors(SeekBar seekBar, int[] colors, boolean inPlace) {
        LayerDrawable layerDrawable = (LayerDrawable) seekBar.getProgressDrawable();
        if (inPlace) {
            ((GradientDrawable) layerDrawable.getDrawable(0)).setColors(colors);
            return;
        }
        Drawable.ConstantState constantState = layerDrawable.getConstantState();
        if (constantState != null) {
            LayerDrawable layerDrawable2 = (LayerDrawable) constantState.newDrawable().mutate();
            ((GradientDrawable) layerDrawable2.getDrawable(0)).setColors(colors);
            seekBar.setProgressDrawable(layerDrawable2);
            return;
        }
        Log.e("ColorSeekBars", "ConstantState is null");
    }

    public static void setThumbColor(SeekBar seekBar, int color, boolean inPlace) {
        // Follows the same in-place and clone rules as setGradientColors, but the thumb must be a
        // LayerDrawable with at least two layers; only layer 1 is tinted and layer 0 keeps its own
        // colors.
        LayerDrawable layerDrawable = (LayerDrawable) seekBar.getThumb();
        if (inPlace) {
            layerDrawable.getDrawable(1).setColorFilter(color, PorterDuff.Mode.SRC_OVER);
            return;
        }
        Drawable.ConstantState constantState = layerDrawable.getConstantState();
        if (constantState != null) {
            LayerDrawable layerDrawable2 = (LayerDrawable) constantState.newDrawable().mutate();
            layerDrawable2.getDrawable(1).setColorFilter(color, PorterDuff.Mode.SRC_OVER);
            seekBar.setThumb(layerDrawable2);
            return;
        }
        Log.e("ColorSeekBars", "ConstantState is null");
    }

    static void setupProgress(SeekBar seekBar, int color) {
        // One size serves as both the dot's width and height, so the oval is a circle.
        int dimensionPixelSize = DisplayUtils.getDimensionPixelSize(R.dimen.f5dp);
        // Layer 0 draws the fill picked by level and layer 1 draws the dot; createThumb centers
        // the dot in its layer's bounds, so it sits in the middle of the track.
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{createProgressLevels(), createThumb(dimensionPixelSize, dimensionPixelSize, color)});
        LayerDrawable layerDrawable2 = (LayerDrawable) seekBar.getProgressDrawable();
        // The existing progress drawable must be a LayerDrawable. The new layer only lands if it
        // has a layer with android.R.id.progress, which is the layer whose level the SeekBar
        // updates with progress.
        layerDrawable2.setDrawableByLayerId(android.R.id.progress, layerDrawable);
        seekBar.setProgressDrawable(layerDrawable2);
        // Changing the max back and forth makes the seek bar redraw its progress drawable.
        seekBar.setMax(seekBar.getMax() + 1);
        seekBar.setMax(seekBar.getMax() - 1);
    }

    private static LevelListDrawable createProgressLevels() {
        // The height is fixed at the 2dp size rather than taken from the children, so the fill
        // stays thin whatever height the seek bar gives it.
        LevelListDrawable levelListDrawable = new LevelListDrawable() {final int intrinsicHeight = DisplayUtils.getDimensionPixelSize(R.dimen.f2dp);

            public void setBounds(int left, int top, int right, int bottom) {
                // Centers that height in the given bounds: top 0, bottom 20 and a height of 4 give
                // 8 to 12.
                int topPlusBottom = top + bottom;
                super.setBounds(left, (topPlusBottom - getIntrinsicHeight()) / 2, right, (topPlusBottom + getIntrinsicHeight()) / 2);
            }

            public int getIntrinsicWidth() { return super.getIntrinsicWidth(); }

            public int getIntrinsicHeight() { return this.intrinsicHeight; }
        };

        // Levels 0–5000 draw the left half and 5001–10000 the right half.
        levelListDrawable.addLevel(0, 5000, new ReverseClipDrawable(new HalfColorDrawable(ColorResolver.getColorCompat(R.color.color_picker_seek_bar_progress), HalfColorDrawable.Align.LEFT), ReverseClipDrawable.Orientation.HORIZONTAL));
        // The chosen child gets the same level, and a horizontal ClipDrawable with LEFT gravity
        // shows level/10000 of its width from the left, so level 7500 shows the left 75%.
        levelListDrawable.addLevel(5001, 10000, new ClipDrawable(new HalfColorDrawable(ColorResolver.getColorCompat(R.color.color_picker_seek_bar_progress), HalfColorDrawable.Align.RIGHT), Gravity.LEFT, ClipDrawable.HORIZONTAL));
        return levelListDrawable;
    }

    private static Drawable createThumb(final int width, final int height, int color) {
        ShapeDrawable shapeDrawable = new ShapeDrawable(new OvalShape()) {
            public void setBounds(int left, int top, int right, int bottom) {
                // Centers the fixed-size oval: bounds 0 to 30 wide with a width of 10 give left 10
                // and right 20.
                int ovalLeft = (((right - left) - getIntrinsicWidth()) / 2) + left;
                int ovalTop = (((bottom - top) - getIntrinsicHeight()) / 2) + top;
                super.setBounds(ovalLeft, ovalTop, getIntrinsicWidth() + ovalLeft, getIntrinsicHeight() + ovalTop);
            }

            public int getIntrinsicWidth() { return width; }

            public int getIntrinsicHeight() { return height; }
        };
        shapeDrawable.getPaint().setColor(color);
        return shapeDrawable;
    }
}
