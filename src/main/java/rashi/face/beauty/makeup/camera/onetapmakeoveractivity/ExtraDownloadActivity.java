package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.os.Bundle;
import android.widget.TextView;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;

/**
 * The extra-download page of one category, opened from a panel's "more" item. The opener names
 * the category (KEY_EXTRA_DOWNLOAD_CATEGORY_ID / _TYPE), its title (_NAME) and whether back goes
 * to the launcher (_BACK_TO_MAIN) instead of returning to the opener.
 */
public class ExtraDownloadActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extra_download);
        TextView title = findViewById(R.id.extra_download_title);
        title.setText(getIntent().getStringExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME"));
    }

    @Override
    public void handleBackPress() {
        if (getIntent().getBooleanExtra("KEY_EXTRA_DOWNLOAD_BACK_TO_MAIN", false)) {
            ActivityHelper.startLauncher(this);
            finish();
            return;
        }
        super.handleBackPress();
    }
}
