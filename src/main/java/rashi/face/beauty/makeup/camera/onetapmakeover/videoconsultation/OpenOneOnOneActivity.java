/*
 * Starts a video consultation from the MEETING_INFO extra, then removes itself from the screen.
 * Finishing happens once, through a shared runnable triggered by whichever comes first: a 4-second
 * timer, the activity pausing, or its second resume. Without meeting info it logs an error and
 * opens the launcher instead.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation;

import android.content.Context;
import android.os.Bundle;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VideoConsultationUtility;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.model.MeetingInfo;

public class OpenOneOnOneActivity extends BaseFragmentActivity {
    /**
     * The flag lets the timer, onPause and onResume all call this runnable while finish runs only
     * once.
     */
    private final Runnable finishRunnable = new Runnable() {
        boolean isFinished = false;
        @Override
        public void run() {
            if (!isFinished) {
                OpenOneOnOneActivity.this.finish();
                OpenOneOnOneActivity.this.overridePendingTransition(0, 0);
                isFinished = true;
            }
        }
    };
    /**
     * False until the first onResume, so the initial resume does not finish the activity but a
     * return from the consultation does.
     */
    boolean wasResumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MeetingInfo meetingInfo = getIntent().getParcelableExtra("MEETING_INFO");
        if (meetingInfo == null) {
            VideoConsultationUtility.Logger2.logErrorMessage("OpenOneOnOneActivity", "meetingInfo is null");
            ActivityHelper.startLauncher((Context) this);
            finish();
            return;
        }
        // Starting the consultation normally pauses this activity, which triggers finishOnce
        // before the timer fires.
        VideoConsultationUtility.startVideoConsultation(this, getIntent());

        // Finish this activity after a delay if it has not been finished yet.
        Globals.postDelayed(finishRunnable, 4000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (wasResumed) {
            finishOnce();
        }
        wasResumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        finishOnce();
    }

    /**
     * Cancelling the pending timer first keeps it from running again later; the runnable's flag
     * covers any call that slips through.
     */
    private void finishOnce() {
        // Remove finishRunnable from the task queue, then call it synchronously.
        Globals.removeCallbacks(finishRunnable);
        finishRunnable.run();
    }
}
