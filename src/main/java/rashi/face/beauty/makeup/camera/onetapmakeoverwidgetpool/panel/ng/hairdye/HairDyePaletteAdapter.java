/*
 * Shows hair-dye palettes as two kinds of row. A palette with no colours is drawn with a plain
 * "none" layout, and any other palette shows the thumbnail of its first colour. getItemViewType
 * picks the row kind and the ViewType enum creates the matching holder, so a colour holder is only
 * bound to palettes that have colours. setPalettes hands the palettes to PaletteAdapter, starts
 * VenusHelper preparation of their ids, and rebinds all rows on the main thread once that
 * completes.
 */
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

public class HairDyePaletteAdapter extends PaletteAdapter<PaletteAdapter.ActivatedItem, HairDyePaletteAdapter.PaletteViewHolder>
{
    HairDyePaletteAdapter(Activity activity)
    {
        super(activity, Arrays.asList(ViewType.values()));
    }

    @Override
    @SuppressLint({"CheckResult"})
    public void setPalettes(Iterable<SkuUnit2.Palette> palettes)
    {
        // The list is shown first. Preparation runs afterwards and only refreshes rows, with any
        // failure logged.
        super.setPalettes(palettes);
        syncPaletteColors(palettes).subscribe(this::notifyDataSetChanged, LogErrorConsumer.INSTANCE);
    }

    /**
     * Static, so it needs no adapter instance. Completion arrives on the main thread, and
     * ignoreElement discards VenusHelper's result value.
     */
    public static Completable syncPaletteColors(Iterable<SkuUnit2.Palette> palettes)
    {
        // Palette ids are collected in iteration order, so the iterable is walked once here and
        // once in super.setPalettes.
        ArrayList paletteIds = new ArrayList();
        Iterator iterator = palettes.iterator();
        while (iterator.hasNext())
        {
            SkuUnit2.Palette palette = (SkuUnit2.Palette)iterator.next();
            paletteIds.add(palette.getPaletteId());
        }
        VenusHelper venusHelper = VenusHelper.getInstance();
        return venusHelper.prepareHairDyePalettes(paletteIds).observeOn(AndroidSchedulers.mainThread()).ignoreElement();
    }

    @Override
    public int getItemViewType(int position)
    {
        // Example: a palette whose getColors is null or empty maps to ORIGINAL, ordinal 0, and one
        // with two colours maps to COLOR, ordinal 1. Reordering the enum constants changes these
        // numbers.
        boolean original = isOriginalFeature(getItem(position).getPalette());
        HairDyePaletteAdapter.ViewType viewType;
        if (original) {
            viewType = HairDyePaletteAdapter.ViewType.ORIGINAL;
        } else {
            viewType = HairDyePaletteAdapter.ViewType.COLOR;
        }
        return viewType.ordinal();
    }

    static boolean isOriginalFeature(SkuUnit2.Palette palette)
    {
        // A null colour list and an empty one both count as the original, uncoloured feature.
        List<YMKPrimitiveData.ColorData> colors = palette.getColors();
        return colors == null || colors.isEmpty();
    }

    @Override
    public void onBindViewHolder(HairDyePaletteAdapter.PaletteViewHolder holder, int position)
    {
        super.onBindViewHolder(holder, position);
        ActivatedItem item = getItem(position);
        // Dispatches to the holder subclass. NoneViewHolder keeps the empty base bind, so original
        // rows show only their layout.
        holder.bind(this, item);
    }

    @Override
    public ActivatedItem createItem(SkuUnit2.Palette palette)
    {
        // Factory that PaletteAdapter uses to wrap each palette. It adds no extra state.
        return new ActivatedItem(palette);
    }

    static class PaletteViewHolder
            extends PaletteAdapter.ColorHolder
    {
        public PaletteViewHolder(View view)
        {
            super(view);
        }

        /**
         * No-op default, overridden only by ColorViewHolder.
         */
        void bind(HairDyePaletteAdapter adapter, ActivatedItem item) {}

        private static class ColorViewHolder
                extends HairDyePaletteAdapter.PaletteViewHolder
        {
            final ImageView colorTexture;

            public ColorViewHolder(View view)
            {
                super(view);
                colorTexture = view.findViewById(R.id.colorItemColorTexture);
            }

            @Override
            void bind(HairDyePaletteAdapter adapter, ActivatedItem item)
            {
                // The old image is cleared first so a recycled row does not briefly show another
                // palette's thumbnail.
                colorTexture.setImageBitmap(null);
                // Only the first colour is used, so a palette with colours A, B and C shows A's
                // thumbnail. getColors is non-null here because null lists are routed to ORIGINAL.
                // The isEmpty check guards the get(0) call.
                if (!item.getPalette().getColors().isEmpty())
                {
                    YMKPrimitiveData.ColorData colorData = (YMKPrimitiveData.ColorData)item.getPalette().getColors().get(0);
                    Glide.with(adapter.getActivity())
                            .load(HairDyeCache.findThumb(colorData.getThumbKey(), colorData.getThumbParam()))
                            .transition(new DrawableTransitionOptions().crossFade()).into(colorTexture);
                }
            }
        }

        private static class NoneViewHolder
                extends HairDyePaletteAdapter.PaletteViewHolder
        {
            public NoneViewHolder(View view)
            {
                super(view);
            }
        }
    }

    static enum ViewType
            implements SelectableAdapter.ViewHolderFactory<HairDyePaletteAdapter.PaletteViewHolder>
    {
        ORIGINAL,
        COLOR;

        private ViewType() {}

        public HairDyePaletteAdapter.PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
        {
            // ORIGINAL gets the none layout, and every other constant gets the hair-dye colour
            // layout.
            if (this == ORIGINAL) {
                return inflateNoneHolder(inflater, parent);
            }
            return inflateColorHolder(inflater, parent);
        }

        protected HairDyePaletteAdapter.PaletteViewHolder inflateNoneHolder(LayoutInflater inflater, ViewGroup parent)
        {
            // attachToRoot is false because the RecyclerView adds the row view itself.
            View view = inflater.inflate(R.layout.item_color_feature_none, parent, false);
            return new HairDyePaletteAdapter.PaletteViewHolder.NoneViewHolder(view);
        }

        protected HairDyePaletteAdapter.PaletteViewHolder inflateColorHolder(LayoutInflater inflater, ViewGroup parent)
        {
            View view = inflater.inflate(R.layout.item_color_hair_dye, parent, false);
            return new HairDyePaletteAdapter.PaletteViewHolder.ColorViewHolder(view);
        }
    }
}
