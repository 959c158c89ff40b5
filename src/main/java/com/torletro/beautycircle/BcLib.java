/*
 * Holds the library-wide entry points: a lazily built singleton, static settings read from and
 * written to BeautyCircleLogger preferences, and lookups of screen classes and resource strings.
 * getInstance builds the single instance once, and its setup starts background work. The chat
 * module is started for the current account token and then follows account changes through a
 * listener. The server mode lives in a static field: setServerMode changes only that field, and
 * saveServerMode copies it into preferences. switchServer and showServerPicker chain that save
 * with an account reload and a toast.
 */
package com.torletro.beautycircle;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import com.torletro.beautycircle.controller.activity.MainActivity;
import com.torletro.beautycircle.controller.activity.PfSearchActivity;
import com.torletro.beautycircle.controller.fragment.DiscoverFragment;
import com.torletro.beautycircle.controller.fragment.PfPageSearchFragment;
import com.torletro.beautycircle.controller.fragment.SecondFragment;
import com.torletro.beautycircle.controller.fragment.ShopFragment;
import com.torletro.beautycircle.controller.fragment.ThirdFragment;
import com.torletro.beautycircle.controller.fragment.PageableListViewFragment;
import com.torletro.beautycircle.model.network.NetworkService;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.service.CloudAlbumService;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.DaltaRexInitializer;
import com.torletro.you.AppConfig;
import com.torletro.you.UModuleFacade;
import com.torletro.you.UserSession;
import com.pf.common.PfCommon;
import com.pf.common.android.PackageUtils;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.Toasts;
import com.renvivel.utility.StartupTasks;

import io.reactivex.Completable;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import ui.dialogs.AlertDialog;

public class BcLib {

    private static volatile BcLib instance;

