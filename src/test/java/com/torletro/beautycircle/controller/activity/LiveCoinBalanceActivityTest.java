package com.torletro.beautycircle.controller.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.network.Key;
import com.torletro.beautycircle.model.network.NetworkService;
import com.torletro.beautycircle.server.BeautyCircleServer;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.LiveIntentUtils;
import com.renvivel.model.Model;
import com.renvivel.model.network.account.UserInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import rashi.face.beauty.makeup.camera.onetapmakeover.AppSignIn;
import rashi.face.beauty.makeup.camera.onetapmakeover.StandIns;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LauncherActivity;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LiveCoinBalanceActivityTest {

    /** The coin page (as the profile opens it) shows the user's coins and the coupon groups; a group opens its coupon exchange. */
    @Test
    @Config(qualifiers = "h1000dp")
    public void coinPageShowsTheCoinsAndTheCouponGroups() throws Exception {
        BeautyCircleServer server = new BeautyCircleServer("http://127.0.0.1:0/api/v7.7/init.action");
        try {
            server.addUser("token-7", 7L);
            server.addCoins(7L, 120, 30);
            long group = server.addCoinGroup("Coupon", "{\"title\":\"Ten off\",\"description\":\"Any lipstick\",\"amount\":\"50\"}", null);
            try (InputStream in = new URL(server.getInitUrl()).openStream()) {
                NetworkService.initResponse = Model.fromJson(Key.Init.Response.class,
                        new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            UserInfo user = new UserInfo();
            user.id = 7L;
            AccountManager.updateAccount("token-7", user, false);

            Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
            LiveIntentUtils.openCoinBalance(caller, "profile");
            LiveCoinBalanceActivity page = Robolectric.buildActivity(LiveCoinBalanceActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();

            View root = page.getWindow().getDecorView();
            for (int i = 0; i < 250 && !(PostListActivityTest.shows(root, "150") && PostListActivityTest.shows(root, "Ten off")); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
            assertTrue(PostListActivityTest.shows(root, "150"));
            assertTrue(PostListActivityTest.shows(root, "Ten off"));
            ((RecyclerView) page.findViewById(R.id.bc_list_view)).getChildAt(0).performClick();
            Intent exchange = shadowOf(page).getNextStartedActivity();
            assertEquals(LiveCouponExchangeActivity.class.getName(), exchange.getComponent().getClassName());
            assertEquals(group, exchange.getLongExtra("COUPON_GROUP_ID", 0));
        } finally {
            server.stop();
            AccountManager.signOut();
            NetworkService.initResponse = null;
        }
    }

    /**
     * The coin page as its link (ybc://mycoin) opens it: its history button opens the coin history,
     * whose earned tab lists the coins the user got and whose used tab what the user spent them on.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void theCoinHistoryListsEarnedAndUsedCoins() throws Exception {
        try (StandIns standIns = new StandIns()) {
            standIns.social.addAccount("ann@example.com", "secret1", 7L, "Ann");
            standIns.social.addCoins(7L, 120, 30);
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
            assertTrue(AppSignIn.logIn(launcher, "ann@example.com", "secret1"));
            // the user spent coins on a gift in a live show
            standIns.social.spendCoins(AccountManager.getAccountToken(), 5, "Rose");

            Intent link = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("ybc://mycoin"))
                    .setPackage(launcher.getPackageName());
            DeepLinkActivity deepLink = Robolectric.buildActivity(DeepLinkActivity.class, link).setup().get();
            android.app.Dialog consent = ShadowDialog.getLatestDialog();
            if (consent != null && consent.isShowing() && consent.findViewById(R.id.agree_btn) != null) {
                consent.findViewById(R.id.agree_btn).performClick();
            }
            for (int i = 0; i < 250 && shadowOf(deepLink).peekNextStartedActivity() == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
            Intent coinPage = shadowOf(deepLink).getNextStartedActivity();
            assertEquals(LiveCoinBalanceActivity.class.getName(), coinPage.getComponent().getClassName());
            LiveCoinBalanceActivity page = Robolectric.buildActivity(LiveCoinBalanceActivity.class, coinPage).setup().get();
            page.findViewById(R.id.bc_coin_history_btn).performClick();
            Intent historyIntent = shadowOf(page).getNextStartedActivity();
            assertEquals(LiveCoinHistoryActivity.class.getName(), historyIntent.getComponent().getClassName());
            LiveCoinHistoryActivity history = Robolectric.buildActivity(LiveCoinHistoryActivity.class, historyIntent).setup().get();
            View root = history.getWindow().getDecorView();
            for (int i = 0; i < 250 && !PostListActivityTest.shows(root, "Time-limited coins"); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
            assertTrue(PostListActivityTest.shows(root, "Coins bought"));
            assertTrue(PostListActivityTest.shows(root, "120"));
            assertTrue(PostListActivityTest.shows(root, "30"));

            history.findViewById(R.id.bc_coin_used_btn).performClick();
            for (int i = 0; i < 250 && !PostListActivityTest.shows(root, "Rose"); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
            assertTrue(PostListActivityTest.shows(root, "Rose"));
            assertTrue(PostListActivityTest.shows(root, "-5"));
            assertFalse(PostListActivityTest.shows(root, "Coins bought"));
        }
    }

    /** Exchanging coins for a coupon (as the coin page opens the exchange) spends its price, time-limited coins first, and opens the coupon wallet, which lists it. */
    @Test
    public void exchangingACouponSpendsItsCoins() throws Exception {
        BeautyCircleServer server = new BeautyCircleServer("http://127.0.0.1:0/api/v7.7/init.action");
        try {
            server.addUser("token-7", 7L);
            server.addCoins(7L, 120, 30);
            long group = server.addCoinGroup("Coupon", "{\"title\":\"Ten off\"}", "{\"background\":\"\",\"banner\":\"\",\"detail\":\"Valid for 30 days\"}");
            server.addCoupon(group, "{\"discount\":\"10% off\"}", 50);
            try (InputStream in = new URL(server.getInitUrl()).openStream()) {
                NetworkService.initResponse = Model.fromJson(Key.Init.Response.class,
                        new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            UserInfo user = new UserInfo();
            user.id = 7L;
            AccountManager.updateAccount("token-7", user, false);

            Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
            LiveIntentUtils.openCouponExchange(caller, group, "{\"title\":\"Ten off\"}", "coinpage");
            LiveCouponExchangeActivity exchange = Robolectric.buildActivity(LiveCouponExchangeActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
            View root = exchange.getWindow().getDecorView();
            for (int i = 0; i < 250 && !PostListActivityTest.shows(root, "10% off"); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
            RecyclerView coupons = exchange.findViewById(R.id.bc_list_view);
            for (int i = 0; i < coupons.getChildCount(); i++) {
                if (PostListActivityTest.shows(coupons.getChildAt(i), "10% off")) {
                    coupons.getChildAt(i).performClick();
                }
            }
            exchange.findViewById(R.id.coupon_exchange_bottom_text).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.alertDialog_buttonPositive).performClick();
            for (int i = 0; i < 250 && shadowOf(exchange).peekNextStartedActivity() == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
            Intent walletIntent = shadowOf(exchange).getNextStartedActivity();
            assertEquals(LiveMyCouponWalletActivity.class.getName(), walletIntent.getComponent().getClassName());
            assertArrayEquals(new long[] {100, 0}, server.getCoins(7L));
            // The wallet lists the coupon got.
            View wallet = Robolectric.buildActivity(LiveMyCouponWalletActivity.class, walletIntent).setup().get().getWindow().getDecorView();
            for (int i = 0; i < 250 && !PostListActivityTest.shows(wallet, "10% off"); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
            assertTrue(PostListActivityTest.shows(wallet, "10% off"));
        } finally {
            server.stop();
            AccountManager.signOut();
            NetworkService.initResponse = null;
        }
    }
}
