package com.torletro.beautycircle.controller.activity;

import static com.torletro.beautycircle.controller.activity.LiveAudienceShowTest.idleUntil;
import static com.torletro.beautycircle.controller.activity.LiveAudienceShowTest.launch;
import static com.torletro.beautycircle.controller.activity.LiveAudienceShowTest.startedBy;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.torletro.beautycircle.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import rashi.face.beauty.makeup.camera.onetapmakeover.AppSignIn;
import rashi.face.beauty.makeup.camera.onetapmakeover.StandIns;

/** A coupon that costs more coins than the user has is refused (601): the exchange offers to get coins. */
@RunWith(RobolectricTestRunner.class)
public class CouponShortOfCoinsTest {

    @Test
    @Config(qualifiers = "h1000dp")
    public void aCouponDearerThanTheCoinsOffersToGetCoins() throws Exception {
        try (StandIns standIns = new StandIns()) {
            standIns.social.addAccount("ann@example.com", "secret1", 7L, "Ann");
            standIns.social.addCoins(7L, 10, 5);
            long group = standIns.social.addCoinGroup("Coupon", "{\"title\":\"Ten off\"}", "{\"background\":\"\",\"banner\":\"\",\"detail\":\"Valid for 30 days\"}");
            standIns.social.addCoupon(group, "{\"discount\":\"10% off\"}", 50);
            // the coin page's link, then its coupon group, then the coupon
            Activity exchange = openTheExchange();
            firstRow(exchange, "10% off").performClick();
            exchange.findViewById(R.id.coupon_exchange_bottom_text).performClick();
            // what the exchange starts from here on is its answer's
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
            ShadowDialog.getLatestDialog().findViewById(R.id.alertDialog_buttonPositive).performClick();
            String text = null;
            for (int i = 0; i < 250 && !exchange.getString(R.string.bc_exchange_coupon_warning_message).equals(text); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                text = AppSignIn.dialogText();
            }

            assertEquals(exchange.getString(R.string.bc_exchange_coupon_warning_message), text);
            assertNull(shadowOf(exchange).getNextStartedActivity());
            assertArrayEquals(new long[] {10, 5}, standIns.social.getCoins(7L));
        }
    }

    /** A coupon group that has no extra info (banner, background, detail) still lists its coupons. */
    @Test
    @Config(qualifiers = "h1000dp")
    public void aCouponGroupWithoutExtraInfoListsItsCoupons() throws Exception {
        try (StandIns standIns = new StandIns()) {
            standIns.social.addAccount("ann@example.com", "secret1", 7L, "Ann");
            long group = standIns.social.addCoinGroup("Coupon", "{\"title\":\"Ten off\"}", null);
            standIns.social.addCoupon(group, "{\"discount\":\"10% off\"}", 50);
            Activity exchange = openTheExchange();

            assertTrue(PostListActivityTest.shows(firstRow(exchange, "10% off"), "10% off"));
        }
    }

    /**
     * The user picks a coupon, then a blank one (its info empty), taps the bar and confirms: the
     * coupon whose price the bar and dialog show is the one claimed.
     */
    @Test
    @Config(qualifiers = "h1000dp")
    public void theCouponClaimedIsTheOneTheDialogShows() throws Exception {
        try (StandIns standIns = new StandIns()) {
            standIns.social.addAccount("ann@example.com", "secret1", 7L, "Ann");
            standIns.social.addCoins(7L, 100, 0);
            long group = standIns.social.addCoinGroup("Coupon", "{\"title\":\"Ten off\"}", "{\"background\":\"\",\"banner\":\"\",\"detail\":\"Valid for 30 days\"}");
            standIns.social.addCoupon(group, "{\"discount\":\"10% off\"}", 50);
            standIns.social.addCoupon(group, "", 20);
            Activity exchange = openTheExchange();
            firstRow(exchange, "10% off").performClick();
            ((RecyclerView) exchange.findViewById(R.id.bc_list_view)).getChildAt(1).performClick();
            exchange.findViewById(R.id.coupon_exchange_bottom_text).performClick();
            assertTrue(AppSignIn.dialogText().contains("50"));
            ShadowDialog.getLatestDialog().findViewById(R.id.alertDialog_buttonPositive).performClick();
            for (int i = 0; i < 250 && standIns.social.getCoins(7L)[0] == 100; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }

            assertArrayEquals(new long[] {50, 0}, standIns.social.getCoins(7L));
        }
    }

    /** Ann signs in through the app, opens the coin page and its coupon group "Ten off": the group's exchange screen. */
    private static Activity openTheExchange() throws Exception {
        assertTrue(AppSignIn.logIn(launch(), "ann@example.com", "secret1"));
        Activity coins = LiveCoinBalanceActivityTest.openCoinPage();
        View groupRow = firstRow(coins, "Ten off");
        Intent exchangeIntent = startedBy(coins, groupRow::performClick);
        return Robolectric.buildActivity(LiveCouponExchangeActivity.class, exchangeIntent).setup().get();
    }

    /** The first row of the screen's list, once the list shows the text. */
    private static View firstRow(Activity screen, String text) throws InterruptedException {
        View root = screen.getWindow().getDecorView();
        idleUntil(() -> PostListActivityTest.shows(root, text));
        return ((RecyclerView) screen.findViewById(R.id.bc_list_view)).getChildAt(0);
    }
}
