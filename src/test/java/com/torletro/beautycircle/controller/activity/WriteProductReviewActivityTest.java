package com.torletro.beautycircle.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.RatingBar;

import com.renvivel.model.network.account.UserInfo;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.Sku;
import com.torletro.beautycircle.model.network.NetworkService;
import com.torletro.beautycircle.server.BeautyCircleServer;
import com.torletro.beautycircle.utility.AccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WriteProductReviewActivityTest {

    /** A product's stars given on the review page reach the server, and the page closes. */
    @Test
    public void ratingIsSentToTheServer() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        BeautyCircleServer server = new BeautyCircleServer(caller.getString(R.string.bc_server_production_init_url));
        try {
            server.addUser("token-7", 7L);
            UserInfo user = new UserInfo();
            user.id = 7L;
            AccountManager.updateAccount("token-7", user, false);
            NetworkService.initResponse = null;

            Sku.SkuInfo sku = new Sku.SkuInfo();
            sku.id = 31L;
            sku.brandName = "Rosa";
            sku.metadata = new Sku.MetaData();
            sku.metadata.skuName = "Velvet lipstick";
            Intents.startWriteReview(caller, false, sku, -1);
            Intent intent = shadowOf(caller).getNextStartedActivity();
            WriteProductReviewActivity review = Robolectric.buildActivity(WriteProductReviewActivity.class, intent).setup().get();

            ((RatingBar) review.findViewById(R.id.product_rating)).setRating(4);
            ShadowLooper.idleMainLooper();
            review.findViewById(R.id.bc_top_bar_btn_right).performClick();
            for (int i = 0; i < 250 && !review.isFinishing(); i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }

            assertEquals(Integer.valueOf(4), server.getRating(31L, 7L));
            assertTrue(review.isFinishing());
        } finally {
            server.stop();
            NetworkService.initResponse = null;
            AccountManager.signOut();
            NetworkService.initResponse = null;
        }
    }
}
