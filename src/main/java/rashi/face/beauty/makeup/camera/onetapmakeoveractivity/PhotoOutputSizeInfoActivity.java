/*
 * Fills a screen with read-only rows of image-size diagnostics. There is one output size per
 * supported photo quality, then the maximum texture length, the device texture size, the camera's
 * largest stored resolution and the name of the current memory criteria. Each value becomes text
 * through string concatenation.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.torletro.beautycircle.BaseActivity;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.setting.PhotoQuality;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.DeviceInfo;

import w.PreferenceView;

public class PhotoOutputSizeInfoActivity extends BaseActivity {

    public void populateOutputSizeInfo() {
        LinearLayout lLayout = (LinearLayout) findViewById(R.id.list_output_size_info);

        // One row per supported quality, in the order getSupportedQualities returns them, each
        // showing that quality's title and output size.
        for (PhotoQuality size : PhotoQuality.getSupportedQualities()) {
            lLayout.addView(new PreferenceView.Builder(this)
                    .title(size.getTitle())
                    .value(PhotoQuality.getOutputSize(size) + "")
                    .build());
        }
        lLayout.addView(new PreferenceView.Builder(this)
            .title(R.string.test_setting_max_length_between_GPU_texture)
            .value(PhotoQuality.getMaxTextureLength() + "")
            .build());
        lLayout.addView(new PreferenceView.Builder(this)
                .title(R.string.test_setting_device_texture_size)
                .value(DeviceInfo.getTextureSize() + "")
                .build());
        lLayout.addView(new PreferenceView.Builder(this)
                .title(R.string.test_setting_camera_biggest_resolution)
                .value(QuickLaunchPreferenceHelper.getCameraMaxResolution(0) + "")
                .build());
        // Shows the enum constant's name, such as the identifier itself, rather than a localized
        // label.
        lLayout.addView(new PreferenceView.Builder(this)
                .title(R.string.test_setting_memory_criteria)
                .value(PhotoQuality.MemoryCriteria.current().name()+ "")
                .build());
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout must be set before populateOutputSizeInfo, which looks up the list container
        // by id and adds every row to it.
        setContentView(R.layout.activity_photo_output_size_info);
        populateOutputSizeInfo();
        setTopBarTitle(R.string.test_setting_title_photo_output_size);
    }
}
