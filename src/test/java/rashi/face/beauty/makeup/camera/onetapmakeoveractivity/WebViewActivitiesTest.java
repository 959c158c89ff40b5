/*
 * Opens four web viewer activities the way their callers do, by intent extras or a helper, and
 * reads what each web view last loaded through its Robolectric shadow. Each test stands alone. The
 * single-top viewer is reached through ActivityHelper.openWebView, and the ibon page through an
 * explicit class name, with its dismiss listener set first. The shop cart page gets a link through
 * its WebViewClient, and that link replaces the cart SkinCareDaily has saved.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.renvivel.model.network.store.BaseQueryShoppingCartResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicBoolean;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.unit.SkinCareDaily;

/** The web viewer's forms, opened as their callers open them. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivitiesTest {

    @Test
    public void singleTopViewerShowsThePageUnderItsTitle() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // Of the nine arguments, only the URL and the title are checked below.
        ActivityHelper.openWebView(caller, "https://example.com/news", "News", "", false, "", null, true, 0L);
        Intent opened = shadowOf(caller).getNextStartedActivity();
        assertEquals(SingleTopWebViewerExActivity.class.getName(), opened.getComponent().getClassName());

        SingleTopWebViewerExActivity viewer = Robolectric.buildActivity(SingleTopWebViewerExActivity.class, opened).setup().get();
        // Idling lets the viewer finish the loading it posts before the title and URL are read.
        ShadowLooper.idleMainLooper();
        assertEquals("News", ((TextView) viewer.findViewById(R.id.web_viewer_title)).getText().toString());
        assertEquals("https://example.com/news", shadowOf(viewer.webView).getLastLoadedUrl());
    }

    @Test
    public void ibonPageHidesItsBarAndTellsItsCloser() {
        AtomicBoolean dismissed = new AtomicBoolean();
        // The listener is set through a static method before the page exists, so it is already in
        // place when the page is torn down.
        IbonWebViewActivity.setDismissListener(dialog -> dismissed.set(true));
        Intent intent = new Intent().setClassName("rashi.face.beauty.makeup.camera.onetapmakeover", IbonWebViewActivity.class.getName())
                .putExtra("HideTopBar", true).putExtra("RedirectUrl", "file:///ibon/index.html");
        // The controller is kept so the page can be driven through pause, stop and destroy later.
        ActivityController<IbonWebViewActivity> controller = Robolectric.buildActivity(IbonWebViewActivity.class, intent).setup();
        IbonWebViewActivity page = controller.get();
        assertEquals(View.GONE, page.findViewById(R.id.web_viewer_title).getVisibility());
        assertEquals("file:///ibon/index.html", shadowOf(page.webView).getLastLoadedUrl());

        page.finish();
        // Under Robolectric, finish alone does not run the later lifecycle steps, so the
        // controller drives them before the listener is checked.
        controller.pause().stop().destroy();
        assertTrue(dismissed.get());
    }

    @Test
    public void lookHowToPageGetsAScheme() {
        Intent intent = new Intent().putExtra("RedirectUrl", "example.com/howto");
        LookHowToWebViewActivity page = Robolectric.buildActivity(LookHowToWebViewActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("http://example.com/howto", shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void shopCartPageStoresTheCartItUpdates() {
        BaseQueryShoppingCartResponse cart = new BaseQueryShoppingCartResponse();
        cart.cartId = "c1";
        cart.totalQuantity = 1;
        // A first cart, c1 with quantity 1, is saved so the check below can see it replaced.
        SkinCareDaily.saveShoppingCart(cart);
        Intent intent = new Intent().putExtra("RedirectUrl", "https://example.com/cart");
        ShopCartWebViewActivity page = Robolectric.buildActivity(ShopCartWebViewActivity.class, intent).setup().get();

        // the page's link, as the web view hands it over
        assertTrue(shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, "ymk://shopcart/update?id=c2&count=3"));
        // shouldOverrideUrlLoading returned true, so the page took the ymk link itself; the stored
        // cart now carries the link's id and count, c2 and 3, instead of c1 and 1.
        BaseQueryShoppingCartResponse stored = SkinCareDaily.loadShoppingCart();
        assertEquals("c2", stored.cartId);
        assertEquals(3, stored.totalQuantity);
    }
}
