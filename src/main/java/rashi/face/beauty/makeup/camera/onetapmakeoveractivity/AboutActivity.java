/*
 * Shows the about screen. It lists the version and build, and it adds a latest-version row that
 * opens the store page when the store provider is Google and a newer stored version exists. It
 * also has a legal-information dialog, and terms and privacy pages opened in WebViewerExActivity
 * with URLs formatted for the default locale. A hidden view opens TestSettingActivity after enough
 * rapid taps. The activity records "aboutPage" in Globals while paused. The back key finishes the
 * activity only when the fragment back stack is empty, so an open legal dialog is popped first.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pf.common.PfCommon;
import com.pf.common.utility.Locales;
import com.pf.common.utility.HangupFilters;

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.setting.StoreProvider;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.EventLogger;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ItemViewHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VersionUtils;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.AppVersionInfo;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.LegalDialogFragment;

public class AboutActivity extends BaseFragmentActivity {
    /**
     * finishActivity comes from the base class and is also used by the back-key handling below, so
     * both exits take the same path.
     */
    private View.OnClickListener onBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AboutActivity.this.finishActivity();
        }
    };

    private View.OnClickListener onVersionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EventLogger.openStorePage(AboutActivity.this);
        }
    };

    /**
     * Holds a single LegalDialogFragment across clicks. An existing dialog that is not visible is
     * shown again. When none exists yet, or the current one is visible, a new instance is created;
     * showLegalDialog then removes the earlier tagged fragment.
     */
    private View.OnClickListener legalClickListener = new View.OnClickListener() {
        private LegalDialogFragment legalDialog;

        @Override
        public void onClick(View v) {
            if (legalDialog != null && !legalDialog.isVisible()) {
                showLegalDialog();
            } else {
                legalDialog = new LegalDialogFragment();
                showLegalDialog();
            }
        }

        private void showLegalDialog() {
            // The dialog is shown only when HangupFilters.forActivity(...).pass() returns true; otherwise
            // the click does nothing.
            if (HangupFilters.forActivity(AboutActivity.this).pass()) {
                // A transaction cannot be started on a missing or destroyed manager, so the click
                // is dropped in that case.
                final FragmentManager fm = getSupportFragmentManager();
                if (fm == null || fm.isDestroyed()) {
                    return;
                }
                final FragmentTransaction ft = fm.beginTransaction();
                final String tag = "LegalDialog";
                // The removal shares the transaction used to show the dialog, so at most one
                // fragment tagged "LegalDialog" stays attached.
                final Fragment prev = fm.findFragmentByTag(tag);
                if (prev != null) {
                    ft.remove(prev);
                }

                // DialogFragment.show commits the transaction, and a commit after the state is
                // saved throws IllegalStateException, so the dialog is skipped then.
                if (!fm.isStateSaved()) {
                    // Putting the dialog on the back stack makes onKeyUp see a non-zero entry
                    // count, so the back key dismisses the dialog instead of finishing the
                    // activity.
                    ft.addToBackStack(null);
                    legalDialog.show(ft, tag);
                }
            }
        }
    };

    private final View.OnClickListener termsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The resource is a format pattern whose placeholder receives
            // Locales.getDefaultLocaleTag(), so the page URL follows the device locale; the
            // privacy listener builds its URL the same way.
            final String termsUrl = String.format(
                    getResources().getString(R.string.bc_url_terms_of_service),
                    Locales.getDefaultLocaleTag());
            openWebPage(
                    termsUrl,
                    AboutActivity.this.getString(R.string.bc_user_profile_terms));
        }
    };

    private final View.OnClickListener privacyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String privacyUrl = String.format(
                    getResources().getString(R.string.bc_url_privacy_policy),
                    Locales.getDefaultLocaleTag());
            openWebPage(
                    privacyUrl,
                    AboutActivity.this.getString(R.string.bc_user_profile_privacy));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initViews();
        setupHiddenTestEntry();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared on resume and set in onPause, so Globals names this page only while it is
        // paused.
        Globals.getInstance().setPausedPage(null);
    }

    @Override
    protected void onPause() {
        Globals.getInstance().setPausedPage("aboutPage");
        super.onPause();
    }

    // The back key is tracked on key down and handled on key up
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first down event, with repeat count 0, starts tracking. Returning true keeps
        // the default back handling from acting on key down.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                // Requiring tracking and no cancel means only a completed back press that started
                // here finishes the activity.
                if (event.isTracking() && !event.isCanceled()) {
                    finishActivity();
                    return true;
                }
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean shouldFinishWhenRoot() {
        startActivity(new Intent(getApplicationContext(), SettingActivity.class));
        return true;
    }

    private void initViews() {
        findViewById(R.id.aboutBackBtn)
                .setOnClickListener(onBackClickListener);
        // No listener is passed, so the version row is display only. For example, version "5.0"
        // with build info "abc" shows "5.0 (abc)".
        TextView textView =
                ItemViewHelper.bindGotoItem(findViewById(R.id.currentVersionBtn), R.string.about_page_current_version, null);
        String version = AppVersionInfo.getVersionName();
        textView.setText(version + " (" + AppVersionInfo.getBuildInfo() + ")");
        // The latest-version row is considered only for this store provider; otherwise it keeps
        // its layout visibility.
        if (StoreProvider.CURRENT == StoreProvider.Google) {
            showLatestVersion(version);
        }
        ItemViewHelper.bindGotoItem(findViewById(R.id.legalInfoBtn), R.string.about_page_legal_information, legalClickListener);

        ItemViewHelper.bindGotoItem(findViewById(R.id.termsOfServiceBtn),
                R.string.bc_user_profile_terms, termsClickListener);

        ItemViewHelper.bindGotoItem(findViewById(R.id.privacyPolicyBtn),
                R.string.bc_user_profile_privacy, privacyClickListener);

    }

    private void setupHiddenTestEntry() {
        findViewById(R.id.launcherTestSettingBtn).setOnTouchListener(new View.OnTouchListener() {
            private boolean tapInProgress = false;
            private int tapCount = 0;

            // Debuggable builds open the test screen on every tap; other builds need 5 taps.
            private int requiredTaps = PfCommon.isDebuggable() ? 1 : 5;

            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    // The first ACTION_DOWN opens an 850 ms window that later taps do not extend.
                    // In a release build, 5 downs within 850 ms of the first launch the screen,
                    // and 4 do not.
                    if (!tapInProgress) {
                        tapInProgress = true;
                        tapCount = 0;

                        // If we have not finished the sequence after some time, do not show
                        // the TestSetting activity.
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                tapInProgress = false;
                                tapCount = 0;
                            }
                        }, 850);
                    }

                    // Only ACTION_DOWN counts as a tap. The threshold check below runs only on
                    // ACTION_DOWN, and returning true consumes every touch event.
                    ++tapCount;
                }
                // After a launch the count drops to 0, but the window stays open until the delayed
                // reset, so further taps in the same window start counting again.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN && tapCount >= requiredTaps) {
                    tapCount = 0;
                    Intent intent = new Intent(getApplicationContext(), TestSettingActivity.class);
                    startActivity(intent);
                }
                return true;
            }
        });
    }

    /**
     * The row is shown only when the stored latest version is non-empty and VersionUtils reports
     * it as newer than the running one. Clicking it calls EventLogger.openStorePage.
     */
    private void showLatestVersion(String currentVersion) {
        String latestVersion = QuickLaunchPreferenceHelper.getLatestVersion();
        if (latestVersion != null && !latestVersion.isEmpty() && VersionUtils.isUpdateAvailable(currentVersion, latestVersion)) {
            ItemViewHelper
                    .bindGotoItem(
                            findViewById(R.id.latestVersionBtn),
                            R.string.about_page_latest_version,
                            onVersionClickListener).setText(latestVersion);

            View v = findViewById(R.id.latestVersionBtn);
            v.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Passes the URL, title and a top bar style of 2 to WebViewerExActivity under these extra
     * keys.
     */
    private void openWebPage(final String url, final String title) {
        final Intent intent = new Intent(getApplicationContext(), WebViewerExActivity.class);
        intent.putExtra("RedirectUrl", url);
        intent.putExtra("Title", title);
        intent.putExtra("TopBarStyle", 2);
        startActivity(intent);
    }
}
