/*
 * Drives PostImageWidget inside a bare Robolectric activity. The widget is inflated into a
 * throwaway FrameLayout and given, through setImageUri, a JPEG written to the app's external files
 * directory. Its views are then looked up by id under the inflated root. One test follows a photo
 * from shown to deleted. The other follows a too small photo to the dialog text that AppSignIn
 * reports.
 */
package com.torletro.beautycircle.view.widgetpool.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.torletro.beautycircle.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import rashi.face.beauty.makeup.camera.onetapmakeover.AppSignIn;

@RunWith(RobolectricTestRunner.class)
public class PostImageWidgetTest {

    /** A picked photo shows with the text input beside it; deleting it takes it off the widget and leaves the add-photo layout for a new one. */
    @Test
    public void deletingThePhotoShowsAddPhotoAgain() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PostImageWidget widget = new PostImageWidget(activity, false);
        // The lookups below go through the root that inflate returns, so they see only the
        // widget's own views.
        View root = widget.inflate(activity.getLayoutInflater(), new FrameLayout(activity), null);
        File photo = new File(activity.getExternalFilesDir(null), "rose.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // 400 by 300 is above the 100 pixel limit on both sides, so no size warning comes into
            // this test.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        widget.setImageUri(Uri.fromFile(photo));
        assertEquals(View.VISIBLE, root.findViewById(R.id.image_container).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.write_post_text).getVisibility());

        root.findViewById(R.id.delete_image_btn).performClick();
        // Runs the main-looper work the delete click posted; the visibility checks come after it.
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, root.findViewById(R.id.image_container).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.delete_image_btn).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.write_post_separator).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.write_post_add_photo_layout).getVisibility());
    }

    /** A photo of 100 pixels or less on a side, picked, is shown with a warning that it is too small. */
    @Test
    public void aTooSmallPhotoIsWarnedOf() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PostImageWidget widget = new PostImageWidget(activity, false);
        widget.inflate(activity.getLayoutInflater(), new FrameLayout(activity), null);
        File photo = new File(activity.getExternalFilesDir(null), "tiny.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // 80 by 60 is under the limit on both sides.
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        widget.setImageUri(Uri.fromFile(photo));
        String warning = activity.getString(R.string.bc_write_post_message_photo_too_small);
        // The loop alternates a real 20 ms sleep with moving the main looper on by the same 20 ms.
        // It runs for up to 250 rounds, about 5 seconds, and stops early once the dialog text is
        // the warning. The assertion after it fails if the time runs out first.
        for (int i = 0; i < 250 && !warning.equals(AppSignIn.dialogText()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }

        assertEquals(warning, AppSignIn.dialogText());
    }
}
