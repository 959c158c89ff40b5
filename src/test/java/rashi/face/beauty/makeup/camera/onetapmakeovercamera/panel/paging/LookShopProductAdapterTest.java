/*
 * Binds two product rows of LookShopProductAdapter inside a Robolectric activity and clicks them.
 * A row whose product has a link shows its brand name and, on click, starts an ACTION_VIEW intent
 * for that link with hideTryItBtn=true added while the link's own sourceType query parameter
 * survives. A row whose link is empty starts no activity.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.paging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renvivel.model.network.store.QueryProductBySkuResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.Arrays;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

@RunWith(RobolectricTestRunner.class)
public class LookShopProductAdapterTest {

    /**
     * Fills only the brand, image URL and link; every other field keeps its default.
     */
    private static QueryProductBySkuResponse product(String brand, String url) {
        QueryProductBySkuResponse response = new QueryProductBySkuResponse();
        response.brandName = brand;
        response.imageUrl = "";
        response.ycsUrl = url;
        return response;
    }

    @Test
    public void aProductRowOpensItsLinkWithoutTheTryItButtonAndARowWithoutLinkOpensNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LookShopProductAdapter adapter = new LookShopProductAdapter(activity, Arrays.asList(
                product("Brand A", "https://shop.example/item?sourceType=look"), product("Brand B", "")));
        // onCreateViewHolder needs a parent ViewGroup; a FrameLayout that is never attached
        // serves.
        FrameLayout parent = new FrameLayout(activity);

        LookShopProductAdapter.ProductViewHolder first = adapter.onCreateViewHolder(parent, adapter.getItemViewType(0));
        adapter.onBindViewHolder(first, 0);
        assertEquals("Brand A", ((TextView) first.itemView.findViewById(R.id.shop_product_item_brand_name)).getText().toString());
        first.itemView.performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so the null check
        // after the second click sees only what that click started.
        Intent opened = Shadows.shadowOf(activity).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("true", opened.getData().getQueryParameter("hideTryItBtn"));
        assertEquals("look", opened.getData().getQueryParameter("sourceType"));

        // The view type is asked per position, so each row gets the holder kind the adapter picks
        // for it.
        LookShopProductAdapter.ProductViewHolder second = adapter.onCreateViewHolder(parent, adapter.getItemViewType(1));
        adapter.onBindViewHolder(second, 1);
        second.itemView.performClick();
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
    }
}
