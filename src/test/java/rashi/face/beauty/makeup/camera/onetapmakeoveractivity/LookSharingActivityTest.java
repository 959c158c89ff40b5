/*
 * Robolectric tests that open LookSharingActivity the way the look details dialog does, with an
 * intent carrying the editor's own extras plus a Guid extra that names the look. The first test
 * only checks that the sharing screen shows the edited photo. The other two sign in with an
 * account registered on StandIns, mark the editor's MakeupState as a user look with blush, press
 * share, and wait for ShareInActivity to start. KernelAccess.getEditData() returns state that
 * outlives each test, so the sharing tests restore its style name and blush in a finally block.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.controller.activity.LiveAudienceShowTest;
import com.torletro.beautycircle.controller.activity.ShareInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import rashi.face.beauty.makeup.camera.onetapmakeover.AppSignIn;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.StandIns;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelaccess.KernelAccess;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;

@RunWith(RobolectricTestRunner.class)
public class LookSharingActivityTest {

    @Test
    public void theSharingScreenShowsTheEditedPhoto() throws Exception {
        // the editor on the device's photo, as the look details dialog shares from it
        EditViewActivity editor = DevicePhotos.openEditor();

        // putExtras copies the editor's extras so that the sharing screen finds the same photo; an
        // empty Guid is enough for this check.
        Intent intent = new Intent(editor, LookSharingActivity.class).putExtras(editor.getIntent()).putExtra("Guid", "");
        LookSharingActivity sharing = Robolectric.buildActivity(LookSharingActivity.class, intent).setup().get();

        // A screen that is not finishing has accepted the intent it was given.
        assertFalse(sharing.isFinishing());
        ImageView image = sharing.findViewById(R.id.image);
        DevicePhotos.waitFor(() -> image.getDrawable() != null);
        // 40 is the width of the photo that DevicePhotos.openEditor loads into the editor.
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void shareUploadsTheLookAndOpensThePostWithItsPhotoAndLink() throws Exception {
        // The edit state is fetched before the try block, so the finally block can reset it even
        // when sign-in or any later setup step fails.
        MakeupState look = KernelAccess.getEditData();
        try (StandIns standIns = new StandIns()) {
            standIns.social.addAccount("ann@example.com", "secret1", 7L, "Ann");
            // The look type with id 3 is what the sharing screen later shows in its category
            // field.
            standIns.social.addLookType(3L, "Daily");
            // Sign-in goes through a launched activity, and the assertion stops the test at once
            // if the login is refused.
            assertTrue(AppSignIn.logIn(LiveAudienceShowTest.launch(), "ann@example.com", "secret1"));
            EditViewActivity editor = DevicePhotos.openEditor();
            // the editor wears a look the user made (the only kind the look details dialog shares), with blush
            PanelDataCenter.insertLook("my-look", "My look");
            look.setStyleName("my-look");
            look.setBlush(new MakeupState.MakeupItem());

            // as the look details dialog's share button opens the sharing screen
            Intent intent = new Intent(editor, LookSharingActivity.class).putExtras(editor.getIntent()).putExtra("Guid", look.getStyleName());
            LookSharingActivity sharing = Robolectric.buildActivity(LookSharingActivity.class, intent).setup().get();
            TextView category = sharing.findViewById(R.id.category_name);
            // A non-empty category shows that the look types arrived before share is pressed.
            DevicePhotos.waitFor(() -> category.getText().length() > 0);
            ((EditText) sharing.findViewById(R.id.about)).setText("My look");
            sharing.findViewById(R.id.share_to).performClick();
            // The post screen starts only after the share work completes, so the test polls the
            // queue instead of reading it at once.
            DevicePhotos.waitFor(() -> shadowOf(sharing).peekNextStartedActivity() != null);

            Intent post = shadowOf(sharing).getNextStartedActivity();
            assertEquals(ShareInActivity.class.getName(), post.getComponent().getClassName());
            // The post's first file is named after the look, and its link uses the getShareLook
            // action.
            assertTrue(post.getStringArrayListExtra("FilePath").get(0).endsWith("/my-look.jpg"));
            assertTrue(post.getStringExtra("ExtLookUrl"), post.getStringExtra("ExtLookUrl").startsWith("ymk://action_getShareLook/?"));
            // Exactly one upload was made, and its type was LookEffect.
            assertEquals(Collections.singletonList("LookEffect"), standIns.social.getUploadedFileTypes());
        } finally {
            // Resets the edit state to no blush and the default style, so later tests start from
            // an unchanged look.
            look.setBlush(null);
            look.setStyleName("default_original_looks");
        }
    }

    @Test
    public void shareOpensThePostWhenTheServerListsNoLookTypes() throws Exception {
        // Unlike the test above, the editor opens before StandIns is created and no look type is
        // added, so the category field has nothing to show.
        EditViewActivity editor = DevicePhotos.openEditor();
        MakeupState look = KernelAccess.getEditData();
        try (StandIns standIns = new StandIns()) {
            standIns.social.addAccount("ann@example.com", "secret1", 7L, "Ann");
            assertTrue(AppSignIn.logIn(LiveAudienceShowTest.launch(), "ann@example.com", "secret1"));
            PanelDataCenter.insertLook("my-look", "My look");
            look.setStyleName("my-look");
            look.setBlush(new MakeupState.MakeupItem());

            Intent intent = new Intent(editor, LookSharingActivity.class).putExtras(editor.getIntent()).putExtra("Guid", look.getStyleName());
            LookSharingActivity sharing = Robolectric.buildActivity(LookSharingActivity.class, intent).setup().get();
            ((EditText) sharing.findViewById(R.id.about)).setText("My look");
            // Share is pressed without waiting for a category, and the post must start anyway.
            sharing.findViewById(R.id.share_to).performClick();
            DevicePhotos.waitFor(() -> shadowOf(sharing).peekNextStartedActivity() != null);

            assertEquals(ShareInActivity.class.getName(), shadowOf(sharing).getNextStartedActivity().getComponent().getClassName());
        } finally {
            look.setBlush(null);
            look.setStyleName("default_original_looks");
        }
    }
}
