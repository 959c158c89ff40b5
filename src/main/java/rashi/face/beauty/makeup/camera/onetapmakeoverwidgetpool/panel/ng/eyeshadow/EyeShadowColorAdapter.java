/*
 * Supplies round eye shadow colour swatches to a sectioned list. The constructor turns the matte
 * and shimmer drawables into circle-masked bitmaps, then loads the eye shadow colours on an IO
 * thread. On the main thread those colours are appended to allColorItems and handed to
 * replaceItems. Each bind draws one swatch from the item's ARGB value and the shared
 * selectedBitmap, which setShimmerActive switches between the two textures before redrawing every
 * row.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyeshadow;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.GraphicsUtils;
import com.pf.common.utility.PaintUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SectionedAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;

import w.NailColorView;

final class EyeShadowColorAdapter extends SectionedAdapter<EyeShadowColorAdapter.ColorItem, EyeShadowColorAdapter.ColorViewHolder> {

    /**
     * There is one view type. getItemViewType always reports COLOR's ordinal, and the constructor
     * builds the factory list from values() in declaration order.
     */
    enum ViewType implements SelectableAdapter.ViewHolderFactory<ColorViewHolder> {
        COLOR {
            @Override
            public ColorViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                // Inflates from the parent's context instead of the passed inflater, without
                // attaching to the parent; the RecyclerView attaches the view itself.
                final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_eye_shadow, parent, false);

                return new ColorViewHolder(itemView);
            }
        },
    }

    /**
     * Collects every loaded colour. loadColors appends to it, and setColorItem replaces its
     * entries by index.
     */
    private final List<ColorItem> allColorItems = new ArrayList<>();
    private final Bitmap matteBitmap;
    private final Bitmap shimmerBitmap;
    /**
     * Texture shared by every swatch. It stays null until setShimmerActive is first called, then
     * holds either shimmerBitmap or matteBitmap.
     */
    private Bitmap selectedBitmap;

    static class ColorViewHolder extends SectionedAdapter.SectionedViewHolder {
        private final NailColorView colorView;

        public ColorViewHolder(View view) {
            super(view);
            colorView = view.findViewById(R.id.colorView);
        }

        public void bindColor(Bitmap bitmap, int colorId) {
            colorView.setTextureAndColor(bitmap, colorId);
        }
    }

    static class ColorItem extends SectionedAdapter.SectionedItem {

        private final YMKPrimitiveData.ColorData colorData;

        public ColorItem(YMKPrimitiveData.ColorData colorData) {
            // Wraps a new ColorData made from the given one, not the passed object itself.
            this.colorData = new YMKPrimitiveData.ColorData(colorData);
        }

        /**
         * The id is the colour's ARGB value, so two entries with the same colour share one id.
         */
        public int getColorId() {
            return colorData.getArgb();
        }

    }

    public EyeShadowColorAdapter(Activity activity, Drawable matteBitmap, Drawable shimmerBitmap) {
        super(activity, Arrays.asList(ViewType.values()));

        this.matteBitmap = createRoundBitmap(matteBitmap);
        this.shimmerBitmap = createRoundBitmap(shimmerBitmap);

        // Returns before the colours arrive, so the adapter shows no items until the callback
        // runs.
        loadColors();
    }

    private Disposable loadColors() {
        return Single.fromCallable(new Callable<List<ColorItem>>() {
            @Override
            public List<ColorItem> call() throws Exception {
                List<ColorItem> colorItems = new ArrayList<>();

                // Runs on the IO scheduler, off the main thread.
                List<YMKPrimitiveData.ColorData> colors = PanelDataCenter.getColors(BeautyMode.EYE_SHADOW);

                for (YMKPrimitiveData.ColorData colorData : colors) {
                    colorItems.add(new ColorItem(colorData));
                }

                return colorItems;
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<ColorItem>>() {
                    @Override
                    public void accept(List<ColorItem> colorItems) throws Exception {
                        // Runs on the main thread. If the callable throws, the error goes to
                        // emptyConsumer and the list stays as it was.
                        allColorItems.addAll(colorItems);

                        replaceItems(allColorItems);
                    }
                }, Functions.emptyConsumer());

    }

    /**
     * Scans the displayed items in order and returns the first whose ARGB matches. With items
     * 0xFFFF0000 and 0xFF00FF00, asking for 0xFF00FF00 gives 1, and an absent colour gives
     * NO_POSITION (-1).
     */
    public int findPositionById(int colorId) {
        final int itemCount = getItemCount();
        for (int position = 0; position < itemCount; position++) {
            ColorItem item = getItem(position);
            if (item.getColorId() == colorId) {
                return position;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    @Override
    public void onBindViewHolder(final ColorViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        ColorItem item = getItem(position);
        // Every row gets the same texture bitmap; only the colour differs between rows.
        holder.bindColor(selectedBitmap, item.getColorId());
    }

    @Override
    public int getItemViewType(int position) {
        return ViewType.COLOR.ordinal();
    }

    public ColorItem setColorItem(int position, ColorItem item) {
        // Returns the entry previously at position, as List.set does, and throws
        // IndexOutOfBoundsException outside 0 to size-1. It changes allColorItems only and
        // triggers no redraw.
        return allColorItems.set(position, item);
    }

    public void setShimmerActive(boolean active) {
        selectedBitmap = active ? shimmerBitmap : matteBitmap;

        // The texture of every row changes, so the whole list is rebound.
        notifyDataSetChanged();
    }

    private static Bitmap createRoundBitmap(final Drawable drawable) {
        return makeCircleBitmap(GraphicsUtils.toBitmap(drawable));
    }

    /**
     * A black oval fills the source bounds, then SRC_IN keeps source pixels only where the oval
     * was drawn, leaving the corners transparent. A 100x60 source gives an ellipse rather than a
     * circle.
     */
    private static Bitmap makeCircleBitmap(final Bitmap sourceBitmap) {
        Bitmap circleBitmap = Bitmaps.create(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Paint paint = PaintUtils.newPaint();
        Canvas canvas = new Canvas();
        canvas.setBitmap(circleBitmap);

        paint.setColor(Color.BLACK);
        canvas.drawOval(new RectF(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight()), paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(sourceBitmap, 0.f, 0.f, paint);

        // Detaches the canvas from the result bitmap before the bitmap is returned.
        canvas.setBitmap(null);

        return circleBitmap;
    }
}
