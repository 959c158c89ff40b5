/*
 * Settings screen for video autoplay with three options: Wi-Fi only, mobile and Wi-Fi, or never.
 * Each option is a PreferenceItemBuilder view added to one layout. On open, the stored mode is
 * read from BeautyCircleLogger under "AutoPlaySetting", defaulting to WIFI, and the matching view
 * is marked selected. Each option's click listener updates the selection and writes that mode's
 * name back.
 */
package com.torletro.beautycircle.controller.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.BeautyCircleLogger;

public class AutoPlaySettingActivity extends BaseActivity {
    /**
     * Stored by name(), and read back with valueOf, so renaming a constant changes the stored
     * strings.
     */
    public enum AutoPlayMode {
        MOBILE_AND_WIFI,
        WIFI,
        NONE
    }

    View mobileAndWifiOptionView;
    View wifiOptionView;
    View neverOptionView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        autoPlayPending = false;
        setContentView(R.layout.bc_activity_autoplay);
        setTopBarTitle(R.string.bc_setting_video_autoplay);
        setupOptions();
    }


    private void setupOptions() {
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.bc_auto_play_timing);
        wifiOptionView = new UserProfileActivity.PreferenceItemBuilder(this)
                .title(R.string.bc_setting_cloud_album_when_backup_wifi)
                .clickListener(wifiListener)
                .showSelectedImage(true)
                .build();
        contentLayout.addView(wifiOptionView);

        mobileAndWifiOptionView = new UserProfileActivity.PreferenceItemBuilder(this)
                .title(R.string.bc_setting_cloud_album_when_backup_all)
                .clickListener(mobileAndWifiListener)
                .showSelectedImage(true)
                .build();

        contentLayout.addView(mobileAndWifiOptionView);

        neverOptionView = new UserProfileActivity.PreferenceItemBuilder(this)
                .title(R.string.bc_auto_play_never_auto_play)
                .clickListener(neverListener)
                .showSelectedImage(true)
                .build();

        contentLayout.addView(neverOptionView);
        // valueOf throws IllegalArgumentException if the stored string is not one of the three
        // constant names.
        updateSelection(AutoPlayMode.valueOf(BeautyCircleLogger.getInstance().getString("AutoPlaySetting", AutoPlayMode.WIFI.name())));
    }

    /**
     * Exactly one of the three views is selected for any mode.
     */
    private void updateSelection(AutoPlayMode mode) {
        mobileAndWifiOptionView.setSelected(mode == AutoPlayMode.MOBILE_AND_WIFI);
        wifiOptionView.setSelected(mode == AutoPlayMode.WIFI);
        neverOptionView.setSelected(mode == AutoPlayMode.NONE);
    }

    /**
     * Each listener updates the selection first and then persists the mode, so the screen reflects
     * a tap before the write.
     */
    private final View.OnClickListener mobileAndWifiListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            updateSelection(AutoPlayMode.MOBILE_AND_WIFI);
            BeautyCircleLogger.getInstance().putString("AutoPlaySetting", AutoPlayMode.MOBILE_AND_WIFI.name());
        }
    };

    private final View.OnClickListener wifiListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            updateSelection(AutoPlayMode.WIFI);
            BeautyCircleLogger.getInstance().putString("AutoPlaySetting", AutoPlayMode.WIFI.name());
        }
    };

    private final View.OnClickListener neverListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            updateSelection(AutoPlayMode.NONE);
            BeautyCircleLogger.getInstance().putString("AutoPlaySetting", AutoPlayMode.NONE.name());
        }
    };
}
