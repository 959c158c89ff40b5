/*
 * Adapters for the palette lists in consultation mode, with a leading "none" entry followed by
 * colour entries. The base class marks the selected row when it binds a holder and gives the
 * default position a spoken "turn off" description built from the feature mode. Each subclass
 * supplies a ViewType enum whose constants inflate the row layouts, and getItemViewType returns
 * those constants' ordinals. The lipstick subclass also draws texture masks from database lookups
 * and a params cache. The hair subclass rebuilds its item list, syncs colours asynchronously and
 * loads thumbnails with Glide.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode;

import com.pf.common.PfCommon;
import android.app.Activity;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Arrays;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PanelRecordStore;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PatternRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.AssetImageLoader;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.HairDyeCache;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.AccessibilityUtils;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BaseColorAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.hairdye.HairDyePaletteAdapter;

/**
 * Holds the feature mode only to build the accessibility text of the default entry; the subclasses
 * decide layouts and extra binding.
 */
class MultiBrandPaletteAdapter extends BaseColorAdapter<PaletteAdapter.ActivatedItem, PaletteAdapter.ColorHolder> {

    private final SkuBeautyMode.FeatureMode featureMode;

    /**
     * Subclasses pass their factories as Arrays.asList(ViewType.values()), so each constant's
     * ordinal, which getItemViewType returns, equals its index in this list.
     */
    private MultiBrandPaletteAdapter(Activity activity, List<? extends SelectableAdapter.ViewHolderFactory<PaletteAdapter.ColorHolder>> viewHolderFactories, SkuBeautyMode.FeatureMode featureMode) {
        super(activity, viewHolderFactories);
        this.featureMode = featureMode;
    }

    @Override
    protected PaletteAdapter.ActivatedItem createItem(SkuUnit2.Palette palette) {
        return new PaletteAdapter.ActivatedItem(palette);
    }

    @Override
    public void onBindViewHolder(PaletteAdapter.ColorHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        holder.itemView.setSelected(position == getSelectedPosition());

        if (isDefaultPosition(position)) {
            Resources resources = PfCommon.getContext().getResources();
            holder.itemView.setContentDescription(resources.getString(R.string.accessibility_turn_off) + AccessibilityUtils.getFeatureDescription(featureMode) + resources.getString(R.string.accessibility_button));
        }
    }

    /**
     * Uses the "ex" row layouts unless the luxury page is present.
     */
    static class MultiBrandPaletteExAdapter extends MultiBrandPaletteAdapter {

