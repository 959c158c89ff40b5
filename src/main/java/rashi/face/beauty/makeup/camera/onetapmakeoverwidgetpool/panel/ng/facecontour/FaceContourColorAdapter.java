/*
 * Provides the face contour color list, where each row draws its color inside a shared circular
 * frame bitmap. The constructor turns the normal and selected drawables into circle-cropped
 * bitmaps once, and `currentBitmap` picks which one every row binds with. `setColors` rebuilds the
 * rows from the given color data and `findColorPosition` maps a color value back to its row.
 * `setInPreSelectedMode` swaps the frame and rebinds every row.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.facecontour;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.GraphicsUtils;
import com.pf.common.utility.PaintUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SectionedAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;

import w.NailColorView;

final class FaceContourColorAdapter extends SectionedAdapter<FaceContourColorAdapter.ColorItem, FaceContourColorAdapter.ColorViewHolder> {

    /**
     * Both frames are built once in the constructor, already cropped, and shared by every row
     * instead of being made per bind.
     */
    private final Bitmap normalBitmap;
    private final Bitmap selectedBitmap;
    /**
     * The frame used when binding rows. It is the normal frame until setInPreSelectedMode is first
     * called.
     */
    private Bitmap currentBitmap;

    public FaceContourColorAdapter(Activity activity, Drawable normalDrawable, Drawable selectedDrawable) {
        super(activity, Arrays.asList(ViewType.values()));

        normalBitmap = loadBitmap(normalDrawable);
        selectedBitmap = loadBitmap(selectedDrawable);
        currentBitmap = normalBitmap;
    }

    /**
     * Scans rows in order and returns the first whose item's `getColor()` value equals `id`, or -1
     * when none matches, including on an empty list; duplicate colors resolve to the lowest
     * position.
     */
    public int findColorPosition(int id) {
        for (int i = 0, count = getItemCount(); i < count; ++i) {
            if (getItem(i).getColorId() == id) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(ColorViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        ColorItem item = getItem(position);

        // The frame is read here at bind time, so rows only show a frame change after they are
        // rebound.
        holder.bindColor(currentBitmap, item.getColorId());
    }

    @Override
    public int getItemViewType(int position) {
        // `ViewType` has only `COLOR`, so every row, including any section row from the base
        // class, uses ordinal 0 and the color layout.
        return ViewType.COLOR.ordinal();
    }

    /**
     * Builds a new item list in iteration order and hands it to `replaceItems`; an empty iterable
     * leaves the list empty.
     */
    public void setColors(Iterable<YMKPrimitiveData.ColorData> colors) {
        final List<ColorItem> items = new ArrayList<>();

        for (YMKPrimitiveData.ColorData color : colors) {
            items.add(new ColorItem(color));
        }

        replaceItems(items);

        Log.d("FaceContourColorAdapter", "setColors, colorSize:" + items.size());
    }

    public void setInPreSelectedMode(boolean inPreselectedMode) {
        currentBitmap = inPreselectedMode ? selectedBitmap : normalBitmap;
        // Rebinding everything is needed because bound rows keep the old frame otherwise.
        notifyDataSetChanged();
    }

    private static Bitmap loadBitmap(Drawable d) {
        final Bitmap normalBitmap = GraphicsUtils.toBitmap(d);
        return cropToCircle(normalBitmap);
    }

    /**
     * Returns a new ARGB_8888 bitmap of the same size. The oval fills the full bounds, so a 100x60
     * source gives an ellipse, not a circle.
     */
    private static Bitmap cropToCircle(Bitmap bitmap) {
        final Bitmap output = Bitmaps.create(bitmap.getWidth(), bitmap.getHeight(),
            Bitmap.Config.ARGB_8888);
        final Paint paint = PaintUtils.newPaint();

        final Canvas canvas = new Canvas();
        canvas.setBitmap(output);

        paint.setColor(0xff000000);
        // The opaque oval must be drawn first: it is the destination that `SRC_IN` keeps source
        // pixels against, and the corners outside it stay transparent.
        canvas.drawOval(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        // Detaches the output from the canvas before it is returned.
        canvas.setBitmap(null);

        return output;
    }

    enum ViewType implements SelectableAdapter.ViewHolderFactory<ColorViewHolder> {
        COLOR {
            @Override
            public ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_face_contour, parent, false);
                return new ColorViewHolder(v);
            }
        }
    }

    static class ColorViewHolder extends SectionedAdapter.SectionedViewHolder {
        private final NailColorView colorView;

        public ColorViewHolder(View v) {
            super(v);

            colorView = v.findViewById(R.id.colorView);
        }

        public void bindColor(Bitmap bitmap, int color) {
            colorView.setTextureAndColor(bitmap, color);
        }
    }

    static class ColorItem extends SectionedAdapter.SectionedItem {

        private YMKPrimitiveData.ColorData color;

        public ColorItem(YMKPrimitiveData.ColorData color) {
            // Stores a new `ColorData` built from the argument rather than the argument object
            // itself; `setColor` does the same.
            this.color = new YMKPrimitiveData.ColorData(color);
        }

        public int getColorId() {
            return color.getColor();
        }

        public void setColor(YMKPrimitiveData.ColorData color) {
            this.color = new YMKPrimitiveData.ColorData(color);
        }
    }
}
