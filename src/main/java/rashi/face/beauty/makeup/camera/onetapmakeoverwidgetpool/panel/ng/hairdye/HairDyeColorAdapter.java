/*
 * Lists hair-dye colours using a single view type, and each row loads its thumbnail through Glide
 * from HairDyeCache. setColors replaces the whole list. addColors appends colours tentatively and
 * records them in pendingItems, so removePendingColors can take exactly those back out. colorItems
 * is the list passed to replaceItems each time, so it and the adapter's items change together.
 * After setColors, colour data is prepared asynchronously through VenusHelper, and rows are
 * rebound on the main thread once that completes. Two drawables are cropped to circles at
 * construction, and setInPreSelectedMode chooses between them.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.hairdye;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Completable;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.GraphicsUtils;
import com.pf.common.utility.PaintUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.HairDyeCache;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.VenusHelper;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SectionedAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;

final class HairDyeColorAdapter extends SectionedAdapter<HairDyeColorAdapter.HairDyeColorItem, HairDyeColorAdapter.ColorViewHolder>
{
    /**
     * Circular crop of the first constructor drawable, chosen by setInPreSelectedMode(false).
     */
    private final Bitmap primaryBitmap;
    /**
     * Circular crop of the second constructor drawable, chosen by setInPreSelectedMode(true).
     */
    private final Bitmap secondaryBitmap;
    /**
     * Backing list passed to replaceItems. addColors and removePendingColors edit it in place
     * before passing it again.
     */
    private List<HairDyeColorItem> colorItems = new ArrayList();
    /**
     * Items appended by addColors since the last removePendingColors. They are kept so they can be
     * removed without touching the colours set by setColors.
     */
    private Collection<HairDyeColorItem> pendingItems = new ArrayList();
    private Bitmap currentBitmap;

    HairDyeColorAdapter(Activity activity, Drawable primaryDrawable, Drawable secondaryDrawable)
    {
        super(activity, Arrays.asList(ViewType.values()));
        primaryBitmap = drawableToCircle(primaryDrawable);
        secondaryBitmap = drawableToCircle(secondaryDrawable);
    }

    int indexOfColor(String colorId)
    {
        // Linear scan over all items, returning the first matching position, or -1 when no item
        // has that id. Each item's own id must be non-null, because equals is called on it.
        int size = getItemCount();
        for (int i = 0; i < size; i++)
        {
            HairDyeColorAdapter.HairDyeColorItem item = getItem(i);
            if (item.getColorId().equals(colorId)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(HairDyeColorAdapter.ColorViewHolder holder, int position)
    {
        super.onBindViewHolder(holder, position);
        // Every position uses the COLOR holder, so the item and holder types always match.
        HairDyeColorAdapter.HairDyeColorItem item = getItem(position);
        holder.bind(this, item);
    }

    @Override
    public int getItemViewType(int position)
    {
        // There is only one view type, so every position returns ordinal 0.
        return ViewType.COLOR.ordinal();
    }

    /**
     * colors is walked twice, here and in prepareColors, so it must be re-iterable.
     */
    public void setColors(Iterable<YMKPrimitiveData.ColorData> colors)
    {
        // Each item wraps a copy of its ColorData, so later edits to the caller's objects do not
        // reach the list.
        List items = new ArrayList();
        Iterator iterator = colors.iterator();
        while (iterator.hasNext())
        {
            YMKPrimitiveData.ColorData colorData = (YMKPrimitiveData.ColorData)iterator.next();
            items.add(new HairDyeColorAdapter.HairDyeColorItem(colorData));
        }
        colorItems = items;
        replaceItems(items);
        Log.d("HairDyeColorAdapter", "setColors, colorSize:" + items.size());
        // The new list is shown at once. notifyDataSetChanged runs again on the main thread when
        // preparation completes, and a failure is only logged through LogErrorConsumer.
        prepareColors(colors).subscribe(this::notifyDataSetChanged, LogErrorConsumer.INSTANCE);
    }

    void addColors(Collection<YMKPrimitiveData.ColorData> colors)
    {
        // An empty collection changes nothing and does not call replaceItems.
        if (!CollectionUtils.isEmpty(colors))
        {
            List addedItems = new ArrayList();
            Iterator iterator = colors.iterator();
            while (iterator.hasNext())
            {
                YMKPrimitiveData.ColorData colorData = (YMKPrimitiveData.ColorData)iterator.next();
                // Ids that indexOfColor already finds are skipped. Example: with A and B shown,
                // adding B and C appends only C and records C as pending.
                if (indexOfColor(colorData.getColorId()) < 0)
                {
                    HairDyeColorAdapter.HairDyeColorItem item = new HairDyeColorAdapter.HairDyeColorItem(colorData);
                    pendingItems.add(item);
                    addedItems.add(item);
                }
            }
            List items = colorItems;
            items.addAll(addedItems);
            replaceItems(items);
        }
    }

    void removePendingColors()
    {
        if (!CollectionUtils.isEmpty(pendingItems))
        {
            List items = colorItems;
            // Removes the pending items from the list and empties the pending set, so a second
            // call does nothing until addColors runs again.
            items.removeAll(pendingItems);
            pendingItems.clear();
            replaceItems(items);
        }
    }

    public void setInPreSelectedMode(boolean preSelected)
    {
        // Uses the second crop when preselected and the first otherwise, then rebinds every row.
        Bitmap bitmap = primaryBitmap;
        if (preSelected) {
            bitmap = secondaryBitmap;
        }
        currentBitmap = bitmap;
        notifyDataSetChanged();
    }

    private static Completable prepareColors(Iterable<YMKPrimitiveData.ColorData> colors)
    {
        // ignoreElement drops VenusHelper's result value and keeps only completion or failure,
        // which is delivered on the main thread.
        return VenusHelper.getInstance().prepareHairDyeColors(colors).observeOn(AndroidSchedulers.mainThread()).ignoreElement();
    }

    private static Bitmap drawableToCircle(Drawable drawable)
    {
        return circularCrop(GraphicsUtils.toBitmap(drawable));
    }

    private static Bitmap circularCrop(Bitmap source)
    {
        // Draws a black oval as a mask on a transparent bitmap of the same size. The source is
        // then painted with SRC_IN, so only pixels inside the oval remain. A 100 by 60 source
        // gives a 100 by 60 ellipse with transparent corners, and a square source gives a circle.
        Bitmap result = Bitmaps.create(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = PaintUtils.newPaint();
        Canvas canvas = new Canvas();
        canvas.setBitmap(result);
        paint.setColor(Color.BLACK);
        RectF bounds = new RectF(0.0F, 0.0F, source.getWidth(), source.getHeight());
        canvas.drawOval(bounds, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, 0.0F, 0.0F, paint);
        // Detaches the result from the canvas once drawing is finished.
        canvas.setBitmap(null);
        return result;
    }

    static class ColorViewHolder extends SectionedAdapter.SectionedViewHolder
    {
        private final ImageView colorTexture;

        public ColorViewHolder(View view)
        {
            super(view);
            colorTexture = view.findViewById(R.id.colorItemColorTexture);
        }

        void bind(HairDyeColorAdapter adapter, HairDyeColorAdapter.HairDyeColorItem item)
        {
            // The old image is cleared first so a recycled row does not show another colour's
            // thumbnail while Glide loads.
            colorTexture.setImageBitmap(null);
            YMKPrimitiveData.ColorData colorData = item.getColor();
            Glide.with(adapter.getActivity())
                    .load(HairDyeCache.findThumb(colorData.getThumbKey(), colorData.getThumbParam()))
                    .transition(new DrawableTransitionOptions().crossFade()).into(colorTexture);
        }
    }

    /**
     * Item wrapping one colour. It holds its own ColorData, built with the copy constructor, and
     * exposes the id that indexOfColor matches on.
     */
    static class HairDyeColorItem
            extends SectionedAdapter.SectionedItem
    {
        private YMKPrimitiveData.ColorData colorData;

        public HairDyeColorItem(YMKPrimitiveData.ColorData colorData)
        {
            this.colorData = new YMKPrimitiveData.ColorData(colorData);
        }

        public YMKPrimitiveData.ColorData getColor()
        {
            return colorData;
        }

        public String getColorId()
        {
            return colorData.getColorId();
        }
    }

    /**
     * The adapter's only view type. Its ordinal is the value getItemViewType returns.
     */
    static enum ViewType
            implements SelectableAdapter.ViewHolderFactory<HairDyeColorAdapter.ColorViewHolder>
    {
        COLOR;

        private ViewType() {}

        public HairDyeColorAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
        {
            // attachToRoot is false because the RecyclerView adds the row view itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_chooser_hair_dye, parent, false);
            return new HairDyeColorAdapter.ColorViewHolder(view);
        }
    }
}
