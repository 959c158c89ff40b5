package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.renvivel.analytics.SessionInfo;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.activity.CloudAlbumDetailActivity;
import com.torletro.beautycircle.controller.activity.PostActivity;
import com.torletro.beautycircle.utility.LiveIntentUtils;
import com.torletro.beautycircle.utility.post.PostPageHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.URI;

import rashi.face.beauty.makeup.camera.onetapmakeover.StandIns;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.VideoConsultationRedirectActivity;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkActivityTest {

    /** The BC link screen records a link's source for the analytics (static); other tests expect a direct launch. */
    @After
    public void resetSource() {
        SessionInfo.setInitialSourceAndId("direct_launch", null);
        SessionInfo.setReferrerSource("direct_launch");
        LiveIntentUtils.setClflurryParams("direct_launch", null);
        BaseActivity.setSourceInfo(null, null);
    }

    /** App links reach the screen whose intent filter takes them: a makeup-cam or look-cam link the camera, the launcher link the launcher. */
    @Test
    public void linksOpenTheirScreens() {
        Uri makeupCam = Uri.parse("ymk://action_makeupcam/lipstick?PaletteGuid=lipstick_palette_01_19&PatternGuid=patten_lipstick_03");
        Intent camera = open(makeupCam);
        assertEquals(LiveCameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals(makeupCam, camera.getData());
        assertEquals(LauncherActivity.class.getName(), open(Uri.parse("ymk://launcher")).getComponent().getClassName());
        assertEquals(LiveCameraActivity.class.getName(), open(Uri.parse("ymk://action_trymakeupcamlooks/?Guid=look_01")).getComponent().getClassName());
    }

    /**
     * Action links go to the screen that takes their action, under its host: the DAU notification's
     * look-cam link the camera, a pick-photo link the photo picker; an item's try-it link the makeup cam,
     * a shop link the shop camera; a makeup collection by its edit mode.
     */
    @Test
    public void actionLinksOpenTheScreenOfTheirAction() {
        Intent looks = open(Uri.parse("ymk://action/trymakeupcamlooks/?Guid=thumb_live_1"));
        assertEquals(LiveCameraActivity.class.getName(), looks.getComponent().getClassName());
        assertEquals("ymk://action_trymakeupcamlooks?Guid=thumb_live_1", looks.getDataString());
        Intent picker = open(Uri.parse("ymk://action/pickphoto/lipstick?SkuGuid=s1"));
        assertEquals(LibraryPickerActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals("ymk://action_pickphoto/lipstick?SkuGuid=s1", picker.getDataString());
        assertEquals("ymk://action_makeupcam/lipstick?SkuGuid=s2", open(Uri.parse("ymk://action/tryit/lipstick?SkuGuid=s2")).getDataString());
        assertEquals(ShopCameraActivity.class.getName(), open(Uri.parse("ymk://action/shopmakeupcam/look?Guid=l1")).getComponent().getClassName());
        assertEquals(LibraryPickerActivity.class.getName(), open(Uri.parse("ymk://action/tryMKCollection/?guid=c1&editMode=Edit")).getComponent().getClassName());
        assertEquals(LiveCameraActivity.class.getName(), open(Uri.parse("ymk://action/tryMKCollection/?guid=c2&editMode=Live")).getComponent().getClassName());
    }

    /** A consult link (the advisor list's history link) opens the consult redirect screen on the page and fields the link names. */
    @Test
    public void consultLinkOpensItsPage() {
        Intent redirect = open(Uri.parse("ymk://action_consult/calling_history?BackActivity=CALL_END&BAInfo=%7B%7D"));
        assertEquals(VideoConsultationRedirectActivity.class.getName(), redirect.getComponent().getClassName());
        Intent page = Robolectric.buildActivity(VideoConsultationRedirectActivity.class, redirect).create().get().getIntent();
        assertEquals(VideoConsultationRedirectActivity.RedirectPage.CALLING_HISTORY.ordinal(), page.getIntExtra("page", -1));
        assertEquals("CALL_END", page.getStringExtra("BackActivity"));
        assertEquals("{}", page.getStringExtra("BAInfo"));
    }

    /** Redirect and action links started as VIEW intents reach this screen, which opens their page: the cloud album's purchase, a BC action link. */
    @Test
    public void redirectAndActionLinksOpenTheirPage() throws Exception {
        Intent purchase = CloudAlbumDetailActivity.createPurchaseIntent("7", "i1", URI.create("https://shop.example/buy"));
        assertEquals("https://shop.example/buy", follow(purchase).getDataString());
        Activity bc = Robolectric.buildActivity(com.torletro.beautycircle.controller.activity.DeepLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("ybc://action/openurl?Url=https%3A%2F%2Fshop.example%2Fp"))).setup().get();
        Intent page = null;
        for (int i = 0; i < 250 && (page = shadowOf(bc).getNextStartedActivity()) == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("https://shop.example/p", follow(page).getDataString());
    }

    /**
     * A post's shared link (ybc://post/<id>, as the post page shares it) opened from another app reaches the BC link
     * screen, which opens the post (one not stored here, as the server gives it).
     */
    @Test
    public void sharedPostLinkOfAPostOnlyOnTheServerOpensIt() throws Exception {
        try (StandIns standIns = new StandIns()) {
            long postId = standIns.social.addPost(3L, "Spring looks");
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(PostPageHelper.buildPostUrl(postId))).addCategory(Intent.CATEGORY_BROWSABLE);
            ResolveInfo taker = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
            assertEquals(com.torletro.beautycircle.controller.activity.DeepLinkActivity.class.getName(), taker.activityInfo.name);
            Activity screen = Robolectric.buildActivity(com.torletro.beautycircle.controller.activity.DeepLinkActivity.class, link).setup().get();
            Intent page = null;
            for (int i = 0; i < 250 && (page = shadowOf(screen).getNextStartedActivity()) == null; i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(PostActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(postId, page.getLongExtra("PostId", 0));
        }
    }

    /** A makeup-cam link a live room opens (its chat or product link) goes to this screen, which opens the camera with the room's id. */
    @Test
    public void liveRoomMakeupCamLinkOpensTheCamera() {
        Activity room = Robolectric.buildActivity(Activity.class).setup().get();
        Intents.handleDeepLink(room, Uri.parse("ymk://action_makeupcam/lipstick?SkuGuid=s1"), "BeautyCircle", "", true, true, 9L);
        Intent link = shadowOf(room).getNextStartedActivity();
        assertEquals(DeepLinkActivity.class.getName(), link.getComponent().getClassName());
        DeepLinkActivity screen = Robolectric.buildActivity(DeepLinkActivity.class, link).setup().get();
        Intent camera = shadowOf(screen).getNextStartedActivity();
        assertEquals(LiveCameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals(9L, camera.getLongExtra("LiveId", 0));
    }

    /** Opens the link in the screen the system resolves it to, which must be this one. */
    private static Intent follow(Intent link) {
        ResolveInfo taker = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(DeepLinkActivity.class.getName(), taker.activityInfo.name);
        return open(link.getData());
    }

    private static Intent open(Uri link) {
        DeepLinkActivity activity = Robolectric.buildActivity(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
        return shadowOf(activity).getNextStartedActivity();
    }
}
