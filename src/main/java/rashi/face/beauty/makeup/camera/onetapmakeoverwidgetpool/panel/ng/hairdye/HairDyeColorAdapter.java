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

/**
 * Lists hair dye colors with one view type. Colors from addColors are kept in pendingItems so
 * removePendingColors can take out exactly those again.
 */
final class HairDyeColorAdapter extends SectionedAdapter<HairDyeColorAdapter.HairDyeColorItem, HairDyeColorAdapter.ColorViewHolder>
{
    private final Bitmap primaryBitmap;
    private final Bitmap secondaryBitmap;
    private List<HairDyeColorItem> colorItems = new ArrayList();
    private Collection<HairDyeColorItem> pendingItems = new ArrayList();
    private Bitmap currentBitmap;

    HairDyeColorAdapter(Activity paramActivity, Drawable paramDrawable1, Drawable paramDrawable2)
    {
        super(paramActivity, Arrays.asList(ViewType.values()));
        // Both images are cut to circles once here; setInPreSelectedMode picks which one is
        // current.
        primaryBitmap = drawableToCircle(paramDrawable1);
        secondaryBitmap = drawableToCircle(paramDrawable2);
    }

    int indexOfColor(String paramInt)
    {
        // Linear scan over the adapter items. Returns the first match, or -1 when the id is
        // absent.
        int size = getItemCount();
        for (int i = 0; i < size; i++)
        {
            HairDyeColorAdapter.HairDyeColorItem localHairDyeColorItem = (HairDyeColorAdapter.HairDyeColorItem)getItem(i);
            if (localHairDyeColorItem.getColorId().equals(paramInt)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(HairDyeColorAdapter.ColorViewHolder paramColorViewHolder, int paramInt)
    {
        super.onBindViewHolder(paramColorViewHolder, paramInt);
        HairDyeColorAdapter.HairDyeColorItem localHairDyeColorItem = (HairDyeColorAdapter.HairDyeColorItem)getItem(paramInt);
        paramColorViewHolder.bind(this, localHairDyeColorItem);
    }

    @Override
    public int getItemViewType(int paramInt)
    {
        // Every row uses the single COLOR type, whatever the position.
        return ViewType.COLOR.ordinal();
    }

    /**
     * paramIterable is walked twice, here and in prepareColors, so it must be re-iterable.
     */
    public void setColors(Iterable<YMKPrimitiveData.ColorData> paramIterable)
    {
        List localList1 = new ArrayList();
        Iterator localIterator = paramIterable.iterator();
        while (localIterator.hasNext())
        {
            YMKPrimitiveData.ColorData localColorData = (YMKPrimitiveData.ColorData)localIterator.next();
            localList1.add(new HairDyeColorAdapter.HairDyeColorItem(localColorData));
        }
        colorItems = localList1;
        replaceItems(localList1);
        Log.d("HairDyeColorAdapter", "setColors, colorSize:" + localList1.size());
        // notifyChanged is passed as the completion callback, so the rows are redrawn once the
        // colors are prepared. Errors only go to LogErrorConsumer.
        prepareColors(paramIterable).subscribe(this::notifyDataSetChanged, LogErrorConsumer.INSTANCE);
    }

    void addColors(Collection<YMKPrimitiveData.ColorData> paramCollection)
    {
        // Empty input changes nothing.
        if (!CollectionUtils.isEmpty(paramCollection))
        {
            List localAddedItems = new ArrayList();
            Iterator localIterator = paramCollection.iterator();
            while (localIterator.hasNext())
            {
                YMKPrimitiveData.ColorData localColorData = (YMKPrimitiveData.ColorData)localIterator.next();
                // Ids that are already listed are skipped.
                if (indexOfColor(localColorData.getColorId()) < 0)
                {
                    HairDyeColorAdapter.HairDyeColorItem localHairDyeColorItem = new HairDyeColorAdapter.HairDyeColorItem(localColorData);
                    pendingItems.add(localHairDyeColorItem);
                    localAddedItems.add(localHairDyeColorItem);
                }
            }
            // colorItems is changed in place and then handed to updateItems again.
            List localList = colorItems;
            localList.addAll(localAddedItems);
            replaceItems(localList);
        }
    }

    void removePendingColors()
    {
        if (!CollectionUtils.isEmpty(pendingItems))
        {
            List localList = colorItems;
            // removeAll matches by equals, and HairDyeColorItem does not override it. Only the
            // same instances that addColors put in are removed.
            localList.removeAll(pendingItems);
            pendingItems.clear();
            replaceItems(localList);
        }
    }

    public void setInPreSelectedMode(boolean paramBoolean)
    {
        Bitmap localBitmap = primaryBitmap;
        if (paramBoolean) {
            localBitmap = secondaryBitmap;
        }
        currentBitmap = localBitmap;
        notifyDataSetChanged();
    }

    private static Completable prepareColors(Iterable<YMKPrimitiveData.ColorData> paramIterable)
    {
        return VenusHelper.getInstance().prepareHairDyeColors(paramIterable).observeOn(AndroidSchedulers.mainThread()).ignoreElement();
    }

    private static Bitmap drawableToCircle(Drawable paramDrawable)
    {
        return circularCrop(GraphicsUtils.toBitmap(paramDrawable));
    }

    private static Bitmap circularCrop(Bitmap paramBitmap)
    {
        // The output matches the input size, so a non-square input gives an ellipse. For example,
        // a 100x60 bitmap yields a 100x60 oval with transparent corners.
        Bitmap localBitmap = Bitmaps.create(paramBitmap.getWidth(), paramBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint localPaint = PaintUtils.newPaint();
        Canvas localCanvas = new Canvas();
        localCanvas.setBitmap(localBitmap);
        // Only the oval's alpha matters for SRC_IN, so any opaque color works; this is opaque
        // black.
        localPaint.setColor(Color.BLACK);
        RectF localRectF = new RectF(0.0F, 0.0F, paramBitmap.getWidth(), paramBitmap.getHeight());
        localCanvas.drawOval(localRectF, localPaint);
        // SRC_IN keeps source pixels only where the oval was drawn.
        localPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        localCanvas.drawBitmap(paramBitmap, 0.0F, 0.0F, localPaint);
        // Detaches the canvas from the result before returning it.
        localCanvas.setBitmap(null);
        return localBitmap;
    }

    static class ColorViewHolder extends SectionedAdapter.SectionedViewHolder
    {
        private final ImageView colorTexture;

        public ColorViewHolder(View paramView)
        {
            super(paramView);
            colorTexture = ((ImageView)paramView.findViewById(R.id.colorItemColorTexture));
        }

        void bind(HairDyeColorAdapter paramHairDyeColorAdapter, HairDyeColorAdapter.HairDyeColorItem paramHairDyeColorItem)
        {
            // Clears the old image so a recycled holder does not show the previous color while the
            // thumbnail loads.
            colorTexture.setImageBitmap(null);
            YMKPrimitiveData.ColorData localColorData = paramHairDyeColorItem.getColor();
            Glide.with(paramHairDyeColorAdapter.getActivity())
                    .load(HairDyeCache.findThumb(localColorData.getThumbKey(), localColorData.getThumbParam()))
                    .transition(new DrawableTransitionOptions().crossFade()).into(colorTexture);
        }
    }

    static class HairDyeColorItem
            extends SectionedAdapter.SectionedItem
    {
        private YMKPrimitiveData.ColorData colorData;

        public HairDyeColorItem(YMKPrimitiveData.ColorData paramColorData)
        {
            // Wraps a new ColorData built from the given one, not the caller's object itself.
            colorData = new YMKPrimitiveData.ColorData(paramColorData);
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

    static enum ViewType
            implements SelectableAdapter.ViewHolderFactory<HairDyeColorAdapter.ColorViewHolder>
    {
        COLOR;

        private ViewType() {}

        public HairDyeColorAdapter.ColorViewHolder createViewHolder(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup)
        {
            // The passed inflater is ignored; it inflates from the parent's context without
            // attaching, as a recycler item should be.
            View localView = LayoutInflater.from(paramViewGroup.getContext()).inflate(R.layout.item_color_chooser_hair_dye, paramViewGroup, false);
            return new HairDyeColorAdapter.ColorViewHolder(localView);
        }
    }
}
