/*
 * Rebuilds the launch intent when this camera activity is restored after being lost and its intent
 * names neither a SKU nor a look. The new intent turns on live-camera mode and carries SKU,
 * history and look values read back from BeautyCircleLogger preferences.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.torletro.beautycircle.BeautyCircleLogger;

public class LiveCameraActivity extends CameraActivity {

    // Restore from lost activity
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs only when both guids are empty, so an intent that already names a SKU or a
        // look is kept as is.
        if (getIntent() != null && TextUtils.isEmpty(getIntent().getStringExtra("extra_sku_guid")) && TextUtils.isEmpty(getIntent().getStringExtra("extra_look_guid"))) {
            Intent intent = new Intent();
            intent.putExtra("LiveCameraMode", true);

            // A preference that was never stored gives a null extra.
            intent.putExtra("extra_sku_guid", BeautyCircleLogger.getInstance().getString("PREF_SKU_GUID", null));
            intent.putExtra("extra_sku_pattern_guid", BeautyCircleLogger.getInstance().getString("PREF_SKU_PATTERN_GUID", null));
            intent.putExtra("extra_sku_type", BeautyCircleLogger.getInstance().getString("PREF_SKU_TYPE", null));
            intent.putExtra("extra_sku_item_guid", BeautyCircleLogger.getInstance().getString("PREF_SKU_ITEM_GUID", null));
            intent.putExtra("extra_history_sku_list", BeautyCircleLogger.getInstance().getString("PREF_HISTORY_SKU_INFO", null));

            intent.putExtra("extra_look_guid", BeautyCircleLogger.getInstance().getString("PREF_LOOK_GUID", null));
            intent.putExtra("extra_download_url", BeautyCircleLogger.getInstance().getString("PREF_LOOK_DOWNLOAD_URL", null));
            // Replacing the intent lets later getIntent calls in this activity see the rebuilt
            // extras.
            setIntent(intent);
        }
    }

}
