/*
 * Robolectric tests drive the coin page from its deep link into the coin history, the coupon
 * exchange, the coupon wallet and the coin shop. Each test first fills the social service in a
 * StandIns block with an account, coins and coupon groups, then signs in, then opens the page; the
 * StandIns block is closed when the test ends. Navigation is checked one screen at a time:
 * startedBy returns the intent a click starts, the test asserts its target class and then builds
 * that activity itself. Screens load asynchronously, so every check on shown text first waits with
 * idleUntil.
 */
package com.torletro.beautycircle.controller.activity;

import static com.torletro.beautycircle.controller.activity.LiveAudienceShowTest.follow;
import static com.torletro.beautycircle.controller.activity.LiveAudienceShowTest.idleUntil;
import static com.torletro.beautycircle.controller.activity.LiveAudienceShowTest.launch;
import static com.torletro.beautycircle.controller.activity.LiveAudienceShowTest.next;
import static com.torletro.beautycircle.controller.activity.LiveAudienceShowTest.startedBy;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.fragment.CoinFragment;
import com.torletro.beautycircle.controller.fragment.EarnCoinFragment;
import com.torletro.beautycircle.utility.AccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import rashi.face.beauty.makeup.camera.onetapmakeover.AppSignIn;
import rashi.face.beauty.makeup.camera.onetapmakeover.StandIns;

