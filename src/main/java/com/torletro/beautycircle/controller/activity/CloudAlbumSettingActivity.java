/*
 * Backs up photos and videos to the cloud: this screen lets the user turn each kind of backup on
 * or off, pick Wi-Fi-only or any-network uploads, and see cloud storage usage. Each toggle or
 * timing choice first makes sure write-storage permission is held and, when turning backup on,
 * that the user is logged in, then writes the mode and backup type to stored preferences and to
 * CloudAlbumService. A denied permission or a failed or cancelled login clears every backup
 * setting. The timing and usage section fades in or out whenever backup as a whole turns on or
 * off.
 */
package com.torletro.beautycircle.controller.activity;

import android.Manifest;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.BeautyCircleLogger;
import com.torletro.beautycircle.controller.clflurry.RegisterEvent;
import com.torletro.beautycircle.controller.clflurry.SettingEvent;
import com.torletro.beautycircle.model.Cloud;
import com.torletro.beautycircle.model.network.CloudNetwork;
import com.torletro.beautycircle.service.CloudAlbumService;
import com.torletro.beautycircle.utility.AccountManager;
import com.renvivel.utility.PermissionHelperEx;
import com.pf.common.PfCommon;
import com.pf.common.android.DeveloperUtils;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.PromisedTask;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import w.PreferenceView;

public class CloudAlbumSettingActivity extends BaseActivity {

    private PreferenceView photoBackupPref;
    private PreferenceView videoBackupPref;
    private LinearLayout optionList;
    private LinearLayout autoBackupTiming;
    private PreferenceView storageUsagePref;
    /**
     * Tracks whether the timing section is meant to be shown. It flips as soon as a fade starts,
     * so during a fade-out it is already false while the view is still visible.
     */
    private boolean timingVisible;
    private View wifiOption;
    private View allOption;

    /**
     * A stored mode other than 0 with no backup type key gets backup type 1 written once, before
     * the type is decoded. Later calls then find the key and skip the write.
     */
    private boolean isPhotoBackupEnabled() {
        if (!BeautyCircleLogger.getInstance().contains("CloudAlbumServiceBackupType") &&
                BeautyCircleLogger.getInstance().getInt("CloudAlbumServiceMode", 0) != 0) {
            BeautyCircleLogger.getInstance().putIntAndCommit("CloudAlbumServiceBackupType", 1);
        }
        // The stored backup type defaults to 0 when absent.
        return CloudAlbumService.hasImageBackup
                (BeautyCircleLogger.getInstance().getInt("CloudAlbumServiceBackupType", 0));
    }

    private boolean isVideoBackupEnabled() {
        return CloudAlbumService.hasVideoBackup
                (BeautyCircleLogger.getInstance().getInt("CloudAlbumServiceBackupType", 0));
    }

    private boolean isAnyBackupEnabled() {
        return isPhotoBackupEnabled() || isVideoBackupEnabled();
    }

    /**
     * Builds a SettingEvent pairing the enable or disable action with the photo media type.
     */
    private void logPhotoBackupToggle(boolean enabled) {
        SettingEvent logPhotoBackup = new SettingEvent(enabled ? SettingEvent.enableBackup : SettingEvent.disableBackup, SettingEvent.photo);
    }

    private void logVideoBackupToggle(boolean enabled) {
        SettingEvent logVideoBackup = new SettingEvent(enabled ? SettingEvent.enableBackup : SettingEvent.disableBackup, SettingEvent.video);
    }

