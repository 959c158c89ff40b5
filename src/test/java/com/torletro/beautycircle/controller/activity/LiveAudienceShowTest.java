package com.torletro.beautycircle.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterViewFlipper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.socket.msg.ChatMessage;
import app.socket.msg.GiftMessage;
import rashi.face.beauty.makeup.camera.onetapmakeover.AppSignIn;
import rashi.face.beauty.makeup.camera.onetapmakeover.StandIns;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LauncherActivity;

/** A show's room as its link (ybc://live/<id>) opens it, the live service named by the app's own init. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class LiveAudienceShowTest {

    /**
     * Signed in, the room shows the host, its viewers and the chat posted to the room; a like
     * counts; the gift button shows the service's gifts with their costs and the coins the coin
     * page shows (one balance); a gift sent is paid from them and shown with the sender's name; the
     * coin panel opens from the gift panel, lists the coin packages on sale and closes on its back.
     */
    @Test
    public void theRoomShowsTheShowItsChatAndItsGifts() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<LiveAudienceActivity> controller = null;
        try (StandIns standIns = new StandIns()) {
            standIns.social.addAccount("zoe@example.com", "secret1", 12L, "Zoe");
            standIns.social.addCoins(12L, 20, 0);
            standIns.social.addPayType("coins_100", 100);
            standIns.live.addLive(8L, "Ann", "Spring looks");
            standIns.live.addGift(3L, 5, "Rose");
            standIns.live.addGift(4L, 30, "Crown");
            standIns.live.addViewer(8L, 21L, "Cid");
            standIns.live.addViewer(8L, 22L, "Dee");
            assertTrue(AppSignIn.logIn(launch(), "zoe@example.com", "secret1"));
            controller = openShow(8L);
            LiveAudienceActivity room = controller.get();
            idleUntil(() -> standIns.live.getViewers(8L) == 1);
            standIns.live.publish(8L, ChatMessage.TYPE, new ChatMessage("7", "Bea", "hello"));
            idleUntil(() -> texts(room.findViewById(R.id.chat_window_recycler)).contains("Bea hello"));

            assertEquals(List.of("Bea hello"), texts(room.findViewById(R.id.chat_window_recycler)));
            assertEquals("Ann", ((TextView) room.findViewById(R.id.broadcaster_title)).getText().toString());
            assertTrue(room.findViewById(R.id.broadcaster_info).isShown());
            idleUntil(() -> ((ViewGroup) room.findViewById(R.id.live_audience_list)).getChildCount() == 2);
            assertEquals(2, ((ViewGroup) room.findViewById(R.id.live_audience_list)).getChildCount());

            // A viewer tapped shows its profile, with the host's follow button bound to that viewer.
            ((ViewGroup) room.findViewById(R.id.live_audience_list)).getChildAt(0).performClick();
            idleUntil(() -> room.findViewById(R.id.audience_profile_follow) != null && room.findViewById(R.id.audience_profile_follow).isShown());
            assertEquals("Cid", ((TextView) room.findViewById(R.id.audience_profile_user_name)).getText().toString());

            room.findViewById(R.id.like_btn).performClick();
            idleUntil(() -> "1".equals(((TextView) room.findViewById(R.id.like_count)).getText().toString()));
            assertEquals("1", ((TextView) room.findViewById(R.id.like_count)).getText().toString());

            assertTrue(room.findViewById(R.id.live_gift).isShown());
            room.findViewById(R.id.live_gift).performClick();
            // the clock stands still meanwhile: the panel hides itself after 5 s untouched
            for (int i = 0; i < 500 && !(room.findViewById(R.id.gridView) != null
                    && ((GridView) room.findViewById(R.id.gridView)).getChildCount() == 2
                    && "20".contentEquals(((TextView) room.findViewById(R.id.diamond_count)).getText())); i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            assertTrue(room.findViewById(R.id.gift_fragment).isShown());
            assertEquals(List.of("5", "30"), texts(room.findViewById(R.id.gridView)));
            assertEquals("20", ((TextView) room.findViewById(R.id.diamond_count)).getText().toString());

            // A first tap picks the Rose, a second sends it: its cost is paid and it shows in the room.
            GridView gifts = room.findViewById(R.id.gridView);
            gifts.performItemClick(gifts.getChildAt(0), 0, 0);
            gifts.performItemClick(gifts.getChildAt(0), 0, 0);
            View sent = room.findViewById(R.id.gift_message_1);
            idleUntil(() -> "Rose".contentEquals(((TextView) sent.findViewById(R.id.gift_name)).getText()));
            assertEquals(15, standIns.social.getCoins(12L)[0]);
            assertEquals("Rose", ((TextView) sent.findViewById(R.id.gift_name)).getText().toString());
            assertEquals("Zoe", ((TextView) sent.findViewById(R.id.user_name)).getText().toString());
            // the panel keeps showing the coins left
            idleUntil(() -> "15".contentEquals(((TextView) room.findViewById(R.id.diamond_count)).getText()));
            assertEquals("15", ((TextView) room.findViewById(R.id.diamond_count)).getText().toString());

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
        }
    }

    /** A gift sent in the room that the service no longer lists (not among its gifts) is passed over: the chat after it shows. */
    @Test
    public void aGiftTheServiceNoLongerListsIsPassedOver() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<LiveAudienceActivity> controller = null;
        try (StandIns standIns = new StandIns()) {
            standIns.social.addAccount("zoe@example.com", "secret1", 12L, "Zoe");
            standIns.live.addLive(8L, "Ann", "Spring looks");
            standIns.live.addGift(3L, 5, "Rose");
            assertTrue(AppSignIn.logIn(launch(), "zoe@example.com", "secret1"));
            controller = openShow(8L);
            LiveAudienceActivity room = controller.get();
            idleUntil(() -> standIns.live.getViewers(8L) == 1);
            standIns.live.publish(8L, GiftMessage.TYPE, new GiftMessage("7", "Bea", "", "9", 1));
            standIns.live.publish(8L, ChatMessage.TYPE, new ChatMessage("7", "Bea", "hello"));
            idleUntil(() -> texts(room.findViewById(R.id.chat_window_recycler)).contains("Bea hello"));
            standIns.live.publish(8L, ChatMessage.TYPE, new ChatMessage("7", "Bea", "bye"));
            idleUntil(() -> texts(room.findViewById(R.id.chat_window_recycler)).contains("Bea bye"));

            assertEquals(List.of("Bea hello", "Bea bye"), texts(room.findViewById(R.id.chat_window_recycler)));
        } finally {
            if (controller != null) {
                controller.pause().stop().destroy();
            }
        }
    }

    /** Signed in, a chat typed in the room and sent shows there under the user's name, and the service takes it into the room's messages. */
    @Test
    public void aChatSentInTheRoomReachesTheRoom() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<LiveAudienceActivity> controller = null;
        try (StandIns standIns = new StandIns()) {
            standIns.social.addAccount("zoe@example.com", "secret1", 12L, "Zoe");
            standIns.live.addLive(8L, "Ann", "Spring looks");
            assertTrue(AppSignIn.logIn(launch(), "zoe@example.com", "secret1"));
            controller = openShow(8L);
            LiveAudienceActivity room = controller.get();
            idleUntil(() -> standIns.live.getViewers(8L) == 1);
            ((EditText) room.findViewById(R.id.message_edit_text)).setText("hi all");
            room.findViewById(R.id.send_message_btn).performClick();
            // the room's chat messages as the service serves them to its viewers
            URL messages = URI.create(standIns.live.getInitUrl()).resolve("/msg/8/me/0").toURL();
            idleUntil(() -> texts(room.findViewById(R.id.chat_window_recycler)).contains("Zoe hi all") && read(messages).contains("hi all"));

            assertTrue(texts(room.findViewById(R.id.chat_window_recycler)).contains("Zoe hi all"));
            assertTrue(read(messages).contains("hi all"));
        } finally {
            if (controller != null) {
                controller.pause().stop().destroy();
            }
        }
    }

    /** Signed in, a chat longer than the room's 90 characters is not sent by the keyboard's send key: it stays typed. */
    @Test
    public void aChatOverTheLimitIsNotSentByTheKeyboard() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<LiveAudienceActivity> controller = null;
        try (StandIns standIns = new StandIns()) {
            standIns.social.addAccount("zoe@example.com", "secret1", 12L, "Zoe");
            standIns.live.addLive(8L, "Ann", "Spring looks");
            assertTrue(AppSignIn.logIn(launch(), "zoe@example.com", "secret1"));
            controller = openShow(8L);
            EditText input = controller.get().findViewById(R.id.message_edit_text);
            String chat = "a".repeat(91);
            input.setText(chat);
            input.onEditorAction(EditorInfo.IME_ACTION_SEND);

            assertEquals(chat, input.getText().toString());
        } finally {
            if (controller != null) {
                controller.pause().stop().destroy();
            }
        }
    }

    /** Back pressed twice in a row in the room closes its poll list (the second back while it slides out). */
    @Test
    public void backTwiceInARowClosesThePollList() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<LiveAudienceActivity> controller = null;
        try (StandIns standIns = new StandIns()) {
            standIns.live.addLive(8L, "Ann", "Spring looks");
            controller = openShow(8L);
            LiveAudienceActivity room = controller.get();
            idleUntil(() -> standIns.live.getViewers(8L) == 1);
            room.onBackPressed();
            room.onBackPressed();
            idleUntil(() -> room.findViewById(R.id.pollingList).getVisibility() == View.GONE);

            assertEquals(View.GONE, room.findViewById(R.id.pollingList).getVisibility());
        } finally {
            if (controller != null) {
                controller.pause().stop().destroy();
            }
        }
    }

    /**
     * After a show has ended, its link opens its replay post, whose cover tapped plays the replay:
     * the replay counts its viewer. The replay comes from a local
     * address that does not answer, so the player stays buffering. Once the page is closed the
     * viewer is gone, and when the address stops no player retries it.
     */
    @Test
    public void anEndedShowsLinkPlaysItsReplayFromItsPost() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        try (StandIns standIns = new StandIns(); StreamAddress stream = new StreamAddress()) {
            ActivityController<PostActivity> page = playReplayFromItsPost(standIns, stream);

            assertEquals(1, standIns.live.getReplayViewers(9L));
            assertTrue(page.get().findViewById(R.id.draggable_panel_container).isShown());
            page.pause().stop().destroy();
            idleUntil(() -> standIns.live.getReplayViewers(9L) == 0);
            assertEquals(0, standIns.live.getReplayViewers(9L));
            assertEquals(0, stream.stopAndCount());
        }
    }

    /**
     * With the replay playing on its post, once its player's controls have hidden themselves, Back
     * stops it (its viewer leaves) and the page's Back button then leaves the page.
     */
    @Test
    public void backStopsTheReplayThenLeavesItsPost() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        try (StandIns standIns = new StandIns(); StreamAddress stream = new StreamAddress()) {
            ActivityController<PostActivity> page = playReplayFromItsPost(standIns, stream);
            ViewGroup controls = page.get().findViewById(R.id.daltarex_layout_video_media_control);
            idleUntil(() -> controls.getChildCount() == 0);
            page.get().onBackPressed();
            idleUntil(() -> standIns.live.getReplayViewers(9L) == 0);

            assertEquals(0, standIns.live.getReplayViewers(9L));
            assertTrue(!page.get().isFinishing() && !page.get().findViewById(R.id.draggable_panel_container).isShown());
            page.get().findViewById(R.id.bc_top_bar_btn_back).performClick();
            assertTrue(page.get().isFinishing());
            page.pause().stop().destroy();
        }
    }

    /** An ended show's link (ybc://live/9, its replay on the stream) up to its post, whose picture tapped plays the replay. */
    private static ActivityController<PostActivity> playReplayFromItsPost(StandIns standIns, StreamAddress stream) throws Exception {
        long postId = standIns.social.addPost(5L, "Spring looks");
        standIns.live.addLive(9L, "Ann", "Spring looks", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(2));
        standIns.live.endLive(9L, stream.url("/replay.mp4"), postId);
        launch();
        Intent post = next(follow(new Intent(Intent.ACTION_VIEW, Uri.parse("ybc://live/9"))
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())));
        assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
        ActivityController<PostActivity> page = Robolectric.buildActivity(PostActivity.class, post).setup();
        idleUntil(() -> page.get().findViewById(R.id.post_title) != null
                && "Spring looks".contentEquals(((TextView) page.get().findViewById(R.id.post_title)).getText()));
        // the post page opens its replay's room itself (auto-play) as its info comes: the tap is once it has
        idleUntil(() -> page.get().findViewById(R.id.draggable_panel_container).isShown());
        // the post's picture is tapped once it is on the screen with a size
        View cover = page.get().findViewById(R.id.post_cover);
        idleUntil(() -> cover.isShown() && cover.getWidth() > 0 && cover.getHeight() > 0);
        assertTrue(cover.isShown() && cover.getWidth() > 0 && cover.getHeight() > 0);
        cover.performClick();
        idleUntil(() -> standIns.live.getReplayViewers(9L) == 1);
        return page;
    }

    private static String read(URL url) {
        try (java.io.InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /**
     * A show with products of the store put on it: the room's cabinet counts them, and its entry
     * opens the shopping list with each product's brand, name and price.
     */
    @Test
    public void theRoomListsTheShowsProducts() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<LiveAudienceActivity> controller = null;
        try (StandIns standIns = new StandIns()) {
            standIns.social.addProduct("p1", "Bella", "Velvet lipstick", "12");
            standIns.social.addProduct("p2", "Cora", "Silk blush", "9");
            standIns.live.addLive(8L, "Ann", "Spring looks");
            standIns.live.addProduct(8L, "p1");
            standIns.live.addProduct(8L, "p2");
            launch();
            controller = openShow(8L);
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
        }
    }

    /**
     * A show whose host put its second product forward before the viewer came: the room's cabinet
     * opens on that product's picture, and shows the first one's once the host puts that forward.
     */
    @Test
    public void theCabinetShowsTheProductTheHostPutsForward() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<LiveAudienceActivity> controller = null;
        try (StandIns standIns = new StandIns()) {
            // a tall picture for the lipstick, a wide one for the blush
            standIns.social.addProduct("p1", "Bella", "Velvet lipstick", "12", png(10, 20));
            standIns.social.addProduct("p2", "Cora", "Silk blush", "9", png(20, 10));
            standIns.live.addLive(8L, "Ann", "Spring looks");
            standIns.live.addProduct(8L, "p1");
            standIns.live.addProduct(8L, "p2");
            standIns.live.publish(8L, "host", Map.of("action", "changeProduct", "info", Map.of("productId", "p2")));
            launch();
            controller = openShow(8L);
            LiveAudienceActivity room = controller.get();
            idleUntil(() -> shownPicture(room) != null);
            assertTrue("the blush's wide picture", shownPicture(room).getIntrinsicWidth() > shownPicture(room).getIntrinsicHeight());

            standIns.live.publish(8L, "host", Map.of("action", "changeProduct", "info", Map.of("productId", "p1")));
            idleUntil(() -> shownPicture(room) != null && shownPicture(room).getIntrinsicWidth() < shownPicture(room).getIntrinsicHeight());
            assertTrue("the lipstick's tall picture", shownPicture(room).getIntrinsicWidth() < shownPicture(room).getIntrinsicHeight());
        } finally {
            if (controller != null) {
                controller.pause().stop().destroy();
            }
        }
    }

    /** The picture loaded on the cabinet's shown product, or null. */
    private static BitmapDrawable shownPicture(Activity room) {
        AdapterViewFlipper cabinet = room.findViewById(R.id.product_promotion_view_flipper);
        View shown = cabinet == null ? null : cabinet.getCurrentView();
        Drawable picture = shown == null ? null : ((ImageView) shown.findViewById(R.id.cabinet_product_no_crop)).getDrawable();
        return picture instanceof BitmapDrawable ? (BitmapDrawable) picture : null;
    }

    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * A show that ends after its link found it on air, before its room opens: the room shows the
     * ended page with the host's name.
     */
    @Test
    public void anEndedShowOpensItsEndedPage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        try (StandIns standIns = new StandIns(); ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            standIns.live.addLive(8L, "Ann", "Spring looks");
            // its stream stops answering (the room finds the show ended when the stream times out)
            standIns.live.setPullUrl(8L, "http://127.0.0.1:" + silent.getLocalPort() + "/live.m3u8");
            launch();
            Intent show = next(follow(new Intent(Intent.ACTION_VIEW, Uri.parse("ybc://live/8"))
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName())));
            standIns.live.endLive(8L, "http://127.0.0.1:1/replay.m3u8");
            ActivityController<LiveAudienceActivity> controller = Robolectric.buildActivity(LiveAudienceActivity.class, show).setup();
            LiveAudienceActivity room = controller.get();
            idleUntil(() -> room.findViewById(R.id.live_title) != null && room.findViewById(R.id.live_title).isShown());

            assertTrue(room.findViewById(R.id.live_close_container).isShown());
            assertEquals("Ann", ((TextView) room.findViewById(R.id.live_title)).getText().toString());
            controller.pause().stop().destroy();
        }
    }

    /**
     * A stream's address on this machine: it holds the players' connections unanswered; stopped, it
     * drops them and each new one at once, and counts those new ones (a player still running retries).
     */
    public static final class StreamAddress implements AutoCloseable {
        private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        private final List<Socket> held = new ArrayList<>();
        private boolean stopped;
        private int sinceStop;

        public StreamAddress() throws IOException {
            Thread accept = new Thread(() -> {
                try {
                    while (true) {
                        Socket socket = server.accept();
                        synchronized (this) {
                            if (stopped) {
                                sinceStop++;
                                socket.close();
                            } else {
                                held.add(socket);
                            }
                        }
                    }
                } catch (IOException closed) {
                    // the address is gone
                }
            });
            accept.setDaemon(true);
            accept.start();
        }

        public String url(String path) {
            return "http://127.0.0.1:" + server.getLocalPort() + path;
        }

        /**
         * Stops answering, then gives the connections made from 1 s to 3 s later, the main looper
         * running (a request cut off is sent once more at once; a running player goes on retrying).
         */
        public int stopAndCount() throws IOException, InterruptedException {
            synchronized (this) {
                stopped = true;
                for (Socket socket : held) {
                    socket.close();
                }
            }
            int first = 0;
            for (int i = 0; i < 60; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
                if (i == 19) {
                    synchronized (this) {
                        first = sinceStop;
                    }
                }
            }
            synchronized (this) {
                return sinceStop - first;
            }
        }

        @Override
        public void close() throws IOException {
            server.close();
        }
    }

    /** The launcher as the app starts it. */
    public static LauncherActivity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
    }

    /** The show's link (ybc://live/<id>), as a shared link or the live alarm's notification opens it, up to its room. */
    public static ActivityController<LiveAudienceActivity> openShow(long liveId) throws Exception {
        Activity deepLink = follow(new Intent(Intent.ACTION_VIEW, Uri.parse("ybc://live/" + liveId))
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        Intent room = next(deepLink);
        assertEquals(LiveAudienceActivity.class.getName(), room.getComponent().getClassName());
        return Robolectric.buildActivity(LiveAudienceActivity.class, room).setup();
    }

    /** The activity the system starts for the link (what was started before it is done with). */
    public static Activity follow(Intent link) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        Activity activity = Robolectric.buildActivity(Class.forName(handler.activityInfo.name).asSubclass(Activity.class), link).setup().get();
        // The terms and privacy consent, when the app asks for it, is agreed to.
        Dialog consent = ShadowDialog.getLatestDialog();
        if (consent != null && consent.isShowing() && consent.findViewById(R.id.agree_btn) != null) {
            consent.findViewById(R.id.agree_btn).performClick();
        }
        return activity;
    }

    /** The activity that the step starts (what was started before it is done with). */
    public static Intent startedBy(Activity activity, Runnable step) throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        step.run();
        return next(activity);
    }

    /** The next activity the activity starts, once it does. */
    public static Intent next(Activity activity) throws InterruptedException {
        Intent next = null;
        for (int i = 0; i < 500 && (next = shadowOf(activity).getNextStartedActivity()) == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        return next;
    }

    /** Runs the main looper, its clock going on 50 ms a turn (the room polls its messages every 500 ms). */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    /** The texts shown under a view, in order. */
    public static List<String> texts(View view) {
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
