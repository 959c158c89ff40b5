package rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku;

import android.content.Context;
import android.text.TextUtils;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Single;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import io.reactivex.Completable;
import io.reactivex.Single;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.records.BannerContent;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuFilterSetting;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SupportedMode;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.SeekBarUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.SkuTemplateUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.TemplateItem;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.banner.BannerPreferences;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPPreferences;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.EditingSessionPanel;

/**
 * The SKU selection of one makeup panel: the feature (beauty mode and sub types), the selected
 * SKU, and its selected palette (colours) and pattern (shape), with the listeners that the
 * panel registers through {@link Builder}. A palette or pattern is an {@link ItemHolder}: an
 * item of the SKU by its GUID, with the engine's primitive data for it.
 *
 * <p>The white list holds SKUs that are shown even where the SKU filter would hide them (a SKU
 * opened by a deep link or a barcode).
 */
public class SkuUnit2 {

    // ---- the white list ----

    private static final Set<String> skuWhiteList = Collections.synchronizedSet(new LinkedHashSet<String>());

    /** The white listed SKU GUIDs, for code that reads them as a field. */
    public static final Set<String> whiteListSkus = skuWhiteList;

    public static void addSkuWhiteList(String skuGuid) {
        if (!TextUtils.isEmpty(skuGuid)) {
            skuWhiteList.add(skuGuid);
        }
    }

    public static void clearSkuWhiteList() {
        skuWhiteList.clear();
    }

    public static boolean isWhiteListed(String skuGuid) {
        return skuGuid != null && skuWhiteList.contains(skuGuid);
    }

    /**
     * Whether the palette is left out while the exclusive mode is on: its SKU is not one of the
     * mode's SKUs (SkuManager2.isFilteredOut). The built-in (perfect) SKU's palettes have no SKU
     * of their own and are never left out.
     */
    public static boolean isPaletteExclusive(String paletteGuid, boolean isPerfect) {
        return !isPerfect && SkuManager2.getInstance().isFilteredOut(PanelDataCenter.getPalette(paletteGuid).getSkuGuid());
    }

    /** A copy of the white list. */
    public static List<String> getSkuWhiteList() {
        synchronized (skuWhiteList) {
            return new ArrayList<>(skuWhiteList);
        }
    }

    public static List<String> getWhiteListSkus() {
        return getSkuWhiteList();
    }

    /** The SKU filter adds the white listed SKUs to what it lets through. */
    public static List<String> getExtraSkuFilter() {
        return getSkuWhiteList();
    }

    /** Whether a lookup of the SKU must include it even when hidden: true when white listed. */
    public static boolean getSkusFor(String skuGuid) {
        return isWhiteListed(skuGuid);
    }

    /** Whether the SKU lookups list the SKUs that are not deleted: they do; the white list only adds SKUs to them. */
    public static boolean isNeedShowNonDeletedSku() {
        return true;
    }

    // ---- SKU helpers ----

    /** The SKU type stored with a SKU GUID ("type:guid"), or "" when it has none. */
    public static String getSkuType(String skuGuid) {
        if (skuGuid == null) {
            return "";
        }
        int colon = skuGuid.indexOf(':');
        return colon > 0 ? skuGuid.substring(0, colon) : "";
    }

    /** A SKU of several items shows each item's own colour as its thumbnail. */
    public static boolean isColorfulThumbs(SkuMetadata sku) {
        return sku != null && sku.getVisibleItems().size() > 1;
    }

    public static boolean isLuxurySku(SkuMetadata sku) {
        return sku != null && "luxury".equalsIgnoreCase(sku.getSubType());
    }

    /** The GUID of the pattern a feature starts with. */
    public static String defaultPattern(BeautyMode mode) {
        return Pattern2.DEFAULT_GUID;
    }

    /**
     * The row of the item of this GUID (a row's SKU key: its palette's or pattern's GUID, as the panels look
     * their selection up), or else of the SKU of this GUID (as EditingSessionAdapter.positionOf asks); -1 for none.
     */
    public static int indexOfSku(List<? extends ItemHolder<?>> items, String skuGuid) {
        for (int i = 0; i < items.size(); i++) {
            ItemHolder<?> item = items.get(i);
            if (item != null && (TextUtils.equals(item.getGuid(), skuGuid) || TextUtils.equals(item.getSkuGuid(), skuGuid))) {
                return i;
            }
        }
        return -1;
    }

    public static int indexOfPalette(List<? extends Palette> palettes, Palette palette) {
        if (palette == null) {
            return -1;
        }
        return findPaletteIndex(palettes, palette.getGuid());
    }

