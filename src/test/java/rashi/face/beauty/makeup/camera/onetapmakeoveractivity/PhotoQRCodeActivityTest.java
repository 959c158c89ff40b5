/*
 * Writes a small image file, opens the QR-code screen with that file's Uri as its only extra, and
 * waits for the screen to fill its QR image view. NATIVE graphics mode gives real bitmap encoding
 * and decoding, so the activity can read back the PNG written here.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoQRCodeActivityTest {

    /** With only the photo given, the screen makes the photo's QR code and shows it beside the photo. */
    @Test
    public void showsTheQrCodeMadeFromThePhoto() throws Exception {
        File photo = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // An 8x8 bitmap is compressed as PNG into a file named .jpg, so the bytes are PNG
            // whatever the suffix says.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent().putExtra("KEY_IMAGE_URI", Uri.fromFile(photo));
        PhotoQRCodeActivity activity = Robolectric.buildActivity(PhotoQRCodeActivity.class, intent).setup().get();

        ImageView qr = activity.findViewById(R.id.photoQRCodeContentImage);
        // The QR code appears later than setup; up to 100 rounds of 50 ms (5 s) with looper idles
        // let its drawable be posted.
        for (int i = 0; i < 100 && qr.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(qr.getDrawable());
        // The loading layout being GONE shows the screen left its waiting state for the result.
        assertEquals(View.GONE, activity.findViewById(R.id.photoQRCodeLoadingLayout).getVisibility());
    }
}