    /**
     * Turning photo backup on needs storage permission and a login. Turning it off applies at once
     * and keeps the current video state.
     */
    private final CompoundButton.OnCheckedChangeListener photoBackupListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                // Without the permission, the request runs asynchronously and the method returns.
                // The callback then finishes the same work, so the direct path below does not run
                // a second time.
                if (!PermissionRequest.hasAllPermissions(CloudAlbumSettingActivity.this, getStoragePermissions())) {
                    PermissionRequest request = getStoragePermissionRequester().build();
                    request.requestObservable()
                            .subscribe(
                                new PermissionRequest.RationaleCallback(request) {
                                    @Override
                                    public void onGranted() {
                                        ensureLoginAndApply(true, isVideoBackupEnabled());
                                        logPhotoBackupToggle(true);
                                    }

                                    @Override
                                    public void onDenied() {
                                        super.onDenied();
                                        logPhotoBackupToggle(false);
                                        // A denial clears both backup types and the network mode,
                                        // not just photo backup.
                                        resetBackupSettings();
                                    }
                                }
                            , LogErrorConsumer.INSTANCE);
                    return;
                }
            }
            if (isChecked) {
                ensureLoginAndApply(true, isVideoBackupEnabled());
                logPhotoBackupToggle(true);
            } else {
                applyBackupMode(false, isVideoBackupEnabled());
                logPhotoBackupToggle(false);
            }
        }
    };

    /**
     * Mirrors the photo listener with the roles swapped. Here the current photo state is kept and
     * only the video flag changes.
     */
    private final CompoundButton.OnCheckedChangeListener videoBackupListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                if (!PermissionRequest.hasAllPermissions(CloudAlbumSettingActivity.this, getStoragePermissions())) {
                    PermissionRequest request = getStoragePermissionRequester().build();
                    request.requestObservable()
                            .subscribe(
                                new PermissionRequest.RationaleCallback(request) {
                                    @Override
                                    public void onGranted() {
                                        logVideoBackupToggle(true);
                                        ensureLoginAndApply(isPhotoBackupEnabled(), true);
                                    }

                                    @Override
                                    public void onDenied() {
                                        super.onDenied();
                                        logVideoBackupToggle(false);
                                        resetBackupSettings();
                                    }
                                }
                    , LogErrorConsumer.INSTANCE);
                    return;
                }
            }
            if (isChecked) {
                ensureLoginAndApply(isPhotoBackupEnabled(), true);
                logVideoBackupToggle(true);
            } else {
                applyBackupMode(isPhotoBackupEnabled(), false);
                logVideoBackupToggle(false);
            }
        }
    };

    /**
     * Derives the network mode from the timing options. With any backup on, a selected "all
     * networks" option stores mode 1 and otherwise mode 2. With both off it stores mode 0. For
     * example, photo on, video off, Wi-Fi selected gives mode 2.
     */
    private void applyBackupMode(boolean isPhotoBackupEnabled, boolean isVideoBackupEnabled) {
        final boolean show = isPhotoBackupEnabled || isVideoBackupEnabled;
        if (show) {
            if (allOption.isSelected()) {
                BeautyCircleLogger.getInstance().putIntAndCommit("CloudAlbumServiceMode", 1);
            } else {
                BeautyCircleLogger.getInstance().putIntAndCommit("CloudAlbumServiceMode", 2);
            }
        } else {
            BeautyCircleLogger.getInstance().putIntAndCommit("CloudAlbumServiceMode", 0);
        }
        CloudAlbumService.saveBackupType(isPhotoBackupEnabled, isVideoBackupEnabled);
        // The animation runs only when overall visibility changes, so toggling video on while
        // photo is already on does not replay the fade.
        if(timingVisible != show) {
            Animation animation = AnimationUtils.loadAnimation(this, show ? R.anim.bc_fade_in_short : R.anim.bc_fade_out_short);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The view is made visible at the start of the fade-in so the fade can be
                    // seen.
                    if (show) {
                        autoBackupTiming.setVisibility(View.VISIBLE);
                    }
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    // The view is hidden only after the fade-out ends. Hiding it earlier would cut
                    // the animation short.
                    if (!show) {
                        autoBackupTiming.setVisibility(View.GONE);
                    }
                }
            });
            autoBackupTiming.startAnimation(animation);
            // Recorded right away rather than at animation end, so a second call during the fade
            // compares against the new state.
            timingVisible = show;
            if (show) {
                // Usage is fetched only when the section appears, because it is hidden otherwise.
                refreshStorageUsage();
            }
        }
    }

    /**
     * Write-external-storage is the only permission checked or requested by every toggle and
     * timing option.
     */
    private List<String> getStoragePermissions() {
        return Collections.singletonList(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private PermissionRequest.Builder getStoragePermissionRequester() {
        return PermissionHelperEx.newRequestBuilder(this, R.string.bc_permission_storage_for_save_photo)
                .setPermissions(getStoragePermissions());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.visible = false;
        setContentView(R.layout.bc_activity_cloud_album_setting);

        // An extra of 0, or a missing one, keeps the default top bar background.
        int style = getIntent().getIntExtra("TopBarStyle", 0);
        if (style != 0) {
            getTopBar().setBackgroundStyle(style);
        }

        setTopBarTitle(R.string.bc_setting_backup_to_cloud);
        // The whole option list is built in code. The layout supplies only the containers.
        buildSettingOptions();
    }

    /**
     * Does nothing when no account token is held, so the usage row keeps its "checking" text.
     */
    private void refreshStorageUsage() {
        String loginUserId = AccountManager.getAccountToken();
        if (!TextUtils.isEmpty(loginUserId)) {
            CloudNetwork.getCloudConfig(loginUserId).then(new PromisedTask.ResultCallback<Cloud.Config>() {
                @Override
                protected void onDone(Cloud.Config config) {
                    showUsage(config);
                }
                protected void showUsage(Cloud.Config currentConfig) {
                    // Percentage and gigabytes come from the config. For example, used
                    // 2,500,000,000 of total 5,000,000,000 gives "50.0" and "5". The size uses
                    // decimal gigabytes with long division, so 5,900,000,000 also shows "5".
                    float percentage = currentConfig.used * 100.0f / currentConfig.totalSize;
                    String usagePercent  = String.format(Locale.US, "%.1f", percentage);
                    String totalSizeinGB = String.valueOf(currentConfig.totalSize / 1000000000L);
                    // Guards the case where the callback arrives before the row exists.
                    if(storageUsagePref != null) {
                        String usageFormat = DisplayUtils.getString(R.string.bc_setting_cloud_usage_info);
                        // The localized format is wrapped in a colored font tag before its
                        // placeholders are filled with the percent and size. Html.fromHtml then
                        // turns it into styled text.
                        String result = "<font color=#f23b77>" + usageFormat + "</font>";
                        storageUsagePref.setValue(
                                Html.fromHtml(String.format(result, usagePercent, totalSizeinGB)));
                    }
                }
            });
        }
    }

    /**
     * Adds views to both containers and reassigns every view field. Callers that rebuild must
     * therefore empty the containers first, as the reset listener does.
     */
    private void buildSettingOptions() {
        TextView startInstruct = findViewById(R.id.bc_backup_setting_instructions);
        if(startInstruct != null) {
            String src = DisplayUtils.getString(R.string.bc_setting_backup_to_cloud_album_instructions);
            String appName = DisplayUtils.getString(R.string.app_name);
            startInstruct.setText(String.format(Locale.US, src, appName));
        }
        optionList = findViewById(R.id.option_list);
        autoBackupTiming = findViewById(R.id.bc_auto_backup_timing);

        // Mode 1 backs up on any network, mode 2 on Wi-Fi only.
        int cloudBackupType = BeautyCircleLogger.getInstance().getInt("CloudAlbumServiceMode", 0);
        // True means Wi-Fi only. Mode 2 gives true and mode 1 gives false. Any other mode, such as
        // 0 when backup is off, falls back to the last stored choice, which defaults to Wi-Fi
        // only.
        boolean showSelectedImage;
        showSelectedImage = 2 == cloudBackupType;
        if (1 != cloudBackupType && 2 != cloudBackupType) {
            showSelectedImage = !BeautyCircleLogger.getInstance().getBoolean("CloudAlbumLastSelect3GAndWiFi", false);
        }

        photoBackupPref = new UserProfileActivity.PreferenceItemBuilder(this)
                .title(R.string.bc_setting_photo_backup)
                .checkedChangeListener(photoBackupListener)
                .checked(isPhotoBackupEnabled())
                .build();
        optionList.addView(photoBackupPref);
        videoBackupPref = new UserProfileActivity.PreferenceItemBuilder(this)
                .title(R.string.bc_setting_video_backup)
                .checkedChangeListener(videoBackupListener)
                .checked(isVideoBackupEnabled())
                .build();
        optionList.addView(videoBackupPref);
        // The reset row exists only in developer mode.
        if (DeveloperUtils.isDeveloperMode()) {
            optionList.addView(new UserProfileActivity.PreferenceItemBuilder(this)
                    .title(R.string.bc_developer_reset)
                    .clickListener(resetClickListener)
                    .build());
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        TextView instructionTilte = (TextView)inflater.inflate
                (R.layout.bc_instruction_title_option, autoBackupTiming, false);
        instructionTilte.setText(R.string.bc_setting_cloud_album_when_backup);
        autoBackupTiming.addView(instructionTilte);
        wifiOption = new UserProfileActivity.PreferenceItemBuilder(this)
                .title(R.string.bc_setting_cloud_album_when_backup_wifi)
                .clickListener(wifiOptionClickListener).showSelectedImage(true)
                .build();
        autoBackupTiming.addView(wifiOption);
        allOption = new UserProfileActivity.PreferenceItemBuilder(this)
                .title(R.string.bc_setting_cloud_album_when_backup_all)
                .clickListener(allOptionClickListener).showSelectedImage(true)
                .build();
        autoBackupTiming.addView(allOption);
        // Called only after both timing options exist, because it sets selection on each of them.
        setWifiOnlySelected(showSelectedImage);

        instructionTilte = (TextView)inflater.inflate
                (R.layout.bc_instruction_title_option, autoBackupTiming, false);
        instructionTilte.setText(R.string.bc_setting_cloud_album_usage);
        autoBackupTiming.addView(instructionTilte);
        // View visibility and timingVisible start from the same value, so applyBackupMode's change
        // check begins consistent with the screen.
        autoBackupTiming.setVisibility(isAnyBackupEnabled() ? View.VISIBLE : View.GONE);
        timingVisible = isAnyBackupEnabled();
        storageUsagePref = new UserProfileActivity.PreferenceItemBuilder(this)
                .title(R.string.bc_setting_cloud_album_free_storage_used)
                .value(R.string.bc_setting_cloud_usage_info_checking)
                .build();
        autoBackupTiming.addView(storageUsagePref);

        if (isAnyBackupEnabled()) {
            refreshStorageUsage();
        }
    }

    /**
     * Selecting "all networks" also needs storage permission. The selection set here later makes
     * applyBackupMode store mode 1.
     */
    private final View.OnClickListener allOptionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!PermissionRequest.hasAllPermissions(CloudAlbumSettingActivity.this, getStoragePermissions())) {
                PermissionRequest request = getStoragePermissionRequester().build();
                request.requestObservable()
                        .subscribe(
                            new PermissionRequest.RationaleCallback(request) {
                                @Override
                                public void onGranted() {
                                    // Selection is updated before the service is told, keeping the
                                    // UI and the service choice in step.
                                    setWifiOnlySelected(false);
                                    CloudAlbumService.enable3GAndWifi();
                                }

                                @Override
                                public void onDenied() {
                                    super.onDenied();
                                    // Denial here also wipes both backup types, not just the
                                    // timing choice.
                                    resetBackupSettings();
                                }
                            }, LogErrorConsumer.INSTANCE);
                return;
            }
            setWifiOnlySelected(false);
            CloudAlbumService.enable3GAndWifi();
        }
    };

    /**
     * Same permission flow as the all-networks option, selecting Wi-Fi only instead.
     */
    private final View.OnClickListener wifiOptionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!PermissionRequest.hasAllPermissions(CloudAlbumSettingActivity.this, getStoragePermissions())) {
                PermissionRequest request = getStoragePermissionRequester().build();
                request.requestObservable()
                        .subscribe(
                            new PermissionRequest.RationaleCallback(request) {
                                @Override
                                public void onGranted() {
                                    setWifiOnlySelected(true);
                                    CloudAlbumService.applyWifiOnly();
                                }

                                @Override
                                public void onDenied() {
                                    super.onDenied();
                                    resetBackupSettings();
                                }
                            }
                , LogErrorConsumer.INSTANCE);
                return;
            }
            setWifiOnlySelected(true);
            CloudAlbumService.applyWifiOnly();
        }
    };

    /**
     * Keeps exactly one timing option selected at a time.
     */
    private void setWifiOnlySelected(boolean isWifiOnlySelected) {
        wifiOption.setSelected(isWifiOnlySelected);
        allOption.setSelected(!isWifiOnlySelected);
    }

    /**
     * Clears both backup types and stores mode 0. Unchecking the switches is posted to the main
     * thread because permission and login callbacks may arrive elsewhere.
     */
    private void resetBackupSettings() {
        PfCommon.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The switches are touched only when the HangupFilters check for this activity
                // passes. The preference writes below run regardless.
                if (HangupFilters.forActivity(CloudAlbumSettingActivity.this).pass()) {
                    photoBackupPref.setChecked(false);
                    videoBackupPref.setChecked(false);
                }
            }
        });
        // These writes happen on the calling thread, immediately, not inside the posted runnable.
        BeautyCircleLogger.getInstance().putIntAndCommit
                ("CloudAlbumServiceMode", 0);
        CloudAlbumService.saveBackupType(false, false);
    }

    /**
     * The flags are captured when this is called, before login. A success applies exactly those
     * values, while a cancel or failure resets everything.
     */
    private void ensureLoginAndApply(boolean isPhotoBackupEnabled, boolean isVideoBackupEnabled) {
        // Set before the account request so the request runs with this source value.
        RegisterEvent.sources = "backup_popup";
        AccountManager.requestAccountToken(this, DisplayUtils.getString(
                R.string.bc_promote_register_title_auto_backup_to_cloud),
                new AccountManager.AccountCallback() {
                    @Override
                    public void onSuccess(String accessToken) {
                        applyBackupMode(isPhotoBackupEnabled, isVideoBackupEnabled);
                    }
                    @Override
                    public void onCancel() {
                        resetBackupSettings();
                    }
                    @Override
                    public void onFail() {
                        resetBackupSettings();
                    }
                }
        );
    }

    /**
     * Restarts the service and rebuilds the screen from stored preferences. Both containers are
     * emptied first, so the rebuild does not add a second copy of every row.
     */
    private final View.OnClickListener resetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            CloudAlbumService.restartService();
            autoBackupTiming.removeAllViews();
            optionList.removeAllViews();
            buildSettingOptions();
        }
    };
}