        /**
         * hasLuxuryPage() is checked each time a holder is created, so a holder made while it
         * returns true gets the accessibility layout.
         */
        enum ViewType implements SelectableAdapter.ViewHolderFactory<PaletteAdapter.ColorHolder> {
            NONE {
                @Override
                public PaletteAdapter.ColorHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new PaletteAdapter.ColorHolder(inflater.inflate(ConsultationModeUnit.hasLuxuryPage() ? R.layout.item_color_none_accessibility : R.layout.item_color_none_ex, parent, false));
                }
            },
            COLOR {
                @Override
                public PaletteAdapter.ColorHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new PaletteAdapter.ColorHolder(inflater.inflate(ConsultationModeUnit.hasLuxuryPage() ? R.layout.consultation_camera_item_accessibility_color : R.layout.item_color_ex, parent, false));
                }
            }
        }

        MultiBrandPaletteExAdapter(Activity activity, SkuBeautyMode.FeatureMode featureMode) {
            super(activity, Arrays.asList(ViewType.values()), featureMode);
        }

        @Override
        public int getItemViewType(int position) {
            // The default position maps to NONE (ordinal 0); every other position maps to COLOR
            // (ordinal 1).
            return (isDefaultPosition(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
        }

        /** True for a position that holds a colour that can be picked (not the none entry). */
        boolean isSelectable(int position) {
            return isValidPosition(position) && !isDefaultPosition(position);
        }
    }

    /**
     * Lipstick rows that add a texture mask, tinted and glossed when the pattern is textured, on
     * top of the gradient.
     */
    static class LipstickPaletteAdapter extends MultiBrandPaletteExAdapter {

        final AssetImageLoader imageLoader;

        /**
         * Keyed by palette GUID and filled on first use through loadRecord; no size limit or
         * expiry is set, so entries stay for the adapter's lifetime.
         */
        private final LoadingCache<String, PatternRecord.MakeupParams> colorCache = CacheBuilder.newBuilder().build(CacheLoader.from(LipstickPaletteAdapter::loadRecord));

        LipstickPaletteAdapter(Activity activity) {
            super(activity, SkuBeautyMode.FeatureMode.LIPSTICK);
            imageLoader = AssetImageLoader.getManager(activity);
        }

        /**
         * Looks the GUID up under the holographic lipstick type, whatever pattern the palette
         * actually uses.
         */
        private static PatternRecord.MakeupParams loadRecord(String colorGuid) {
            return PanelDataCenter.getMakeupParams(YMKPrimitiveData.LipstickType.HOLOGRAPHIC.getValue(), colorGuid);
        }

        @Override
        public void onBindViewHolder(PaletteAdapter.ColorHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            holder.bindGradient(getItem(position).getPalette());
            SQLiteDatabase database = YmkDatabase.getReadableDb();
            List<String> guidIds = PanelRecordStore.getPatternGuids(database, getItem(position).getPalette().getGuid(), null);
            String recordGuid = CollectionUtils.isEmpty(guidIds) ? "" : guidIds.get(0);

            final String colorId = !TextUtils.isEmpty(recordGuid) ? YMKPrimitiveData.LipstickType.of(recordGuid).getTexturePath() : null;
            final BitmapDrawable colorBmp = !TextUtils.isEmpty(colorId) ? imageLoader.getDrawable(colorId) : null;

            // The tinted mask needs both a textured pattern and a loaded bitmap; otherwise the
            // plain mask, or null, is set.
            if (YMKPrimitiveData.isTextured(recordGuid) && colorBmp != null) {
                PatternRecord.MakeupParams colorParams = getMakeupParams(getItem(position).getPalette().getGuid(), colorCache);
                // A reference comparison against the EMPTY sentinel that getMakeupParams returns
                // on failure, in which case the default shimmer colour is used.
                int shimmerColor = (colorParams != PatternRecord.EMPTY) ? colorParams.parseShimmerColor() : YMKPrimitiveData.DEFAULT_SHIMMER_COLOR;
                holder.setMaskBitmapTinted(colorBmp.getBitmap(), shimmerColor);

                // The overlay texture comes from the image loader tied to the row's view; a
                // missing drawable clears the gloss layer.
                final BitmapDrawable sparkleBmp = AssetImageLoader.getManagerForView(holder.itemView).getDrawable(YMKPrimitiveData.getOverlayTexture());
                holder.setGlossBitmap(sparkleBmp != null ? sparkleBmp.getBitmap() : null);
            } else {
                holder.setMaskBitmap(colorBmp != null ? colorBmp.getBitmap() : null);
            }
        }

        /**
         * Any Throwable from the cache lookup is caught and turned into EMPTY, so binding never
         * fails here. This includes a loader that returns null, which Guava's LoadingCache rejects
         * with an exception.
         */
        private static PatternRecord.MakeupParams getMakeupParams(String guid, LoadingCache<String, PatternRecord.MakeupParams> cache) {
            try {
                return cache.get(guid);
            } catch (Throwable e) {
                return PatternRecord.EMPTY;
            }
        }
    }

    /**
     * Hair dye rows with a texture thumbnail per colour, fixed to the HAIR_DYE feature mode.
     */
    static class LiveHairPaletteAdapter extends MultiBrandPaletteAdapter {

        /**
         * Both constants return LiveHairHolder subclasses, which the cast in onBindViewHolder
         * relies on.
         */
        enum ViewType implements SelectableAdapter.ViewHolderFactory<PaletteAdapter.ColorHolder> {
            NONE {
                @Override
                public LiveHairPaletteAdapter.LiveHairHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new LiveHairHolder.NoneHolder(inflater.inflate(ConsultationModeUnit.hasLuxuryPage() ? R.layout.item_color_none_accessibility : R.layout.item_color_none, parent, false));
                }
            },
            COLOR {
                @Override
                public LiveHairPaletteAdapter.LiveHairHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new LiveHairHolder.LiveHairColorHolder(inflater.inflate(ConsultationModeUnit.hasLuxuryPage() ? R.layout.consultation_camera_item_accessibility_color : R.layout.consultation_camera_hair_dye_item_color, parent, false));
                }
            }
        }

        LiveHairPaletteAdapter(Activity activity) {
            super(activity, Arrays.asList(ViewType.values()), SkuBeautyMode.FeatureMode.HAIR_DYE);
        }

        @Override
        public void setPalettes(Iterable<SkuUnit2.Palette> tag) {
            // set(0, ...) needs toItems to return at least one item; on an empty list it throws
            // IndexOutOfBoundsException. The item built from the first palette is thrown away in
            // favour of defaultItem.
            List<PaletteAdapter.ActivatedItem> items = toItems(tag);
            // The first position always holds the "none" entry.
            items.set(0, defaultItem);
            replaceItems(items);
            // Palette colors are synced asynchronously after the list is shown;
            // the list is rebound when they arrive, and errors are only logged.
            HairDyePaletteAdapter.syncPaletteColors(tag).subscribe(this::notifyDataSetChanged, LogErrorConsumer.INSTANCE);
        }

        @Override
        public int getItemViewType(int position) {
            // Same mapping as the other adapters: NONE (0) for the default position and COLOR (1)
            // for the rest.
            return isDefaultPosition(position) ? ViewType.NONE.ordinal() : MultiBrandPaletteAdapter.LiveHairPaletteAdapter.ViewType.COLOR.ordinal();
        }

        @Override
        public void onBindViewHolder(PaletteAdapter.ColorHolder holder, int position) {
            // The base bind sets selection and the description first, then the holder draws its
            // thumbnail.
            super.onBindViewHolder(holder, position);
            ((LiveHairHolder) holder).bind(this, getItem(position));
        }

        /**
         * The base bind does nothing, so rows created by NONE get no extra drawing.
         */
        static class LiveHairHolder extends PaletteAdapter.ColorHolder {

            public LiveHairHolder(View itemView) {
                super(itemView);
            }

            void bind(MultiBrandPaletteAdapter adapter, PaletteAdapter.ActivatedItem item) {
            }

            private static class LiveHairColorHolder extends LiveHairHolder {

                final ImageView colorTexture;

                public LiveHairColorHolder(View itemView) {
                    super(itemView);
                    colorTexture = itemView.findViewById(R.id.colorItemColorTexture);
                }

                @Override
                void bind(MultiBrandPaletteAdapter adapter, PaletteAdapter.ActivatedItem activatedItem) {
                    colorTexture.setImageBitmap(null);
                    if (activatedItem.getPalette().getColors().isEmpty())
                        return;

                    YMKPrimitiveData.ColorData color = activatedItem.getPalette().getColors().get(0);
                    String path = HairDyeCache.findThumb(color.getColorCode(), color.getTextureCode());
                    Glide.with(adapter.getActivity()).load(path).transition(new DrawableTransitionOptions().crossFade()).into(colorTexture);
                }
            }

            /**
             * Used for the NONE row and keeps the base no-op bind.
             */
            private static class NoneHolder extends LiveHairHolder {
                public NoneHolder(View itemView) {
                    super(itemView);
                }
            }
        }
    }

    /**
     * Rows for a caller-given feature mode, using the consultation camera layouts unless the
     * luxury page is present.
     */
    protected static class LivePaletteAdapter extends MultiBrandPaletteAdapter {

        enum ViewType implements SelectableAdapter.ViewHolderFactory<PaletteAdapter.ColorHolder> {
            NONE {
                @Override
                public PaletteAdapter.ColorHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new PaletteAdapter.ColorHolder(inflater.inflate(ConsultationModeUnit.hasLuxuryPage() ? R.layout.item_color_none_accessibility : R.layout.item_color_none, parent, false));
                }
            },
            COLOR {
                @Override
                public PaletteAdapter.ColorHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new PaletteAdapter.ColorHolder(inflater.inflate(ConsultationModeUnit.hasLuxuryPage() ? R.layout.consultation_camera_item_accessibility_color : R.layout.consultation_camera_item_color, parent, false));
                }
            }
        }

        public LivePaletteAdapter(Activity activity, SkuBeautyMode.FeatureMode featureMode) {
            super(activity, Arrays.asList(ViewType.values()), featureMode);
        }

        @Override
        public int getItemViewType(int position) {
            return (isDefaultPosition(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
        }

        /** True for a position that holds a colour (not the none entry, not past the list). */
        boolean isColorPosition(int position) {
            return isValidPosition(position) && !isDefaultPosition(position);
        }
    }

    /**
     * The shade finder's foundation shades. Its view types are LivePaletteAdapter's, under the
     * names the shade finder panel asks for.
     */
    static class ShadeFinderPaletteAdapter extends LivePaletteAdapter {

        /**
         * Inside this class the name ViewType now means this bare enum, which has no factories.
         * The inherited getItemViewType still returns LivePaletteAdapter.ViewType ordinals. The
         * constants are declared in the same order, so NONE is 0 and COLOR is 1 in both.
         */
        enum ViewType {
            NONE,
            COLOR
        }

        /**
         * Fixed to SKIN_TONE, so the default entry's spoken description uses the skin tone feature
         * text.
         */
        ShadeFinderPaletteAdapter(Activity activity) {
            super(activity, SkuBeautyMode.FeatureMode.SKIN_TONE);
        }
    }
}
