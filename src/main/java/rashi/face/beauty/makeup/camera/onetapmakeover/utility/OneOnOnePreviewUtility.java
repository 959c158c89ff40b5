/*
 * Sends a signed-in user into a video-consultation preview. enterPreviewMode opens a busy session
 * and queries, with caching, whether the user is a business account. A result leads to a meeting
 * with the brand id as consult id, then this activity finishes. A missing result shows an error
 * dialog whose button returns home. A query error is logged and returns home if the activity is
 * still live. joinMeetingPreview builds the same kind of meeting from a preview id instead.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.doserver.DoNetworkBA;
import com.torletro.beautycircle.utility.doserver.DoNetworkManager;
import com.renvivel.model.network.account.UserInfo;
import com.pf.common.PfCommon;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.PromisedTask;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.model.MeetingInfo;

public class OneOnOnePreviewUtility {
    public static void enterPreviewMode(BaseFragmentActivity activity) {
        final UserInfo userInfo = AccountManager.getUserInfo();
        // Without a signed-in user, no session is opened and no query is made.
        if (userInfo == null) {
            showPreviewModeError(activity);
            return;
        }

        // On the result path the session is closed in every branch by the finally block; on the
        // error path it is closed only if the activity passes the hangup filter.
        final BusySession session = activity.openDefaultSession();
        DoNetworkBA.queryIsBAWithCache(userInfo.id, true)
                .then(new PromisedTask.ResultCallback() {
                    @Override
                    protected void onDone(Object result) {
                        // The raw callback value is cast to a result before handling.
                        handleResult((DoNetworkBA.Result) result);
                    }

                    protected void handleResult(final DoNetworkBA.Result<DoNetworkBA.IsBAResult> result) {
                        try {
                            // Both the result and its inner payload must be present to enter the
                            // meeting; otherwise the error dialog is shown.
                            if (result != null && result.getResult() != null) {
                                showMeetingInfo(activity, String.valueOf(result.getResult().getBrandId()));
                                activity.finish();
                            } else {
                                showPreviewModeError(activity);
                            }
                        } finally {
                            session.close();
                        }
                    }

                    @Override
                    protected void onError(PromisedTask.TaskError error) {
                        try {
                            DoNetworkManager.getLogger().logError("OneOnOnePreviewUtility", "[onError]" + "isBA:" + error);
                        } finally {
                            // The activity is checked before posting to the UI thread and again
                            // when the posted work runs, since it may have been torn down in
                            // between.
                            if (HangupFilters.forActivity(activity).pass()) {
                                activity.runOnUiThread(() -> finishIfAttached(activity, session));
                            }
                        }
                    }

                    private void finishIfAttached(BaseFragmentActivity activity, BusySession session) {
                        if (HangupFilters.forActivity(activity).pass()) {
                            session.close();

                            ActivityHelper.navigateHome((Context) activity);
                            activity.finish();
                        }
                    }
                });
    }

    private static void showPreviewModeError(final BaseFragmentActivity activity) {
        VideoConsultationUtility.showMessage(
                activity,
                PfCommon.getContext().getString(R.string.enter_preview_mode_error_message),
                (dialog, which) -> leaveActivity(activity, dialog, which));
    }

    /**
     * Any dialog button returns home and closes this activity; the dialog and button arguments are
     * not used.
     */
    private static void leaveActivity(BaseFragmentActivity activity, DialogInterface dialog, int which) {
        ActivityHelper.navigateHome((Context) activity);
        activity.finish();
    }

    private static void showMeetingInfo(Activity activity, final String brandId) {
        // Uses the same builder settings as joinMeetingPreview, but sets the brand id as the
        // consult id instead of a preview id.
        final MeetingInfo meetingInfo = new MeetingInfo.Builder()
                .setIsBusinessAccount(true)
                .setCallType(2)
                .setConsultId(brandId)
                .build();
        VideoConsultationUtility.enterMeeting(activity, meetingInfo, true);
    }

    public static void joinMeetingPreview(Activity activity, final String previewId) {
        final MeetingInfo meetingInfo = new MeetingInfo.Builder()
                .setIsBusinessAccount(true)
                .setCallType(2)
                .setPreviewId(previewId)
                .build();
        VideoConsultationUtility.enterMeeting(activity, meetingInfo, true);
    }
}
