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

import com.renvivel.model.Model;
import com.renvivel.model.network.account.UserInfo;
import com.torletro.beautycircle.controller.activity.ShareInActivity;
import com.torletro.beautycircle.model.network.Key;
import com.torletro.beautycircle.model.network.NetworkService;
import com.torletro.beautycircle.server.BeautyCircleServer;
import com.torletro.beautycircle.utility.AccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelaccess.KernelAccess;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;

@RunWith(RobolectricTestRunner.class)
public class LookSharingActivityTest {

    @Test
    public void theSharingScreenShowsTheEditedPhoto() throws Exception {
        // the editor on the device's photo, as the look details dialog shares from it
        EditViewActivity editor = DevicePhotos.openEditor();

        Intent intent = new Intent(editor, LookSharingActivity.class).putExtras(editor.getIntent()).putExtra("Guid", "");
        LookSharingActivity sharing = Robolectric.buildActivity(LookSharingActivity.class, intent).setup().get();

        assertFalse(sharing.isFinishing());
        ImageView image = sharing.findViewById(R.id.image);
        DevicePhotos.waitFor(() -> image.getDrawable() != null);
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void shareUploadsTheLookAndOpensThePostWithItsPhotoAndLink() throws Exception {
        EditViewActivity editor = DevicePhotos.openEditor();
        BeautyCircleServer server = new BeautyCircleServer("http://127.0.0.1:0/api/v7.7/init.action");
        MakeupState look = KernelAccess.getEditData();
        try {
            // the app's init answer, from the stand-in on a free port
            try (InputStream in = new URL(server.getInitUrl()).openStream()) {
                NetworkService.initResponse = Model.fromJson(Key.Init.Response.class, new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            server.addUser("token-7", 7L);
            server.addLookType(3L, "Daily");
            UserInfo user = new UserInfo();
            user.id = 7L;
            AccountManager.updateAccount("token-7", user, false);
            // the editor wears a look the user made (the only kind the look details dialog shares), with blush
            PanelDataCenter.insertLook("my-look", "My look");
            look.setStyleName("my-look");
            look.setBlush(new MakeupState.MakeupItem());

            // as the look details dialog's share button opens the sharing screen
            Intent intent = new Intent(editor, LookSharingActivity.class).putExtras(editor.getIntent()).putExtra("Guid", look.getStyleName());
            LookSharingActivity sharing = Robolectric.buildActivity(LookSharingActivity.class, intent).setup().get();
            TextView category = sharing.findViewById(R.id.category_name);
            DevicePhotos.waitFor(() -> category.getText().length() > 0);
            ((EditText) sharing.findViewById(R.id.about)).setText("My look");
            sharing.findViewById(R.id.share_to).performClick();
            DevicePhotos.waitFor(() -> shadowOf(sharing).peekNextStartedActivity() != null);

            Intent post = shadowOf(sharing).getNextStartedActivity();
            assertEquals(ShareInActivity.class.getName(), post.getComponent().getClassName());
            assertTrue(post.getStringArrayListExtra("FilePath").get(0).endsWith("/my-look.jpg"));
            assertTrue(post.getStringExtra("ExtLookUrl"), post.getStringExtra("ExtLookUrl").startsWith("ymk://action_getShareLook/?"));
            assertEquals(Collections.singletonList("LookEffect"), server.getUploadedFileTypes());
        } finally {
            look.setBlush(null);
            look.setStyleName("default_original_looks");
            server.stop();
            AccountManager.signOut();
            NetworkService.initResponse = null;
        }
    }
}
