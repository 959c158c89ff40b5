/*
 * Opens BrandWallActivity with "RedirectUrl" and "SourceType" extras. It checks the shop page URL
 * its web view loads and, after a recreate, how the pip camera fragment and the draggable panel
 * are left. open() builds the activity through setup and then drains the main looper, so posted
 * work has run before any assertion. The @After hook resets the shared BeautyRegistry, which
 * outlives each test.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.pf.makeupcam.camera.BeautyRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.LiveMakeupMenuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.pip.PipMakeupCamFragment;

/** The brand wall: a brand's shop page with the live makeup camera in its draggable panel. */
@RunWith(RobolectricTestRunner.class)
public class BrandWallActivityTest {

    private static final String URL = "https://brandwall.example/shop";

    private static ActivityController<BrandWallActivity> open() {
        Intent intent = new Intent().setClassName(Globals.getInstance(), BrandWallActivity.class.getName())
                .putExtra("RedirectUrl", URL)
                .putExtra("SourceType", "brand");
        ActivityController<BrandWallActivity> controller = Robolectric.buildActivity(BrandWallActivity.class, intent).setup();
        // setup() runs create, start and resume. Idling here runs the tasks those steps posted to
        // the main looper.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The pip camera puts its beauty intensities on the shared registry. */
    @After
    public void resetRegistry() {
        BeautyRegistry.getCurrent().reset();
    }

    @Test
    public void redirectUrlOpensTheShopPage() {
        BrandWallActivity activity = open().get();

        WebView web = activity.findViewById(R.id.launcher_web_container).findViewById(R.id.web_view);
        // This uses startsWith because the activity appends a query to the redirect URL. With
        // SourceType "brand" the URL begins with URL + "?utm_source=brand", and more parameters
        // may follow.
        assertTrue(Shadows.shadowOf(web).getLastLoadedUrl().startsWith(URL + "?utm_source=brand"));
    }

    @Test
    public void restoredWallSetsUpThePipCamera() {
        ActivityController<BrandWallActivity> controller = open();

        // On a restored wall the camera panel's transition sets up the pip camera.
        controller.recreate();
        // idleFor advances the looper clock by one second, so tasks delayed up to that long also
        // run, including the camera panel's transition.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // After recreate() the controller's get() returns the new activity instance, not the one
        // open() built.
        BrandWallActivity activity = controller.get();

        PipMakeupCamFragment pip = null;
        // If several PipMakeupCamFragment instances were attached, the last one in the manager's
        // list is the one checked.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PipMakeupCamFragment) {
                pip = (PipMakeupCamFragment) fragment;
            }
        }
        assertNotNull(pip);
        // The camera's category tabs and its makeup menu are set up.
        assertEquals(6, ((RecyclerView) pip.getView().findViewById(R.id.categoryRecyclerView)).getChildCount());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer) instanceof LiveMakeupMenuPanel);
        // The transition asks for no camera: the panel is hidden again.
        assertTrue(pip.isHidden());
        // The panel's dragged view is read from the fragment that removeShopFragment() returns. It
        // must be GONE because the transition asked for no camera.
        assertEquals(View.GONE, activity.removeShopFragment().getDraggablePanel().getDraggedView().getVisibility());
    }
}
