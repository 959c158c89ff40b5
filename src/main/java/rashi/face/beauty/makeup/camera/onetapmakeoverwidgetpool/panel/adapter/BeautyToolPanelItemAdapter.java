/*
 * Builds the ordered pattern GUID lists that a makeup panel shows for one beauty mode, palette,
 * SKU and subtype list. The constructor fills three lists once through initItems: special, default
 * and deletable. initItems takes a SKU path when the SKU is neither free nor perfect, and a
 * built-in path otherwise; both can end in a shared fallback that loads the mode's DEFAULT
 * patterns. getPatternGuids joins the three lists and, for SKUs that are neither free nor perfect,
 * filters them by hidden items, account hold and the quick-launch selection. The customized flag
 * records whether a palette-specific branch ran during init.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.adapter;

import android.text.TextUtils;

import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PanelRecordStore;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.SkuTemplateUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.MakeupSkuHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPPreferences;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.PurchaseCheckTask;

@Deprecated
public final class BeautyToolPanelItemAdapter
{
    private final BeautyMode beautyMode;
    private final String paletteGuid;
    private final SkuMetadata sku;
    private final String skuGuid;
    private final List<Integer> subTypeIds;
    /**
     * Set to true only inside init paths: a non-original palette on the built-in path, a non-null
     * palette on the SKU path, or eye shadow with a palette in refreshDeletableItems. Nothing
     * resets it.
     */
    private boolean customized;
    /**
     * Filled only for EYE_BROW on the built-in path, from the eyebrow model names.
     */
    private final List<PanelItem> specialItems = new ArrayList<>();
    private final List<PanelItem> defaultItems = new ArrayList<>();
    /**
     * Rebuilt by refreshDeletableItems, which clears it first.
     */
    private final List<PanelItem> deletableItems = new ArrayList<>();

    /**
     * Keeps the GUID and enabled state read when the item is made, so later status changes to the
     * pattern are not seen here.
     */
    private static final class PanelItem
    {
        public final String guid;
        public final boolean enabled;

        public PanelItem(final YMKPrimitiveData.PatternData pattern)
        {
            guid = pattern.getGuid();
            enabled = pattern.getStatus().isEnabled();
        }
    }

    /**
     * @param subTypeIds SubType id list
     */
    public static
    @Deprecated
    BeautyToolPanelItemAdapter create(final BeautyMode mode, final SkuUnit2.Palette palette, final SkuMetadata sku, List<Integer> subTypeIds)
    {
        // A null palette gives a null palette GUID but an empty SKU GUID. A null GUID matches
        // neither ORIGINAL nor NULL_PALETTE in the equals checks in initItems and initItemsBySku,
        // so it takes the palette-specific branch in both.
        return new BeautyToolPanelItemAdapter(mode, (null != palette) ? palette.getPaletteGuid() : null, sku, null != palette ? palette.getSkuGuid() : "", subTypeIds);
    }

    private BeautyToolPanelItemAdapter(final BeautyMode mode,
                                       final String paletteGUID,
                                       final SkuMetadata sku,
                                       final String skuGUID,
                                       List<Integer> subTypeIds)
    {
        beautyMode = mode;
        paletteGuid = paletteGUID;
        this.sku = sku;
        skuGuid = skuGUID;
        this.subTypeIds = subTypeIds;

        Log.d("BeautyToolPanelItemAdapter", "[BeautyToolPanelItemAdapter] mBeautyMode={" + beautyMode + "}, mPaletteGUID='" + paletteGUID + "', mSku={" + this.sku + "}");
        // Any Throwable from initItems is only logged, so the object is still built and the three
        // lists keep whatever was added before the failure.
        try
        {
            initItems();
        }
        catch (final Throwable e)
        {
            Log.wtf("BeautyToolPanelItemAdapter", e.getMessage(), e);
        }
        Log.d("BeautyToolPanelItemAdapter", "[BeautyToolPanelItemAdapter] mSpecialItems={" + specialItems + "}");
        Log.d("BeautyToolPanelItemAdapter", "[BeautyToolPanelItemAdapter] mDefaultItems={" + defaultItems + "}");
        Log.d("BeautyToolPanelItemAdapter", "[BeautyToolPanelItemAdapter] mDeletableItems={" + deletableItems + "}");
    }

    /**
     * 获得全部Pattern Guid。包含Special、Default、Deletable。
     *
     * @param hasFilter 只保留启用的项
     */
    public List<String> getPatternGuids(boolean hasFilter)
    {
        final List<PanelItem> deletables = this.deletableItems;
        final List<PanelItem> defaults = this.defaultItems;

        final List<PanelItem> items = new ArrayList<>();
        // The order is special, then deletable, then default, so downloaded items come before the
        // mode's defaults in the returned list.
        items.addAll(specialItems);
        items.addAll(deletables);
        items.addAll(defaults);

        List<String> res = new ArrayList<>();
        for (final PanelItem item : items)
        {
            // With hasFilter false, disabled items are kept.
            if (hasFilter && !item.enabled)
            {
                continue;
            }

            res.add(item.guid);
        }

        // Free and perfect SKUs skip every filter below and get the joined list as built.
        if (SkuManager2.isFree(sku) || SkuManager2.isPerfect(sku))
        {
            return res;
        }
        else
        {
            List<String> res1;
            // Items hidden for this SKU are dropped first, then filterByPermission drops
            // collection items while the account is on hold.
            res1=filterByPermission(Lists.newArrayList(Collections2.filter(res, this::isNotBlocked)));

            //判断状态
            if ( QuickLaunchPreferenceHelper.QuickLaunchState.isEnabled() && !CollectionUtils.isEmpty(SkuManager2.getInstance().getSelectedItemGuids(sku.getType())) )
            {
                return Lists.newArrayList(Collections2.filter(res1, this::isInSkuPatterns));
            }

            return res1;

        }

    }

    private boolean isNotBlocked(String id)
    {
        // Uses the SKU object's own GUID, not the skuGuid field taken from the palette.
        return !SkuManager2.getInstance().isItemHidden(sku.getSkuGuid(), id);
    }

    private boolean isInSkuPatterns(String id)
    {
        // Asks SkuManager2 for the selected GUIDs again for each item tested.
        return SkuManager2.getInstance().getSelectedItemGuids(sku.getType()).contains(id);
    }


    /**
     * Returns only the default items, with no enabled check and none of the filters used in
     * getPatternGuids.
     */
    public List<String> getDefaultGuids()
    {
        List<String> defaults = new ArrayList<>();
        for (final PanelItem item : defaultItems)
        {
            defaults.add(item.guid);
        }
        return defaults;
    }

    private List<String> filterByPermission(List<String> patternGuids)
    {
        // When the account is not on hold, the same list passed in is returned.
        if (!IAPPreferences.isAccountOnHold())
        {
            return patternGuids;
        }
        else
        {
            return Lists.newArrayList(Collections2.filter(patternGuids, BeautyToolPanelItemAdapter::isNotHidden));
        }
    }

    private static boolean isNotHidden(String patternGuid)
    {
        // A pattern counts as hidden when it is among the category items of the purchase check
        // task's collection.
        return !PurchaseCheckTask.INSTANCE.getCollectionItemGuid().categoryItems.contains(patternGuid);
    }

    /**
     * Collects downloaded patterns as deletable items. For eye shadow with a palette, it leaves
     * out GUIDs already in defaultItems, so defaultItems must be filled before the call, as the
     * built-in path in initItems does.
     */
    private void refreshDeletableItems(final BeautyMode mode, final String paletteGUID)
    {
        List<String> patternGuids;
        // Clearing first means a repeated call replaces the list instead of adding duplicates.
        deletableItems.clear();
        if ((null != paletteGUID) && (mode == BeautyMode.EYE_SHADOW))
        {
            Log.d("BeautyToolPanelItemAdapter", "[refreshDeletableItems] EYE_SHADOW");
            customized = true;

            List<String> guids;
            // A non-empty SKU GUID looks patterns up by palette and SKU with no subtype filter;
            // otherwise the palette GUID is used as the SKU id.
            guids = (!TextUtils.isEmpty(skuGuid)) ? PanelDataCenter.getPatternIdsForPalette(paletteGuid, skuGuid, Collections.emptyList(), YMKPrimitiveData.SourceType.DOWNLOAD) : PanelDataCenter.getPatternIdsForSku(paletteGUID, YMKPrimitiveData.SourceType.DOWNLOAD);
            List<String> list = patternGuids = new ArrayList<>();
            // Linear scan against defaultItems. For example, downloaded [a, b, c] with defaults
            // holding b gives [a, c].
            for (final String guid : guids)
            {
                boolean found = false;
                for (final PanelItem item : defaultItems)
                {
                    if (!guid.equals(item.guid))
                    {
                        continue;
                    }
                    found = true;
                    break;
                }
                if (!found)
                {
                    list.add(guid);
                }
            }
        }
        else
        {
            Log.d("BeautyToolPanelItemAdapter", "[refreshDeletableItems] not EYE_SHADOW");
            patternGuids = PanelDataCenter.getPatternIds(mode, YMKPrimitiveData.SourceType.DOWNLOAD);
        }
        // Downloaded lists for modes other than eye shadow are reversed, so [a, b, c] becomes [c,
        // b, a]; eye shadow keeps the order it was looked up in.
        if (mode != BeautyMode.EYE_SHADOW)
        {
            Collections.reverse(patternGuids);
        }
        // Premium users with a null or empty palette GUID also get collection and premium
        // patterns. These are added after the reversal, so they keep their lookup order at the
        // end.
        if (IAPInfo.getInstance().isPremium() && TextUtils.isEmpty(paletteGUID))
        {
            patternGuids.addAll(PanelDataCenter.getPatternIds(mode, YMKPrimitiveData.SourceType.MAKEUP_COLLECTION));
            patternGuids.addAll(PanelDataCenter.getPatternIds(mode, YMKPrimitiveData.SourceType.MAKEUP_PREMIUM));
        }
        Log.d("BeautyToolPanelItemAdapter", "[refreshDeletableItems] patternGUIDs={" + patternGuids + "}");
        for (final String patternGUID : patternGuids)
        {
            final YMKPrimitiveData.PatternData pattern = PanelDataCenter.getPattern(patternGUID);
            if (pattern == null)
            {
                continue;
            }
            // Patterns that have a catalog entry for this mode are not treated as deletable.
            if (null != MakeupSkuHelper.findCatalogEntry(patternGUID, mode))
            {
                continue;
            }
            deletableItems.add(new PanelItem(pattern));
        }
        Log.d("BeautyToolPanelItemAdapter", "[refreshDeletableItems] mDeletableItems={" + deletableItems + "}");
    }

    public boolean isCustomized()
    {
        return customized;
    }

    /**
     * Fills defaultItems, and on the built-in path also specialItems and deletableItems. The final
     * block fills defaults from the mode's DEFAULT patterns when both paths left them empty,
     * unless the mode is eye shadow.
     */
    private void initItems()
    {
        // SKUs that are neither free nor perfect take the SKU path and skip special and deletable
        // items, unless initItemsBySku itself calls refreshDeletableItems.
        if (!SkuManager2.isFree(sku) && !SkuManager2.isPerfect(sku))
        {
            Log.d("BeautyToolPanelItemAdapter", "[initItems] !isBuiltin");
            initItemsBySku();
        }
        else
        {
            Log.d("BeautyToolPanelItemAdapter", "[initItems] isBuiltin");
            List<String> guids = null;
            // A palette other than ORIGINAL is palette-specific and marks the adapter customized.
            if (!YMKPrimitiveData.ColorDescriptor.ORIGINAL.getGuid().equals(paletteGuid)) // isOriginal()
            {
                Log.d("BeautyToolPanelItemAdapter", "[initItems] !isOriginal");
                customized = true;
                if (beautyMode != BeautyMode.LIP_STICK)
                {
                    // For modes other than lipstick, the palette's CUSTOM records come first and
                    // DEFAULT records are added without duplicates. For example, custom [p1, p2]
                    // and default [p2, p3] give [p1, p2, p3].
                    guids = PanelRecordStore.getPatternGuids(YmkDatabase.getReadableDb(), paletteGuid, YMKPrimitiveData.SourceType.CUSTOM);
                    Log.d("BeautyToolPanelItemAdapter", "[initItems] getPatternIds::patternGUIDs={" + guids + "}");
                    for (final YMKPrimitiveData.SourceType sourceType : new YMKPrimitiveData.SourceType[] { YMKPrimitiveData.SourceType.DEFAULT })
                    {
                        List<String> list = PanelRecordStore.getPatternGuids(YmkDatabase.getReadableDb(), paletteGuid, sourceType);
                        Log.d("BeautyToolPanelItemAdapter", "[initItems] sourceType=" + sourceType + ", Guids={" + list + "}");
                        for (final String guid : list)
                        {
                            if (guids.contains(guid))
                            {
                                continue;
                            }
                            guids.add(guid);
                        }
                        Log.d("BeautyToolPanelItemAdapter", "[initItems] sourceType=" + sourceType + ", patternGUIDs={" + guids + "}");
                    }
                }
                else
                {
                    // Lipstick with a non-original palette starts with no defaults, so the
                    // fallback at the end of initItems loads the mode's DEFAULT patterns.
                    guids = Collections.emptyList();
                }
            }
            else
            {
                Log.d("BeautyToolPanelItemAdapter", "[initItems] isOriginal");
                // With the original palette, eye lines and eye lashes list their CUSTOM patterns
                // before the DEFAULT ones; other modes get only DEFAULT.
                if ((beautyMode == BeautyMode.EYE_LINES) || (beautyMode == BeautyMode.EYE_LASHES))
                {
                    guids = PanelDataCenter.getPatternIds(beautyMode, YMKPrimitiveData.SourceType.CUSTOM);
                }
                else
                {
                    guids = new ArrayList<>();
                }
                Log.d("BeautyToolPanelItemAdapter", "[initItems] isEyeLines::patternGUIDs={" + guids + "}");
                guids.addAll(PanelDataCenter.getPatternIds(beautyMode, YMKPrimitiveData.SourceType.DEFAULT));
                Log.d("BeautyToolPanelItemAdapter", "[initItems] getPatternIds::patternGUIDs={" + guids + "}");
                // For eye contact, the eye color being edited is added when its palette info has
                // colors that are neither null nor empty.
                if ((beautyMode == BeautyMode.EYE_CONTACT) && ((StatusManager.getInstance().getDataEditCenter() != null) && (StatusManager.getInstance().getDataEditCenter().getEyeColor() != null)) && (PanelDataCenter.getPaletteInfo(StatusManager.getInstance().getDataEditCenter().getEyeColor().getPaletteId(), true).getColors() != null) && (!"".equals(PanelDataCenter.getPaletteInfo(StatusManager.getInstance().getDataEditCenter().getEyeColor().getPaletteId(), true).getColors())))
                {
                    guids.add(StatusManager.getInstance().getDataEditCenter().getEyeColor().getPatternId());
                    Log.d("BeautyToolPanelItemAdapter", "[initItems] isEyeColor::patternGUIDs={" + guids + "}");
                }
                else if ((beautyMode == BeautyMode.WIG) && (StatusManager.getInstance().getDataEditCenter() != null) && (StatusManager.getInstance().getDataEditCenter().getWig() != null) && (StatusManager.getInstance().getDataEditCenter().getWig().getPaletteId() != null) && (PanelDataCenter.getPaletteInfo(StatusManager.getInstance().getDataEditCenter().getWig().getPaletteId(), true).getColors() != null) && (!PanelDataCenter.getPaletteInfo(StatusManager.getInstance().getDataEditCenter().getWig().getPaletteId(), true).getColors().isEmpty()) && ((Objects.requireNonNull(PanelDataCenter.getPattern(StatusManager.getInstance().getDataEditCenter().getWig().getPatternId())).getExtraInfo() == null) || (Objects.requireNonNull(PanelDataCenter.getPattern(StatusManager.getInstance().getDataEditCenter().getWig().getPatternId())).getExtraInfo().isEmpty())))
                {
                    guids.add(StatusManager.getInstance().getDataEditCenter().getWig().getPatternId());
                    Log.d("BeautyToolPanelItemAdapter", "[initItems] isWig::patternGUIDs={" + guids + "}");
                }
            }
            // GUIDs that resolve to no pattern are skipped, so defaultItems can be shorter than
            // guids.
            for (int i = 0; i < guids.size(); ++i)
            {
                final YMKPrimitiveData.PatternData pattern = PanelDataCenter.getPattern(guids.get(i));
                if (pattern == null)
                {
                    continue;
                }
                defaultItems.add(new PanelItem(pattern));
            }
            Log.d("BeautyToolPanelItemAdapter", "[initItems] mDefaultItems={" + defaultItems + "}");
            // Eyebrow model patterns go to specialItems, which getPatternGuids places ahead of all
            // other items.
            switch (beautyMode)
            {
            case EYE_BROW:
                for (final String guid : TemplateConsts.EYEBROW_MODEL_NAMES)
                {
                    final YMKPrimitiveData.PatternData pattern = PanelDataCenter.getPattern(guid);
                    if (pattern == null)
                    {
                        continue;
                    }
                    specialItems.add(new PanelItem(pattern));
                }
                break;
            default:
                break;
            }
            // Called after defaultItems is filled, so the eye shadow branch can leave out GUIDs
            // already listed as defaults.
            refreshDeletableItems(beautyMode, paletteGuid);
        }
        // Eye shadow is exempt, so an eye shadow panel with no defaults stays without them.
        if ((!defaultItems.isEmpty()) || (beautyMode == BeautyMode.EYE_SHADOW))
        {
            return;
        }
        Log.d("BeautyToolPanelItemAdapter", "[initItems] mDefaultItems empty and not EYE_SHADOW");
        List<String> patterns = PanelDataCenter.getPatternIds(beautyMode, YMKPrimitiveData.SourceType.DEFAULT);
        // In this fallback, eye lines list DEFAULT before CUSTOM, the opposite of the
        // original-palette branch above.
        if (beautyMode == BeautyMode.EYE_LINES)
        {
            patterns.addAll(PanelDataCenter.getPatternIds(beautyMode, YMKPrimitiveData.SourceType.CUSTOM));
        }
        Log.d("BeautyToolPanelItemAdapter", "[initItems] patterns={" + patterns + "}");
        for (final String guid : patterns)
        {
            final YMKPrimitiveData.PatternData pattern = PanelDataCenter.getPattern(guid);
            if (pattern == null)
            {
                continue;
            }

            switch (beautyMode)
            {
            case EYE_BROW:
                // Eyebrow model names are kept out of the defaults so they do not appear among the
                // default items.
                if (!TemplateConsts.EYEBROW_MODEL_NAMES.contains(pattern.getGuid()))
                {
                    defaultItems.add(new PanelItem(pattern));
                }
                break;
            default:
                defaultItems.add(new PanelItem(pattern));
                break;
            }

        }
        Log.d("BeautyToolPanelItemAdapter", "[initItems] mDefaultItems={" + defaultItems + "}");
    }

    /**
     * Fills defaultItems for a SKU that is neither free nor perfect, either from the palette's
     * patterns or, with the null palette, from the SKU's visible items.
     */
    private void initItemsBySku()
    {
        // Any palette other than NULL_PALETTE is palette-specific and marks the adapter
        // customized.
        if (!SkuUnit2.Palette.NULL_PALETTE.getPaletteGuid().equals(paletteGuid))
        {
            Log.d("BeautyToolPanelItemAdapter", "[initItemsBySku] !isNull");
            customized = true;
            List<String> guids = new ArrayList<>();
            final YMKPrimitiveData.SourceType[] arrayOfSourceType = new YMKPrimitiveData.SourceType[] { YMKPrimitiveData.SourceType.SKU };
            // The loop runs once, over SKU patterns for this palette filtered by subTypeIds, and
            // skips repeated GUIDs.
            for (final YMKPrimitiveData.SourceType sourceType : arrayOfSourceType)
            {
                List<String> list = PanelDataCenter.getPatternIdsForPalette(paletteGuid, skuGuid, subTypeIds, sourceType);
                Log.d("BeautyToolPanelItemAdapter", "[initItemsBySku] Guids={" + list + "}");
                for (final String guid : list)
                {
                    if (guids.contains(guid))
                    {
                        continue;
                    }
                    guids.add(guid);
                }
            }
            Log.d("BeautyToolPanelItemAdapter", "[initItemsBySku] patternGUIDs={" + guids + "}");
            // With no palette patterns, deletable items are loaded and the mode's DEFAULT patterns
            // are used. defaultItems is still empty here, so the eye shadow exclusion in
            // refreshDeletableItems removes nothing.
            if (guids.isEmpty())
            {
                refreshDeletableItems(beautyMode, paletteGuid);
                guids = PanelDataCenter.getPatternIds(beautyMode, YMKPrimitiveData.SourceType.DEFAULT);
                Log.d("BeautyToolPanelItemAdapter", "[initItemsBySku] patternGUIDs#isEmpty()={" + guids + "}");

            }
            for (final String guid : guids)
            {
                final YMKPrimitiveData.PatternData pattern = PanelDataCenter.getPattern(guid);
                if (pattern == null)
                {
                    continue;
                }
                defaultItems.add(new PanelItem(pattern));
            }
            Log.d("BeautyToolPanelItemAdapter", "[initItemsBySku] mDefaultItems={" + defaultItems + "}");
        }
        else
        {
            Log.d("BeautyToolPanelItemAdapter", "[initItemsBySku] isNull");
            // The null palette uses the SKU's visible items, in the order the collection returns
            // them.
            final Collection<SkuMetadata.Item> skuItems = sku.getVisibleItems();
            Log.d("BeautyToolPanelItemAdapter", "[initItemsBySku] skuItems={" + skuItems + "}");
            for (final SkuMetadata.Item skuItem : skuItems)
            {
                final YMKPrimitiveData.PatternData pattern = PanelDataCenter.getPattern(skuItem.getItemGuid());
                if (pattern == null)
                {
                    continue;
                }
                defaultItems.add(new PanelItem(pattern));
            }
            Log.d("BeautyToolPanelItemAdapter", "[initItemsBySku] mDefaultItems={" + defaultItems + "}");
            // When none of the visible items resolve to a pattern, the SKU type's template
            // patterns are used instead.
            if (defaultItems.isEmpty())
            {
                defaultItems.addAll(getFallbackItems());
            }
        }
    }

    /**
     * Resolves the template for the SKU type with no subtypes and turns its pattern GUIDs into
     * items. A null template id or unresolved GUIDs give an empty or shorter result.
     */
    private Collection<PanelItem> getFallbackItems()
    {
        final Collection<PanelItem> fallbackItems = new ArrayList<>();
        final String templateId = SkuTemplateUtils.getTemplateId(sku.getType(), new ItemSubType[0]);
        if (null != templateId)
        {

            for (final String guid: PanelDataCenter.getPatternIdsForSku(templateId, null))
            {
                final YMKPrimitiveData.PatternData pattern = PanelDataCenter.getPattern(guid);
                if (null != pattern)
                {
                    fallbackItems.add(new PanelItem(pattern));
                }
            }
        }
        return fallbackItems;
    }
}
