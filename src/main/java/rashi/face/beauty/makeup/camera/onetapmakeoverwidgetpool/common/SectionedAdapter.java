/*
 * Base adapter for palette items, built on EditingSessionAdapter. Each SectionedItem wraps one
 * SkuUnit2.Palette and hands its data to the ItemData constructor. The adapter finds an item's
 * position by palette colors or by GUID. Unless turned off in the constructor, each bind resolves
 * the palette name off the main thread and sets it as the holder's content description. Items also
 * keep their own copy of a selected color list, which follows the palette when its colors change.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.pf.common.rx.RxConsumers;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.LocalizedString;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Single;

import java.util.AbstractList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;

public abstract class SectionedAdapter<ITEM extends SectionedAdapter.SectionedItem, VH extends SectionedAdapter.SectionedViewHolder> extends EditingSessionAdapter<ITEM, VH> {
    /**
     * Set once; the two-argument constructor passes true.
     */
    private final boolean loadAccessibilityLabels;

    public SectionedAdapter(final Activity activity, final List<? extends ViewHolderFactory<VH>> factories) {
        this(activity, factories, true);
    }

    public SectionedAdapter(final Activity activity, final List<? extends ViewHolderFactory<VH>> factories, final boolean loadAccessibilityLabels) {
        super(activity, factories);
        this.loadAccessibilityLabels = loadAccessibilityLabels;
    }

    @Override
    public int positionOf(final SkuUnit2.ItemHolder<?> productModel) {
        // productModel must be a Palette, otherwise the cast throws ClassCastException.
        return positionOfPalette((SkuUnit2.Palette) productModel);
    }

    public final int positionOfPalette(final SkuUnit2.Palette palette) {
        // A live, read-only view of the items as palettes with nothing copied; every item must be
        // a SectionedItem whose product model is a Palette.
        return SkuUnit2.indexOfPaletteColors(new AbstractList<SkuUnit2.Palette>() {
            @Override
            public SkuUnit2.Palette get(int i) {
                return (SkuUnit2.Palette) ((SectionedItem) getItem(i)).getProductModel();
            }

            @Override
            public int size() {
                return getListItemCount();
            }
        }, palette);
    }

    /** The position of the item whose palette has the GUID, or -1. */
    public int indexOfPalette(final String paletteGuid) {
        // Linear scan that returns the first match; TextUtils.equals counts two nulls as equal.
        for (int i = 0; i < getListItemCount(); i++) {
            if (TextUtils.equals(((SectionedItem) getItem(i)).getProductModel().getGuid(), paletteGuid)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        super.onBindViewHolder(holder, position);

        // The accessibility label is resolved off the main thread, then applied on it
        if (loadAccessibilityLabels) {
            final SkuUnit2.Palette palette = ((SectionedItem) getItem(position)).getPalette();
            Single.fromCallable((Callable<String>) () -> getAccessibilityLabel(palette))
                    .subscribeOn(YmkDatabase.scheduler)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(RxConsumers.of(accessibilityLabel -> {
                        // The holder may have been rebound to another position while the label
                        // loaded, so a stale label is dropped.
                        if (holder.getAdapterPosition() == position) {
                            announceAccessibility(holder, accessibilityLabel);
                        }
                    }));
        }
    }

    private static String getAccessibilityLabel(SkuUnit2.Palette palette) throws Exception {
        // The beauty mode comes from the palette's SKU type and, together with the palette, is
        // used to look up the name.
        BeautyMode beautyMode = BeautyMode.valueOfSkuType(palette.getSku().getType());
        return ConsultationModeUnit.getPaletteName(beautyMode, palette);
    }

    private static void announceAccessibility(SectionedViewHolder holder, String labelText) throws Exception {
        // A null or empty label leaves the description unchanged; otherwise the button text is
        // appended with no separator in between.
        if (!TextUtils.isEmpty(labelText)) {
            String buttonText = Globals.getAppContext().getString(R.string.accessibility_button);
            holder.setContentDescription(labelText + buttonText);
        }
    }

    public void deselect(String styleName) {
        // indexOfSku returns -1 when no item matches, and then nothing is deselected.
        final int pos = indexOfSku(styleName);
        if (pos != -1) {
            ((EditingSessionAdapter.ItemData) getItem(pos)).deselect();
        }
    }


    public static class SectionedViewHolder extends EditingSessionAdapter.ItemViewHolder {
        public SectionedViewHolder(View itemView) {
            // hasOptionsItem defaults to true.
            this(itemView, true);
        }

        public SectionedViewHolder(View itemView, boolean hasOptionsItem) {
            super(itemView, hasOptionsItem);
        }
    }

    public static class SectionedItem extends EditingSessionAdapter.ItemData {
        private List<YMKPrimitiveData.ColorData> colors;
        private final SkuUnit2.Palette palette;

        public SectionedItem(SkuUnit2.Palette palette) {
            // A null palette name gives an empty LocalizedString, so the item is never built with
            // a null name. The label is the palette's GUID (the name the live registry keeps).
            super(palette.getData().getId(),
                    localized(palette.getData().getName()),
                    palette.getData().getGuid(),
                    palette.getData().getSourceType(),
                    palette.getData().isChecked(), palette.getMode());

            this.palette = palette;
        }

        public SectionedItem() {
            // Uses the superclass no-arg constructor with Palette.NONE, so the palette-backed
            // getters read NONE's data.
            this.palette = SkuUnit2.Palette.NONE;
        }

        /**
         * Read live from the palette data, not from fields stored by the superclass.
         */
        public final int getColorCount() {
            return palette.getData().getColorCount();
        }

        public final String getLabel() {
            return palette.getData().getGuid();
        }

        /** The palette's plain name as the item's (default) localized name. */
        private static LocalizedString localized(String name) {
            final LocalizedString localized = new LocalizedString();
            localized.setDefault(name);
            return localized;
        }

        /**
         * Null until setColors has been called.
         */
        public List<YMKPrimitiveData.ColorData> getColors() {
            return colors;
        }

        public final void setColors(List<YMKPrimitiveData.ColorData> colors) {
            // Copies into a new list, so later changes to the caller's list do not reach this
            // item; a null argument makes addAll throw NullPointerException.
            this.colors = new LinkedList<YMKPrimitiveData.ColorData>();
            this.colors.addAll(colors);
        }

        public List<YMKPrimitiveData.ColorData> getPanelColors() {
            // Wrapped read-only, so callers cannot change the list PanelDataCenter returns.
            return Collections.unmodifiableList(PanelDataCenter.getColors(palette.getData()));
        }

        public Single<List<YMKPrimitiveData.ColorData>> getPanelColorsAsync() {
            return PanelDataCenter.getColorsAsync(palette.getData());
        }

        public final void updateColors(List<YMKPrimitiveData.ColorData> newColors) {
            // Read before the palette is overwritten, so the comparison below uses the previous
            // colors.
            List<YMKPrimitiveData.ColorData> oldSelectedColors = palette.getData().getColors();
            List<YMKPrimitiveData.ColorData> colors = getColors();
            palette.getData().setColors(newColors);
            // Item colors follow only when they were a non-empty, in-order copy of the palette's:
            // item [A,B], palette [A,B], new [C] leaves both as [C]; item [A] keeps [A].
            if (!CollectionUtils.isEmpty(oldSelectedColors) && !CollectionUtils.isEmpty(colors) && oldSelectedColors.equals(colors)) {
                setColors(newColors);
            }
        }

        public final SkuUnit2.Palette getPalette() {
            return palette;
        }

        @Override
        public SkuUnit2.ItemHolder<?> getProductModel() {
            return getPalette();
        }

        @Override
        public final void deselect() {
            super.deselect();
            // Clears the look flag for this SKU synchronously, after the superclass deselect.
            PanelDataCenter.updateLookFlagSync(getSkuKey(), false);
        }


    }
}
