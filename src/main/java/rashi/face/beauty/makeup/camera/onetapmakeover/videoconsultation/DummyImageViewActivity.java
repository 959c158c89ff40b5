/*
 * Shows a full-screen background image taken from the BACKGROUND_URL extra, under a translucent
 * dark overlay, optionally blurred. With no URL both views are hidden. An empty URL loads the
 * default avatar drawable instead of a remote image.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.pf.common.glide.transformation.BlurTransformation;
import com.pf.common.utility.Log;

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;

public class DummyImageViewActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dummy_imageview);

        String backgroundUrl = getIntent().getStringExtra("BACKGROUND_URL");

        ImageView background = (ImageView) findViewById(R.id.background);
        ImageView blackGlass = (ImageView) findViewById(R.id.blackGlass);

        Log.d("DummyImageViewActivity", "backgroundUrl: " + backgroundUrl);
        // A missing extra hides the image and overlay entirely; an empty string still shows them,
        // with the placeholder drawable.
        if (backgroundUrl == null) {
            background.setVisibility(View.GONE);
            blackGlass.setVisibility(View.GONE);
        } else {
            background.setVisibility(View.VISIBLE);
            blackGlass.setVisibility(View.VISIBLE);
            // Image alpha 102 of 255 makes the overlay about 40% opaque, dimming the background
            // without hiding it.
            blackGlass.setImageAlpha(102);
            // Both branches pick the same image source; the only difference is the blur
            // transformation applied before display.
            if (getIntent().getBooleanExtra("BACKGROUND_WITH_BLUR_EFFECT", false)) {
                Log.d("DummyImageViewActivity", "with BlurEffect");
                Glide.with(this).load(backgroundUrl.isEmpty()? R.drawable.bc_avatar_mugshot: Uri.parse(backgroundUrl)).apply(new RequestOptions().transform(new BlurTransformation(this, 0.1f, 32))).into(background);
            } else {
                Log.d("DummyImageViewActivity", "without BlurEffect");
                Glide.with(this).load(backgroundUrl.isEmpty()? R.drawable.bc_avatar_mugshot: Uri.parse(backgroundUrl)).into(background);
            }
        }
    }

}
