/*
 * Shows a banner's image and a try button, and sends a SHOW event for the banner each time the
 * page is created. The button sends TRY_LOOKS and opens CameraActivity. Every way out of this page
 * finishes it.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKLauncherBannerEventWeeklyStar;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraCtrl;

/**
 * The weekly star banner's page (LauncherBannerRequest's WeekStarBanner opens it): the star's try
 * image, and a button (the banner's text) that tries the star's looks on the camera. The banner
 * finished the launcher, so going back opens the launcher again.
 */
public class WeekStarActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_week_star);
        final Intent intent = getIntent();
        // The banner id is read from the lowercase key guid and the look list from Guid. The two
        // keys differ only by case.
        final String bannerId = intent.getStringExtra("guid");
        final List<String> lookGuids = intent.getStringArrayListExtra("Guid");

        String imagePath = intent.getStringExtra("ImageURI");
        // A missing or empty path keeps the layout's own image. A set path is read as a local
        // file, not as a URL.
        if (!TextUtils.isEmpty(imagePath)) {
            ((ImageView) findViewById(R.id.week_star_image)).setImageURI(Uri.fromFile(new File(imagePath)));
        }
        Button tryButton = (Button) findViewById(R.id.week_star_try_button);
        String buttonText = intent.getStringExtra("Button");
        // Without button text, the layout's own label stays.
        if (!TextUtils.isEmpty(buttonText)) {
            tryButton.setText(buttonText);
        }
        // The listener keeps the values read here, so a later change to the intent does not reach
        // it.
        tryButton.setOnClickListener(v -> tryLooks(bannerId, lookGuids));
        new YMKLauncherBannerEventWeeklyStar.WeeklyStarEventBuilder(YMKLauncherBannerEventWeeklyStar.Operation.SHOW)
                .setBannerId(bannerId).send();
    }

    /** The camera opens with the star's (first) look applied. */
    private void tryLooks(String bannerId, List<String> lookGuids) {
        new YMKLauncherBannerEventWeeklyStar.WeeklyStarEventBuilder(YMKLauncherBannerEventWeeklyStar.Operation.TRY_LOOKS)
                .setBannerId(bannerId).send();
        Intent camera = new Intent(this, CameraActivity.class);
        // A null or empty list opens the camera with no look extra. With the list [a, b], only a
        // is passed, as one string under CameraCtrl's look key.
        if (lookGuids != null && !lookGuids.isEmpty()) {
            camera.putExtra(CameraCtrl.EXTRA_LOOK_GUID, lookGuids.get(0));
        }
        startActivity(camera);
        // Finished so that going back from the camera does not return to this page.
        finish();
    }

    @Override
    public void handleBackPress() {
        ActivityHelper.startLauncher(this);
        finish();
    }
}
