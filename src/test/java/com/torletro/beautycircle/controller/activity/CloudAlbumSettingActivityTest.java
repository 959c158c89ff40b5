package com.torletro.beautycircle.controller.activity;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.beautycircle.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudAlbumSettingActivityTest {

    /** The cloud backup settings list the photo and video backup switches. */
    @Test
    public void settingsListPhotoAndVideoBackup() {
        CloudAlbumSettingActivity page = Robolectric.buildActivity(CloudAlbumSettingActivity.class).setup().get();

        View root = page.findViewById(R.id.option_list);
        assertTrue(shows(root, page.getString(R.string.bc_setting_photo_backup)));
        assertTrue(shows(root, page.getString(R.string.bc_setting_video_backup)));
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
