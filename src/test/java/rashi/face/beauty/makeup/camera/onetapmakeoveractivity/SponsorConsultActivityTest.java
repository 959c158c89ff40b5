/*
 * Opens the sponsor consult page with a SkuTemplateUtils.SkuTryItUrl in its URL_CONTENT extra and
 * checks that the web view loads the try-it base URL, the object's first constructor argument.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.SkuTemplateUtils;

@RunWith(RobolectricTestRunner.class)
public class SponsorConsultActivityTest {

    /**
     * Only the loaded base URL is checked; the SKU and the two brand arguments are not asserted on
     * here.
     */
    @Test
    public void opensTheSkusTryItPage() {
        // As GenericItemAction.buildConsultIntent: the item's try-it base URL first.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SponsorConsultActivity.class)
                .putExtra("URL_CONTENT", new SkuTemplateUtils.SkuTryItUrl("https://shop.example.com/tryit", "sku-1", "brand", "brand"));
        SponsorConsultActivity activity = Robolectric.buildActivity(SponsorConsultActivity.class, intent).setup().get();

        // The web view is taken as the container's second child (index 1); the cast fails if the
        // layout puts another view there.
        WebView page = (WebView) ((ViewGroup) activity.findViewById(R.id.web_viewer_container)).getChildAt(1);
        assertEquals("https://shop.example.com/tryit", shadowOf(page).getLastLoadedUrl());
    }
}
