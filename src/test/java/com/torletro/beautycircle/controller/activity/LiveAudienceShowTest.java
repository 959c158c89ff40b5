package com.torletro.beautycircle.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.renvivel.model.Model;
import com.renvivel.model.network.account.UserInfo;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.network.Key;
import com.torletro.beautycircle.model.network.NetworkService;
import com.torletro.beautycircle.server.BeautyCircleServer;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.LiveIntentUtils;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.socket.msg.ChatMessage;
import daltarex.DaltaRex;
import ycl.daltarex.model.Live;
import ycl.daltarex.server.LiveShowServer;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class LiveAudienceShowTest {

    /**
     * A started show opened from its live info, with the social and live servers up: the room
     * shows the host, its viewers, the chat posted to the room, and, on the gift button, the
     * service's gifts with their costs; a like counts, a gift sent is paid for and shown; the coin
     * panel opens from the gift panel, lists the coin packages on sale and closes on its back.
     */
    @Test
    public void theRoomShowsTheShowItsChatAndItsGifts() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        BeautyCircleServer social = startSocial();
        social.addPayType("coins_100", 100);
        social.addUser("token-live", 12L);
        social.addCoins(12L, 20, 0);
        LiveShowServer live = new LiveShowServer(social);
        live.addLive(8L, "Ann", "Spring looks");
        live.addGift(3L, 5, "Rose");
        live.addGift(4L, 30, "Crown");
        live.addViewer(8L, 21L, "Cid");
        live.addViewer(8L, 22L, "Dee");
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        ActivityController<LiveAudienceActivity> controller = null;
        try {
            DaltaRex.setUserToken(live.getInitUrl());
            UserInfo viewer = new UserInfo();
            viewer.id = 12L;
            AccountManager.updateAccount("token-live", viewer, false);
            Live.GetLiveInfoResponse show = new Live.GetLiveInfoResponse();
            show.liveId = 8L;
            show.status = "Started";
            show.hostName = "Ann";
            show.pullUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/live.m3u8";
            LiveIntentUtils.liveIntentBuilder(caller).setLiveInfo(show).launch();
            Intent intent = shadowOf(caller).getNextStartedActivity();
            controller = Robolectric.buildActivity(LiveAudienceActivity.class, intent).setup();
            LiveAudienceActivity room = controller.get();
            idleUntil(() -> live.getViewers(8L) == 1);
            live.publish(8L, ChatMessage.TYPE, new ChatMessage("7", "Bea", "hello"));
            idleUntil(() -> texts(room.findViewById(R.id.chat_window_recycler)).contains("Bea hello"));

            assertEquals(List.of("Bea hello"), texts(room.findViewById(R.id.chat_window_recycler)));
            assertEquals("Ann", ((TextView) room.findViewById(R.id.broadcaster_title)).getText().toString());
            assertTrue(room.findViewById(R.id.broadcaster_info).isShown());
            assertTrue(room.findViewById(R.id.chat_window_recycler).isShown());
            idleUntil(() -> ((ViewGroup) room.findViewById(R.id.live_audience_list)).getChildCount() == 2);
            assertTrue(room.findViewById(R.id.live_audience_list).isShown());
            assertEquals(2, ((ViewGroup) room.findViewById(R.id.live_audience_list)).getChildCount());

            // A viewer tapped shows its profile, with the host's follow button bound to that viewer.
            ((ViewGroup) room.findViewById(R.id.live_audience_list)).getChildAt(0).performClick();
            idleUntil(() -> room.findViewById(R.id.audience_profile_follow) != null && room.findViewById(R.id.audience_profile_follow).isShown());
            assertEquals("Cid", ((TextView) room.findViewById(R.id.audience_profile_user_name)).getText().toString());
            assertTrue(room.findViewById(R.id.audience_profile_follow).isShown());

            room.findViewById(R.id.like_btn).performClick();
            idleUntil(() -> "1".equals(((TextView) room.findViewById(R.id.like_count)).getText().toString()));
            assertEquals("1", ((TextView) room.findViewById(R.id.like_count)).getText().toString());

            room.findViewById(R.id.live_gift).performClick();
            idleUntil(() -> room.findViewById(R.id.gridView) != null
                    && ((GridView) room.findViewById(R.id.gridView)).getChildCount() == 2);
            assertTrue(room.findViewById(R.id.gift_fragment).isShown());
            assertEquals(List.of("5", "30"), texts(room.findViewById(R.id.gridView)));
            // The panel shows the coins of the coin page (the user's one balance).
            idleUntil(() -> "20".equals(((TextView) room.findViewById(R.id.diamond_count)).getText().toString()));
            assertEquals("20", ((TextView) room.findViewById(R.id.diamond_count)).getText().toString());

            // A first tap picks the Rose, a second sends it: its cost is paid and it shows in the room.
            GridView gifts = room.findViewById(R.id.gridView);
            gifts.performItemClick(gifts.getChildAt(0), 0, 0);
            gifts.performItemClick(gifts.getChildAt(0), 0, 0);
            TextView sent = room.findViewById(R.id.gift_message_1).findViewById(R.id.gift_name);
            idleUntil(() -> "Rose".contentEquals(sent.getText()));
            assertEquals(15, social.getCoins(12L)[0]);
            assertEquals("Rose", sent.getText().toString());

            // The gift panel's coin count opens the coin panel; the coin panel's back closes it.
            room.findViewById(R.id.point_count_container).performClick();
            assertEquals(View.VISIBLE, room.findViewById(R.id.coin_fragment).getVisibility());
            // It lists the coin packages on sale (the social server's pay types).
            View packages = room.findViewById(R.id.coin_fragment).findViewById(R.id.gridView);
            idleUntil(() -> texts(packages).contains("100"));
            assertTrue(texts(packages).contains("100"));
            room.findViewById(R.id.coin_back).performClick();
            assertEquals(View.INVISIBLE, room.findViewById(R.id.coin_fragment).getVisibility());
        } finally {
            // Leaving the room stops its message polling (a process-wide dispatcher).
            if (controller != null) {
                controller.pause().stop().destroy();
            }
            silent.close();
            live.stop();
            social.stop();
            NetworkService.initResponse = null;
            DaltaRex.setUserToken(null);
            AccountManager.signOut();
        }
    }

    /**
     * A show with products of the store put on it: the room's cabinet counts them, and its entry
     * opens the shopping list with each product's brand, name and price.
     */
    @Test
    public void theRoomListsTheShowsProducts() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        BeautyCircleServer social = startSocial();
        social.addProduct("p1", "Bella", "Velvet lipstick", "12");
        social.addProduct("p2", "Cora", "Silk blush", "9");
        LiveShowServer live = new LiveShowServer(social);
        live.addLive(8L, "Ann", "Spring looks");
        live.addProduct(8L, "p1");
        live.addProduct(8L, "p2");
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        ActivityController<LiveAudienceActivity> controller = null;
        try {
            DaltaRex.setUserToken(live.getInitUrl());
            Live.GetLiveInfoResponse show = new Live.GetLiveInfoResponse();
            show.liveId = 8L;
            show.status = "Started";
            show.hostName = "Ann";
            show.pullUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/live.m3u8";
            LiveIntentUtils.liveIntentBuilder(caller).setLiveInfo(show).launch();
            controller = Robolectric.buildActivity(LiveAudienceActivity.class, shadowOf(caller).getNextStartedActivity()).setup();
            LiveAudienceActivity room = controller.get();
            idleUntil(() -> room.findViewById(R.id.cabinet_shop_list_item_count) != null
                    && "2".contentEquals(((TextView) room.findViewById(R.id.cabinet_shop_list_item_count)).getText()));
            assertEquals("2", ((TextView) room.findViewById(R.id.cabinet_shop_list_item_count)).getText().toString());
            assertTrue(room.findViewById(R.id.cabinet_shop_list_entry_container).isShown());

            room.findViewById(R.id.cabinet_shop_list_entry_container).performClick();
            idleUntil(() -> room.findViewById(R.id.live_shopping_list_recyclerview) != null
                    && texts(room.findViewById(R.id.live_shopping_list_recyclerview)).contains("Silk blush"));
            List<String> listed = texts(room.findViewById(R.id.live_shopping_list_recyclerview));
            assertTrue(listed.toString(), listed.containsAll(List.of("Bella", "Velvet lipstick", "12", "Cora", "Silk blush", "9")));
        } finally {
            if (controller != null) {
                controller.pause().stop().destroy();
            }
            silent.close();
            live.stop();
            social.stop();
            NetworkService.initResponse = null;
            DaltaRex.setUserToken(null);
        }
    }

    /**
     * A show that ended before its room opened (the caller listed it on air): the room shows the
     * ended page with the host's name, and leaving it releases no player.
     */
    @Test
    public void anEndedShowOpensItsEndedPage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        BeautyCircleServer social = startSocial();
        LiveShowServer live = new LiveShowServer();
        live.addLive(8L, "Ann", "Spring looks");
        live.endLive(8L, "http://127.0.0.1:1/replay.m3u8");
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        try {
            DaltaRex.setUserToken(live.getInitUrl());
            Live.GetLiveInfoResponse show = new Live.GetLiveInfoResponse();
            show.liveId = 8L;
            show.status = "Started";
            show.hostName = "Ann";
            show.pullUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/live.m3u8";
            LiveIntentUtils.liveIntentBuilder(caller).setLiveInfo(show).launch();
            ActivityController<LiveAudienceActivity> controller = Robolectric.buildActivity(LiveAudienceActivity.class, shadowOf(caller).getNextStartedActivity()).setup();
            LiveAudienceActivity room = controller.get();
            idleUntil(() -> room.findViewById(R.id.live_close_container) != null && room.findViewById(R.id.live_close_container).isShown());

            assertTrue(room.findViewById(R.id.live_close_container).isShown());
            assertEquals("Ann", ((TextView) room.findViewById(R.id.live_title)).getText().toString());
            controller.pause().stop().destroy();
        } finally {
            silent.close();
            live.stop();
            social.stop();
            NetworkService.initResponse = null;
            DaltaRex.setUserToken(null);
        }
    }

    /** The social stand-in at the app's init URL setting (the app loads its init itself). */
    private static BeautyCircleServer startSocial() throws Exception {
        return new BeautyCircleServer(RuntimeEnvironment.getApplication().getString(R.string.bc_server_production_init_url));
    }

    /** Runs the main looper, its clock going on 50 ms a turn (the room polls its messages every 500 ms). */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    /** The texts shown under a view, in order. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
