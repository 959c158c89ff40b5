/*
 * Walks from the launcher's camera button through the camera to its premium looks panel, opens the
 * web store from the panel's more button, and checks what the store page lists and how the app
 * answers its buy and restore requests. The server is given two store packages before the walk
 * starts. The walk needs a camera registered so the launcher opens the camera, and the server's
 * init response must be in before the more button is pressed. Each screen is built with
 * Robolectric and driven by polling the main looper. At the end it reads the premium and
 * subscription flags from the IAPInfo singleton.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.StandIns;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKInitDomainHandler;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPInfo;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.paging.PremiumLookEffectPanel;

/** The web store, as the "more" button of the camera's premium looks opens it. */
@RunWith(RobolectricTestRunner.class)
public class IAPWebViewActivityTest {

    /**
     * Builds the activity through its whole start (create, start, resume), then drains the main
     * looper so any work the start posted has run before the caller looks at the screen.
     */
    private static <T extends Activity> T start(Class<T> page, Intent intent) {
        T activity = Robolectric.buildActivity(page, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Polls up to 1000 times, sleeping 20 ms and then idling the main looper each time, so about
     * 20 s at most. If the condition never holds it returns without failing, and the caller's next
     * step shows what went wrong.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void premiumLooksMoreOpensTheStoreWhereNothingIsPaid() throws Exception {
        // The try-with-resources closes the StandIns at the end of the test, including when an
        // assertion fails.
        try (StandIns standIns = new StandIns()) {
            standIns.content.addStorePackage("pro_monthly", "Monthly", 7);
            standIns.content.addStorePackage("pro_yearly", "Yearly", 0);
            openStoreAndBuy();
        }
    }

    private static void openStoreAndBuy() throws Exception {
        // A registered camera makes the launcher's camera button open the camera; without one the
        // launcher shows its no-camera toast instead.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        LauncherActivity launcher = start(LauncherActivity.class, launch);
        launcher.findViewById(R.id.launcher_camera_button).performClick();
        ShadowLooper.idleMainLooper();
        CameraActivity camera = start(CameraActivity.class, shadowOf(launcher).getNextStartedActivity());
        Intent next = shadowOf(camera).getNextStartedActivity();
        if (next != null && next.getComponent().getClassName().equals(SplashActivity.class.getName())) {
            // The camera waits for the app's set-up: the splash runs first and opens it again.
            SplashActivity splash = start(SplashActivity.class, next);
            waitFor(splash::isFinishing);
            camera = start(CameraActivity.class, shadowOf(splash).getNextStartedActivity());
        }

        ((RecyclerView) camera.findViewById(R.id.categoryRecyclerView)).getChildAt(5).performClick();
        // An effectively final copy, because the lambda below cannot capture camera, which the
        // splash branch may reassign.
        CameraActivity shown = camera;
        // The click on the sixth category (index 5) has taken effect once this panel fills the
        // container.
        waitFor(() -> shown.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer) instanceof PremiumLookEffectPanel);
        // The camera's start has asked the server's init, which names the store.
        waitFor(() -> YMKInitDomainHandler.getInitResponse() != null);
        camera.findViewById(R.id.cameraPanelContainer).findViewById(R.id.cameraLookMoreButton).performClick();
        ShadowLooper.idleMainLooper();

        Intent opened = shadowOf(camera).getNextStartedActivity();
        // Drops any other screens the camera started and keeps taking intents until it finds the
        // store's intent or the queue is empty.
        while (opened != null && !opened.getComponent().getClassName().equals(IAPWebViewActivity.class.getName())) {
            opened = shadowOf(camera).getNextStartedActivity();
        }
        assertEquals(IAPWebViewActivity.class.getName(), opened.getComponent().getClassName());
        IAPWebViewActivity page = start(IAPWebViewActivity.class, opened);

        // The store's page, as the web view loads it, lists the server's two packages with their buy links.
        ViewGroup container = page.findViewById(R.id.web_viewer_container);
        // The web view is taken as the container's last child.
        WebView web = (WebView) container.getChildAt(container.getChildCount() - 1);
        String html;
        // Robolectric's WebView renders nothing, so the page is fetched directly from the URL the
        // web view was told to load.
        try (java.io.InputStream in = new java.net.URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
            html = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
        java.util.regex.Matcher buy = java.util.regex.Pattern.compile("href=\"(ymk://iap_purchase[^\"]*)\">(\\w+)<").matcher(html);
        // The two find calls must return Monthly first and Yearly second, in page order.
        assertTrue(html, buy.find() && buy.group(2).equals("Monthly") && buy.find() && buy.group(2).equals("Yearly"));

        // A buy of each: the billing stand-in sells nothing, so the page is answered unpaid and the user told.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ymk://web_ready");
        // Resets the matcher so the loop below scans the page's buy links again from the start.
        buy.reset();
        while (buy.find()) {
            // Builds the JSON fragment that the reply to this buy must carry. For example, eid=a1
            // gives "eid":"a1".
            String eid = "\"eid\":\"" + android.net.Uri.parse(buy.group(1)).getQueryParameter("eid") + "\"";
            // Clears earlier toasts so the toast check below sees only the one shown for this buy.
            ShadowToast.reset();
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, buy.group(1));
            waitFor(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains(eid));
            String answer = shadowOf(web).getLastEvaluatedJavascript();
            // The reply must match this request's eid, report neither pro nor subscribed, and
            // contain no purchase field.
            assertTrue(answer, answer.contains(eid) && answer.contains("\"pro\":false,\"subscribed\":false") && !answer.contains("\"purchase\""));
            assertEquals(page.getString(R.string.network_server_not_available), ShadowToast.getTextOfLatestToast());
        }
        assertFalse(IAPInfo.getInstance().isPremium());
        assertFalse(IAPInfo.getInstance().isSubscribed());

        // It asks to restore: nothing was bought, and the page is told so.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ymk://iap_restore?eid=r1");
        // The restore request carries eid r1, so the reply is the first evaluated script that
        // contains r1.
        waitFor(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("r1"));
        String reply = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(reply, reply.contains("\"pro\":false") && reply.contains("\"subscribed\":false"));
        assertFalse(IAPInfo.getInstance().isPremium());
    }
}
