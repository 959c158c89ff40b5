/*
 * Keeps one lazily built manager that starts start-up work as soon as it is constructed. It
 * attaches a callback to the URL-resolution future of the shared NetworkTaskManager. On success
 * the callback reads the init response from YMKInitDomainHandler and pushes it into the badge
 * state, quick-launch preferences and cloud settings. It may then schedule a campaign fetch, and
 * it updates the consultation schedule. On failure only the consultation schedule is updated, from
 * the stored start time. Listeners are kept in a list guarded by the instance monitor, and the
 * badge state is created on first request.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager;

import android.os.Environment;

import com.torletro.beautycircle.model.TextFields;
import com.torletro.beautycircle.utility.CloudSettingsHolder;
import com.google.common.util.concurrent.FutureCallback;
import com.renvivel.rulenotification.RuleNotificationManager;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.debug.DebugTrace;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BaseConfigHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.TestConfigHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests.LastModifiedRequest;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.AppUpdateResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.state.NewBadgeState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;

public final class NetworkManager2 {


    public static final String regIdFilePath = BaseConfigHelper.CONFIG_FOLDER + "regid.txt";
    public static final String baiduIdFilePath = BaseConfigHelper.CONFIG_FOLDER + "BaiduID.txt";
    /**
     * Guards only the lazy creation of newBadgeState in getNewBadgeState.
     */
    private static final Object badgeLock = new Object();
    private final List<Listener> listeners;
    private FutureCallback<String> initCallback;
    /**
     * Volatile so that a thread skipping the lock in getNewBadgeState sees a fully constructed
     * object once the field is non-null.
     */
    private volatile NewBadgeState newBadgeState;

    /**
     * The JVM initializes this holder once, on the first getInstance call, so construction and its
     * network start-up happen at that moment.
     */
    private static final class SingletonHolder {
        static final NetworkManager2 instance = new NetworkManager2();
    }

    public static NetworkManager2 getInstance() {
        return SingletonHolder.instance;
    }

        private NetworkManager2() {
            DebugTrace.TraceSection TR = DebugTrace.begin("NetworkManager",
                    " - construct NetworkManager");
            // Set before initialize so the request started there already uses the chosen
            // verbosity.
            NetworkTaskManager.setVerbose(TestConfigHelper.getInstance().isPrintNetworkRequest());
            listeners = new ArrayList<>();
            DebugTrace.TraceSection initTR = DebugTrace.begin("NetworkManager",
                    " - init (background thread)");
            initialize();
            initTR.close();
            TR.close();
        }

        private void initialize() {
            initCallback = new DefaultFutureCallback<String>() {
                // Latest init response; reset to null on failure.
                private AppUpdateResponse pendingInfo;
                @Override
                public void onSuccess(String result) {
                    onInitResult(result);
                }

                public void onInitResult(String success) {
                    // The success string is ignored; the response comes from the domain handler
                    // instead.
                    pendingInfo = YMKInitDomainHandler.getInitResponse();
                    // Opened and closed at once, so it records an empty trace section only.
                    DebugTrace.begin("NetworkManager", " - init - InitTask - onSuccess - SettingHelper.setDefaultCountryForNewUser").close();
                    DebugTrace.TraceSection tr = DebugTrace.begin("NetworkManager", " - init - InitTask - onSuccess - mNewBadgeState.updateServerValue");
                    // May be the first call to getNewBadgeState, creating the state here.
                    getNewBadgeState().updateServerValue(pendingInfo);
                    tr.close();
                    QuickLaunchPreferenceHelper.setQuickLaunchInfo(pendingInfo.getQuickLaunchInfo());
                    // Runs before the consultation parsing, so a parse error in the try below
                    // cannot skip these two steps.
                    uploadDeviceInfo();
                    scheduleTokenUpdate();
                    try {
                        // The start time is saved before the server time is parsed. If the server
                        // time then fails to parse, the catch reads back this new start time, with
                        // a server time of 0.
                        long startTime = ConsultationModeUnit.DATE_FORMAT.parse(pendingInfo.getConsultationInfo().startTime).getTime();
                        QuickLaunchPreferenceHelper.setConsultationStartTime(startTime);
                        ConsultationModeUnit.updateSchedule(System.currentTimeMillis(), ConsultationModeUnit.DATE_FORMAT.parse(pendingInfo.getServerTime()).getTime(), startTime);
                    } catch (Throwable e) {
                        Log.e("NetworkManager", e + "");
                        ConsultationModeUnit.updateSchedule(System.currentTimeMillis(), 0, QuickLaunchPreferenceHelper.getConsultationStartTime());
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    pendingInfo = null;
                    ConsultationModeUnit.updateSchedule(System.currentTimeMillis(), 0, QuickLaunchPreferenceHelper.getConsultationStartTime());
                }

                void uploadDeviceInfo() {
                    try {
                        // Any exception is logged and swallowed, so onInitResult still goes on to
                        // scheduleTokenUpdate.
                        CloudSettingsHolder.applySettings(new TextFields.Builder()
                                .setSavePhotoPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath())
                                .setServerDomain(YMKNetworkAPI.getServerDomain())
                                .setHeDomain(pendingInfo.getCloudSetting())
                                .setVersion("1.0")
                                .setMakeupVer("38.0")
                                .setSkuFormatVer(String.valueOf(4.0f))
                                .build());
                    } catch (Exception e) {
                        Log.wtf("NetworkManager", e);
                    }
                }
                void scheduleTokenUpdate() {
                    // Runs only when both flag bits are set
                    if ((Globals.buildFlags & 5) != 5) {
                        return;
                    }
                    if (pendingInfo != null) {
                        RuleNotificationManager.setAllowNotifyHours(pendingInfo.getAllowNotifyBeginHour(), pendingInfo.getAllowNotifyEndHour());
                    }
                    // Read now, before subscribing, so the fetch request uses this captured value.
                    final long lastModified = RuleNotificationManager.getLastModified();
                    // No subscribeOn is applied, so the runnable runs during subscribe on the
                    // current thread.
                    io.reactivex.Completable.fromRunnable(() -> scheduleCampaign(lastModified)).subscribe(RxSchedulers.subscriber());
                }

                private static void scheduleCampaign(long lastModified) {
                    RuleNotificationManager.fetchCampaigns(LastModifiedRequest.createRequest(lastModified));
                }
            };
            // The callback fires when the resolveUrl future completes, which may be after the
            // constructor returns.
            FutureUtils.attach(NetworkTaskManagerProvider.getInstance().resolveUrl(), initCallback);
        }

    public interface Listener {
        void onChanged();

    }

    /**
     * The contains check, which uses equals, keeps each listener in the list at most once.
     */
    public synchronized void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Because add rejects duplicates, one remove leaves no copy behind.
     */
    public synchronized void removeListener(Listener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Listeners run on the caller's thread while this instance's lock is held and the live list is
     * being iterated, so onChanged should not add or remove listeners.
     */
    public synchronized void notifyListeners() {
        for (Listener listener : listeners) {
            listener.onChanged();
        }
    }

    /**
     * Double-checked locking: the second null check stops two threads that both saw null from
     * creating two states.
     */
    public NewBadgeState getNewBadgeState() {
        if (newBadgeState == null) {
            synchronized (badgeLock) {
                if (newBadgeState == null) {
                    newBadgeState = new NewBadgeState(this);
                }
            }
        }
        return newBadgeState;
    }

}
