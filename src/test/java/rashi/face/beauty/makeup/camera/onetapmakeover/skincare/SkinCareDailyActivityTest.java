package rashi.face.beauty.makeup.camera.onetapmakeover.skincare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.torletro.beautycircle.server.BeautyCircleServer;
import com.torletro.contentserver.ContentServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.AppSignIn;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.StandIns;
import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.acnedialog.SkinCareDetailDialog;
import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.unit.AcneDaily;
import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.unit.SkinCareBrandCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.unit.SkinCareDaily;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LauncherActivity;

/** The skin diary, opened as the skin care camera opens it after saving an analysis. */
@RunWith(RobolectricTestRunner.class)
public class SkinCareDailyActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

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

    /** With an older record beside today's, the diary still opens on today's one-day view. */
    @Test
    public void opensOnTodayWithAnOlderRecordBesideIt() throws Exception {
        saveAnalysis(new Date(System.currentTimeMillis() - 10 * 86400000L));
        saveAnalysis();
        ActivityController<SkinCareDailyActivity> controller = openDiary();

        assertTrue(controller.get().findViewById(R.id.daily_1D).isSelected());
        controller.pause().stop().destroy();
    }

    /** Opened again from the skin care camera while it is open, on another score, the diary shows that score's tab. */
    @Test
    public void openedAgainOnAnotherScoreShowsThatScore() throws Exception {
        saveAnalysis();
        ActivityController<SkinCareDailyActivity> controller = openDiary();
        SkinCareDailyActivity diary = controller.get();
        Activity camera = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityHelper.startSkinCareDiary(camera, SkinCareActivity.class, false, SkinCareDaily.Score.DARK_CIRCLE, false, null, false);
        controller.pause().newIntent(shadowOf(camera).getNextStartedActivity()).resume();
        idle();

        assertTrue(diary.findViewById(R.id.skin_care_dark_circle).isSelected());
        assertFalse(diary.findViewById(R.id.skin_care_all).isSelected());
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

    /**
     * Signed in on the app, with the acne part on (the app's init gives misc.acne), an acne record
     * saved as the acne camera saves it is uploaded, and the diary opened as the acne camera opens
     * it shows it from the server in its acne panel.
     */
    @Test
    // Its own sandbox: the launcher's start keeps the content server's service URLs in static
    // state, which the tests of the shared sandbox would otherwise find, and the skin camera's
    // test (a sandbox of the skin care package) leaves its user's records in the diary's memory.
    @Config(instrumentedPackages = "rashi.face.beauty.makeup.camera.onetapmakeover.skincare.unit")
    public void showsTheUploadedAcneRecord() throws Exception {
        try (StandIns servers = new StandIns()) {
            BeautyCircleServer server = servers.social;
            server.addAccount("ida@example.com", "secret1", 31L, "Ida");
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            assertTrue(AppSignIn.logIn(Robolectric.buildActivity(LauncherActivity.class, launch).setup().get(), "ida@example.com", "secret1"));
            AcneDaily.AcneRecord record = new AcneDaily.AcneRecord();
            record.date = record.time = new Date();
            record.frontFacePimple = 3;
            record.frontFaceBlackhead = 5;
            record.geaGrade = 2;
            File photo = new File(AcneDaily.getFrontResultPath(AcneDaily.formatFileTimestamp(record.date)));
            photo.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(photo)) {
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            record.frontFaceOriImg = record.frontFaceThumbnail = record.frontFaceResultImg = photo.getPath();
            record.leftFaceOriImg = record.leftFaceThumbnail = record.leftFaceResultImg = photo.getPath();
            record.rightFaceOriImg = record.rightFaceThumbnail = record.rightFaceResultImg = photo.getPath();
            AcneDaily.saveRecord(record);
            for (int i = 0; i < 250 && server.getSkinLogUids(31L, "Acne").isEmpty(); i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(1, server.getSkinLogUids(31L, "Acne").size());

            Activity camera = Robolectric.buildActivity(Activity.class).setup().get();
            ActivityHelper.startSkinCareDiary(camera, false, SkinCareDaily.Score.ALL, false, null, true);
            ActivityController<SkinCareDailyActivity> controller = Robolectric.buildActivity(SkinCareDailyActivity.class,
                    shadowOf(camera).getNextStartedActivity()).setup();
            SkinCareDailyActivity diary = controller.get();
            TextView front = diary.findViewById(R.id.frontFaceInfo);
            String uploaded = Html.fromHtml(diary.getString(R.string.acne_detail_info, 3, 5, 0)).toString();
            // the diary shows the records it keeps, then those the server lists once they are loaded
            for (int i = 0; i < 250 && !uploaded.equals(front.getText().toString()); i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(uploaded, front.getText().toString());
            assertTrue(diary.findViewById(R.id.acne_line_chart_view).isShown());
            assertTrue(diary.findViewById(R.id.skin_care_acne_circle).isShown());
            assertEquals(View.GONE, diary.findViewById(R.id.no_data_text_acne).getVisibility());
            controller.pause().stop().destroy();
        } finally {
            AcneDaily.clearRecordCache();
        }
    }

    /** An acne record whose photos are gone from the device is dropped from the upload queue, and the next record is uploaded. */
    @Test
    @Config(instrumentedPackages = "rashi.face.beauty.makeup.camera.onetapmakeover.skincare.unit")
    public void anAcneRecordWithoutItsPhotosDoesNotHoldUpTheNextUpload() throws Exception {
        try (StandIns servers = new StandIns()) {
            BeautyCircleServer server = servers.social;
            server.addAccount("ida@example.com", "secret1", 31L, "Ida");
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            assertTrue(AppSignIn.logIn(Robolectric.buildActivity(LauncherActivity.class, launch).setup().get(), "ida@example.com", "secret1"));
            Date taken = new Date(System.currentTimeMillis() - 60000);
            AcneDaily.saveRecord(acneRecord(taken, new File(folder.getRoot(), "removed.jpg")));
            File photo = new File(AcneDaily.getFrontResultPath(AcneDaily.formatFileTimestamp(new Date())));
            photo.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(photo)) {
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            AcneDaily.saveRecord(acneRecord(new Date(), photo));
            for (int i = 0; i < 250 && server.getSkinLogUids(31L, "Acne").isEmpty(); i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(1, server.getSkinLogUids(31L, "Acne").size());
            // the upload ends (after deleting the record's local photos and taking it off the queue) by
            // loading the records from the server; the next test's upload waits for it
            for (int i = 0; i < 250 && !(listedByServer(SkinCareDaily.Period.TITLE_1D) && listedByServer(SkinCareDaily.Period.TITLE_1W)); i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
        } finally {
            AcneDaily.clearRecordCache();
        }
    }

    /** Opened as the acne camera opens it, with an older acne record beside today's, the diary opens on today's one-day view. */
    @Test
    public void opensTheAcneDiaryOnTodayWithAnOlderRecordBesideIt() throws Exception {
        try {
            File photo = new File(folder.getRoot(), "acne.jpg");
            AcneDaily.saveRecord(acneRecord(new Date(System.currentTimeMillis() - 10 * 86400000L), photo));
            AcneDaily.saveRecord(acneRecord(new Date(), photo));
            Activity camera = Robolectric.buildActivity(Activity.class).setup().get();
            ActivityHelper.startSkinCareDiary(camera, false, SkinCareDaily.Score.ALL, false, null, true);
            ActivityController<SkinCareDailyActivity> controller = Robolectric.buildActivity(SkinCareDailyActivity.class,
                    shadowOf(camera).getNextStartedActivity()).setup();
            // the records load off the main thread before a period is chosen
            View oneDay = controller.get().findViewById(R.id.daily_1D_acne);
            for (int i = 0; i < 250 && !oneDay.isSelected(); i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }

            assertTrue(oneDay.isSelected());
            controller.pause().stop().destroy();
        } finally {
            AcneDaily.clearRecordCache();
        }
    }

    /** Whether the period's records, as the diary loads them, hold one that the server listed. */
    private static boolean listedByServer(SkinCareDaily.Period period) {
        for (AcneDaily.AcneRecord record : AcneDaily.loadRecords(period).values()) {
            if (record != null && record.uid != null) {
                return true;
            }
        }
        return false;
    }

    /** An acne record as the acne camera saves it, its nine images the one photo. */
    private static AcneDaily.AcneRecord acneRecord(Date date, File photo) {
        AcneDaily.AcneRecord record = new AcneDaily.AcneRecord();
        record.date = record.time = date;
        record.geaGrade = 2;
        record.frontFaceOriImg = record.frontFaceThumbnail = record.frontFaceResultImg = photo.getPath();
        record.leftFaceOriImg = record.leftFaceThumbnail = record.leftFaceResultImg = photo.getPath();
        record.rightFaceOriImg = record.rightFaceThumbnail = record.rightFaceResultImg = photo.getPath();
        return record;
    }

    /**
     * With the brands and products the content server gives (the skin care camera loads them into
     * its brand center), the diary recommends a product for the weakest score (dark circles here),
     * and its "More" in the product's detail opens the product's page.
     */
    @Test
    public void recommendsTheBrandsProductAndOpensItsPage() throws Exception {
        File root = folder.getRoot();
        ContentServer server = StandIns.content(root);
        try {
            try (FileOutputStream out = new FileOutputStream(new File(root, "brand.png"))) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            String image = server.getDomain() + "/brand.png";
            server.addSkincareBrand(brand("b1", image), true, "p1");
            server.addSkincareBrand(brand("b2", image), false, "p1");
            String range = "{'minScore':0,'maxScore':100}";
            server.addSkincareProduct(("{'productId':'p1','productName':'Eye cream','imageUrl':'" + image + "','detailUrl':'http://shop.invalid/p1',"
                    + "'minAge':0,'maxAge':100,'skinCareScore':{'SPOT':" + range + ",'WRINKLE':" + range + ",'TEXTURE':" + range
                    + ",'DARK_CIRCLE':" + range + "}}").replace('\'', '"'));
            SkinCareBrandCenter center = new SkinCareBrandCenter();
            SkinCareBrandCenter.register("SkinCareDailyActivityTest", center);
            AtomicBoolean loaded = new AtomicBoolean();
            center.observeLoad().subscribe(bundle -> { }, error -> { }, () -> loaded.set(true));
            for (int i = 0; i < 250 && !loaded.get(); i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            saveAnalysis();
            Activity camera = Robolectric.buildActivity(Activity.class).setup().get();
            ActivityHelper.startSkinCareDiary(camera, SkinCareActivity.class, false, SkinCareDaily.Score.ALL, false, "SkinCareDailyActivityTest", false);
            ActivityController<SkinCareDailyActivity> controller = Robolectric.buildActivity(SkinCareDailyActivity.class,
                    shadowOf(camera).getNextStartedActivity()).setup();
            SkinCareDailyActivity diary = controller.get();
            idle();

            RecyclerView products = diary.findViewById(R.id.productGridView);
            assertTrue(products.isShown());
            assertEquals("Dark circles", ((TextView) products.getChildAt(0).findViewById(R.id.typeText)).getText().toString());
            products.getChildAt(0).findViewById(R.id.productIcon).performClick();
            idle();
            TextView more = products.getChildAt(0).findViewById(R.id.moreBtn);
            assertEquals("Eye cream", ((TextView) products.getChildAt(0).findViewById(R.id.productTitle)).getText().toString());
            assertEquals(diary.getString(R.string.text_more), more.getText().toString());
            more.performClick();
            assertEquals("http://shop.invalid/p1", shadowOf(diary).getNextStartedActivity().getStringExtra("RedirectUrl"));
            controller.pause().stop().destroy();
        } finally {
            server.stop();
        }
    }

    private static String brand(String id, String image) {
        return "{\"brandId\":\"" + id + "\",\"brandName\":\"" + id + "\",\"brandImage\":\"" + image + "\"}";
    }

    /** Saves a record as SkinCareCtrl saves an analysis (signed out: it stays in the upload queue). */
    private static Date saveAnalysis() {
        return saveAnalysis(new Date());
    }

    private static Date saveAnalysis(Date now) {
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
