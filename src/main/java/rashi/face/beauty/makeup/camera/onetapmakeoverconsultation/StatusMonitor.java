/*
 * Checks whether this device is among the devices bound to the configured store, saves the answer
 * as a preference and publishes it on statusSubject. checkDeviceStatus sends the request,
 * isDeviceBound turns the response into a boolean, and handleStatusResult or handleStatusError
 * emits it. Two static flags guard the flow: isInquiring allows only one request at a time, and
 * isIdling blocks checks and further prompts. isIdling is set when the reselect-store prompt is
 * shown, and it stays set until the delay after the prompt's OK button ends, when
 * recheckAfterDelay clears it and checks again.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverconsultation;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.torletro.uma.UMAUniqueID;
import com.pf.common.PfCommon;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Log;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.TestConfigHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.DeviceInfoResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;

import ui.dialogs.AlertDialog;

public class StatusMonitor {
    /**
     * A PublishSubject, so subscribers only see values emitted after they subscribe: true when
     * this device's ID is found among the bound devices, false when it is not, or the stored value
     * after a failed request.
     */
    public static final Subject<Boolean> statusSubject = PublishSubject.create();
    /**
     * True while a request is in flight; compareAndSet in checkDeviceStatus sets it and doFinally
     * clears it.
     */
    private static final AtomicBoolean isInquiring = new AtomicBoolean(false);
    /**
     * True from the moment the prompt is shown until recheckAfterDelay or another caller clears
     * it; while it is true, checkDeviceStatus returns at once and showReselectStorePrompt does
     * nothing.
     */
    private static final AtomicBoolean isIdling = new AtomicBoolean(false);

    public static void clearIdling() {
        Log.d("StatusMonitor", "Set IS_IDLING to false");
        isIdling.set(false);
    }

    public static void checkDeviceStatus() {
        Log.d("StatusMonitor", "Begin checkDeviceStatus");
        // With no store ID or no mail content there is nothing to query, so nothing is requested
        // or emitted.
        if (isIdling.get() || TextUtils.isEmpty(ConsultationModeUnit.getStoreId()) || TextUtils.isEmpty(ConsultationModeUnit.getMailContent())) {
            Log.d("StatusMonitor", "checkDeviceStatus early return, IS_IDLING: " + StatusMonitor.isIdling + "\nstoreId: " + ConsultationModeUnit.getStoreId() + ", deviceId:" + ConsultationModeUnit.getMailContent());
            return;
        }
        // Only the caller that flips the flag from false to true starts a request; calls made
        // while one is running return without emitting anything.
        if (isInquiring.compareAndSet(false, true)) {
            Log.d("StatusMonitor", "Begin to call getDeviceInfo api, set IS_INQUIRING to true");
            new MakeupApi.FetchResultStatus(ConsultationModeUnit.getStoreId())
                    .toObservable()
                    .map(StatusMonitor::isDeviceBound)
                    .doFinally(StatusMonitor::clearInquiring)
                    .subscribe(StatusMonitor::handleStatusResult, StatusMonitor::handleStatusError);
        }
    }

    /**
     * Example: bound device IDs [A, B] and a local ID of B give true, and a local ID of C gives
     * false. A null response or an empty list also gives false, which subscribers see as "not
     * bound" rather than as an error.
     */
    private static Boolean isDeviceBound(final DeviceInfoResponse getDeviceInfoResponse) throws Exception {
        final List bindDevicesDeviceId = new ArrayList();

        if (getDeviceInfoResponse == null) {
            Log.d("StatusMonitor", "getDeviceInfoResponse is null");
            return false;
        }
        List<DeviceInfoResponse.BindDevice> bindDevices = getDeviceInfoResponse.getDeviceInfo()
                .getBindDevices();
        if (CollectionUtils.isEmpty(bindDevices)) {
            Log.d("StatusMonitor", "bindDevices is empty");
            return false;
        }
        for (DeviceInfoResponse.BindDevice bindDevice : bindDevices) {

            Log.d("StatusMonitor", "bindDevice.getId(): " + bindDevice.getId() +
                    "\nbindDevice.getDeviceName(): " + bindDevice.getDeviceName() +
                    "\nbindDevice.getDeviceId(): " + bindDevice.getDeviceId());
            bindDevicesDeviceId.add(bindDevice.getDeviceId());
        }
        String deviceUMAID = UMAUniqueID.getId(PfCommon.getContext());
        Log.d("StatusMonitor", "deviceUMAID: " + deviceUMAID);
        return bindDevicesDeviceId.contains(deviceUMAID);
    }

    private static void clearInquiring() throws Exception {
        Log.d("StatusMonitor", "DoFinally, set IS_INQUIRING to false");
        isInquiring.set(false);
    }

    private static void handleStatusResult(final Boolean isCMDeviceStatusCorrect) throws Exception {
        Log.d("StatusMonitor", "onSuccess, set IS_CM_DEVICE_STATUS_CORRECT and call SHOW_STATUS_CHANGING_SUBJECT onNext, isCMDeviceStatusCorrect: " + isCMDeviceStatusCorrect);
        // Stored before it is emitted so that a later failed check can replay it.
        PreferenceHelper.setCMDeviceStatusCorrect(isCMDeviceStatusCorrect);
        statusSubject.onNext(isCMDeviceStatusCorrect);
    }

    private static void handleStatusError(final Throwable throwable) throws Exception {
        Log.d("StatusMonitor", "onError, Something wrong when device's status checking", throwable);
        // A failed request still produces an emission, using the last stored status.
        statusSubject.onNext(PreferenceHelper.isCMDeviceStatusCorrect());
    }

    public static void showReselectStorePrompt(final Activity activity) {
        Log.d("StatusMonitor", "Enter showReselectStoreAndDevicePrompt(), activity: " + activity + "\nHangUp.filter(activity):" + HangupFilters.forActivity(activity).pass());
        // The prompt appears only if the activity passes the hang-up filter and isIdling was
        // false. The flag is left true after the dialog shows, so repeated calls cannot stack
        // dialogs.
        if (HangupFilters.forActivity(activity).pass() && isIdling.compareAndSet(false, true)) {
            Log.d("StatusMonitor", "Show ReselectStoreAndDevicePrompt, set IS_IDLING to true");
            new AlertDialog.StyledBuilder(activity)
                    .useDefaultStyle()
                    .setMessageRes(R.string.consultation_reselect_store_prompt)
                    .setPositiveButton(R.string.dialog_Ok, (dialog, which) -> onPromptDismissed(dialog, which))
                    .setCancelable(false)
                    .show();
        }
    }

    private static void onPromptDismissed(final DialogInterface dialog, final int which) {
        Log.d("StatusMonitor", "ReselectStoreAndDevicePrompt dialog dismiss");
        // The idle time from TestConfigHelper is read as minutes and converted to milliseconds, so
        // a value of 5 waits 300000 ms. isIdling stays true for the whole wait.
        PfCommon.postToMainThreadDelayed(() -> recheckAfterDelay(), TimeUnit.MINUTES.toMillis(Integer.valueOf(TestConfigHelper.getInstance().getDeviceStatusChangingDialogIdleTime()).intValue()));
    }

    private static void recheckAfterDelay() {
        Log.d("StatusMonitor", "CheckDeviceStatus after postDelayed");
        // Must come first, because checkDeviceStatus returns early while isIdling is true.
        clearIdling();
        checkDeviceStatus();
    }
}
