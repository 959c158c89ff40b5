package rashi.face.beauty.makeup.camera.onetapmakeover.skincare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.acnedialog.SkinCareDetailDialog;
import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.unit.SkinCareDaily;

/** The skin diary, opened as the skin care camera opens it after saving an analysis. */
@RunWith(RobolectricTestRunner.class)
public class SkinCareDailyActivityTest {

    @Test
    public void showsTheSavedSkinRecord() throws Exception {
        saveAnalysis();
        ActivityController<SkinCareDailyActivity> controller = openDiary();
        SkinCareDailyActivity diary = controller.get();

        TextView score = diary.findViewById(R.id.skin_care_all).findViewById(R.id.score_value);
        assertEquals("85", score.getText().toString());
        assertEquals("27", ((TextView) diary.findViewById(R.id.record_skin_age)).getText().toString());
        assertTrue(diary.findViewById(R.id.line_chart_view).isShown());
        assertEquals(View.GONE, diary.findViewById(R.id.no_data_text).getVisibility());
        controller.pause().stop().destroy();
    }

    /** A record not uploaded yet is deleted on the device from the photo preview. */
    @Test
    public void deletingThePhotoFromThePreviewMarksTheRecordDeleted() throws Exception {
        Date now = saveAnalysis();
        ActivityController<SkinCareDailyActivity> controller = openDiary();
        SkinCareDailyActivity diary = controller.get();

        diary.findViewById(R.id.post_avatar).performClick();
        idle();
        Dialog preview = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof SkinCareDetailDialog) {
                preview = dialog;
            }
        }
        preview.findViewById(R.id.skinCareDetailDeleteButton).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.alertDialog_buttonPositive).performClick();
        idle();

        assertTrue(SkinCareDaily.loadRecords(SkinCareDaily.Period.TITLE_1D).get(now).isDeleted);
        diary.findViewById(R.id.post_avatar).performClick();
        assertEquals(diary.getString(R.string.skin_care_photo_deleted), ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
    }

    /** Saves a record as SkinCareCtrl saves an analysis (signed out: it stays in the upload queue). */
    private static Date saveAnalysis() {
        Date now = new Date();
        SkinCareDaily.SkinRecord record = new SkinCareDaily.SkinRecord();
        record.date = now;
        record.time = now;
        record.originalUrl = Uri.fromFile(new File("/sdcard/skincare/original.jpg"));
        record.avatarUrl = Uri.fromFile(new File("/sdcard/skincare/avatar.jpg"));
        record.totalScore = 85;
        record.skinAge = 27;
        record.spot = 80;
        record.wrinkle = 70;
        record.texture = 90;
        record.darkCircle = 60;
        SkinCareDaily.saveRecord(record);
        return now;
    }

    /** As SkinCareCtrl opens it: ActivityHelper.startSkinCareDiary, back to the skin care camera. */
    private static ActivityController<SkinCareDailyActivity> openDiary() throws Exception {
        Activity camera = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityHelper.startSkinCareDiary(camera, SkinCareActivity.class, false, SkinCareDaily.Score.ALL, false, null, false);
        Intent intent = shadowOf(camera).getNextStartedActivity();
        ActivityController<SkinCareDailyActivity> controller = Robolectric.buildActivity(SkinCareDailyActivity.class, intent).setup();
        TextView recordDate = controller.get().findViewById(R.id.record_date);
        for (int i = 0; i < 250 && recordDate.getText().length() == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        idle();
        return controller;
    }

    /** Runs what is posted, then past the diary's click throttle (400 ms). */
    private static void idle() throws Exception {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }
}
