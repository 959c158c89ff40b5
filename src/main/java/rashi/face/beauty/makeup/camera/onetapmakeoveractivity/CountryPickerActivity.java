/*
 * Lets the user pick a country and applies it across the account, the app locale, the stored
 * region and the caches. The activity hosts a CountryPickerFragment, and tapping an item opens a
 * confirm dialog. Its OK button either sends the new region to the signed-in account first or sets
 * the account locale directly, then calls applyCountry. applyCountry is also used by the static
 * restoreSavedCountry helpers and by other screens. It sets the locale, pauses SKU updates, saves
 * the region and clears caches on a background pool. It then resumes SKU updates and closes the
 * busy session in cleanup. On the dialog path, a successful apply runs completionTask, which loads
 * model data and finishes this activity.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import com.torletro.beautycircle.controller.adapter.CountryListAdapter;
import com.torletro.beautycircle.controller.fragment.CountryPickerFragment;
import com.torletro.beautycircle.model.Country;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.BcFeatureUtils;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.renvivel.model.network.account.UserInfo;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.Locales;
import com.pf.common.utility.Log;
import com.pf.common.utility.HangupFilters;

import java.util.Locale;
import java.util.concurrent.Callable;

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.debug.DebugTrace;
import rashi.face.beauty.makeup.camera.onetapmakeover.debug.DebugTrace.TraceSection;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests.LauncherBannerRequest;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuRequester;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.SessionProvider;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.CacheCleaner;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ModelLoader;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.RegionUtils;

import ui.dialogs.AlertDialog;

public class CountryPickerActivity extends BaseFragmentActivity {

    private static final String TAG = "CountryPickerActivity";
    /**
     * Wrapped with a HangupFilters filter for this activity. Only the dialog's OK path passes it
     * to applyCountry, and the static helpers do not.
     */
    private final Runnable completionTask = HangupFilters.wrapRunnable(
            HangupFilters.forActivity(this),
            new Runnable() {
                @Override
                public void run() {
                    onCountryConfirmed();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_picker);
        showCountryPickerFragment();
        setupBackButton();
    }

    private void showCountryPickerFragment() {
        Bundle arguments = new Bundle();

        // The fragment's arguments are plain string keys, so renaming one here breaks its match
        // with whatever reads it. The stored locale marks which country starts out activated.
        arguments.putString(
                "BUNDLE_KEY_PRE_ACTIVATED_COUNTRY_CODE",
                RegionUtils.getStoredLocale()); // get the stored locale code
        arguments.putBoolean("BUNDLE_KEY_SHOW_CURRENT_COUNTRY", true);
        arguments.putBoolean("BUNDLE_KEY_SHOW_SEARCH_BAR", true);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        final CountryPickerFragment fragment = createCountryFragment();
        fragment.setArguments(arguments);

        // Any item tap only opens the confirm dialog, and nothing is applied until OK is pressed.
        fragment.setItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(
                            AdapterView<?> parent, View view, int position, long id) {

                        showConfirmDialog(fragment);
                    }
                });

        // replace puts this fragment in place of any fragment already in the container, so
        // recreating the activity leaves one picker there.
        transaction.replace(R.id.country_picker_scroll_content, fragment);
        transaction.commit();
    }

    /**
     * Protected factory so a subclass can supply its own CountryPickerFragment.
     */
    protected CountryPickerFragment createCountryFragment() {
        return new CountryPickerFragment();
    }

    private void showConfirmDialog(final CountryPickerFragment fragment) {
        // The message template gets the point-system sentence only when credits are enabled, and
        // an empty string otherwise. Cancel restores the fragment's default selection so the list
        // matches the unchanged setting.
        AlertDialog.Builder builder =
                new AlertDialog.StyledBuilder(this)
                        .useNoTitleStyle()
                        .setNegativeButton(
                                R.string.dialog_Cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Reset the selection.
                                        fragment.selectDefaultCountry();
                                    }
                                })
                        .setPositiveButton(
                                R.string.dialog_Ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        TraceSection traceSection = DebugTrace.begin("CountryPickerActivity", "showConfirmDialog::onClick");
                                        final BusySession session;
                                        final Country country;

                                        TraceSection getActivatedCountrySection = DebugTrace.begin("CountryPickerActivity", "countryPicker.getActivatedCountry");
                                        // The country is read from the fragment at the moment OK
                                        // is pressed, not when the item was tapped.
                                        country = fragment.getSelectedCountry();
                                        getActivatedCountrySection.close();

                                        TraceSection getAccountInfoSection = DebugTrace.begin("CountryPickerActivity", "AccountManager.getAccountInfo");
                                        final UserInfo userInfo = AccountManager.getUserInfo();
                                        getAccountInfoSection.close();

                                        // The session is opened before branching, and every path
                                        // must close it. onError and the catch block close it
                                        // directly, and both apply paths hand it to applyCountry,
                                        // whose cleanup closes it.
                                        session = openSession(0, 0);

                                        // The account is updated only when the user is signed in
                                        // and the chosen code differs from the account locale,
                                        // ignoring case. For example, a null userInfo, or a user
                                        // whose locale already matches, takes the local branch
                                        // below.
                                        if (userInfo != null && !country.getLocaleCode().equalsIgnoreCase(AccountManager.getLocale())) {
                                            TraceSection getLocaleCodeSection = DebugTrace.begin("CountryPickerActivity", "country.getCode");
                                            // Set the new region to user info
                                            userInfo.region = country.getLocaleCode();
                                            getLocaleCodeSection.close();

                                            try {
                                                TraceSection getAccountTokenSection = DebugTrace.begin("CountryPickerActivity", "AccountManager.getAccountToken");
                                                String authToken = AccountManager.getAccountToken();
                                                getAccountTokenSection.close();

                                                TraceSection setAccountInfoSection = DebugTrace.begin("CountryPickerActivity", "AccountManager.setAccountInfo");
                                                // The request starts with execute(), and the country
                                                // is saved only after onSuccess. Until then the busy
                                                // session stays open.
                                                AccountManager.setAccountInfo(
                                                        authToken,
                                                        userInfo,
                                                        new AccountManager.AccountInfoCallback() {
                                                            @Override
                                                            public void onSuccess() {
                                                                // Save the setting
                                                                applyCountry(country, session, completionTask);
                                                            }

                                                            @Override
                                                            public void onError(int errorCode) {
                                                                // On a server error nothing is applied. The session
                                                                // closes, the list returns to the default country,
                                                                // and the user sees the no-internet dialog.
                                                                session.close();
                                                                // Reset the selection.
                                                                fragment.selectDefaultCountry();
                                                                showNoInternetDialog();
                                                            }
                                                        },
                                                        false)
                                                        .execute();
                                                setAccountInfoSection.close();
                                            } catch (Throwable throwable) {
                                                // A throw while fetching the token or starting the
                                                // request is logged, closes the session and resets
                                                // the selection, and no dialog is shown.
                                                Log.e(TAG, "", throwable);
                                                session.close();
                                                // Reset the selection.
                                                fragment.selectDefaultCountry();
                                            }
                                        } else {
                                            TraceSection setLocaleSection = DebugTrace.begin("CountryPickerActivity", "AccountManager.setLocale");
                                            // Local branch: the account locale is set and the
                                            // account info is dispatched before the app-wide
                                            // apply.
                                            AccountManager.setLocale(country.getLocaleCode());
                                            setLocaleSection.close();

                                            TraceSection dispatchAccountInfoSection = DebugTrace.begin("CountryPickerActivity", "AccountManager.dispatchAccountInfo");
                                            AccountManager.dispatchAccountInfo();
                                            dispatchAccountInfoSection.close();

                                            // Save the setting
                                            applyCountry(country, session, completionTask);
                                        }
                                        // Only the synchronous part is traced here. The account
                                        // request and the cache clean finish later.
                                        traceSection.close();
                                    }
                                })
                        .setMessage(
                                (CharSequence) String.format(
                                        Globals.getInstance()
                                                .getResources()
                                                .getString(R.string.confirm_select_country_description),
                                        BcFeatureUtils.isCreditEnabled()
                                                ? Globals.getInstance()
                                                .getResources()
                                                .getString(R.string.confirm_select_country_point_system)
                                                : ""));

        builder.show();
    }

    /**
     * Protected so subclasses can change what happens after a successful apply. By default it
     * loads model data and then closes the picker.
     */
    protected void onCountryConfirmed() {
        ModelLoader.loadModelData();
        finishActivity();
    }

    public static void restoreSavedCountry(
            final Activity activity,
            final SessionProvider provider) {

        // Overload for callers with a SessionProvider. It returns when the account locale is
        // empty, already equals the stored locale (ignoring case), or cannot be parsed into parts.
        String regionCode = AccountManager.getLocale();

        if (!TextUtils.isEmpty(regionCode) && !RegionUtils.getStoredLocale().equalsIgnoreCase(regionCode)) {
            String[] parsedLocale = RegionUtils.parseLocaleCode(regionCode);

            if (parsedLocale == null) {
                return;
            }
            // Built from the first two parsed parts, language then country. The Country's second
            // argument is the device's default locale.
            final Locale locale = new Locale(parsedLocale[0], parsedLocale[1]);

            // Posted to the UI thread, so both the session opening and applyCountry run there,
            // even when this method is called from elsewhere. Its callback queries SKU status for
            // the given activity once the caches are cleaned.
            Globals.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Save the setting
                            applyCountry(
                                    new Country(locale, Locales.getDefaultLocale()),
                                    provider.openSession(0, 0),
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            SkuRequester.queryStatus(activity);
                                        }
                                    });
                        }
                    });
        }
    }

    /**
     * After a sign-in, the signed-in account's region becomes the app's when the two differ; with
     * no account region, or the same one, nothing changes.
     */
    public static void restoreSavedCountry(Activity activity, BaseFragmentActivity.Support support) {
        // Example: if the account region parses to parts "en" and "GB", they are joined as "en_GB"
        // and compared with the stored locale, ignoring case. A stored value of "EN_gb" returns
        // early, while any other value applies the country that findCountry returns. Nothing
        // happens if the activity is no longer alive.
        String[] parts = RegionUtils.parseLocaleCode(AccountManager.getAccountRegion());
        if (!HangupFilters.isActivityAlive(activity) || parts == null
                || (parts[0] + "_" + parts[1]).equalsIgnoreCase(RegionUtils.getStoredLocale())) {
            return;
        }
        // No callback is passed, so unlike the other overload no SKU status query follows.
        applyCountry(CountryListAdapter.findCountry(parts[0], parts[1]), support.openSession(0, 0), null);
    }

    /**
     * The caller hands over an open session, and this method closes it in cleanup, so the caller
     * must not close it too. The country's locale code is read at once.
     */
    public static void applyCountry(
            final Country country,
            final BusySession session,
            final Runnable callback) {
        TraceSection traceSection = DebugTrace.begin("CountryPickerActivity", "setCountry");
        TraceSection setAppLocaleSection = DebugTrace.begin("CountryPickerActivity", "AccountManager.setAppLocale");
        AccountManager.setAppLocale(country.getLocaleCode());
        setAppLocaleSection.close();

        TraceSection setCountrySection = DebugTrace.begin("CountryPickerActivity", "SettingHelper.setCountry");
        // SKU updates are paused before the region is saved and stay paused until cleanup after
        // the cache clean, where they resume together with the session close.
        SkuManager2.getInstance().pauseSkuUpdate();
        RegionUtils.saveRegion(country);
        setCountrySection.close();

        // The callback is attached with CallingThread.MAIN as its delivery thread, so the caller's
        // Runnable is meant to run there.
        FutureUtils.attachOn(
                cleanSkuAndCaches(),
                new DefaultFutureCallback<Void>() {

                    @Override
                    public void onSuccess(Void result) {
                        TraceSection onSuccessSection = DebugTrace.begin("CountryPickerActivity", "setCountry::onSuccess");
                        // The banner refresh flag is set only on success and before the caller's
                        // callback runs.
                        LauncherBannerRequest.needRefresh = true;
                        if (callback != null) {
                            callback.run();
                        }
                        onSuccessSection.close();
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        // A failed clean is only logged. The caller's callback does not run, but
                        // cleanup still resumes SKU updates and closes the session.
                        Log.e(TAG, "", error);
                    }

                    @Override
                    public void cleanup() {
                        SkuManager2.getInstance().resumeSkuUpdate();
                        session.close();
                    }
                },
                CallingThread.MAIN);
        // The outer trace ends as soon as the asynchronous clean is scheduled.
        traceSection.close();
    }

    /**
     * Wraps CacheCleaner.cleanAllCaches in a Guava ListenableFutureTask and runs it on the shared
     * AsyncTask thread pool. The returned future completes with null, or fails with whatever the
     * clean throws.
     */
    public static ListenableFuture<Void> cleanSkuAndCaches() {
        ListenableFutureTask<Void> listenableFutureTask = ListenableFutureTask.create(new Callable<Void>(){
            @Override
            public Void call() throws Exception {
                TraceSection traceSection = DebugTrace.begin("CountryPickerActivity", "CleanHelper.cleanSkuAndAllCaches");
                CacheCleaner.cleanAllCaches();
                traceSection.close();
                return null;
            }
        });
        AsyncTask.THREAD_POOL_EXECUTOR.execute(listenableFutureTask);
        return listenableFutureTask;
    }

    private void showNoInternetDialog() {
        AlertDialog.Builder builder =
                new AlertDialog.StyledBuilder(this)
                        .setTitleRes(R.string.confirm_select_country_no_internet_dialog_title)
                        .setMessageRes(R.string.confirm_select_country_no_internet_dialog_message)
                        .setPositiveButton(
                                R.string.dialog_Ok,
                                null);
        // The OK button has no listener attached, so the selection reset has already been done
        // before this dialog appears.
        builder.show();
    }

    private void setupBackButton() {
        // Setup back button click listener
        final View backBtn = findViewById(R.id.countryPickerBackBtn);

        backBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The back view uses finishActivity, the same exit as the back key and
                        // completionTask.
                        finishActivity();
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the paused-page marker that onPause sets, so it names this page only while the
        // activity is paused.
        Globals.getInstance().setPausedPage(null);
    }

    @Override
    protected void onPause() {
        // The marker is set before super.onPause runs.
        Globals.getInstance().setPausedPage("countryPicker");
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The first back press is consumed and tracked so that onKeyUp can finish the
                // activity. Repeated presses fall through to the superclass.
                if (event.getRepeatCount() == 0) {
                    // Don't handle key until it's "up".
                    event.startTracking();
                    return true;
                }
                break;

            default:
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The activity finishes only for a tracked, uncancelled back release with an empty
                // fragment back stack. Any other case goes to the superclass.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0
                        && event.isTracking()
                        && !event.isCanceled()) {
                    finishActivity();
                    return true;
                }
                break;

            default:
                break;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean shouldFinishWhenRoot() {
        // Every call starts SettingActivity before reporting true, so the picker never closes
        // without somewhere to go back to.
        startActivity(new Intent(getApplicationContext(), SettingActivity.class));
        return true;
    }
}
