package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.hairdye;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Completable;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.HairDyeCache;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.VenusHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;

/**
 * Palette list whose rows are either an "original" entry with no colors or a color entry showing
 * the palette's first color.
 */
public class HairDyePaletteAdapter extends PaletteAdapter<PaletteAdapter.ActivatedItem, HairDyePaletteAdapter.PaletteViewHolder>
{
    HairDyePaletteAdapter(Activity paramActivity)
    {
        super(paramActivity, Arrays.asList(ViewType.values()));
    }

    @Override
    @SuppressLint({"CheckResult"})
    public void setPalettes(Iterable<SkuUnit2.Palette> paramIterable)
    {
        super.setPalettes(paramIterable);
        // Redraws once the palettes are prepared; errors are only logged.
        syncPaletteColors(paramIterable).subscribe(this::notifyDataSetChanged, LogErrorConsumer.INSTANCE);
    }

    public static Completable syncPaletteColors(Iterable<SkuUnit2.Palette> paramIterable)
    {
        // Palette ids are collected in iteration order, so the iterable is walked once here and
        // once in super.setPalettes.
        ArrayList localArrayList = new ArrayList();
        Iterator localIterator = paramIterable.iterator();
        while (localIterator.hasNext())
        {
            SkuUnit2.Palette localPalette = (SkuUnit2.Palette)localIterator.next();
            localArrayList.add(localPalette.getPaletteId());
        }
        VenusHelper localVenusHelper = VenusHelper.getInstance();
        return localVenusHelper.prepareHairDyePalettes(localArrayList).observeOn(AndroidSchedulers.mainThread()).ignoreElement();
    }

    @Override
    public int getItemViewType(int paramInt)
    {
        // The returned ordinal must match the order of ViewType.values() handed to the superclass.
        boolean bool = isOriginalFeature(((ActivatedItem)getItem(paramInt)).getPalette());
        HairDyePaletteAdapter.ViewType localViewType;
        if (bool) {
            localViewType = HairDyePaletteAdapter.ViewType.ORIGINAL;
        } else {
            localViewType = HairDyePaletteAdapter.ViewType.COLOR;
        }
        return localViewType.ordinal();
    }

    static boolean isOriginalFeature(SkuUnit2.Palette paramPalette)
    {
        List<YMKPrimitiveData.ColorData> localList = paramPalette.getColors();
        // A null or empty color list both count as the original feature.
        return localList == null || localList.isEmpty();
    }

    @Override
    public void onBindViewHolder(HairDyePaletteAdapter.PaletteViewHolder paramPaletteViewHolder, int paramInt)
    {
        super.onBindViewHolder(paramPaletteViewHolder, paramInt);
        ActivatedItem localActivatedItem = (ActivatedItem)getItem(paramInt);
        paramPaletteViewHolder.bind(this, localActivatedItem);
    }

    @Override
    public ActivatedItem createItem(SkuUnit2.Palette paramPalette)
    {
        return new ActivatedItem(paramPalette);
    }

    static class PaletteViewHolder
            extends PaletteAdapter.ColorHolder
    {
        public PaletteViewHolder(View paramView)
        {
            super(paramView);
        }

        /**
         * The base bind does nothing, which is all NoneViewHolder needs.
         */
        void bind(HairDyePaletteAdapter paramHairDyePaletteAdapter, ActivatedItem paramActivatedItem) {}

        private static class ColorViewHolder
                extends HairDyePaletteAdapter.PaletteViewHolder
        {
            final ImageView colorTexture;

            public ColorViewHolder(View paramView)
            {
                super(paramView);
                colorTexture = ((ImageView)paramView.findViewById(R.id.colorItemColorTexture));
            }

            @Override
            void bind(HairDyePaletteAdapter paramHairDyePaletteAdapter, ActivatedItem paramActivatedItem)
            {
                colorTexture.setImageBitmap(null);
                // Only COLOR rows get this holder, and those always have a non-empty color list.
                if (!paramActivatedItem.getPalette().getColors().isEmpty())
                {
                    // Only the first color's thumbnail stands for the whole palette.
                    YMKPrimitiveData.ColorData localColorData = (YMKPrimitiveData.ColorData)paramActivatedItem.getPalette().getColors().get(0);
                    Glide.with(paramHairDyePaletteAdapter.getActivity())
                            .load(HairDyeCache.findThumb(localColorData.getThumbKey(), localColorData.getThumbParam()))
                            .transition(new DrawableTransitionOptions().crossFade()).into(colorTexture);
                }
            }
        }

        private static class NoneViewHolder
                extends HairDyePaletteAdapter.PaletteViewHolder
        {
            public NoneViewHolder(View paramView)
            {
                super(paramView);
            }
        }
    }

    static enum ViewType
            implements SelectableAdapter.ViewHolderFactory<HairDyePaletteAdapter.PaletteViewHolder>
    {
        ORIGINAL,
        COLOR;

        private ViewType() {}

        public HairDyePaletteAdapter.PaletteViewHolder createViewHolder(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup)
        {
            // ORIGINAL rows get the "none" layout; every other type gets the color layout.
            if (this == ORIGINAL) {
                return inflateNoneHolder(paramLayoutInflater, paramViewGroup);
            }
            return inflateColorHolder(paramLayoutInflater, paramViewGroup);
        }

        protected HairDyePaletteAdapter.PaletteViewHolder inflateNoneHolder(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup)
        {
            View localView = paramLayoutInflater.inflate(R.layout.item_color_feature_none, paramViewGroup, false);
            return new HairDyePaletteAdapter.PaletteViewHolder.NoneViewHolder(localView);
        }

        protected HairDyePaletteAdapter.PaletteViewHolder inflateColorHolder(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup)
        {
            View localView = paramLayoutInflater.inflate(R.layout.item_color_hair_dye, paramViewGroup, false);
            return new HairDyePaletteAdapter.PaletteViewHolder.ColorViewHolder(localView);
        }
    }
}