    public static int findPaletteIndex(List<?> items, String paletteGuid) {
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            if (item instanceof ItemHolder && TextUtils.equals(((ItemHolder<?>) item).getGuid(), paletteGuid)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first palette with the same colours, or -1. */
    public static int indexOfPaletteColors(List<? extends Palette> palettes, Palette palette) {
        for (int i = 0; i < palettes.size(); i++) {
            Palette p = palettes.get(i);
            if (p != null && palette != null && p.getColors().equals(palette.getColors())) {
                return i;
            }
        }
        return -1;
    }

    /** True when both lists hold the same colours and the palettes the same number of them. */
    public static boolean sameColors(List<?> colors, int colorCount, List<?> otherColors, int otherColorCount) {
        return colorCount == otherColorCount && colors != null && colors.equals(otherColors);
    }

    // ---- listeners ----

    public interface SeriesChangeListener {
        /** The SKU (series) changed; defaultSelect is true when its defaults were selected. */
        void onSeriesChange(SkuUnit2 unit, SkuMetadata sku, boolean defaultSelect);
    }

    public interface SkuChangeListener {
        void onSkuChanged(SkuUnit2 unit, SkuMetadata sku);
    }

    /** The listener the builder's setOnSkuChangedListener takes. */
    public interface SkuChangedCallback {
        void onSkuChanged(SkuUnit2 unit, SkuMetadata sku, boolean notify);
    }

    public interface SeriesCallback {
        SeriesCallback NONE = new SeriesCallback() {
            @Override
            public void onSuccess() {
            }
        };
        SeriesCallback NO_OP = NONE;
        SeriesCallback DEFAULT = NONE;

        void onSuccess();

        /** The series could not be loaded. */
        default void onFailure() {
        }

        /** The SKU asked for is already the selected one: nothing changes, which counts as done. */
        default void onSameSku() {
            onSuccess();
        }
    }

    /** A SKU selection settled (changeSku): the unit, the SKU, whether it was told on, and the callback the listener hands on when done. */
    public interface SettledCallback {
        void onSettled(SkuUnit2 unit, SkuMetadata sku, boolean force, SeriesCallback callback);
    }

    public interface ColorCountListener {
        /** The SKU (vendor) menu of this unit was shown or hidden. */
        void onMenuVisibilityChange(SkuUnit2 unit, int visibility);
    }

    public interface ColorCountChangeListener extends ColorCountListener {
    }

    // ---- the unit ----

    public final BeautyMode beautyMode;
    private final Object owner;
    private final List<ItemSubType> subTypes;
    private final String featureGuid;
    private final boolean emptyEnabled;
    private final SeriesChangeListener seriesListener;
    private final SkuChangeListener skuListener;
    private final SkuChangedCallback skuChangedCallback;
    private final SettledCallback settledCallback;
    private final Object[] seekBars = new Object[2];

    private final List<SkuMetadata> skus = new ArrayList<>();
    private SkuMetadata selectedSku;
    private Palette palette = Palette.NONE;
    private Pattern2 pattern = Pattern2.NONE;
    private final List<Palette> userPalettes = new ArrayList<>();
    private final Set<String> patternWhiteList = new LinkedHashSet<>();
    private boolean userSelected;
    private boolean changed;
    private boolean needApply;
    private boolean paletteMode = true;
    private boolean expanded;
    private boolean advanced;
    private boolean customBrand;
    private String customTitle = "";
    private String categoryEventName = "";
    /** The unit takes the app's own SKU as its default items while no SKU is listed (Builder.withDefaultItems). */
    private final boolean defaultItems;
    /** The app's own SKU is listed first as the perfect style (Builder.withPerfectStyle). */
    private final boolean perfectStyle;
    /** Built with SKU sets (the hair panels, which list the app's own SKU's one- and two-colour palettes as their default). */
    private final boolean skuSets;
    private boolean panelShown;
    /** The SKU list has been given (built with SKUs or set since). */
    private boolean initialized;
    private SkuPanel panel;
    private SkuSetUnit skuSetUnit;
    private final SkuActiveChecker skuActiveChecker;
    private int vendorMenuVisibility = android.view.View.GONE;
    private int seriesVisibility = android.view.View.GONE;

    private SkuUnit2(Builder b) {
        defaultItems = b.defaultItems;
        perfectStyle = b.perfectStyle;
        skuSets = b.skuSetUnit != null;
        beautyMode = b.beautyMode;
        owner = b.owner;
        subTypes = Collections.unmodifiableList(new ArrayList<>(b.subTypes));
        featureGuid = b.featureGuid;
        emptyEnabled = b.emptyEnabled;
        seriesListener = b.seriesListener;
        skuListener = b.skuListener;
        skuChangedCallback = b.skuChangedCallback;
        settledCallback = b.settledCallback;
        skuSetUnit = b.skuSetUnit;
        skuActiveChecker = b.skuActiveChecker;
        System.arraycopy(b.seekBars, 0, seekBars, 0, seekBars.length);
        skus.addAll(b.skus);
        initialized = !skus.isEmpty();
        if (!skus.isEmpty()) {
            selectedSku = skus.get(Math.min(b.selectionIndex, skus.size() - 1));
        }
        if (!TextUtils.isEmpty(b.skuGuid)) {
            for (SkuMetadata sku : skus) {
                if (b.skuGuid.equals(sku.getSkuGuid())) {
                    selectedSku = sku;
                }
            }
        }
        if (b.defaultItems) {
            // The default items are the app's own (its SKU) while no SKU is listed.
            if (selectedSku == null) {
                selectedSku = SkuManager2.DEFAULT_SKU;
            }
            resetToDefault();
        }
    }

    /** The panel (or other owner) that built this unit. */
    public Object getOwner() {
        return owner;
    }

    public BeautyMode getType() {
        return beautyMode;
    }

    /** The SKU panel mode of the feature and its first sub type (as SkuPanel reads its own). */
    public SkuBeautyMode.FeatureMode getFeatureMode() {
        ItemSubType subType = subTypes.isEmpty() ? ItemSubType.NONE : subTypes.get(0);
        return beautyMode != null ? SkuTemplateUtils.getFeatureMode(beautyMode.getFeatureType().toString(), subType.getKey()) : null;
    }

    public String getSkuType() {
        return beautyMode != null ? beautyMode.getFeatureType().toString() : "";
    }

    public List<ItemSubType> getSubTypes() {
        return subTypes;
    }

    public boolean hasSubType(ItemSubType subType) {
        return subTypes.contains(subType);
    }

    public String getFeatureGuid() {
        return featureGuid;
    }

    // ---- SKUs ----

    /** The SKUs the panel can choose from. */
    public List<SkuMetadata> getSkus() {
        return Collections.unmodifiableList(skus);
    }

    public void setSkus(Collection<SkuMetadata> newSkus) {
        skus.clear();
        skus.addAll(newSkus);
        initialized = true;
        if (selectedSku != null && !skus.contains(selectedSku)) {
            selectedSku = skus.isEmpty() ? null : skus.get(0);
        }
    }

    /** Whether there is a SKU to switch to besides the selected one. */
    public boolean hasAlternatives(Collection<SkuMetadata> candidates) {
        for (SkuMetadata sku : candidates) {
            if (!SkuMetadata.isSameSku(sku, selectedSku)) {
                return true;
            }
        }
        return false;
    }

    public SkuMetadata getSelectedSku() {
        return selectedSku;
    }

    public SkuMetadata getSku() {
        return selectedSku;
    }

    /** A SKU is selected. */
    public boolean isSkuAvailable() {
        return selectedSku != null;
    }

    /** Whether the panel has a SKU item in use: its checker's answer, else whether a SKU is selected. */
    public boolean isSkuActive() {
        return skuActiveChecker != null ? skuActiveChecker.isSkuActive() : isSkuAvailable();
    }

    /** The builder's setSkuActiveChecker: the panel says whether it has a SKU item in use. */
    public interface SkuActiveChecker {
        boolean isSkuActive();
    }

    /** The app's own ("perfect") SKU is the selected one. */
    /** Whether the unit is in advanced mode (patterns limited to ALL/3D textures); false unless set. */
    public boolean isAdvanced() {
        return advanced;
    }

    public void setAdvanced(boolean advanced) {
        this.advanced = advanced;
    }

    public boolean isPerfect() {
        return SkuManager2.isPerfect(selectedSku);
    }

    public SkuMetadata getCurrentSku() {
        return selectedSku;
    }

    public SkuMetadata getSkuMetadata() {
        return selectedSku;
    }

    public String getSkuGuid() {
        return selectedSku != null ? selectedSku.getSkuGuid() : "";
    }

    public String getSkuName(SkuMetadata sku) {
        return sku != null ? sku.getSkuName() : "";
    }

    /**
     * The vendors (brands) of the SKUs, each once, in the SKUs' order, as a new list; not the app's
     * own SKU's, which the brand menu lists as its own first entry (SkuVendorAdapter.Edit).
     */
    public List<SkuStyle> getVendors() {
        Set<SkuStyle> vendors = new LinkedHashSet<>();
        for (SkuMetadata sku : skus) {
            if (!SkuManager2.isPerfect(sku)) {
                vendors.add(new SkuStyle(sku));
            }
        }
        return new ArrayList<>(vendors);
    }

    public List<SkuStyle> getStyles() {
        return getVendors();
    }

    /** The label of the selected SKU's vendor, or "" when none is selected. */
    public String getBrandName() {
        return selectedSku != null ? new SkuStyle(selectedSku).getLabel() : "";
    }

    /** The SKU's image (its room image, which SkuPanel's tool and series load as a file), or "". */
    public String getSkuIconUrl(SkuMetadata sku) {
        return sku != null ? SkuManager2.getRoomImage(sku) : "";
    }

    public String getCustomTitle() {
        return customTitle;
    }

    public void setCustomTitle(String title) {
        customTitle = title == null ? "" : title;
    }

    public void setCategoryEventName(String name) {
        categoryEventName = name == null ? "" : name;
    }

    public String getCategoryEventName() {
        return categoryEventName;
    }

    /** No brand SKU is selected: none, one without a GUID, or the app's own one taken as the default items, the perfect style or the SKU sets' default. */
    public boolean isDefaultSku() {
        return selectedSku == null || TextUtils.isEmpty(selectedSku.getSkuGuid()) || ((defaultItems || perfectStyle || skuSets) && SkuManager2.isPerfect(selectedSku));
    }

    public boolean isNonSku() {
        return selectedSku == null;
    }

    public boolean isUserSku() {
        return userSelected;
    }

    public boolean isEmpty() {
        return skus.isEmpty();
    }

    /** The SKU list has been given: built with SKUs or set (setSkus) since, even to none. */
    public boolean isInitialized() {
        return initialized;
    }

    /** The SKU item of the current selection: the palette's, else the pattern's; null for none. */
    public SkuMetadata.Item getSkuItem() {
        SkuMetadata.Item item = palette.getSkuItem();
        return item != null ? item : pattern.getSkuItem();
    }

    /** Selects the SKU, resets the palette and pattern to its first ones, and tells the listeners. */
    public void setSelectedSku(SkuMetadata sku) {
        selectSku(sku, true);
    }

    public void selectSku(SkuMetadata sku) {
        selectSku(sku, true);
    }

    public void setPanelSku(SkuMetadata sku) {
        selectSku(sku, false);
    }

    /** Changes the SKU and runs the callback once the series' palettes are there. */
    public void changeSku(SkuMetadata sku, boolean notify, SeriesCallback callback) {
        selectSku(sku, notify);
        if (settledCallback != null) {
            settledCallback.onSettled(this, sku, notify, callback);
        } else {
            callback.onSuccess();
        }
    }

    /** Makes the series ready: a unit with no SKU selected changes to its first one; else nothing changes. */
    public void prepare(boolean notify, SeriesCallback callback) {
        if (selectedSku == null && !skus.isEmpty()) {
            changeSku(skus.get(0), notify, callback);
        } else {
            callback.onSuccess();
        }
    }

    /** Selects the selected SKU's first palette and pattern again, then runs the callback. */
    public void refresh(boolean notify, SeriesCallback callback) {
        resetToDefault();
        callback.onSuccess();
    }

    /** With no SKU selected, selects the first one (or the app's own); with no palette or pattern, the SKU's first. */
    public void applyDefaultSelection() {
        if (selectedSku == null) {
            selectSku(skus.isEmpty() ? SkuManager2.DEFAULT_SKU : skus.get(0), false);
        }
        if (palette == Palette.NONE) {
            getDefaultPalette(true);
        }
        if (pattern == Pattern2.NONE) {
            getDefaultPattern(true);
        }
    }

    /** A brand SKU (not none, not the app's own) is selected. */
    public boolean hasSku() {
        return !isDefaultSku();
    }

    /** The feature's default landing banner names one of this unit's SKU type. */
    public boolean hasBanner() {
        return !findBanners(BannerPreferences.getDefaultLandingBrands()).isEmpty();
    }

    private void selectSku(SkuMetadata sku, boolean notify) {
        boolean skuChanged = !SkuMetadata.isSameSku(sku, selectedSku);
        selectedSku = sku;
        if (skuChanged) {
            changed = true;
            List<Palette> palettes = getPalettes();
            palette = palettes.isEmpty() ? Palette.NONE : palettes.get(0);
            List<Pattern2> patterns = getPatterns();
            pattern = patterns.isEmpty() ? Pattern2.NONE : patterns.get(0);
        }
        if (notify) {
            if (skuListener != null) {
                skuListener.onSkuChanged(this, sku);
            }
            if (skuChangedCallback != null) {
                skuChangedCallback.onSkuChanged(this, sku, skuChanged);
            }
            if (seriesListener != null) {
                seriesListener.onSeriesChange(this, sku, skuChanged);
            }
        }
    }

    /**
     * Selects the SKU that this feature's default landing banner names (BannerPreferences), when
     * the unit has it; otherwise nothing changes and the callback hears onSameSku.
     */
    public void selectBanner(boolean notify, SeriesCallback callback) {
        for (BannerContent.Banner banner : findBanners(BannerPreferences.getDefaultLandingBrands())) {
            for (SkuMetadata sku : skus) {
                if (banner != null && TextUtils.equals(banner.getSKUGUID(), sku.getSkuGuid())) {
                    changeSku(sku, notify, callback);
                    return;
                }
            }
        }
        callback.onSameSku();
    }

    public void setNormalBrand() {
        customBrand = false;
    }

    public void setCustomBrand() {
        customBrand = true;
    }

    public boolean isCustomized() {
        return customBrand;
    }

    // ---- the panel ----

    public void onPanelShown() {
        panelShown = true;
    }

    public void onPanelHidden() {
        panelShown = false;
    }

    /** The SKU panel is on screen (between onPanelShown and onPanelHidden). */
    public boolean isPanelVisible() {
        return panelShown;
    }

    /** SkuPanel.setController attaches the panel that shows this selection. */
    void attachPanel(SkuPanel panel) {
        this.panel = panel;
    }

    /**
     * The panel that shows this selection. A unit built on its own (SkuUnit2.Builder) gets the
     * panel SkuUnit.Builder would make for its owner.
     */
    public SkuPanel getPanel() {
        if (panel == null) {
            SkuUnit.Builder.createPanel((android.support.v4.app.Fragment) owner).setController(this);
        }
        return panel;
    }

    /**
     * Sets the panel up for this unit's SKUs once one is selected (SkuPanel.setupPanel: its brand tool,
     * whose tap opens the brand menu and the brand's series to pick from, and the seek bar hidden while
     * the menu is open).
     */
    public void setupPanel() {
        getPanel().setSeekBars((SeekBarUnit) seekBars[0], (SeekBarUnit) seekBars[1]);
        panel.setupPanel();
    }

    /** The SKU sets (hair) of this feature, made on first use as SkuUnit made them. */
    public SkuSetUnit getSkuSetUnit() {
        if (skuSetUnit == null) {
            skuSetUnit = new SkuSetUnit.SkuSetUnitBuilder(getPanel().getActivity(), getType()).build();
        }
        return skuSetUnit;
    }

    public void clearSkuSetSelection() {
        getSkuSetUnit().reset();
    }

    /**
     * The attached panel shows this unit's SKUs and selection again (series, vendor, tool view);
     * nothing to do before a panel is attached.
     */
    public void updatePanel() {
        if (panel != null) {
            panel.refreshPanel();
        }
    }

    /** See updatePanel: the panel is drawn again for the current selection. */
    public void redrawPanel() {
        updatePanel();
    }

    /** See updatePanel: the panel follows a change of the unit's SKUs or selection. */
    public void notifyPanelChanged() {
        updatePanel();
    }

    /** See updatePanel. */
    public void updateSkuPanel() {
        updatePanel();
    }

    /** The attached panel's series list drops its selection. */
    public void resetPanel() {
        if (panel != null) {
            panel.refreshSeries();
        }
    }

    /** The attached panel shows or hides the intensity seek bars for the current selection. */
    public void updateSliders() {
        if (panel != null) {
            panel.updateSeekBar();
        }
    }

    /** The number of brands (vendors) the panel offers. */
    public int getPanelSize() {
        return getVendors().size();
    }

    /** The panel's tool view binds the current brand again (the one-brand back button). */
    public void refreshPanelLayout() {
        getPanel().refreshToolView();
    }

    public void onVendorMenuVisibilityChanged(int visibility) {
        vendorMenuVisibility = visibility;
        if (owner instanceof ColorCountListener) {
            ((ColorCountListener) owner).onMenuVisibilityChange(this, visibility);
        }
    }

    public void onSeriesVisibilityChanged(int visibility) {
        seriesVisibility = visibility;
    }

    /** The panel shows the title of the SKU of this GUID, when the unit has it. */
    public void setPanelTitle(String skuGuid) {
        for (SkuMetadata sku : skus) {
            if (TextUtils.equals(sku.getSkuGuid(), skuGuid)) {
                setCustomTitle(sku.getSkuName());
                return;
            }
        }
    }

    /**
     * Selects the app's own ("perfect") look, no brand SKU, as the panel's SKU bar selects a SKU: the
     * app's own one (the listeners read its GUID), with the tool, series and vendor following.
     */
    public void selectPerfect() {
        getPanel().selectSku(SkuManager2.DEFAULT_SKU);
    }

    /**
     * The brand menu's vendor changed to the SKU's (SkuPanel's vendor tap): the menu shows that
     * vendor's series, and the SKU is put on only when picked there or when the menu is dismissed
     * (SkuPanel.commitSeriesSelection), so the selection stays as it is here.
     */
    public void onVendorChanged(SkuMetadata sku) {
    }

    /**
     * A luxury SKU stays locked until billing has recorded a subscription; a panel cannot be
     * dismissed while it is.
     */
    public boolean isLocked() {
        return isLuxurySku(selectedSku) && !IAPPreferences.isSubscribed();
    }

    /** The icon of the selected SKU's vendor. */
    public String getBrandImageUrl() {
        return getSkuIconUrl(selectedSku);
    }

    /** The image of the selected SKU. */
    public String getSkuImageUrl() {
        return getSkuIconUrl(selectedSku);
    }

    /** The default landing banners of this feature's SKU type, or an empty list. */
    public List<BannerContent.Banner> findBanners(Map<String, List<BannerContent.Banner>> bannersByType) {
        List<BannerContent.Banner> banners = bannersByType.get(getSkuType());
        return banners != null ? banners : Collections.<BannerContent.Banner>emptyList();
    }

    // ---- intensity ----

    /** The selected SKU has colours whose intensity the seek bars show. */
    public boolean hasIntensity() {
        return selectedSku != null && palette.getColorCount() > 0;
    }

    /** A seek bar is attached to adjust the intensity. */
    public boolean isIntensityAdjustable() {
        return seekBars[0] != null || seekBars[1] != null;
    }

    /** The item the colour intensity belongs to (the palette). */
    public ItemHolder<?> getPrimaryIntensity() {
        return palette;
    }

    /** The item the shape intensity belongs to (the pattern). */
    public ItemHolder<?> getSecondaryIntensity() {
        return pattern;
    }

    // ---- two-colour SKUs ----

    /** The hair dye unit's SKUs whose first palette holds two colours (the series lists them as hair's "two colors"). */
    public TwoColorSkus getTwoColorSkus() {
        List<SkuMetadata> twoColors = new ArrayList<>();
        for (SkuMetadata sku : skus) {
            List<SkuMetadata.Item> items = sku.getVisibleItems();
            if (beautyMode == BeautyMode.HAIR_DYE && !items.isEmpty() && new Palette(sku, items.get(0).getItemGuid()).getColorCount() == 2) {
                twoColors.add(sku);
            }
        }
        return new TwoColorSkus(twoColors);
    }

    /** Two-colour SKUs, looked up by vendor. */
    public static final class TwoColorSkus {
        private final List<SkuMetadata> skus;

        TwoColorSkus(List<SkuMetadata> skus) {
            this.skus = skus;
        }

        /** The SKUs of the vendor, in order. */
        public List<SkuMetadata> findByVendor(String vendor) {
            List<SkuMetadata> found = new ArrayList<>();
            for (SkuMetadata sku : skus) {
                if (TextUtils.equals(sku.getDisplayVendor(), vendor)) {
                    found.add(sku);
                }
            }
            return found;
        }
    }

    // ---- palettes and patterns ----

    /** One palette per visible item of the selected SKU. */
    public List<Palette> getPalettes() {
        return getPaletteItemsFor(selectedSku);
    }

    public List<Palette> getPaletteItems() {
        return getPalettes();
    }

    /** One palette per visible item of the SKU; the built-in SKU's are the feature's palettes (as the shade finder reads them). */
    public List<Palette> getPaletteItemsFor(SkuMetadata sku) {
        List<Palette> result = new ArrayList<>();
        if (SkuManager2.isPerfect(sku) && beautyMode != null) {
            for (String paletteGuid : PanelDataCenter.getPaletteIds(beautyMode, 0)) {
                // a palette that is also a pattern (hair's two colours, applied as the pattern of its GUID) names it as its own
                result.add(new Palette((Pattern2) null, sku, paletteGuid, PanelDataCenter.isPatternAvailable(paletteGuid) ? paletteGuid : ""));
            }
        } else if (sku != null) {
            for (SkuMetadata.Item item : sku.getVisibleItems()) {
                result.add(new Palette(sku, item.getItemGuid()));
            }
        }
        return result;
    }

    /** The palettes of the selected SKU with the given number of colours. */
    public List<Palette> getPalettes(int colorCount) {
        List<Palette> result = new ArrayList<>();
        for (Palette p : getPalettes()) {
            if (p.getColorCount() == colorCount) {
                result.add(p);
            }
        }
        return result;
    }

    public List<Palette> getDefaultPalettes() {
        return getPalettes();
    }

    public List<Palette> getUserPalettes() {
        return Collections.unmodifiableList(userPalettes);
    }

    public void addUserPalette(Palette userPalette) {
        userPalettes.add(userPalette);
    }

    /** One pattern per visible sub item of the selected SKU; the built-in SKU's are the feature's patterns. */
    public List<Pattern2> getPatterns() {
        List<Pattern2> result = new ArrayList<>();
        if (SkuManager2.isPerfect(selectedSku) && beautyMode != null) {
            for (String patternGuid : PanelDataCenter.getPatternIdsForBeautyMode(beautyMode, true)) {
                result.add(new Pattern2(selectedSku, patternGuid));
            }
        } else if (selectedSku != null) {
            for (SkuMetadata.SubItem2 item : selectedSku.getVisibleSubItems()) {
                result.add(new Pattern2(selectedSku, item.getSubItemGuid()));
            }
        }
        return result;
    }

    public Palette getPalette() {
        return palette;
    }

    public void setPalette(Palette palette) {
        this.palette = palette == null ? Palette.NONE : palette;
        changed = true;
    }

    public void selectPalette(Palette palette) {
        setPalette(palette);
    }

    /** Selects the palette of the selected SKU's item. */
    public void selectSkuItem(SkuMetadata.Item item) {
        setPalette(new Palette(selectedSku, item.getItemGuid()));
    }

    public void clearPaletteSelection() {
        setPalette(Palette.NONE);
    }

    /** The number of colours of the selected palette. */
    public int getColorCount() {
        return palette.getColorCount();
    }

    /**
     * Selects the template's SKU in this unit, with the palette and pattern the template names;
     * emits true when the unit has that SKU, or, for a unit of the app's own items (withDefaultItems),
     * the template names the app's own SKU (a download-use template's). Otherwise a unit with no SKU
     * selected gets its default.
     */
    public Single<Boolean> applyTemplateAsync(final TemplateItem template) {
        return Single.fromCallable(() -> {
            if (template == null) {
                return false;
            }
            final List<SkuMetadata> skus = new ArrayList<>(getSkus());
            if (defaultItems) {
                skus.add(SkuManager2.DEFAULT_SKU);
            }
            for (SkuMetadata sku : skus) {
                if (TextUtils.equals(sku.getSkuGuid(), template.getSkuId())) {
                    selectSku(sku);
                    for (Palette candidate : getPalettes()) {
                        if (TextUtils.equals(candidate.getGuid(), template.getPaletteId())) {
                            setPalette(candidate);
                        }
                    }
                    for (Pattern2 candidate : getPatterns()) {
                        if (TextUtils.equals(candidate.getGuid(), template.getPatternId())) {
                            setPattern(candidate);
                        }
                    }
                    return true;
                }
            }
            // A unit with no SKU selected yet takes its first SKU (or the app's own), as the panels read it next.
            if (selectedSku == null) {
                applyDefaultSelection();
            }
            return false;
        });
    }

    /** A palette picked from a list of several SKUs' palettes: its SKU becomes the unit's, then the palette. */
    public void applySelection(Palette palette) {
        setPanelSku(palette.getSku());
        setPalette(palette);
    }

    /**
     * Keeps a pattern the panel picked as white listed for this unit, as addSkuWhiteList keeps
     * SKUs; the unit's pattern list (the SKU's visible sub items) does not read it yet.
     */
    public void addPatternWhiteList(String patternGuid) {
        if (!TextUtils.isEmpty(patternGuid)) {
            patternWhiteList.add(patternGuid);
        }
    }

    public Pattern2 getPattern() {
        return pattern;
    }

    public void setPattern(Pattern2 pattern) {
        this.pattern = pattern == null ? Pattern2.NONE : pattern;
        changed = true;
    }

    /** The palette to show: the selected one, else (when asked) the SKU's first. */
    public Palette resolvePalette(boolean fallBackToDefault) {
        if (palette != Palette.NONE || !fallBackToDefault) {
            return palette;
        }
        return getDefaultPalette(true);
    }

    public Palette getDefaultPalette(boolean select) {
        List<Palette> palettes = getPalettes();
        Palette first = palettes.isEmpty() ? Palette.NONE : palettes.get(0);
        if (select) {
            palette = first;
        }
        return first;
    }

    public Pattern2 getDefaultPattern(boolean select) {
        List<Pattern2> patterns = getPatterns();
        Pattern2 first = patterns.isEmpty() ? Pattern2.NONE : patterns.get(0);
        if (select) {
            pattern = first;
        }
        return first;
    }

    /** A SKU with a suggested intensity starts at it; one is set when its palette names one. */
    public boolean hasDefaultIntensity() {
        return selectedSku != null && !isDefaultSku();
    }

    /** Selects the selected SKU's first palette and pattern. */
    public void resetToDefault() {
        getDefaultPalette(true);
        getDefaultPattern(true);
    }

    public void resetSelection() {
        palette = Palette.NONE;
        pattern = Pattern2.NONE;
        userSelected = false;
        changed = false;
    }

    /** Selects no palette and no pattern. */
    public void selectNone() {
        resetSelection();
    }

    public void clearSelection() {
        resetSelection();
    }

    /** Hides the SKU menu. */
    public void reset() {
        collapse();
    }

    // ---- panel state ----

    public boolean isPaletteMode() {
        return paletteMode;
    }

    public void showPalettePanel() {
        paletteMode = true;
    }

    public void showPatternPanel() {
        paletteMode = false;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void collapse() {
        expanded = false;
    }

    public void setUserSelected(boolean selected) {
        userSelected = selected;
    }

    public boolean isUserSelected() {
        return userSelected;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public void setPaletteChanged(boolean changed) {
        setChanged(changed);
    }

    public boolean isChanged() {
        return changed;
    }

    public void setNeedApply(boolean needApply) {
        this.needApply = needApply;
    }

    public boolean isNeedApply() {
        return needApply;
    }

    public boolean isEmptyEnabled() {
        return emptyEnabled;
    }

    /** The seek bars set at index 0 (colour) and 1 (shape) by the builder or addSeekBars. */
    public void addSeekBars(Object colorSeekBar, Object shapeSeekBar) {
        seekBars[0] = colorSeekBar;
        seekBars[1] = shapeSeekBar;
    }

    public void setSeekBars(Object colorSeekBar, Object shapeSeekBar) {
        addSeekBars(colorSeekBar, shapeSeekBar);
    }

    public Object getSeekBar(int index) {
        return seekBars[index];
    }

    public void applySession(SessionState state) {
        restoreState(state);
    }

    /** Restores what the editor session holds for this unit's mode; emits true once restored. */
    public Single<Boolean> applySession(final rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.SessionState session) {
        return Single.fromCallable(() -> {
            final MakeupState.MakeupItem item = session.getEditData().getSettingFor(beautyMode);
            applySession(item == null || item.getSkuMetadata() == null ? SessionState.DEFAULT
                    : new SessionState(item.getSkuMetadata().getSkuGuid(), item.getPaletteId(), item.getPatternId()));
            return true;
        });
    }

    /** Restores the session as applySession does; completes once restored. */
    public Completable loadSession(final rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.SessionState session) {
        return applySession(session).ignoreElement();
    }

    public Completable switchState(final rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.SessionState session) {
        return loadSession(session);
    }

    /** The intensity the seek bar shows for the selection: the given one. */
    public ListenableFuture<Integer> getIntensity(SkuUnit.IntensityParams params) {
        return Futures.immediateFuture(params.intensity);
    }

    /** The face contour's half of the session (highlight or shading, by the panel's sub type), restored as applySession does. */
    public Completable applySessionWithType(final rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.SessionState session, final ItemSubType type) {
        return Completable.fromAction(() -> {
            final MakeupState edit = session.getEditData();
            final MakeupState.MakeupItem item = type == ItemSubType.HIGHLIGHT ? edit.getHighlight() : edit.getShading();
            applySession(item == null || item.getSkuMetadata() == null ? SessionState.DEFAULT
                    : new SessionState(item.getSkuMetadata().getSkuGuid(), item.getPaletteId(), item.getPatternId()));
        });
    }

    /** Restores the SKU, palette and pattern a session stored. */
    public void restoreState(SessionState state) {
        if (state == null || state == SessionState.DEFAULT) {
            return;
        }
        SkuMetadata stateSku = null;
        for (SkuMetadata sku : skus) {
            if (TextUtils.equals(sku.getSkuGuid(), state.getSkuGuid())) {
                selectedSku = sku;
                stateSku = sku;
            }
        }
        if (!TextUtils.isEmpty(state.getPaletteGuid())) {
            palette = new Palette(stateSku, state.getPaletteGuid());
        }
        if (!TextUtils.isEmpty(state.getPatternGuid())) {
            pattern = new Pattern2(stateSku, state.getPatternGuid());
        }
    }

    /** The colour and shape indexes, limited to the palette's colours. */
    public ColorIndexes applySkuIndexes(ColorIndexes indexes) {
        int count = palette.getColorCount();
        if (count <= 0 || indexes.getColorIndex() < count) {
            return indexes;
        }
        return indexes.toBuilder().setColorIndex(count - 1).build();
    }

    public ColorIndexes adjustIndexes(ColorIndexes indexes) {
        return applySkuIndexes(indexes);
    }

    public ColorIndexes resolveColorIndexes(ColorIndexes indexes) {
        return applySkuIndexes(indexes);
    }

    public int getColorIndex() {
        List<Integer> indexes = palette.getColorIndexes();
        return indexes.isEmpty() ? 0 : indexes.get(0);
    }

    public List<YMKPrimitiveData.ColorData> getColors() {
        return palette.getColors();
    }

    // ---- the builder ----

    public static final class Builder {
        private final Object owner;
        private BeautyMode beautyMode;
        private final List<ItemSubType> subTypes = new ArrayList<>();
        private final List<SkuMetadata> skus = new ArrayList<>();
        private String featureGuid = "";
        private String skuGuid = "";
        private boolean emptyEnabled;
        private SeriesChangeListener seriesListener;
        private SkuChangeListener skuListener;
        private SkuChangedCallback skuChangedCallback;
        private SettledCallback settledCallback;
        private int selectionIndex;
        private final Object[] seekBars = new Object[2];
        private boolean defaultItems;
        private boolean perfectStyle;
        private SkuActiveChecker skuActiveChecker;
        private SkuSetUnit skuSetUnit;
        /** The SKU categories a unit without given SKUs lists (LiveCategoryCtrl's queries); photo editing's by default. */
        private Set<SupportedMode> skuModes = SupportedMode.DEFAULT_MODES;
        /** Kept only: the unit has no deep-link or extra-option behaviour of its own (see the setters). */
        private boolean deepLinkEnabled;
        private boolean extraOptionsEnabled;
        /** The panel shows the SKU's patterns too; the unit lists them whether or not, so the setting is only kept. */
        private boolean patternsShown;

        /**
         * A builder for the panel's unit. An editor panel's unit is of the panel's feature (its callers
         * read the unit's SKU type and palettes, e.g. EyelinerPanel's getSkuType); others give the
         * beauty mode with setBeautyMode.
         */
        public Builder(Object owner) {
            this.owner = owner;
            if (owner instanceof EditingSessionPanel) {
                beautyMode = ((EditingSessionPanel) owner).getBeautyMode();
            }
        }

        public Builder(Object owner, Object view) {
            this(owner);
        }

        public Builder setBeautyMode(BeautyMode mode) {
            beautyMode = mode;
            return this;
        }

        public Builder setItemSubTypes(ItemSubType... types) {
            subTypes.clear();
            subTypes.addAll(Arrays.asList(types));
            return this;
        }

        public Builder setSkus(Collection<SkuMetadata> list) {
            skus.clear();
            skus.addAll(list);
            return this;
        }

        public Builder setSkuGuid(String guid) {
            skuGuid = guid == null ? "" : guid;
            return this;
        }

        public Builder setFeatureGuid(String guid) {
            featureGuid = guid == null ? "" : guid;
            return this;
        }

        public Builder enableEmpty() {
            emptyEnabled = true;
            return this;
        }

        public Builder setSeriesChangeListener(SeriesChangeListener listener) {
            seriesListener = listener;
            return this;
        }

        public Builder setSkuChangeListener(SkuChangeListener listener) {
            skuListener = listener;
            return this;
        }

        public Builder setOnSkuChangedListener(SkuChangedCallback callback) {
            skuChangedCallback = callback;
            return this;
        }

        public Builder settledCallback(SettledCallback callback) {
            settledCallback = callback;
            return this;
        }

        /** The unit starts on the SKU of the GUID, else on the SKU at the index. */
        public Builder selection(int index, String skuGuid) {
            selectionIndex = index;
            return setSkuGuid(skuGuid);
        }

        public Builder withSeekBar(int index, Object seekBar) {
            seekBars[index] = seekBar;
            return this;
        }

        /** The SKU sets (hair) the unit uses, made by the panel with its own listener; else made on first use. */
        public Builder setSkuSetUnit(SkuSetUnit unit) {
            skuSetUnit = unit;
            return this;
        }

        /**
         * The panel takes the consultation's deep link for its feature (LiveBaseFragment.isDeepLinkEnabled);
         * the SKU panel reads the launch intent itself, so the setting is only kept.
         */
        public Builder enableDeepLink() {
            deepLinkEnabled = true;
            return this;
        }

        /** The consultation panel's extra SKU options; nothing in the unit reads them, so the setting is only kept. */
        public Builder enableExtraOptions() {
            extraOptionsEnabled = true;
            return this;
        }

        public Builder withPatterns() {
            patternsShown = true;
            return this;
        }

        /** The SKU list starts with the app's own ("perfect") SKU. */
        public Builder withPerfectStyle() {
            perfectStyle = true;
            return this;
        }

        /** Tells the built unit whether its panel has a SKU item in use (see isSkuActive). */
        public Builder setSkuActiveChecker(SkuActiveChecker checker) {
            skuActiveChecker = checker;
            return this;
        }

        /** The built unit starts with the selected SKU's first palette and pattern selected. */
        public Builder withDefaultItems() {
            defaultItems = true;
            return this;
        }

        /**
         * The panel's SKU mode. The live camera's own panels (CAMERA) and the eyebrow, hair dye,
         * highlight and contour panels list the SKUs made for the live camera (LIVE_MODES), as
         * LiveCategoryCtrl queries them for those features; DEFAULT (and ALTERNATE) list DEFAULT_MODES.
         */
        public Builder setSupportedMode(SupportedMode mode) {
            skuModes = mode == SupportedMode.DEFAULT || mode == SupportedMode.ALTERNATE
                    ? SupportedMode.DEFAULT_MODES : SupportedMode.LIVE_MODES;
            return this;
        }

        /**
         * A unit given no SKUs lists the cached SKUs of its feature, filtered as LiveCategoryCtrl
         * filters them (type, sub types, supported modes, white lists).
         */
        public SkuUnit2 build() {
            if (skus.isEmpty() && beautyMode != null && beautyMode != BeautyMode.UNDEFINED) {
                skus.addAll(SkuManager.getInstance().getSkusWithFilter(new SkuFilterSetting.Builder()
                        .setType(beautyMode.getFeatureType().toString())
                        .setSubTypes(subTypes)
                        .setSkuSupportedModes(skuModes)
                        .setWhiteList(getSkuWhiteList())
                        .setIncludeNonDeletedSkus(isNeedShowNonDeletedSku())
                        .setWhiteList(getExtraSkuFilter())
                        .build()));
            }
            if (perfectStyle && !skus.contains(SkuManager2.DEFAULT_SKU)) {
                skus.add(0, SkuManager2.DEFAULT_SKU);
            }
            return new SkuUnit2(this);
        }
    }

    // ---- items ----

    /** An item of a SKU (a palette or a pattern) by its GUID, with the engine's data for it. */
    public static class ItemHolder<T> {
        final SkuMetadata sku;
        final String guid;
        T data;

        ItemHolder(SkuMetadata sku, String guid, T data) {
            this.sku = sku;
            this.guid = guid == null ? "" : guid;
            this.data = data;
        }

        public String getGuid() {
            return guid;
        }

        public String getId() {
            return guid;
        }

        public T getData() {
            return data;
        }

        public SkuMetadata getSku() {
            return sku;
        }

        public SkuMetadata getSkuMetadata() {
            return sku;
        }

        public SkuMetadata getMetadata() {
            return sku;
        }

        public String getSkuGuid() {
            return sku != null ? sku.getSkuGuid() : "";
        }

        public long getSkuId() {
            return sku != null ? sku.getSkuId() : -1;
        }

        /** The SKU's item of this GUID, or null. */
        public SkuMetadata.Item getSkuItem() {
            if (sku != null) {
                for (SkuMetadata.Item item : sku.getVisibleItems()) {
                    if (guid.equals(item.getItemGuid())) {
                        return item;
                    }
                }
            }
            return null;
        }

        public String getItemGuid() {
            return guid;
        }

        /** The item's shopping (add to cart) link, or null when the SKU has no item of this GUID. */
        public URI getUri() {
            SkuMetadata.Item item = getSkuItem();
            return item != null ? item.getShoppingUri() : null;
        }

        /** The item's free sample link, or null. */
        public URI getFreeSampleUri() {
            SkuMetadata.Item item = getSkuItem();
            return item != null ? item.getFreeSampleUri() : null;
        }

        /** The item's more-info link, or null. */
        public URI getMoreInfoUri() {
            SkuMetadata.Item item = getSkuItem();
            return item != null ? item.getMoreInfoUri() : null;
        }

        /** The page the consultation's try-it link starts from: the item's more-info link, or "". */
        public String getTryItBaseUrl() {
            URI uri = getMoreInfoUri();
            return uri != null ? uri.toString() : "";
        }

        /** Where the item's SKU came from (its metadata's source), or "". */
        public String getSourceType() {
            return sku != null ? sku.getSource() : "";
        }

        public boolean isValid() {
            return !guid.isEmpty();
        }

        /** The feature of the item's SKU, or UNDEFINED without one. */
        public BeautyMode getMode() {
            return sku != null ? BeautyMode.valueOfSkuType(sku.getType()) : BeautyMode.UNDEFINED;
        }

        /** An item the user made, not one of a SKU. */
        public boolean isCustomItem() {
            return getSkuItem() == null;
        }

        /** The item has a shopping (add to cart) link. */
        public boolean isPurchasable() {
            return getUri() != null;
        }

        /** The item's link opens a shop. */
        public boolean isShopUrl() {
            return getUri() != null;
        }

        /** The item's SKU is one that is shown (not hidden), so its shop may be opened. */
        public boolean isPurchaseAllowed() {
            return sku != null && !sku.isHidden();
        }

        /** The add-to-cart button shows when the item has a shopping link. */
        public boolean isShoppingCartEnabled() {
            return getUri() != null;
        }

        /** The free sample button shows when the item has a free sample link. */
        public boolean isFreeSampleEnabled() {
            return getFreeSampleUri() != null;
        }

        /** The more-info button shows when the item has a more-info link. */
        public boolean isMoreInfoEnabled() {
            return getMoreInfoUri() != null;
        }

        /** A SKU item offering none of the cart, free sample and more-info links: it can only be previewed. */
        public boolean isPreviewOnly() {
            return sku != null && !isShoppingCartEnabled() && !isFreeSampleEnabled() && !isMoreInfoEnabled();
        }

        /** The SKU is offered as a trial (its SKU info's "trial" flag). */
        public boolean isTrial() {
            return sku != null && SkuManager.getInstance().hasSkuFlag(sku.getSkuGuid(), "trial", false);
        }

        /** The item can be had as a free sample (it has a free sample link). */
        public boolean isSample() {
            return isFreeSampleEnabled();
        }

        /** The item's SKU is a luxury one. */
        public boolean isLuxury() {
            return isLuxurySku(sku);
        }

        /** The item has a more-info link. */
        public boolean hasMoreInfo() {
            return isMoreInfoEnabled();
        }

        /** The item has a free sample link, the alternative to buying it. */
        public boolean hasPurchaseAlternative() {
            return isFreeSampleEnabled();
        }

        /** The SKU is a sponsored one (its SKU info's "sponsored" flag). */
        public boolean isSponsored() {
            return sku != null && SkuManager.getInstance().hasSkuFlag(sku.getSkuGuid(), "sponsored", false);
        }

        /**
         * The app's drawable that the SKU's button image names, as the action buttons' background;
         * 0 (the layout's own background) when it names none the app has.
         */
        public int getButtonBackgroundRes() {
            final String name = getButtonImage().name;
            final Context context = Globals.getAppContext();
            return TextUtils.isEmpty(name) || context == null ? 0
                    : context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        }

        /** The SKU's button image (name and url) from its SKU info; UNDEFINED without a SKU. */
        public SkuInfo.ButtonImage getButtonImage() {
            return sku != null ? SkuManager.getInstance().getButtonImage(sku.getSkuGuid(), false) : SkuInfo.ButtonImage.UNDEFINED;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            ItemHolder<?> other = (ItemHolder<?>) o;
            return guid.equals(other.guid) && TextUtils.equals(getSkuGuid(), other.getSkuGuid());
        }

        @Override
        public int hashCode() {
            return guid.hashCode() * 31 + getSkuGuid().hashCode();
        }
    }

    /** A palette (colour set) of a SKU. */
    public static class Palette extends ItemHolder<YMKPrimitiveData.ColorDescriptor> {
        /** No palette selected. */
        public static final Palette NONE = new Palette(SkuManager2.EMPTY_METADATA, "");
        public static final Palette EMPTY = NONE;
        public static final Palette NULL_PALETTE = NONE;
        /** The palette the SKU itself gives (its first item). */
        public static final Palette SKU = new Palette((SkuMetadata) null, "sku");

        private final String patternGuid;
        private final BeautyMode type;
        private String colorMapping = "";
        /** The lipstick type (its pattern) the palette list shows selected, set before a row binds. */
        private String selectedTag = "";
        private boolean isNew;
        private boolean featured;
        private String seriesName = "";

        public Palette(SkuMetadata sku, String paletteGuid) {
            this((BeautyMode) null, sku, paletteGuid, "");
        }

        /** A palette the user made for the feature. */
        public Palette(BeautyMode type, String paletteGuid) {
            this(type, null, paletteGuid, "");
        }

        public Palette(Pattern2 pattern, SkuMetadata sku, String paletteGuid, String patternGuid) {
            this((BeautyMode) null, sku, paletteGuid, patternGuid);
        }

        private Palette(BeautyMode type, SkuMetadata sku, String paletteGuid, String patternGuid) {
            super(sku, paletteGuid, paletteData(paletteGuid, type));
            this.type = type;
            this.patternGuid = patternGuid == null ? "" : patternGuid;
        }

        /**
         * The engine's data of the palette as PanelDataCenter holds it once the SKU's items are
         * downloaded; else a palette of the GUID without colours.
         */
        private static YMKPrimitiveData.ColorDescriptor paletteData(String paletteGuid, BeautyMode type) {
            if (PanelDataCenter.isPaletteAvailable(paletteGuid)) {
                return PanelDataCenter.getPalette(paletteGuid);
            }
            return new YMKPrimitiveData.ColorDescriptor(paletteGuid == null ? "" : paletteGuid, "", 0,
                    type != null ? YMKPrimitiveData.SourceType.CUSTOM : YMKPrimitiveData.SourceType.SKU);
        }

        /** The palette's own name, as SKU lists title it ("" without one). */
        public String getTitle() {
            return SkuManager2.getInstance().getPaletteTitle(getSkuGuid(), getGuid(), false);
        }

        /** The feature of a user palette; null for a SKU's palette. */
        public BeautyMode getType() {
            return type;
        }

        @Override
        public BeautyMode getMode() {
            return type != null ? type : super.getMode();
        }

        /** The GUID of the SKU item this palette is. */
        public String getSkuItemGuid() {
            return guid;
        }

        /** The SKU marks the item as hot. */
        public boolean isHot() {
            SkuMetadata.Item item = getSkuItem();
            return item != null && item.isHot();
        }

        /** The palette is new to the user (badge); the SKU item carries no such flag, so false unless set. */
        public boolean isNew() {
            return isNew;
        }

        public void setNew(boolean isNew) {
            this.isNew = isNew;
        }

        /** The palette is featured (badge); the SKU item carries no such flag, so false unless set. */
        public boolean isFeatured() {
            return featured;
        }

        public void setFeatured(boolean featured) {
            this.featured = featured;
        }

        /** As isPaletteExclusive: outside perfect mode, the palette's SKU is filtered out. */
        public boolean isExclusive() {
            return !SkuManager2.isPerfect(getSku()) && SkuManager2.getInstance().isFilteredOut(getSkuGuid());
        }

        /** The series the palette belongs to; no SKU data carries one, so "" unless set. */
        public String getSeriesName() {
            return seriesName;
        }

        public void setSeriesName(String seriesName) {
            this.seriesName = seriesName;
        }

        /** The palette holds no colours. */
        public boolean isColorless() {
            return getColorCount() == 0;
        }

        /** The palette names its own pattern rather than using the feature's patterns. */
        public boolean hasOwnPattern() {
            return !patternGuid.isEmpty();
        }

        public boolean hasPatterns() {
            return hasOwnPattern();
        }

        /** A palette of colours alone: it names no pattern of its own. */
        public boolean isPureColor() {
            return !hasOwnPattern();
        }

        /** The palette has sub palettes (colours picked apart). */
        public boolean hasSubColors() {
            return !getSubPaletteIndexes().isEmpty();
        }

        // The palette's own options (colour, intensity, style) that the eyelash list reads; no
        // source sets them, so they stay off.
        private boolean colorOption;
        private boolean intensityOption;
        private boolean styleOption;

        public boolean hasColorOption() {
            return colorOption;
        }

        public boolean hasIntensityOption() {
            return intensityOption;
        }

        public boolean hasStyleOption() {
            return styleOption;
        }

        public YMKPrimitiveData.ColorDescriptor getItem() {
            return data;
        }

        /**
         * The SKU's mapping of this palette's colours onto the pattern's colour slots, as the
         * slot indexes joined by commas ("" when the colours are used in order).
         */
        public String getColorMapping() {
            return colorMapping;
        }

        public String getSelectedTag() {
            return selectedTag;
        }

        public void setSelectedTag(String tag) {
            selectedTag = tag == null ? "" : tag;
        }

        public void setColorMapping(String mapping) {
            colorMapping = mapping == null ? "" : mapping;
        }

        public List<Integer> getColorMappingIndexes() {
            List<Integer> indexes = new ArrayList<>();
            if (!colorMapping.isEmpty()) {
                for (String part : colorMapping.split(",")) {
                    indexes.add(Integer.parseInt(part.trim()));
                }
            }
            return indexes;
        }

        public String getPaletteGuid() {
            return guid;
        }

        public String getPaletteId() {
            return guid;
        }

        public String getPatternGuid() {
            return patternGuid;
        }

        public String getPatternId() {
            return patternGuid;
        }

        public String getPaletteKey() {
            return guid;
        }

        public String getSubPaletteGuid() {
            return data.getColorSetGuid() != null ? data.getColorSetGuid() : "";
        }

        public YMKPrimitiveData.ColorDescriptor getPaletteData() {
            return data;
        }

        public YMKPrimitiveData.ColorDescriptor getDescriptor() {
            return data;
        }

        public YMKPrimitiveData.ColorDescriptor getColorDescriptor() {
            return data;
        }

        public YMKPrimitiveData.ColorDescriptor getPrimitive() {
            return data;
        }

        public List<YMKPrimitiveData.ColorData> getColors() {
            return data.getColors();
        }

        public List<YMKPrimitiveData.ColorData> getColorList() {
            return data.getColors();
        }

        public int getColorCount() {
            return data.getColorCount();
        }

        public List<Integer> getColorIndexes() {
            return data.getColorIndexes();
        }

        public List<Integer> getColorIndices() {
            return data.getColorIndexes();
        }

        public List<Integer> getSubPaletteIndexes() {
            return data.getSubPaletteIndexes();
        }

        public int getSubPaletteIndex() {
            List<Integer> indexes = getSubPaletteIndexes();
            return indexes.isEmpty() ? 0 : indexes.get(0);
        }

        public String getName() {
            return data.getName();
        }

        public String getLabel() {
            return data.getName();
        }
    }

    /** A pattern (shape) of a SKU. */
    public static class Pattern2 extends ItemHolder<YMKPrimitiveData.PatternData> {
        static final String DEFAULT_GUID = "default";
        /** No pattern selected. */
        public static final Pattern2 NONE = new Pattern2((SkuMetadata) null, "");
        public static final Pattern2 EMPTY = NONE;

        private String paletteGuid = "";

        public Pattern2(SkuMetadata sku, String patternGuid) {
            super(sku, patternGuid, PanelDataCenter.isPatternAvailable(patternGuid)
                    ? PanelDataCenter.getPattern(patternGuid)
                    : new YMKPrimitiveData.PatternData(patternGuid == null ? "" : patternGuid));
        }

        public Pattern2(BeautyMode type, String patternGuid) {
            this((SkuMetadata) null, patternGuid);
        }

        /** A pattern listed with a palette (the palette's colours go with it), of the SKU. */
        public Pattern2(Palette palette, SkuMetadata sku, String patternGuid, BeautyMode type) {
            this(sku, patternGuid);
            this.paletteGuid = palette != null ? palette.getGuid() : "";
        }

        /** The palette the pattern is listed with; "" when it was not listed with one. */
        public String getPaletteGuid() {
            return paletteGuid;
        }

        /** The pattern comes with a palette of its own (PanelDataCenter.getLookColorSetId). */
        // Whether the pattern offers the "original" (the user's own lashes) entry; no source sets
        // it, so it stays off.
        private boolean originalSupported;

        public boolean isOriginalSupported() {
            return originalSupported;
        }

        public boolean hasDefaultPalette() {
            return !PanelDataCenter.getLookColorSetId(guid).isEmpty();
        }

        public String getPatternGuid() {
            return guid;
        }

        public String getPatternId() {
            return guid;
        }

        public YMKPrimitiveData.PatternData getItem() {
            return data;
        }

        /** The pattern's own colours (those its template gives), as colour data. */
        public List<YMKPrimitiveData.ColorData> getColors() {
            return PanelDataCenter.copyColors(data.getColors());
        }

        /** Whether the pattern's template gives it colours of its own. */
        public boolean hasColors() {
            return !data.getColors().isEmpty();
        }

        // No source gives a pattern an intensity or a style option of its own: both stay off.
        private boolean intensityOption;
        private boolean styleOption;

        public boolean hasIntensity() {
            return intensityOption;
        }

        public boolean hasStyles() {
            return styleOption;
        }

        public YMKPrimitiveData.PatternData getPatternData() {
            return data;
        }

        /** Whether the pattern's file is being downloaded; nothing sets it yet, so it stays false. */
        private boolean downloading;
        /** Whether a newer file of the pattern is served; nothing sets it yet, so it stays false. */
        private boolean update;

        public boolean isDownloading() {
            return downloading;
        }

        public void setDownloading(boolean downloading) {
            this.downloading = downloading;
        }

        public boolean hasUpdate() {
            return update;
        }

        public void setUpdate(boolean update) {
            this.update = update;
        }

        public YMKPrimitiveData.PatternData getPrimitiveData() {
            return data;
        }

        public YMKPrimitiveData.PatternData getPrimitive() {
            return data;
        }

        public YMKPrimitiveData.PatternData getDescriptor() {
            return data;
        }
    }

    /** A pattern of the selected SKU picked in a pattern list. */
    public static class Pattern extends Pattern2 {
        public static final Pattern EMPTY = new Pattern(null, YMKPrimitiveData.PatternData.EMPTY);

        public Pattern(SkuMetadata sku, YMKPrimitiveData.PatternData pattern) {
            super(sku, pattern != null ? pattern.getGuid() : "");
            if (pattern != null) {
                data = pattern;
            }
        }
    }

    /** A palette of a SKU set (several SKUs sold together). */
    public static class SkuSetPalette extends Palette {
        private final String skuSetGuid;

        public SkuSetPalette(String skuGuid, String skuSetGuid, String paletteGuid) {
            super(new SkuMetadata(skuGuid), paletteGuid);
            this.skuSetGuid = skuSetGuid == null ? "" : skuSetGuid;
        }

        public String getSetGuid() {
            return skuSetGuid;
        }
    }

    /** The pattern picked in a SKU set for a feature. */
    public static final class SkuSetSelection {
        private final String skuSetGuid;
        private final String patternGuid;
        private final BeautyMode beautyMode;

        public SkuSetSelection(String skuSetGuid, String patternGuid, BeautyMode beautyMode) {
            this.skuSetGuid = skuSetGuid;
            this.patternGuid = patternGuid;
            this.beautyMode = beautyMode;
        }

        public String getSkuSetGuid() {
            return skuSetGuid;
        }

        public String getPatternGuid() {
            return patternGuid;
        }

        public BeautyMode getBeautyMode() {
            return beautyMode;
        }
    }

    /** What a session stored of the unit: the SKU, palette and pattern. */
    public static final class SessionState {
        public static final SessionState DEFAULT = new SessionState("", "", "");

        private final String skuGuid;
        private final String paletteGuid;
        private final String patternGuid;

        public SessionState(String skuGuid, String paletteGuid, String patternGuid) {
            this.skuGuid = skuGuid == null ? "" : skuGuid;
            this.paletteGuid = paletteGuid == null ? "" : paletteGuid;
            this.patternGuid = patternGuid == null ? "" : patternGuid;
        }

        public String getSkuGuid() {
            return skuGuid;
        }

        public String getPaletteGuid() {
            return paletteGuid;
        }

        public String getPatternGuid() {
            return patternGuid;
        }
    }

    /** The colour and shape selection of a palette: indexes and intensities. */
    public static final class ColorIndexes {
        private final int colorIndex;
        private final int shapeIndex;
        private final int colorIntensity;
        private final int shapeIntensity;
        private final int intensity;
        private final int radius;
        private final int shineIntensity;

        private ColorIndexes(Builder b) {
            colorIndex = b.colorIndex;
            shapeIndex = b.shapeIndex;
            colorIntensity = b.colorIntensity;
            shapeIntensity = b.shapeIntensity;
            intensity = b.intensity;
            radius = b.radius;
            shineIntensity = b.shineIntensity;
        }

        public int getRadius() {
            return radius;
        }

        public int getShineIntensity() {
            return shineIntensity;
        }

        public int getColorIndex() {
            return colorIndex;
        }

        public int getShapeIndex() {
            return shapeIndex;
        }

        public int getFirst() {
            return colorIndex;
        }

        public int getSecond() {
            return shapeIndex;
        }

        public int getColorIntensity() {
            return colorIntensity;
        }

        public int getShapeIntensity() {
            return shapeIntensity;
        }

        public int getIntensity() {
            return intensity;
        }

        public Builder toBuilder() {
            return new Builder().setColorIndex(colorIndex).setShapeIndex(shapeIndex)
                    .setColorIntensity(colorIntensity).setShapeIntensity(shapeIntensity).setIntensity(intensity)
                    .radius(radius).shineIntensity(shineIntensity);
        }

        public static final class Builder {
            private int colorIndex;
            private int shapeIndex;
            private int colorIntensity;
            private int shapeIntensity;
            private int intensity;
            private int radius;
            private int shineIntensity;

            public Builder radius(int value) {
                radius = value;
                return this;
            }

            public Builder shineIntensity(int value) {
                shineIntensity = value;
                return this;
            }

            public Builder setColorIndex(int index) {
                colorIndex = index;
                return this;
            }

            public Builder setFirst(int index) {
                return setColorIndex(index);
            }

            public Builder setIndex(int index) {
                return setColorIndex(index);
            }

            public Builder setShapeIndex(int index) {
                shapeIndex = index;
                return this;
            }

            public Builder setSecond(int index) {
                return setShapeIndex(index);
            }

            public Builder setColorIntensity(int value) {
                colorIntensity = value;
                return this;
            }

            public Builder colorIntensity(int value) {
                return setColorIntensity(value);
            }

            public Builder setShapeIntensity(int value) {
                shapeIntensity = value;
                return this;
            }

            public Builder shapeIntensity(int value) {
                return setShapeIntensity(value);
            }

            public Builder setIntensity(int value) {
                intensity = value;
                return this;
            }

            public Builder intensity(int value) {
                return setIntensity(value);
            }

            public ColorIndexes build() {
                return new ColorIndexes(this);
            }
        }
    }
}
