package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.pf.common.utility.Log;

import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.model.MeetingInfo;

import ui.dialogs.AlertDialog;

/**
 * The video consultation with a beauty advisor: entering and leaving the meeting, the instance of
 * the running meeting, and the consultation's messages and log.
 * <p>
 * Outside a meeting the current instance is the no-op instance {@link #NOP}: the service counts as
 * not available and nothing is in a meeting. {@link #enterMeeting} makes a new instance current
 * and starts the consultation screen with the meeting info; leaving the meeting puts NOP back.
 */
public class VideoConsultationUtility {
    private static final String TAG = "VideoConsultationUtility";

    /**
     * The consultation screen, named rather than linked so that this class stands apart from it.
     */
    private static final String CONSULTATION_ACTIVITY =
            "rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.VideoConsultationActivity";

    static final VideoConsultationUtility NOP = new VideoConsultationUtility();

    private static volatile VideoConsultationUtility currentInstance = NOP;

    VideoConsultationUtility() {
    }

    public static VideoConsultationUtility getCurrentInstance() {
        return currentInstance;
    }

    public static VideoConsultationUtility getInstance() {
        return currentInstance;
    }

    /**
     * The meeting's manager: the instance of the running meeting.
     */
    public static VideoConsultationUtility getManager() {
        return currentInstance;
    }

    public static boolean isAvailable() {
        return currentInstance != NOP;
    }

    public static boolean isInMeeting() {
        return currentInstance != NOP;
    }

    /**
     * Only one meeting runs at a time.
     */
    public static boolean shouldEnterMeeting() {
        return !isInMeeting();
    }

    /**
     * Starts the consultation screen for the meeting. fromDeeplink tells the screen that it was not
     * opened from the app's own call flow, so a denied camera permission finishes it instead of
     * leading to the app's settings.
     */
    public static void enterMeeting(Activity activity, MeetingInfo meetingInfo, boolean fromDeeplink) {
        Logger2.logInfo(TAG, "enterMeeting, callType: " + meetingInfo.callType);
        currentInstance = new VideoConsultationUtility();
        Intent intent = new Intent().setClassName(activity, CONSULTATION_ACTIVITY);
        intent.putExtra("MEETING_INFO", meetingInfo);
        intent.putExtra("FROM_DEEPLINK", fromDeeplink);
        activity.startActivity(intent);
    }

    /**
     * Enters the meeting that the intent's "MEETING_INFO" extra describes.
     */
    public static void startVideoConsultation(Activity activity, Intent intent) {
        MeetingInfo meetingInfo = intent.getParcelableExtra("MEETING_INFO");
        if (meetingInfo == null) {
            Logger2.logErrorMessage(TAG, "startVideoConsultation without meeting info");
            return;
        }
        enterMeeting(activity, meetingInfo, intent.getBooleanExtra("FROM_DEEPLINK", false));
    }

    /**
     * Ends the running meeting; afterwards nothing is in a meeting.
     */
    public void leaveMeeting() {
        if (currentInstance == this) {
            currentInstance = NOP;
        }
    }

    /**
     * A message with one OK button; listener may be null.
     */
    public static void showMessage(Activity activity, String message, DialogInterface.OnClickListener listener) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }

    /**
     * The consultation's log, under the caller's tag.
     */
    public static final class Logger2 {
        private Logger2() {
        }

        public static void logDebug(String tag, String message) {
            Log.d(tag, message);
        }

        public static void logInfo(String tag, String message) {
            Log.i(tag, message);
        }

        public static void logErrorMessage(String tag, String message) {
            Log.e(tag, message);
        }
    }
}
