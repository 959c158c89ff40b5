package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;

/**
 * The per-SKU settings that SKU metadata reads: items hidden in a SKU, the item guids selected for
 * a SKU type, and the shopping URIs kept for a SKU or one of its items. They are kept in their own
 * SharedPreferences file, keyed by the SKU guid, type and item guid.
 */
public final class SkuManager2 {

    static final String NAME = "YMK_SKU_MANAGER_PREFERENCE";

    private static final String HIDDEN_ITEMS = "HIDDEN_ITEMS_";
    private static final String SELECTED_ITEMS = "SELECTED_ITEMS_";
    private static final String SKU_URI = "SKU_URI_";
    private static final String ITEM_URI = "ITEM_URI_";

    private static final SkuManager2 INSTANCE = new SkuManager2();

    /**
     * The GUID that stands for the built-in ("perfect style") SKU: palettes and patterns without a
     * SKU of their own belong to it.
     */
    public static final String DEFAULT_SKU_GUID = "Perfect";

    /** The built-in SKU: no downloaded metadata, the perfect-style vendor. */
    public static final SkuMetadata DEFAULT_SKU = new SkuMetadata(DEFAULT_SKU_GUID);

    /** What a SKU lookup answers when the SKU is not known; compared by identity. */
    public static final SkuMetadata EMPTY_METADATA = new SkuMetadata("");

    /**
     * While set, the generic SKU download counts as cancelled (RequestSkuTask.isCanceled): queries
     * in flight stop at their next check. pauseSkuUpdate sets it, resumeSkuUpdate clears it.
     */
    final AtomicBoolean ignoreGenericSkuDownload = new AtomicBoolean();

    /** The SKU ids the SKU queries ask for besides the public ones (applyIdSet); none at first. */
    volatile Collection<String> secretIds = Collections.emptySet();

    private SkuManager2() {
    }

    /** Later SKU queries also ask for the set's ids. */
    public void applyIdSet(SkuIdSet idSet) {
        secretIds = idSet.getSkuIds();
    }

    /** Stops the generic SKU download until resumeSkuUpdate, e.g. while the region changes. */
    public void pauseSkuUpdate() {
        ignoreGenericSkuDownload.set(true);
    }

    public void resumeSkuUpdate() {
        ignoreGenericSkuDownload.set(false);
    }

    /**
     * Whether SKU queries ask for SKUs whatever their status: while a consultation is set up on the
     * test server and not yet activated (the rule SkuDownloader uses for its downloads).
     */
    public static boolean shouldIgnoreStatus() {
        return QuickLaunchPreferenceHelper.QuickLaunchState.isConsultationEnabled() && YMKNetworkAPI.isTestServer()
                && !ConsultationModeUnit.isActivated();
    }

    public static SkuManager2 getInstance() {
        return INSTANCE;
    }

    /** The SKU types the SKU queries ask for: that of every feature sold as SKUs. */
    public static Iterable<String> getSkuTypes() {
        List<String> types = new ArrayList<>();
        for (SkuBeautyMode.FeatureType type : SkuBeautyMode.FeatureType.values()) {
            if (type != SkuBeautyMode.FeatureType.UNDEFINED) {
                types.add(type.toString());
            }
        }
        return types;
    }

    /** Whether the GUID is the built-in (perfect style) SKU's. */
    public static boolean isPerfectStyle(String skuGuid) {
        return DEFAULT_SKU_GUID.equals(skuGuid);
    }

    /** Whether the SKU is the built-in (perfect style) one. */
    public static boolean isPerfect(SkuMetadata sku) {
        return sku != null && isPerfectStyle(sku.getSkuGuid());
    }

    private static SharedPreferences prefs() {
        return Globals.getAppContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    private static Set<String> getSet(String key) {
        return Collections.unmodifiableSet(new HashSet<>(prefs().getStringSet(key, Collections.<String>emptySet())));
    }

    /**
     * Whether the item (or subitem) guid is hidden in the given SKU.
     */
    public boolean isItemHidden(String skuGuid, String itemGuid) {
        return !TextUtils.isEmpty(skuGuid) && !TextUtils.isEmpty(itemGuid)
                && getSet(HIDDEN_ITEMS + skuGuid).contains(itemGuid);
    }

    /**
     * The item guids selected for a SKU type; empty when nothing is selected, never null.
     */
    public Set<String> getSelectedItemGuids(String type) {
        return TextUtils.isEmpty(type) ? Collections.<String>emptySet() : getSet(SELECTED_ITEMS + type);
    }

    /**
     * The shopping URI kept for one item of a SKU, or null.
     */
    public Uri getItemUri(String skuGuid, String itemGuid) {
        if (TextUtils.isEmpty(skuGuid) || TextUtils.isEmpty(itemGuid)) {
            return null;
        }
        String url = prefs().getString(ITEM_URI + skuGuid + "/" + itemGuid, null);
        return TextUtils.isEmpty(url) ? null : Uri.parse(url);
    }

    /**
     * The shopping URI kept for a whole SKU, or null when there is none or it is malformed.
     */
    public URI getSkuUri(String skuGuid) {
        if (TextUtils.isEmpty(skuGuid)) {
            return null;
        }
        String url = prefs().getString(SKU_URI + skuGuid, null);
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            return new URI(url.trim());
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /** The cache's view of a SKU's metadata, read under the given consultation key. */
    public static SkuInfo withCurrentKey(SkuMetadata sku, String keyVersion) {
        return new SkuInfo(sku, keyVersion, null);
    }

    /** True when no sub types are asked for, or the SKU's sub type is a query key of one of them. */
    public static boolean matchesSubTypes(SkuMetadata sku, Collection<ItemSubType> subTypes) {
        if (subTypes == null || subTypes.isEmpty()) {
            return true;
        }
        for (ItemSubType subType : subTypes) {
            if (subType.getQueryKeys().contains(sku.getSubType())) {
                return true;
            }
        }
        return false;
    }
}
