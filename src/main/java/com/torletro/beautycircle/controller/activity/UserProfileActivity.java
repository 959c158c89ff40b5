/*
 * Builds the account screen for the signed-in user and keeps its rows in step with the stored user
 * info. onCreate adds the rows, each a PreferenceView wired to one of the click listener fields,
 * and then calls refreshProfile. refreshProfile reads AccountManager.getUserInfo on
 * PromisedTask.EXECUTOR and writes the values into the views on the main thread; onResume and
 * several activity results run the same refresh. Avatar changes go from a photo picker or the
 * camera, through onActivityResult, to the crop screen and back. Logging out chains a cloud album
 * reset, an offline report, token unregistration and sign-out before the screen closes, while the
 * developer server switch saves the mode and signs out.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseFbActivity;
import com.torletro.beautycircle.BcLib;
import com.torletro.beautycircle.BeautyCircleLogger;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.adapter.CountryListAdapter;
import com.torletro.beautycircle.controller.adapter.ShareAdapter;
import com.torletro.beautycircle.controller.clflurry.BC_Email_Verify;
import com.torletro.beautycircle.model.Country;
import com.torletro.beautycircle.model.network.NetworkService;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.service.CloudAlbumService;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.DialogUtils;
import com.torletro.beautycircle.utility.ShareOutUtils;
import com.torletro.beautycircle.controller.push.DeviceIdProvider;
import com.torletro.beautycircle.utility.doserver.DoNetworkBA;
import com.torletro.beautycircle.utility.doserver.DoNetworkManager;
import com.torletro.uma.UMAUniqueID;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.renvivel.model.network.account.UserInfo;
import com.pf.common.PfCommon;
import com.pf.common.android.DeveloperUtils;
import com.pf.common.android.PackageUtils;
import com.pf.common.database.CacheDatabase;
import com.pf.common.utility.DateUtils2;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Locales;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.StringUtils2;
import com.pf.common.utility.Toasts;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import w.PreferenceView;
import ui.dialogs.AlertDialog;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.CountryPickerActivity;

public class UserProfileActivity extends BaseFbActivity
{
    /**
     * Adds nothing to PreferenceView.Builder beyond taking the context. Every row on this screen
     * is built through it with a title, an optional value and an optional click listener, and
     * build() returns the PreferenceView that is then added to one of the layouts.
     */
    public static class PreferenceItemBuilder extends PreferenceView.Builder
    {
        public PreferenceItemBuilder(Context context)
        {
            super(context);
        }
    }

    /**
     * The view fields are filled in onCreate and read later by refreshProfile and onResume, which
     * only write into fields that are not null.
     */
    private ImageView avatarView;
    private TextView usernameText;
    private PreferenceView aboutMe;
    private PreferenceView beautyProfile;
    private PreferenceView userIdPreference;
    private PreferenceView country;
    private PreferenceView deleteAccount;
    /**
     * The email views come from the layout rather than from the builder; onCreate shows or hides
     * the whole block, and refreshProfile sets the text, colours and verify button.
     */
    private View emailOption;
    private TextView emailText;
    private TextView emailTitle;
    private TextView emailButton;
    /**
     * The rows from userIdDeveloper through server are created only in developer mode, so in other
     * modes these fields stay null and refreshProfile skips them.
     */
    private PreferenceView userIdDeveloper;
    private PreferenceView userToken;
    private PreferenceView userTypePreference;
    private PreferenceView accountSource;
    private PreferenceView lastModified;
    private PreferenceView avatarUrlPreference;
    private PreferenceView coverUrlPreference;
    private PreferenceView server;
    /**
     * Shows the cache size text from getCacheSizeText, set on each refresh and again right after
     * the cache is cleared.
     */
    private PreferenceView clearCache;

    /**
     * Shared between the avatar click, which creates the path, and the 48134 result in
     * onActivityResult, which reads the captured file from it.
     */
    private String capturedImagePath;

    /**
     * A new capture path is created before each picker opens. A camera result then comes back
     * under 48134 with a file this activity can locate, and a gallery pick comes back under 48133;
     * both lead to the crop screen.
     */
    private final View.OnClickListener onAvatarClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            capturedImagePath = com.renvivel.utility.CameraUtils.createCaptureFilePath(v.getContext());
            DialogUtils.showPhotoPicker(UserProfileActivity.this,
                    48133,
                    48134,
                    capturedImagePath);
        }
    };

    /**
     * The banner, about-me and user id rows all open the same profile editor and differ only in
     * the number they pass: 2 here, 3 for about-me and 9 from the user id row.
     */
    private final View.OnClickListener onBannerClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intents.openProfileEditor(UserProfileActivity.this, 2);
        }
    };

    private final View.OnClickListener onAboutMeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intents.openProfileEditor(UserProfileActivity.this, 3);
        }
    };

    private final View.OnClickListener onShareClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int dlgTitleRes = R.string.bc_share_profile_to_title;
            // Share info is built from the current user with the source tag "profile_click"; when
            // the user has no description, a tutorial string is used in its place.
            ShareOutUtils.ShareInfo stInfo = ShareOutUtils.ShareInfo.fromUser(AccountManager.getUserInfo(), "profile_click");
            if (stInfo.description == null) {
                stInfo.description = getString(R.string.bc_tutorial_content_1);
            }
            // The share listener only hides the busy indicator once sharing completes.
            stInfo.shareListener = new ShareOutUtils.ShareListener() {
                @Override
                public void onComplete() {
                    hideBusyIndicator();
                }
            };
            ShareOutUtils.share(UserProfileActivity.this, stInfo, ShareAdapter.ShareListMode.WhiteListWithoutMessage, dlgTitleRes, null);
        }
    };

    private final View.OnClickListener onInviteClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Fall back to the default site when no website url is configured
            String appLinkUrl = NetworkService.initResponse != null && NetworkService.initResponse.misc != null && NetworkService.initResponse.misc.bcWebsiteUrl != null
                    ? NetworkService.initResponse.misc.bcWebsiteUrl
                    : "https://www.site.example/";
            // The invite dialog is shown only when AppInviteDialog.canShow() allows it; otherwise
            // the click has no effect.
            if (AppInviteDialog.canShow())
            {
                AppInviteContent content = new AppInviteContent.Builder()
                        .setApplinkUrl(appLinkUrl)
                        .setPreviewImageUrl("http://cdn.site.example/images/invite_preview.jpg")
                        .build();
                AppInviteDialog.show(UserProfileActivity.this, content);
            }
        }
    };

    private final View.OnClickListener onUserIdClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The flag is cleared before either branch runs. On the next onResume the user id row
            // then reads false and loses its alert, whether the user went to the editor or copied
            // the id.
            BeautyCircleLogger.getInstance().putBoolean("AlertUserID", false);
            if (userIdPreference != null) {
                String userId = userIdPreference.getValue().toString();
                // When no unique id exists, refreshProfile puts a hint string in this row rather
                // than empty text. That makes the isUserIdSet check the one that sends such users
                // to the editor, and the empty check only catches a blank value.
                if (!NetworkUser.isUserIdSet() || TextUtils.isEmpty(userId)) {
                    Intents.openProfileEditor(UserProfileActivity.this, 9);
                }
                else {
                    ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(ClipData.newPlainText(null, userId));
                    }
                    Toasts.showResource(R.string.bc_user_profile_userid_copy_hint);
                }
            }
        }
    };

    private final View.OnClickListener onBeautyProfileClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // As with AlertUserID, clearing this flag turns off the beauty profile alert at the
            // next onResume, even while the profile is still incomplete.
            BeautyCircleLogger.getInstance().putBoolean("AlertBeautyProfile", false);
            Intents.openBeautyProfile(UserProfileActivity.this, 0);
        }
    };

    private final View.OnClickListener onCountryClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            // The picker is started without a request code, so no result comes back here. The
            // country row changes only through refreshProfile, which onResume runs when this
            // screen is back in front.
            Intent intent = new Intent(getApplicationContext(), CountryPickerActivity.class);
            UserProfileActivity.this.startActivity(intent);
        }
    };

    private final View.OnClickListener onDeleteAccountClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Does nothing unless the init response carries a non-empty deleteUser url. That url
            // is opened with the argument 5.
            if (NetworkService.initResponse != null && NetworkService.initResponse.user != null &&
                !TextUtils.isEmpty(NetworkService.initResponse.user.deleteUser))
            {
                Intents.openUrl((Context) UserProfileActivity.this,
                        NetworkService.initResponse.user.deleteUser,
                        5);
            }
        }
    };

    private final View.OnClickListener onCopyDeepLinkClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The device id and APNs token rows in the developer section use this listener. The
            // clicked view is the row itself, so the value it displays is what gets copied, and
            // clicks from any other kind of view are ignored.
            if (v instanceof PreferenceView)
            {
                String preferenceValue = ((PreferenceView)v).getValue().toString();
                ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText(null, preferenceValue));
                }
                Toasts.showText("Copy DeepLink to Clipboard: " + preferenceValue);
            }
        }
    };

    private final View.OnClickListener onAvatarUrlClick = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            // User info is read on PromisedTask.EXECUTOR and the image viewer is opened in
            // onPostExecute on the main thread. With no user or no avatar url, the click has no
            // effect.
            new AsyncTask<Void, Void, UserInfo>() {
                @Override
                protected UserInfo doInBackground(Void... param) {
                    return AccountManager.getUserInfo();
                }
                @Override
                protected void onPostExecute(UserInfo userInfo) {
                    if (userInfo == null || userInfo.avatarUrl == null)
                        return;

                    Intents.openImageViewer(UserProfileActivity.this, userInfo.avatarUrl, "BeautyCircle", "avatar");
                }
            }.executeOnExecutor(PromisedTask.EXECUTOR);
        }
    };

    private final View.OnClickListener onCoverUrlClick = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            // Same flow as the avatar row, but it opens the cover url and returns early when the
            // cover url is missing.
            new AsyncTask<Void, Void, UserInfo>() {
                @Override
                protected UserInfo doInBackground(Void... param) {
                    return AccountManager.getUserInfo();
                }
                @Override
                protected void onPostExecute(UserInfo userInfo) {
                    if (userInfo == null || userInfo.coverUrl == null)
                        return;

                    Intents.openImageViewer(UserProfileActivity.this, userInfo.coverUrl, "BeautyCircle", "cover");
                }
            }.executeOnExecutor(PromisedTask.EXECUTOR);
        }
    };

    private final View.OnClickListener onTermsClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // The string resource is a format template filled with the default locale tag; the
            // privacy row below builds its url the same way.
            String urlTemplate = getResources().getString(R.string.bc_url_terms_of_service);
            String url = String.format(urlTemplate, Locales.getDefaultLocaleTag());
            Intents.openWebPage(UserProfileActivity.this, url, 1);
        }
    };

    private final View.OnClickListener onPrivacyClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            String urlTemplate = getResources().getString(R.string.bc_url_privacy_policy);
            String url = String.format(urlTemplate, Locales.getDefaultLocaleTag());
            Intents.openWebPage(UserProfileActivity.this, url, 1);
        }
    };

    private final View.OnClickListener onLogOutClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The negative button carries the log-out label and starts the log-out, while the
            // positive button only dismisses the dialog.
            new AlertDialog.StyledBuilder(UserProfileActivity.this)
                    .useNoTitleStyle()
                    .setNegativeButton(R.string.bc_user_log_out_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The busy indicator stays up through the whole chain. The
                            // resetAndStart callback clears album cache entries, goOffline reports
                            // the device offline and calls forceSignOut, and forceSignOut's
                            // callbacks hide the indicator and close the screen.
                            showBusyIndicator();
                            CloudAlbumService.resetAndStart(new Runnable() {
                                @Override
                                public void run() {
                                    // This runs as the resetAndStart callback, so cache entries
                                    // with the "CloudAlbumService-" prefix are deleted after the
                                    // reset. The user id, tokens and device id for the offline
                                    // report are read at this point.
                                    CacheDatabase.getCacheDao().deleteByPrefix("CloudAlbumService-");
                                    goOffline(AccountManager.getUserId(), AccountManager.getAccountToken(), DeviceIdProvider.getApnsToken(), AccountManager.getDeviceId());
                                }
                            });

                        }
                    })
                    .setPositiveButton(R.string.bc_dialog_button_no, null)
                    .setTitleRes(R.string.bc_user_log_out_title_description)
                    .show();
        }
    };

    private final View.OnClickListener onFeedbackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intents.openFeedback(UserProfileActivity.this, 0, EditFeedbackActivity.defaultFeedbackConfig());
        }
    };

    private final View.OnClickListener onVideoAutoplayClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intents.openVideoAutoplaySetting(UserProfileActivity.this);
        }
    };

    private final View.OnClickListener onClearCacheClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both the internal and the external cache directories are deleted before the size is
            // measured again, so the row shows whatever remains. The size text covers only these
            // two directories, not the cache database cleared afterwards.
            FileUtils2.deleteDirectories(new File[] {PfCommon.getContext().getCacheDir(), PfCommon.getContext().getExternalCacheDir() });
            clearCache.setValue(getCacheSizeText());

            // Clear CacheDatabase
            CacheDatabase.getCacheDao().clear();
        }
    };

    private final View.OnClickListener onContactClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PackageUtils.openStoreListing(UserProfileActivity.this, "xxxxxxxxxxxxxx", "", "");
        }
    };

    private final View.OnClickListener onSendLogClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            com.renvivel.utility.LogSender.sendLatestLog(UserProfileActivity.this);
        }
    };

    private final View.OnClickListener onChangePasswordClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intents.openChangePassword(UserProfileActivity.this);
        }
    };

    private final View.OnClickListener onSettingsClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intents.openSettings(UserProfileActivity.this);
        }
    };

    private final View.OnClickListener onServerClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The server picker is handed changeWebServerTask to run; see that field for what
            // happens after a choice.
            BcLib.showServerPicker(UserProfileActivity.this, changeWebServerTask);
        }
    };

    private final View.OnClickListener onEmailSubscriptionsClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
                Intents.openEmailSubscriptions(UserProfileActivity.this);
        }
    };


    /**
     * Saves the chosen server mode, signs out if saving worked, and then reports the outcome. The
     * sign-out is waited on with get() inside the task step, so the callback step runs only after
     * it finishes. A failed or interrupted sign-out is only printed, and the save result still
     * reaches the callback unchanged.
     */
    private final Runnable changeWebServerTask = new Runnable() {
        @Override
        public void run() {
            showBusyIndicator();
            BcLib.saveServerMode().then(new PromisedTask<Boolean, Void, Boolean>() {
                @Override
                protected Boolean run(Boolean isSucceed) {
                    if (isSucceed) {
                        try {
                            AccountManager.signOut(false, true, BcLib.getServerMode()).get();
                        } catch (CancellationException | InterruptedException | ExecutionException e) {
                            e.printStackTrace();
                        }
                    }
                    return isSucceed;
                }
            }).then(new PromisedTask.ResultCallback() {
                @Override
                protected void onDone(Object o) {
                    // ResultCallback hands over an Object; it is the Boolean returned by the step
                    // above.
                    handleResult((Boolean)o);
                }

                protected void handleResult(Boolean isSucceed) {
                    hideBusyIndicator();
                    // On success the screen closes through handleBackPressed. Both toasts fill the
                    // current server mode into a string template using Locale.US.
                    if (isSucceed) {
                        handleBackPressed();
                        Toasts.showText(String.format(Locale.US, getResources().getString(R.string.bc_user_profile_change_webserver_success), BcLib.getServerMode()));
                    } else {
                        Toasts.showText(String.format(Locale.US, getResources().getString(R.string.bc_user_profile_change_webserver_fail), BcLib.getServerMode()));
                    }                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bc_activity_user_profile);

        requireLogin = false;

        setTopBarTitle(R.string.bc_me_edit_profile);
        getTopBar().showBackButton();

        // Profile Banner
        avatarView = (ImageView) findViewById(R.id.profile_avatar);
        // Tapping the avatar starts the photo flow, and tapping the banner area opens the profile
        // editor.
        avatarView.setOnClickListener(onAvatarClick);

        findViewById(R.id.profile_banner_inside).setOnClickListener(onBannerClick);

        // Profile Detail
        usernameText = (TextView) findViewById(R.id.profile_username_item);
        LinearLayout detailLayout = (LinearLayout) findViewById(R.id.profile_detail_region);
        // Detail rows appear in the order they are added. The fields kept here are the rows that
        // refreshProfile and onResume later fill with values or alerts.
        detailLayout.addView(this.aboutMe = new PreferenceItemBuilder(this)
                .title(R.string.bc_user_profile_about_me)
                .clickListener(onAboutMeClick)
                .build());

        detailLayout.addView(beautyProfile = new PreferenceItemBuilder(this)
                .title(R.string.bc_user_profile_beauty_profile)
                .clickListener(onBeautyProfileClick)
                .build());

        detailLayout.addView(this.userIdPreference = new PreferenceItemBuilder(this)
                .title(R.string.bc_user_profile_user_id)
                .clickListener(onUserIdClick)
                .build());

        detailLayout.addView(this.country = new PreferenceItemBuilder(this)
                .title(R.string.bc_user_profile_country)
                .clickListener(onCountryClick)
                .build());

        detailLayout.addView(this.deleteAccount = new PreferenceItemBuilder(this)
                .title(R.string.bc_user_delete_account)
                .clickListener(onDeleteAccountClick)
                .build());

        getIntent();
        // Email Subscription Verified logic
        UserInfo userInfo = AccountManager.getUserInfo();
        // Any missing link in this chain, or a null isValid, counts as not subscribed. For
        // example, a subscribeMail with isValid null gives false.
        boolean isEmailSubscribed = userInfo != null && userInfo.subscribeMail != null && userInfo.subscribeMail.isValid != null?
                userInfo.subscribeMail.isValid : false;
        // A subscription email counts only when its text is non-empty. This lets a user whose
        // account source is not EMAIL still see the email block when such an address exists.
        boolean isEmailSubExist = userInfo != null && userInfo.subscribeMail != null
                   && !StringUtils2.isEmpty(userInfo.subscribeMail.email);

        // General Section
        LinearLayout generalLayout = (LinearLayout) findViewById(R.id.profile_general_region);
        // Email
        emailOption = findViewById(R.id.email_option);
        emailText = (TextView) findViewById(R.id.email_text);
        emailTitle = (TextView) findViewById(R.id.email_title);
        emailButton = (TextView) findViewById(R.id.email_btn);
        // The email block is shown for EMAIL accounts or when a subscription email exists. The
        // subscriptions row is added only inside that case, only when isYbcAppFlavor is false and
        // the subscription is valid.
        if (AccountManager.getAccountSource() == AccountManager.AccountSource.EMAIL || isEmailSubExist) {
            emailOption.setVisibility(View.VISIBLE);
            if (!PackageUtils.isYbcAppFlavor() && isEmailSubscribed) {
                generalLayout.addView(new PreferenceItemBuilder(this)
                        .title(R.string.bc_user_profile_email_subscriptions)
                        .clickListener(onEmailSubscriptionsClick)
                        .build());
            }
        } else {
            emailOption.setVisibility(View.GONE);
        }
        // Change password
        if (AccountManager.getAccountSource() == AccountManager.AccountSource.EMAIL) {
            generalLayout.addView(new PreferenceItemBuilder(this)
                    .title(R.string.bc_user_profile_change_password)
                    .clickListener(onChangePasswordClick)
                    .build());
        }
        // Clear Cache
        generalLayout.addView(clearCache = new PreferenceItemBuilder(this)
                .title(R.string.bc_user_profile_clear_cache)
                .clickListener(onClearCacheClick)
                .build());
        // Settings
        generalLayout.addView(new PreferenceItemBuilder(this)
                .title(R.string.setting_title)
                .clickListener(onSettingsClick)
                .build());

        // Developer Section
        if (DeveloperUtils.isDeveloperMode()) {
            findViewById(R.id.profile_developer).setVisibility(View.VISIBLE);
            LinearLayout developerLayout = (LinearLayout) findViewById(R.id.profile_developer_region);
            developerLayout.setVisibility(View.VISIBLE);
            developerLayout.addView(this.server = new PreferenceItemBuilder(this)
                    .title(R.string.bc_user_server)
                    .clickListener(onServerClick)
                    .build());
            // The device id and APNs token are fixed when the rows are built. Most rows below
            // instead get their values from refreshProfile.
            developerLayout.addView(new PreferenceItemBuilder(this)
                    .title(R.string.bc_user_profile_deviceid)
                    .value(UMAUniqueID.getId(PfCommon.getContext()))
                    .clickListener(onCopyDeepLinkClick)
                    .build());
            developerLayout.addView(new PreferenceItemBuilder(this)
                    .title(R.string.bc_user_profile_apnstoken)
                    .value(DeviceIdProvider.getApnsToken())
                    .clickListener(onCopyDeepLinkClick)
                    .build());
            // The user id, token, type, source and last-modified rows have no listener and only
            // display values.
            developerLayout.addView(this.userIdDeveloper = new PreferenceItemBuilder(this)
                    .title(R.string.bc_user_profile_userid)
                    .build());
            developerLayout.addView(this.userToken = new PreferenceItemBuilder(this)
                    .title(R.string.bc_user_profile_usertoken)
                    .build());
            developerLayout.addView(this.userTypePreference = new PreferenceItemBuilder(this)
                    .title(R.string.bc_user_profile_usertype)
                    .build());
            developerLayout.addView(this.accountSource = new PreferenceItemBuilder(this)
                    .title(R.string.bc_user_profile_accountsource)
                    .build());
            developerLayout.addView(this.lastModified = new PreferenceItemBuilder(this)
                    .title(R.string.bc_user_profile_lastmodify)
                    .build());
            developerLayout.addView(this.avatarUrlPreference = new PreferenceItemBuilder(this)
                    .title(R.string.bc_user_profile_avatarurl)
                    .clickListener(onAvatarUrlClick)
                    .build());
            developerLayout.addView(this.coverUrlPreference = new PreferenceItemBuilder(this)
                    .title(R.string.bc_user_profile_coverurl)
                    .clickListener(onCoverUrlClick)
                    .build());
            developerLayout.addView(new PreferenceItemBuilder(this)
                    .title(R.string.bc_user_profile_send_latest_log)
                    .clickListener(onSendLogClick)
                    .build());
            developerLayout.addView(new PreferenceItemBuilder(this)
                    .title(R.string.bc_user_profile_feedback)
                    .clickListener(onFeedbackClick)
                    .build());
            developerLayout.addView(new PreferenceItemBuilder(this)
                    .title(R.string.bc_setting_video_autoplay)
                    .clickListener(onVideoAutoplayClick)
                    .build());
            developerLayout.addView(new PreferenceItemBuilder(this)
                    .title(R.string.bc_user_profile_terms)
                    .clickListener(onTermsClick)
                    .build());
            developerLayout.addView(new PreferenceItemBuilder(this)
                    .title(R.string.bc_user_profile_privacy)
                    .clickListener(onPrivacyClick)
                    .build());
            // The version row is filled once here from BcLib.readVersionName and has no listener.
            developerLayout.addView(new PreferenceItemBuilder(this)
                    .title(R.string.bc_user_profile_current_version)
                    .value(BcLib.readVersionName())
                    .build());
        }

        // Log Out Button
        Button btnLogOut = (Button) findViewById(R.id.bc_log_out_btn);
        btnLogOut.setOnClickListener(onLogOutClick);

        // Facebook setup and the first refresh come after every row exists, because refreshProfile
        // writes into those fields.
        this.initFacebook(savedInstanceState, true);
        this.refreshProfile();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on every resume makes values that changed while another screen was on top
        // appear here.
        refreshProfile();
        UserInfo userInfo = AccountManager.getUserInfo();
        // AlertBeautyProfile starts as true. While it is true, it is recomputed from the profile
        // and stored, and this method never sets it back to true once it is false. For example, a
        // complete profile stores false and the alert stays off for good; an incomplete profile
        // keeps true and the row's alert shows.
        boolean bShowProfileAlertAfterEdit = BeautyCircleLogger.getInstance().getBoolean("AlertBeautyProfile", true);
        if (bShowProfileAlertAfterEdit) {
            bShowProfileAlertAfterEdit = !isProfileComplete(userInfo);
            BeautyCircleLogger.getInstance().putBoolean("AlertBeautyProfile", bShowProfileAlertAfterEdit);
        }
        if (beautyProfile != null) {
            beautyProfile.setAlert(bShowProfileAlertAfterEdit);
        }
        // The user id flag works the same way, but it is left unchanged when no user info is
        // loaded. While recomputed, it stays true as long as uniqueId is null or empty.
        boolean bShowUserIDAlertAfterEdit = BeautyCircleLogger.getInstance().getBoolean("AlertUserID", true);
        if (bShowUserIDAlertAfterEdit && userInfo != null) {
            bShowUserIDAlertAfterEdit = userInfo.uniqueId == null || userInfo.uniqueId.isEmpty();
            BeautyCircleLogger.getInstance().putBoolean("AlertUserID", bShowUserIDAlertAfterEdit);
        }
        if (userIdPreference != null) {
            userIdPreference.setAlert(bShowUserIDAlertAfterEdit);
        }
    }

    /**
     * Returns true only when all eight fields hold non-empty text; a null user counts as
     * incomplete.
     */
    private boolean isProfileComplete(UserInfo userInfo) {
        if (userInfo == null) return false;
        return !(TextUtils.isEmpty(userInfo.name) ||
                TextUtils.isEmpty(userInfo.phone) ||
                TextUtils.isEmpty(userInfo.gender) ||
                TextUtils.isEmpty(userInfo.birthDay) ||
                TextUtils.isEmpty(userInfo.email) ||
                TextUtils.isEmpty(userInfo.address) ||
                TextUtils.isEmpty(userInfo.moreInfo) ||
                TextUtils.isEmpty(userInfo.attribute));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The two picker results, 48133 and 48134, both lead to the crop screen under 48135. The
        // first case handles the crop result together with 48129.
        switch(requestCode) {
            case 48129:
            case 48135:
                // After cropping the avatar, refresh profile
                if (resultCode == RESULT_OK) {
                    refreshProfile();
                } else if (resultCode == 48258) {
                    finishWithResult(48258);
                }
                break;

            case 48133:
                // Picked from the gallery
                if (resultCode == RESULT_OK && data != null) {
                    // The list is passed to the crop screen even when getData() is null, in which
                    // case it is empty.
                    ArrayList<Uri> listUri = new ArrayList<>();
                    Uri uri = data.getData();
                    if(uri!=null){
                        listUri.add(uri);
                    }
                    // Avatar
                    Intents.openCropImage(UserProfileActivity.this, listUri, CropImageActivity.CropSettings.Avatar, 48135);
                }
                break;

            case 48134:
                // Captured with the camera
                if (resultCode == RESULT_OK && capturedImagePath != null) {
                    // Add to Media
                    MediaScannerConnection.scanFile(this, new String[] { capturedImagePath }, null, null);

                    // Add to selected image paths
                    ArrayList<Uri> selectedImages = new ArrayList<>();
                    Uri uri = Uri.fromFile(new File(capturedImagePath));
                    if (uri != null) {
                        selectedImages.add(uri);
                    }
                    // Avatar
                    Intents.openCropImage(UserProfileActivity.this, selectedImages, CropImageActivity.CropSettings.Avatar, 48135);
                }
                break;

            case 48141:
                if (resultCode == 48256) { // reload profile to hide unverified button
                    refreshProfile();
                } else if (resultCode == 48258) {
                    finishWithResult(48258);
                }
                break;
        }
    }

    @Override
    protected boolean handleBackPressed() {
        // Every back press returns RESULT_OK to the caller. forceSignOut and changeWebServerTask
        // also close the screen through this method.
        finishWithResult(RESULT_OK);
        return true;
    }

    private void refreshProfile() {

        // Each call starts its own task, so refreshes can overlap; whichever task finishes last
        // sets the values shown.
        new AsyncTask<Void, Void, UserInfo>() {
            @Override
            protected UserInfo doInBackground(Void... param) {
                return AccountManager.getUserInfo();
            }
            @Override
            protected void onPostExecute(UserInfo userInfo) {
                // Returns before touching any view when the HangupFilters check for this activity
                // does not pass.
                if (!HangupFilters.forActivity(UserProfileActivity.this).pass())
                    return;

                // Every value has a fallback, so a null user still fills all rows. The display
                // name falls back to an anonymous label; about-me, email and country code fall
                // back to empty text; and the developer values fall back to the text "null".
                Uri profileUrl = (userInfo != null ? userInfo.avatarUrl : null);
                String userName = userInfo == null || userInfo.displayName == null ?
                        getResources().getString(R.string.bc_me_anonymous) : userInfo.displayName;
                String aboutMe = userInfo == null || userInfo.description == null ? "" : userInfo.description;
                String email = userInfo == null || userInfo.email == null ? "" : userInfo.email;
                String emailSub = userInfo != null && userInfo.subscribeMail!=null
                        && !StringUtils2.isEmpty(userInfo.subscribeMail.email)?
                        userInfo.subscribeMail.email : "";
                String countryCode = userInfo == null || userInfo.region == null ? "" : userInfo.region;
                // CountryListAdapter resolves the region code to a country. An empty code with no
                // match shows the other-country label, but a non-empty code with no match, such as
                // an unknown region, passes the check below and leaves the row blank.
                Country selectedCountry = new CountryListAdapter(UserProfileActivity.this, countryCode).getSelectedCountry();
                String countryName = "";
                if (selectedCountry != null) {
                    countryName = selectedCountry.getDisplayName();
                }
                if (countryCode.isEmpty() && countryName.isEmpty()) {
                    countryName = getResources().getString(R.string.bc_user_profile_other_country);
                }
                String userId = userInfo == null ? "null" : String.valueOf(userInfo.id);
                String userToken = AccountManager.getAccountToken();
                if (userToken == null) userToken = "null";
                String userType = userInfo == null || userInfo.userType == null ? "null" : userInfo.userType;
                // With no unique id, the row shows a choose hint instead; that is why
                // onUserIdClick also checks NetworkUser.isUserIdSet.
                String uniqueId = userInfo == null || userInfo.uniqueId == null ?
                        getResources().getString(R.string.bc_user_profile_userid_hint_choose) : userInfo.uniqueId;
                String lastModify = (userInfo == null || userInfo.lastModified == null) ? "null" : DateUtils2.formatDateTimeLegacy(userInfo.lastModified);
                String avatarUrl = userInfo == null || userInfo.avatarUrl == null ? "null" : userInfo.avatarUrl.toString();
                String coverUrl = userInfo == null || userInfo.coverUrl == null ? "null" : userInfo.coverUrl.toString();
                AccountManager.AccountSource source = AccountManager.getAccountSource();

                if (avatarView != null) {
                    avatarView.setImageURI(profileUrl);
                }
                if (usernameText != null) {
                    usernameText.setText(userName);
                }
                if (UserProfileActivity.this.aboutMe != null) {
                    UserProfileActivity.this.aboutMe.setValue(aboutMe);
                }

                if (userIdPreference != null) {
                    userIdPreference.setValue(uniqueId);
                }
                if (emailText != null) {
                    // EMAIL accounts show the account email. Every other source shows the
                    // subscription email, or empty text when there is none.
                    if (source == AccountManager.AccountSource.EMAIL) {
                        emailText.setText(email);
                    } else {
                        emailText.setText(emailSub);
                    }
                }
                // Show unverified button if necessary
                if (emailButton != null && emailText != null && emailTitle != null) {
                    if (EmailVerifyActivity.isEmailUnverified(userInfo)) {
                        // if the last visibility is gone, the button turn to show
                        if (emailButton.getVisibility() == View.GONE) {
                            // verify email button shown log
                            new BC_Email_Verify(BC_Email_Verify.Operation.show, BC_Email_Verify.PageType.verify_email, "edit_profile_page");
                        }
                        emailButton.setVisibility(View.VISIBLE);
                        emailText.setTextColor(DisplayUtils.getColor(R.color.bc_color_app_main_style));
                        emailTitle.setTextColor(DisplayUtils.getColor(R.color.bc_color_app_main_style));
                        // The listener is set again on each refresh; it logs the tap and then
                        // opens the email verification screen.
                        emailButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // click verify email button log
                                new BC_Email_Verify(BC_Email_Verify.Operation.verify_email_button, BC_Email_Verify.PageType.verify_email, "edit_profile_page");
                                Intents.openEmailVerify(UserProfileActivity.this, "edit_profile_page");
                            }
                        });
                    } else {
                        emailButton.setVisibility(View.GONE);
                        emailText.setTextColor(DisplayUtils.getColor(R.color.preference_view_text));
                        emailTitle.setTextColor(DisplayUtils.getColor(R.color.preference_view_text));
                    }
                }
                if (country != null) {
                    country.setValue(countryName);
                }
                // From here on, most rows exist only in developer mode, so the null checks skip
                // them in other modes.
                if (server != null) {
                    server.setValue(BcLib.getServerMode());
                }
                if (userIdDeveloper != null) {
                    userIdDeveloper.setValue(userId);
                }
                if (UserProfileActivity.this.userToken != null) {
                    UserProfileActivity.this.userToken.setValue(userToken);
                }
                if (userTypePreference != null) {
                    userTypePreference.setValue(userType);
                }
                // An unknown account source leaves the row unchanged rather than showing "null".
                if (accountSource != null && source != null) {
                    accountSource.setValue(source.toString());
                }
                if (lastModified != null) {
                    lastModified.setValue(lastModify);
                }
                if (avatarUrlPreference != null) {
                    avatarUrlPreference.setValue(avatarUrl);
                }
                if (coverUrlPreference != null) {
                    coverUrlPreference.setValue(coverUrl);
                }
                if (clearCache != null) {
                    // The cache size is measured again on every refresh.
                    clearCache.setValue(getCacheSizeText());
                }
            }
        }.executeOnExecutor(PromisedTask.EXECUTOR);
    }

    private String getCacheSizeText() {
        File internalFiles = PfCommon.getContext().getCacheDir();
        File externalFiles = PfCommon.getContext().getExternalCacheDir();
        // Adds the byte sizes of the internal and external cache directories. For example,
        // 3,670,016 bytes divided by 1,048,576 gives 3.5, which is shown as "3.50MB".
        // Locale.ENGLISH keeps the decimal separator a dot.
        Long totalSize = FileUtils2.getDirectorySize(internalFiles) + FileUtils2.getDirectorySize(externalFiles);
        return String.format(Locale.ENGLISH, "%.2fMB", (double)totalSize / (1024*1024));
    }

    private void finishWithResult(int resultCode) {
        Intent intent = new Intent();
        setResult(resultCode, intent);
        // This calls the base class's back handling directly. The override in this class would
        // call finishWithResult(RESULT_OK) again and never return.
        super.handleBackPressed();
    }

    private void forceSignOut() {
        // Unregister the account token, then sign out and close
        NetworkUser.setTokenRegistered(false);
        // The token is marked as unregistered before the request, so the flag is cleared whatever
        // the outcome. Success, error and cancel each hide the busy indicator and post
        // handleBackPressed through runOnUiThread, so the screen closes in every case. Only
        // success and error wait for sign-out first.
        NetworkUser.unregister(AccountManager.getAccountToken()).then(new PromisedTask<Void, Void, Void>() {
            @Override
            protected Void run(Void c) {
                try {
                    AccountManager.signOut(true, false, BcLib.getServerMode()).get();
                } catch (CancellationException | InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                }
                hideBusyIndicator();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleBackPressed();
                    }
                });
                return null;
            }
            @Override
            protected void onError(int errorCode) {
                Log.e("Force signOut, error: ", errorCode);
                try {
                    // Unlike the success path, this path catches any Exception from the sign-out,
                    // then goes on to close the screen.
                    AccountManager.signOut(true, false, BcLib.getServerMode()).get();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                hideBusyIndicator();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleBackPressed();
                    }
                });
            }
            @Override
            protected void onCancelled() {
                hideBusyIndicator();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleBackPressed();
                    }
                });
            }
        });
    }

    private void goOffline(final Long userId, String beautyCircleAuth, String deviceToken, String deviceId) {
        // Both outcomes of the offline report call forceSignOut, so log-out goes ahead even when
        // the report fails. userId is used only in the log lines.
        DoNetworkBA.reportOffline(beautyCircleAuth, deviceToken, deviceId).then(new PromisedTask.ResultCallback() {
            @Override
            protected void onDone(Object o) {
                handleDone((Void) o);
            }

            protected void handleDone(Void none) {
                forceSignOut();
                // The success is logged twice, to the network manager's logger and to the local
                // Log.
                DoNetworkManager.getLogger().logInfo("UserProfileActivity", "BA " + String.valueOf(userId) + " go offline successful");
                Log.d("UserProfileActivity", "BA " + String.valueOf(userId) + " go offline successful");
            }

            @Override
            protected void onError(PromisedTask.TaskError error) {
                forceSignOut();
                DoNetworkManager.getLogger().logError("UserProfileActivity", "[onError] BA go offline:" + error);
                Log.d("UserProfileActivity", "BA go offline:" + (error != null ? (error.errorCode + " " + error.getMessage()) : ""));
            }
        });
    }
}