/**
 * Shared helpers come from LiveAudienceShowTest (launch, follow, next, startedBy, idleUntil), and
 * text checks use PostListActivityTest.shows on a view tree.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveCoinBalanceActivityTest {

    /**
     * The coin page as its link (ybc://mycoin) opens it: its history button opens the coin history,
     * whose earned tab lists the coins the user got and whose used tab what the user spent them on.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void theCoinHistoryListsEarnedAndUsedCoins() throws Exception {
        try (StandIns standIns = new StandIns()) {
            standIns.social.addAccount("ann@example.com", "secret1", 7L, "Ann");
            // Gives account 7 coins of two kinds, 120 and 30; the history's earned tab is expected
            // to show each amount as its own entry.
            standIns.social.addCoins(7L, 120, 30);
            // Signing in must happen before the coin page opens, because the page loads the
            // signed-in user's coins and history.
            assertTrue(AppSignIn.logIn(launch(), "ann@example.com", "secret1"));
            // the user spent coins on a gift in a live show
            standIns.social.spendCoins(AccountManager.getAccountToken(), 5, "Rose");

            LiveCoinBalanceActivity page = openCoinPage();
            // startedBy runs the click and hands back the intent it started; the history activity
            // is then built from that intent.
            Intent historyIntent = startedBy(page, () -> page.findViewById(R.id.bc_coin_history_btn).performClick());
            assertEquals(LiveCoinHistoryActivity.class.getName(), historyIntent.getComponent().getClassName());
            LiveCoinHistoryActivity history = Robolectric.buildActivity(LiveCoinHistoryActivity.class, historyIntent).setup().get();
            View root = history.getWindow().getDecorView();
            // The earned list loads asynchronously, so the test waits for one of its headings
            // before asserting on the rest.
            idleUntil(() -> PostListActivityTest.shows(root, "Time-limited coins"));
            assertTrue(PostListActivityTest.shows(root, "Coins bought"));
            assertTrue(PostListActivityTest.shows(root, "120"));
            assertTrue(PostListActivityTest.shows(root, "30"));

            // Switching to the used tab replaces the earned entries, so the bought-coins heading
            // must disappear, as asserted below.
            history.findViewById(R.id.bc_coin_used_btn).performClick();
            idleUntil(() -> PostListActivityTest.shows(root, "Rose"));
            assertTrue(PostListActivityTest.shows(root, "Rose"));
            // The 5 coins spent on the gift are listed as a negative amount.
            assertTrue(PostListActivityTest.shows(root, "-5"));
            assertFalse(PostListActivityTest.shows(root, "Coins bought"));
        }
    }

    /**
     * The coin page (its link) shows the user's coins and the coupon groups; a group's coupon
     * exchanged spends its price, time-limited coins first, and opens the coupon wallet, which lists it.
     */
    @Test
    @Config(qualifiers = "h1000dp")
    public void exchangingACouponSpendsItsCoins() throws Exception {
        try (StandIns standIns = new StandIns()) {
            standIns.social.addAccount("ann@example.com", "secret1", 7L, "Ann");
            standIns.social.addCoins(7L, 120, 30);
            // The group's two JSON strings hold the title shown on the coin page and the detail
            // shown on the exchange screen; the coupon added next costs 50.
            long group = standIns.social.addCoinGroup("Coupon", "{\"title\":\"Ten off\"}", "{\"background\":\"\",\"banner\":\"\",\"detail\":\"Valid for 30 days\"}");
            standIns.social.addCoupon(group, "{\"discount\":\"10% off\"}", 50);
            assertTrue(AppSignIn.logIn(launch(), "ann@example.com", "secret1"));

            LiveCoinBalanceActivity page = openCoinPage();
            View root = page.getWindow().getDecorView();
            // The balance is the sum of both kinds: 120 + 30 = 150.
            idleUntil(() -> PostListActivityTest.shows(root, "150") && PostListActivityTest.shows(root, "Ten off"));
            assertTrue(PostListActivityTest.shows(root, "150"));
            View wallet = exchangeIntoWallet(page, "Ten off", "10% off").getWindow().getDecorView();
            // A price of 50 takes the 30 time-limited coins first and then 20 of the 120 others,
            // leaving {100, 0}; getCoins is read in the same order as addCoins.
            assertArrayEquals(new long[] {100, 0}, standIns.social.getCoins(7L));
            idleUntil(() -> PostListActivityTest.shows(wallet, "10% off"));
            assertTrue(PostListActivityTest.shows(wallet, "10% off"));
        }
    }

    /**
     * A wallet of more than a page (20): once the second page has loaded, a coupon of the first
     * page, tapped, copies its code and its go-shopping button opens its group's shop link.
     */
    @Test
    @Config(qualifiers = "h1000dp")
    public void aFirstPageCouponGoesShoppingAfterTheSecondPageLoads() throws Exception {
        try (StandIns standIns = new StandIns()) {
            standIns.social.addAccount("ann@example.com", "secret1", 7L, "Ann");
            // A balance of exactly 50 covers the 20-coin coupon exchanged below.
            standIns.social.addCoins(7L, 50, 0);
            long tenOff = standIns.social.addCoinGroup("Coupon", "{\"title\":\"Ten off\",\"actionUrl\":\"https://shop.example.com/ten\"}", "{\"background\":\"\",\"banner\":\"\",\"detail\":\"Valid for 30 days\"}");
            long tenOffCoupon = standIns.social.addCoupon(tenOff, "{\"discount\":\"10% off\",\"code\":\"TEN\"}", 50);
            // Twenty wallet entries fill the first page, so the coupon exchanged later lands as
            // the 21st item, on the second page.
            for (int i = 0; i < 20; i++) {
                standIns.social.addToWallet(7L, tenOff, tenOffCoupon);
            }
            long fiveOff = standIns.social.addCoinGroup("Coupon", "{\"title\":\"Five off\",\"actionUrl\":\"https://shop.example.com/five\"}", "{\"background\":\"\",\"banner\":\"\",\"detail\":\"Valid for 30 days\"}");
            standIns.social.addCoupon(fiveOff, "{\"discount\":\"5% off\",\"code\":\"FIVE\"}", 20);
            assertTrue(AppSignIn.logIn(launch(), "ann@example.com", "secret1"));

            // the user exchanges a "Five off" coupon, which opens the wallet
            LiveMyCouponWalletActivity wallet = exchangeIntoWallet(openCoinPage(), "Five off", "5% off");
            View coupons = wallet.getWindow().getDecorView();
            RecyclerView list = (RecyclerView) wallet.findViewById(R.id.bc_list_view);
            idleUntil(() -> PostListActivityTest.shows(coupons, "10% off"));

            // the user scrolls down to the second page's coupon, then back up to the first
            idleUntil(() -> {
                list.scrollToPosition(list.getAdapter().getItemCount() - 1);
                return PostListActivityTest.shows(coupons, "5% off");
            });
            // Scrolling back to the top rebinds first-page rows, and this is the state the test is
            // about: a first-page coupon still acting on its own group after the second page has
            // loaded.
            list.scrollToPosition(0);
            idleUntil(() -> PostListActivityTest.shows(coupons, "10% off"));
            // Tapping the coupon row opens a dialog; the dialog's positive button is the
            // go-shopping action.
            rowShowing(wallet, "10% off").performClick();
            Intent shop = startedBy(wallet, () -> ShadowDialog.getLatestDialog().findViewById(R.id.alertDialog_buttonPositive).performClick());

            // The shop link comes from the group's actionUrl with an isHideBack=0 query added, and
            // it is passed as the RedirectUrl extra.
            assertEquals("https://shop.example.com/ten?isHideBack=0", shop.getStringExtra("RedirectUrl"));
        }
    }

    /**
     * Exchanges the coupon showing the discount, of the coin page's group showing the title, and
     * opens the coupon wallet that the exchange starts.
     */
    private static LiveMyCouponWalletActivity exchangeIntoWallet(LiveCoinBalanceActivity page, String title, String discount) throws Exception {
        // The coin page loads its groups asynchronously, so the row is looked up only once its
        // title is shown.
        idleUntil(() -> PostListActivityTest.shows(page.getWindow().getDecorView(), title));
        Intent exchangeIntent = startedBy(page, () -> rowShowing(page, title).performClick());
        assertEquals(LiveCouponExchangeActivity.class.getName(), exchangeIntent.getComponent().getClassName());
        LiveCouponExchangeActivity exchange = Robolectric.buildActivity(LiveCouponExchangeActivity.class, exchangeIntent).setup().get();
        idleUntil(() -> PostListActivityTest.shows(exchange.getWindow().getDecorView(), discount));
        // The coupon row is selected first, then the bottom text confirms the exchange, and the
        // dialog's positive button performs it; this order is required before the wallet intent is
        // started.
        rowShowing(exchange, discount).performClick();
        exchange.findViewById(R.id.coupon_exchange_bottom_text).performClick();
        Intent walletIntent = startedBy(exchange, () -> ShadowDialog.getLatestDialog().findViewById(R.id.alertDialog_buttonPositive).performClick());
        assertEquals(LiveMyCouponWalletActivity.class.getName(), walletIntent.getComponent().getClassName());
        // The wallet is built from the intent the exchange started, so it opens with whatever
        // extras the exchange passed to it.
        return Robolectric.buildActivity(LiveMyCouponWalletActivity.class, walletIntent).setup().get();
    }

    /** The row of the screen's list that shows the text. */
    private static View rowShowing(android.app.Activity screen, String text) {
        // Only rows the RecyclerView has laid out are its children, so a row that is off screen is
        // not found and the method fails with an AssertionError.
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.bc_list_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (PostListActivityTest.shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        // Failing here, instead of returning null, makes a missing row show up as a clear
        // assertion message rather than as a later NullPointerException.
        throw new AssertionError("no row shows " + text);
    }

    /** The coin page's get-coins button opens the coin shop; its earn tab shows in place of the buy tab. */
    @Test
    public void theEarnTabShowsInPlaceOfTheBuyTab() throws Exception {
        try (StandIns standIns = new StandIns()) {
            standIns.social.addAccount("ann@example.com", "secret1", 7L, "Ann");
            assertTrue(AppSignIn.logIn(launch(), "ann@example.com", "secret1"));

            LiveCoinBalanceActivity page = openCoinPage();
            Intent shopIntent = startedBy(page, () -> page.findViewById(R.id.bc_get_coin_btn).performClick());
            assertEquals(LiveCoinActivity.class.getName(), shopIntent.getComponent().getClassName());
            LiveCoinActivity shop = Robolectric.buildActivity(LiveCoinActivity.class, shopIntent).setup().get();
            shop.findViewById(R.id.bc_earn_coin_btn).performClick();
            // Idling the main looper lets the tab switch run before the fragments' visibility is
            // read.
            ShadowLooper.idleMainLooper();

            for (Fragment tab : shop.getSupportFragmentManager().getFragments()) {
                if (tab instanceof CoinFragment || tab instanceof EarnCoinFragment) {
                    // For each coin-shop tab, it must be shown exactly when it is the earn tab;
                    // the class name is used as the failure message.
                    assertEquals(tab.getClass().getSimpleName(), tab instanceof EarnCoinFragment, tab.getView().isShown());
                }
            }
        }
    }

    /** The coin page as its link (ybc://mycoin) opens it for the signed-in user. */
    static LiveCoinBalanceActivity openCoinPage() throws Exception {
        // follow opens the deep link in the app's own package, and next returns the intent that
        // this link started; the assertion below checks that it is the coin page.
        Intent coinPage = next(follow(new Intent(Intent.ACTION_VIEW, Uri.parse("ybc://mycoin"))
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())));
        assertEquals(LiveCoinBalanceActivity.class.getName(), coinPage.getComponent().getClassName());
        return Robolectric.buildActivity(LiveCoinBalanceActivity.class, coinPage).setup().get();
    }
}
