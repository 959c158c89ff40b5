package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SkuMetadataTest {

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static SkuMetadata sku() throws Exception {
        return new SkuMetadata(new JSONObject("{\"skuGUID\":\"sku-1\",\"type\":\"lipstick\",\"items\":["
                + "{\"itemGUID\":\"a\",\"shoppingURL\":\"http://localhost/a\"},{\"itemGUID\":\"b\"},{\"itemGUID\":\"c\"}]}"),
                false, "test");
    }

    private static List<String> guids(List<SkuMetadata.Item> items) {
        List<String> guids = new ArrayList<>();
        for (SkuMetadata.Item item : items) {
            guids.add(item.getItemGuid());
        }
        return guids;
    }

    /** Hidden items are dropped; in quick launch mode only the items selected for the type remain. */
    @Test
    public void visibleItemsLeaveOutHiddenAndUnselectedOnes() throws Exception {
        prefs("YMK_SKU_MANAGER_PREFERENCE").edit()
                .putStringSet("HIDDEN_ITEMS_sku-1", new HashSet<>(Arrays.asList("b")))
                .putStringSet("SELECTED_ITEMS_lipstick", new HashSet<>(Arrays.asList("b", "c"))).commit();
        assertEquals(Arrays.asList("a", "c"), guids(sku().getVisibleItems()));

        prefs("YMK_QUICK_LAUNCH_PREFERENCE").edit().putBoolean("QUICK_LAUNCH_ENABLED", true).commit();
        assertEquals(Arrays.asList("c"), guids(sku().getVisibleItems()));
    }

    /** The item's own URI wins over the SKU's, which wins over the shopping URL in the JSON. */
    @Test
    public void shoppingUriPrefersItemThenSkuThenJson() throws Exception {
        SkuMetadata.Item item = sku().getVisibleItems().get(0);
        assertEquals(URI.create("http://localhost/a"), item.getShoppingUri());

        prefs("YMK_SKU_MANAGER_PREFERENCE").edit().putString("SKU_URI_sku-1", "http://localhost/sku").commit();
        assertEquals(URI.create("http://localhost/sku"), item.getShoppingUri());

        prefs("YMK_SKU_MANAGER_PREFERENCE").edit().putString("ITEM_URI_sku-1/a", "http://localhost/item").commit();
        assertEquals(URI.create("http://localhost/item"), item.getShoppingUri());
    }
}