    /**
     * Double-checked locking on the volatile field: only the first caller, or a thread that lost
     * the race inside the lock, builds an instance. The field is assigned inside initialize, not
     * here, so the inner null check sees it once initialize has set it.
     */
    public static BcLib getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    BcLib inst = new BcLib();
                    inst.initialize();
                }
            }
        }
        return instance;
    }

    // Kept as a no-op placeholder.
    @Deprecated
    public void legacyInit() {
    }

    private static final Object lock = new Object();
    private BcLib() {}

    /**
     * Runs once per instance, from getInstance, while the class lock is held. The logger is
     * created first so later steps that read preferences find it ready.
     */
    private void initialize() {
        Log.debugToCrashlytics("BcLib", "initBcLib Start");
        BeautyCircleLogger.getInstance();
        // Published here, before the cache clear, DaltaRex setup and background work run.
        instance = this;
        CacheUtils.clearLegacyCache();
        BcLib.initDaltaRex();
        // Runs the remaining startup work on a background scheduler
        Completable.fromAction(new Action() {
            @Override
            public void run() {
                // The startup tasks and the token read run in this order on an io thread.
                // onErrorComplete turns any exception into completion, so a failure here is
                // neither reported nor rethrown to the caller.
                StartupTasks.execute();
                AccountManager.getAccountToken();
            }
        }).onErrorComplete().subscribeOn(Schedulers.io()).subscribe();
        Log.debugToCrashlytics("BcLib", "initBcLib Done");
    }

    /**
     * Flags are plain ints in a set, so adding the same flag twice keeps one entry. There is no
     * remove, so a flag stays set for the life of the process.
     */
    private static final HashSet<Integer> featureFlags = new HashSet<>();
    public static void addFlags(int... flags) {
        for (int flag : flags) {
            featureFlags.add(flag);
        }
    }
    public static boolean hasFlag(int flag) {
        return featureFlags.contains(flag);
    }

    /**
     * A sign-in screen is about to open: the user may change, so the next user-info query asks the
     * server rather than a cached answer.
     */
    public static void onLoginStart() {
        NetworkUser.setCacheValid(false);
    }

    public static void initDaltaRex() {
        DaltaRexInitializer.init();
    }

    private static Application uModuleApplication;

    /**
     * Starts the chat module for the signed-in account (its token) and keeps it with the account:
     * a sign-in starts it with the new token, a sign-out signs it out.
     */
    public static void initUModule(Application application) {
        // Must be stored before startUModule runs, because startUModule reads both the application
        // and its package name from this field.
        uModuleApplication = application;
        if (AccountManager.getAccountToken() != null) {
            startUModule();
        }
        // The listener is added after any initial start, so later sign-ins and sign-outs are
        // handled by onAccountChanged.
        AccountManager.addAccountListener(uModuleAccountListener);
    }

    private static final AccountManager.AccountListener uModuleAccountListener = new AccountManager.AccountListener() {
        @Override
        public void onAccountChanged(com.renvivel.model.network.account.UserInfo userInfo) {
            // Three cases: no token means a sign-out, so the module is logged out if its session
            // is still logged in. A token that differs from the session's token means a new
            // sign-in, so the module is started again. The same token as the session means nothing
            // changes. For example, switching from token "a" to "b" restarts it, while a second
            // notice for "b" does nothing.
            String token = AccountManager.getAccountToken();
            if (token == null) {
                if (UserSession.getInstance().isLoggedIn()) {
                    UModuleFacade.logout();
                }
            } else if (!token.equals(UserSession.getInstance().getToken())) {
                startUModule();
            }
        }
    };

    private static void startUModule() {
        // A null account locale falls back to the device default in Locale.toString form, such as
        // "en_US". A missing version name is passed as "".
        String locale = AccountManager.getLocale();
        UModuleFacade.init(new AppConfig.Builder()
                .setApplication(uModuleApplication)
                .setToken(AccountManager.getAccountToken())
                .setServerMode(getServerMode())
                .setCountry(AccountManager.getCountry())
                .setLocale(locale != null ? locale : Locale.getDefault().toString())
                .setVersion(PackageUtils.getPackageVersionName(uModuleApplication.getPackageName(), ""))
                .build());
    }

    /**
     * Starts as MainActivity; setMainActivityClass can replace it for callers of
     * getMainActivityClass.
     */
    private static Class mainActivityClass = MainActivity.class;

    public static Class getMainActivityClass() {
        return mainActivityClass;
    }

    /**
     * Sets the activity class returned by {@link #getMainActivityClass()}.
     * @param cls The main activity class
     */
    public static void setMainActivityClass(Class cls) {
        mainActivityClass = cls;
    }

    // =================================================================================================================
    // Pref store
    public static boolean isFirstTime() {
        // Each preference getter has its own default for an absent key: true for the first-time,
        // wall, post and tutorial keys, false for the message key, and 1 for the launch count.
        return BeautyCircleLogger.getInstance().getBoolean("IsFirstTime", true);
    }

    public static void setNotFirstTime() {
        BeautyCircleLogger.getInstance().putBoolean("IsFirstTime", false);
    }

    public static boolean isFirstWallFall() {
        return BeautyCircleLogger.getInstance().getBoolean("IsFirstWallFall", true);
    }

    public static void setFirstWallFall(boolean isFirst) {
        BeautyCircleLogger.getInstance().putBoolean("IsFirstWallFall", isFirst);
    }

    public static boolean isFirstPost() {
        return BeautyCircleLogger.getInstance().getBoolean("IsFirstPost", true);
    }

    public static void setFirstPost(boolean isFirst) {
        BeautyCircleLogger.getInstance().putBoolean("IsFirstPost", isFirst);
    }

    public static boolean hasBcMessage() {
        return BeautyCircleLogger.getInstance().getBoolean("HasBCMessage", false);
    }

    public static void setHasBcMessage(boolean hasBcMessage) {
        BeautyCircleLogger.getInstance().putBoolean("HasBCMessage", hasBcMessage);
    }

    public static boolean isLongPressTutorialEnabled() {
        return BeautyCircleLogger.getInstance().getBoolean("LongPressTutorialEnabled", true);
    }

    public static void setLongPressTutorialEnabled(boolean enabled) {
        BeautyCircleLogger.getInstance().putBoolean("LongPressTutorialEnabled", enabled);
    }

    public static int getNumOfLaunch() {
        return BeautyCircleLogger.getInstance().getInt("NumOfLaunch", 1);
    }

    public static void setNumOfLaunch(int launchTimes) {
        BeautyCircleLogger.getInstance().putInt("NumOfLaunch", launchTimes);
    }

    public static long getNumOfTryLook() {
        // A ClassCastException means the key holds a value of another type. The entry is removed,
        // so the next read finds no key and gets 0 without an error.
        try {
            return BeautyCircleLogger.getInstance().getLong("NumOfTryLook", 0);
        }
        catch (ClassCastException e) {
            BeautyCircleLogger.getInstance().remove("NumOfTryLook");
            return 0;
        }
    }

    public static void setNumOfTryLook(long tryNum) {
        BeautyCircleLogger.getInstance().putLong("NumOfTryLook", tryNum);
    }

    /**
     * The resource string is a path relative to external storage. When it is empty, nothing is
     * checked. When the file exists, DEMO1 is both saved and set as the live mode. Any exception,
     * for example from storage access, is ignored and leaves the mode unchanged.
     */
    private static void loadForcedTestServer() {
        try {
            String filename = DisplayUtils.getString(R.string.bc_force_test_demo1_server);
            if (TextUtils.isEmpty(filename)) {
                return;
            }

            filename = Environment.getExternalStorageDirectory().getAbsolutePath() + filename;
            File file = new File(filename);
            if (file.exists()) {
                BeautyCircleLogger.getInstance().putString("BC_Server_Mode", "DEMO1");
                serverMode = "DEMO1";
            }
        } catch (Exception ex) {
        }
    }

    public static String getStoredServerMode() {
        // The flag starts true, so only the first call checks the forced test server file. After
        // that the flag is false and later calls only read the preference.
        if (serverModeChecked) {
            loadForcedTestServer();
            serverModeChecked = false;
        }

        // Returns the saved preference, defaulting to PRODUCTION, and not the in-memory field. The
        // two can differ after setServerMode until saveServerMode runs.
        return BeautyCircleLogger.getInstance().getString(
                "BC_Server_Mode",
                "PRODUCTION");
    }

    /**
     * Changes only the live value read by getServerMode. Nothing is saved until saveServerMode
     * runs.
     */
    public static void setServerMode(String serverMode) {
        BcLib.serverMode = serverMode;
    }

    /**
     * The client key and secret that the init request names this app by; settings in
     * res/values/social.xml.
     */
    public static String getLibKey() {
        return DisplayUtils.getString(R.string.bc_lib_key);
    }

    public static String getLibSecret() {
        return DisplayUtils.getString(R.string.bc_lib_secret);
    }

    public static String getServerMode() {
        return serverMode;
    }

    /**
     * serverMode is the live value, sent to the chat module and shown in switch toasts.
     * serverModeChecked records whether the forced-file check is still due.
     */
    private static boolean serverModeChecked = true;
    private static String serverMode = "PRODUCTION";

    /**
     * Holds the latest save task. saveServerMode replaces it, and pendingServerTask() reports
     * whether it is still running.
     */
    private static PromisedTask<?, ?, Boolean> pendingServerTask = null;
    /**
     * True while a server-mode save is still running.
     */
    public static boolean pendingServerTask() {
        return pendingServerTask != null && !pendingServerTask.isDone();
    }

    public static PromisedTask<?, ?, Boolean> saveServerMode() {
        // A save still in flight is cancelled before a new one starts, so only the latest call is
        // tracked here.
        if (pendingServerTask != null) {
            pendingServerTask.cancel(true);
            pendingServerTask = null;
        }
        // Saves whatever getServerMode returns when the task runs. The result is false only if
        // writing the preference throws.
        pendingServerTask = new PromisedTask<Void, Void, Boolean>() {
            @Override
            protected Boolean run(Void v) {
                boolean result = true;
                try {
                    String server = getServerMode();
                    BeautyCircleLogger.getInstance().putString("BC_Server_Mode", server);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    result = false;
                }
                return result;
            }
        }.execute(null);
        return pendingServerTask;
    }

    public enum STORE_NAME {
        Google,
        China,
        Huawei,
        Baidu,
        Tencent
    }

    private static STORE_NAME storeName;
    /**
     * Compares by reference to Google. When the store name is null, as in the empty-resource case
     * below, this returns true.
     */
    public static boolean isNonGoogleStore() {
        return (getStoreName() != STORE_NAME.Google);
    }

    public static STORE_NAME getStoreName() {
        // Computed once and cached, but only when the resource is non-empty. An empty string
        // leaves the field null, so every later call reads the resource again and returns null.
        if (storeName == null) {
            String store_name = DisplayUtils.getString(R.string.FN_STORE_NAME);
            if (!store_name.isEmpty()) {
                if (store_name.equalsIgnoreCase(STORE_NAME.China.toString())) {
                    storeName = STORE_NAME.China;
                } else if (store_name.equalsIgnoreCase(STORE_NAME.Huawei.toString())) {
                    storeName = STORE_NAME.Huawei;
                } else if (store_name.equalsIgnoreCase(STORE_NAME.Baidu.toString())) {
                    storeName = STORE_NAME.Baidu;
                } else if (store_name.equalsIgnoreCase(STORE_NAME.Tencent.toString())) {
                    storeName = STORE_NAME.Tencent;
                } else {
                    // Matching ignores case, so "huawei" gives Huawei. Any unmatched non-empty
                    // name, such as "Amazon", becomes Google.
                    storeName = STORE_NAME.Google;
                }
            }
        }
        return storeName;
    }

    public static boolean isYcpFlavor() {
        return PackageUtils.isYcpFlavor();
    }

    private static String appVersionName;

    public static String readVersionName() {
        String version = "";
        try {
            appVersionName = PfCommon.getContext().getPackageManager().getPackageInfo(PfCommon.getContext().getPackageName(), 0).versionName;
            String[] list = appVersionName.split("\\.", 4);
            if (list.length >= 3)
                version = String.format("%s.%s.%s", list[0], list[1], list[2]);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Could not get versionName name: " + e);
        }
        return version;
    }

    public static String getAppVersionName() {
        return appVersionName;
    }

    // =================================================================================================================
    // View/service binding

    public static Class<? extends PageableListViewFragment> getHomeFragmentClass() {
        // Each tab getter returns a fixed fragment class. Callers choose the class here and create
        // the fragment themselves.
        return DiscoverFragment.class;
    }

    public static Class<? extends PageableListViewFragment> getSearchFragmentClass() {
        return PfPageSearchFragment.class;
    }

    public static Class<? extends PageableListViewFragment> getNotificationsFragmentClass() {
        return ThirdFragment.class;
    }

    public static Class<? extends PageableListViewFragment> getMeFragmentClass() {
        return SecondFragment.class;
    }

    public static Class<? extends PageableListViewFragment> getShopFragmentClass() {
        return ShopFragment.class;
    }

    public static Class getSearchActivityClass() {
        return PfSearchActivity.class;
    }

    // =================================================================================================================
    // Development settings

    /** The sign-up promotion offers no discount (a developer setting). */
    public static boolean isPromoteDiscountDisabled() {
        return BeautyCircleLogger.getInstance().getBoolean("PREF_KEY_PROMOTE_DISCOUNT_DISABLED", false);
    }

    /** Messaging is on when the server offers it (its init response names the message endpoints). */
    public static boolean isMessagingEnabled() {
        // Both checks return false until NetworkService.initResponse has been set.
        return NetworkService.initResponse != null && NetworkService.initResponse.message != null;
    }

    /** Coins come from the point system when the server offers the credit endpoints. */
    public static boolean usePointSystem() {
        return NetworkService.initResponse != null && NetworkService.initResponse.credit != null;
    }

    public static boolean isShopDebugPanelEnabled() {
        return BeautyCircleLogger.getInstance().getBoolean("PREF_KEY_SHOP_DEBUG_PANEL", false);
    }

    public static String getAdmobMediationSource() {
        return BeautyCircleLogger.getInstance().getString("PREF_KEY_ADMOB_MEDIATION_SOURCE", "Auto");
    }

    /**
     * Instance fields, so a single instance exists once getInstance has run.
     */
    private final CloudAlbumService.ServiceController serviceController = new CloudAlbumService.ServiceController();
    public CloudAlbumService.ServiceController getServiceController() {
        return serviceController;
    }

    private final CloudAlbumConfig cloudAlbumConfig = new CloudAlbumConfig();
    public CloudAlbumConfig getCloudAlbumConfig() {
        return cloudAlbumConfig;
    }

    /** The cloud album's settings: the folders whose photos it offers (null until given). */
    public static class CloudAlbumConfig {
        private List<String> folderPrefixes;

        public List<String> getFolderPrefixes() {
            return folderPrefixes;
        }

        public void setFolderPrefixes(List<String> folderPrefixes) {
            this.folderPrefixes = folderPrefixes;
        }
    }

    /**
     * Runs after the save. On success it reloads the account for the stored mode, which the save
     * has just written, and blocks inside the task with get(). A failed reload is only printed.
     * The user id is cleared and a toast shown whatever the result, and the save's result is
     * passed on.
     */
    private static PromisedTask<?, ?, Boolean> applyServerModeChange() {
        return saveServerMode().then(new PromisedTask<Boolean, Void, Boolean>() {
            @Override
            protected Boolean run(Boolean result) {
                if (result) {
                    try {
                        AccountManager.reloadAccount(false, true, BcLib.getStoredServerMode()).get();
                    } catch (CancellationException | InterruptedException | ExecutionException e) {
                        e.printStackTrace();
                    }
                }
                UserSession.getInstance().setUserId("");
                Toasts.showText(
                        result ?
                                String.format(Locale.US, DisplayUtils.getString(R.string.bc_user_profile_change_webserver_success), getServerMode()) :
                                String.format(Locale.US, DisplayUtils.getString(R.string.bc_user_profile_change_webserver_fail), getServerMode())
                );
                return result;
            }
        });
    }

    /**
     * The live mode is set first because the save in applyServerModeChange reads it.
     */
    public static void switchServer(String newServerName, final Runnable cb) {
        setServerMode(newServerName);
        // The callback runs after the chain reports a result, whether that result is true or
        // false. A null callback is skipped.
        applyServerModeChange().then(new PromisedTask.ResultCallback() {
            @Override
            protected void onDone(Object o) {
                handleResult((Boolean) o);
            }

            protected void handleResult(Boolean result) {
                if (cb != null) {
                    cb.run();
                }
            }
        });
    }

    public static void showServerPicker(Activity activity, final Runnable cb) {
        final String[] serverName = NetworkService.ServerList.getServerNames();
        final String currServerName = BcLib.getStoredServerMode();
        // indexOf returns -1 when the stored mode is not among the server names. In that case
        // every choice differs from selectedIndex and starts a switch.
        final int selectedIndex = Arrays.asList(serverName).indexOf(currServerName);
        new AlertDialog.StyledBuilder(activity)
                .setRadioGroup(
                        Arrays.asList(serverName),
                        selectedIndex,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Picking the current server only closes the dialog. Any other
                                // pick switches to it, and the dialog is dismissed in both cases.
                                if (which != selectedIndex) {
                                    switchServer(Arrays.asList(serverName).get(which), cb);
                                }
                                dialog.dismiss();
                            }
                        })
                .setMessage("Change BeautyCircle Server")
                .show();
    }

    /**
     * Invalidates the user cache first, so fetchUserInfo asks the server instead of returning a
     * cached answer.
     */
    public static PromisedTask<?, ?, Void> refreshUserAccount() {
        NetworkUser.setCacheValid(false);
        // The account reload runs after the fetch either way: in run when it succeeds, and in
        // onError when it fails. A failure in the reload itself is only printed.
        return NetworkUser.fetchUserInfo(AccountManager.getAccountToken()).then(
                new PromisedTask<Void, Void, Void>() {
                    @Override
                    protected Void run(Void result) {
                        try {
                            AccountManager.reloadAccount(true, false, BcLib.getStoredServerMode()).get();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onError(int errorCode) {
                        try {
                            AccountManager.reloadAccount(true, false, BcLib.getStoredServerMode()).get();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
    }
}
