package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common;

import android.app.Activity;

import com.google.common.collect.ImmutableList;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PanelRecordStore;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PatternRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;

/**
 * Palette adapter holding one shared default item, which setPalettes places at position 0.
 */
public abstract class BaseColorAdapter<ITEM extends PaletteAdapter.ActivatedItem, VH extends PaletteAdapter.ColorHolder> extends PaletteAdapter<ITEM, VH> {


    public final ITEM defaultItem;

    public BaseColorAdapter(Activity activity, List<? extends SelectableAdapter.ViewHolderFactory<VH>> viewHolderFactories, boolean ancestorWrapContent) {
        super(activity, viewHolderFactories, ancestorWrapContent);

        // createItem runs inside the base constructor, before any subclass field initializers have
        // run.
        defaultItem = createItem(SkuUnit2.Palette.EMPTY);
    }

    public BaseColorAdapter(Activity activity, List<? extends SelectableAdapter.ViewHolderFactory<VH>> viewHolderFactories) {
        this(activity, viewHolderFactories, true);
    }

    @Override
    @Deprecated
    public void setPalettes(Iterable<SkuUnit2.Palette> palettes) {
        List<ITEM> items = toItems(palettes);
        // Relies on toItems returning a mutable list.
        items.add(0, this.defaultItem);
        replaceItems(items);
    }

    public void setPalettesWithoutDefault(Iterable<SkuUnit2.Palette> palettes) {
        replaceItems(toItems(palettes));
    }

    /**
     * The patterns offered with the selected palette. By default these are the SKU's own
     * patterns; adapters whose palettes carry patterns of their own override this.
     */
    public List<SkuUnit2.Pattern2> getPatterns(SkuUnit2 sku) {
        return sku.getPatterns();
    }

    public boolean isDefaultItem(ITEM item) {
        // Identity comparison, so only this exact instance counts as default.
        return defaultItem == item;
    }

    public boolean isDefaultPosition(int position) {
        // Returns false for -1 or an index past the end instead of throwing.
        return (position != -1) && (position < getListItemCount()) && isDefaultItem(getItem(position));
    }

    /** The position of the default item; -1 when the list has none. */
    public int getDefaultPosition() {
        for (int i = 0; i < getListItemCount(); i++) {
            if (isDefaultPosition(i)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isNonDefaultSelected() {
        final int selected = getFirstSelectedPosition();
        return (selected != -1) && !isDefaultPosition(selected);
    }

    /**
     * Returns -1 when the list is empty or holds only the default item.
     */
    public int firstNonDefaultPosition() {
        for (int i = 0; i < getListItemCount(); i++) {
            if (!isDefaultPosition(i)) {
                return i;
            }
        }

        return -1;
    }

    public boolean hasNoNonDefaultItems() {
        return firstNonDefaultPosition() < 0;
    }

    /** Whether the selected palette takes a pattern: a palette other than the default item is selected. */
    public boolean supportsPattern() {
        return isNonDefaultSelected();
    }

    /** Whether the row at the position is a palette the user made (PanelDataCenter.isUserPalette). */
    public boolean isCustomPalette(int position) {
        return isValidPosition(position) && PanelDataCenter.isUserPalette(getItem(position).getPalette().getPaletteGuid());
    }

    /**
     * Shows the sub palette rows of the palette of the GUID. Adapters without sub palette rows
     * have none to show.
     */
    public void showSubPalettes(String paletteGuid) {
    }

    /**
     * Patterns for the first non-default palette. Advanced units limit texture modes to ALL and
     * THREE_D, while others pass null. Returns an empty list when there is no non-default item,
     * and the unit's own patterns when the lookup finds none.
     */
    public List<SkuUnit2.Pattern2> getPatternsForSelection(SkuUnit2 skuUnit2) {
        int firstNonDefaultPosition = firstNonDefaultPosition();
        if (firstNonDefaultPosition == -1) {
            return Collections.emptyList();
        }

        List<SkuUnit2.Pattern2> customPatterns = new ArrayList<>();

        //get the palette
        SkuUnit2.Palette palette = getItem(firstNonDefaultPosition).getPalette();
        ImmutableList<YMKPrimitiveData.TextureSupportedMode> texMode = skuUnit2.isAdvanced() ? ImmutableList.of(YMKPrimitiveData.TextureSupportedMode.ALL, YMKPrimitiveData.TextureSupportedMode.THREE_D) : null;
        //get the patterns by this palette
        List<String> patternKeys = PanelRecordStore.getPatternKeys(YmkDatabase.getReadableDb(), palette.getPaletteGuid(), palette.getSkuItemGuid(), null, null, texMode);

        if (!CollectionUtils.isEmpty(patternKeys)) {
            for(String patternKey : patternKeys) {
                customPatterns.add(new SkuUnit2.Pattern2(skuUnit2.getType(), patternKey));
            }
        }

        return customPatterns.isEmpty() ? skuUnit2.getPatterns() : customPatterns;
    }
}
