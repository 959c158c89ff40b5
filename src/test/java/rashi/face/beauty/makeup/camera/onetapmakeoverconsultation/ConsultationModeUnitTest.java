package rashi.face.beauty.makeup.camera.onetapmakeoverconsultation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

@RunWith(RobolectricTestRunner.class)
public class ConsultationModeUnitTest {

    @Test
    public void brandAndActivationFollowTheQuickLaunchState() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("YMK_QUICK_LAUNCH_PREFERENCE", Context.MODE_PRIVATE);
        prefs.edit().putString("QUICK_LAUNCH_BRAND_ID", "brand7").putBoolean("CONSULTATION_ACTIVATED", true).commit();

        assertEquals("brand7", ConsultationModeUnit.getBrandId());
        assertEquals("no current brand while quick launch is off", "", ConsultationModeUnit.getCurrentBrandId());
        assertFalse("not activated outside consultation", ConsultationModeUnit.isActivated());

        prefs.edit().putBoolean("QUICK_LAUNCH_ENABLED", true).commit();
        assertEquals("brand7", ConsultationModeUnit.getCurrentBrandId());
        assertFalse(ConsultationModeUnit.isConsultationMode());

        prefs.edit().putBoolean("QUICK_LAUNCH_CONSULTATION", true).commit();
        assertTrue(ConsultationModeUnit.isConsultationMode());
        assertTrue(ConsultationModeUnit.isActivated());
    }

    @Test
    public void theActivationCountsAsExpiredUnlessAStoredExpiryIsAhead() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("YMK_QUICK_LAUNCH_PREFERENCE", Context.MODE_PRIVATE);
        assertTrue("nothing activated: expired", ConsultationModeUnit.getExpiredDate());

        prefs.edit().putLong("CONSULTATION_EXPIRED_TIME", System.currentTimeMillis() - 60_000L).commit();
        assertTrue(ConsultationModeUnit.getExpiredDate());

        prefs.edit().putLong("CONSULTATION_EXPIRED_TIME", System.currentTimeMillis() + 3_600_000L).commit();
        assertFalse(ConsultationModeUnit.getExpiredDate());
    }

    @Test
    public void testMessagesGoToTheConsultationLogFile() throws Exception {
        ConsultationLogger.refreshLogger();
        ConsultationModeUnit.logTestMessage("Test_Log", "start download sku");
        ConsultationModeUnit.logTestError("Test_Log", "download sku failed", new IllegalStateException("offline"));

        String log = new String(java.nio.file.Files.readAllBytes(
                new java.io.File(com.torletro.beautycircle.utility.doserver.Logger.getLogDir(), "log_2.txt").toPath()), "UTF-8");
        assertTrue(log, log.contains("/Test_Log: start download sku"));
        assertTrue(log, log.contains("/Test_Log: download sku failed\njava.lang.IllegalStateException: offline"));
    }

    @Test
    public void anActivatedConsultationAsksOnceToBeginTheSession() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("YMK_QUICK_LAUNCH_PREFERENCE", Context.MODE_PRIVATE);
        assertFalse("no session to begin outside consultation", ConsultationModeUnit.isEnableSessionBegin());
        prefs.edit().putBoolean("QUICK_LAUNCH_ENABLED", true).putBoolean("QUICK_LAUNCH_CONSULTATION", true)
                .putBoolean("CONSULTATION_ACTIVATED", true).commit();
        assertTrue(ConsultationModeUnit.isEnableSessionBegin());

        Activity activity = Robolectric.setupActivity(Activity.class);
        ConsultationModeUnit.showPermissionDialog(activity);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.alertDialog_buttonPositive).performClick();
        assertFalse("allowed: the session has begun", ConsultationModeUnit.isEnableSessionBegin());
        ConsultationModeUnit.stopBrandModeSession();
        assertTrue("the next customer is asked again", ConsultationModeUnit.isEnableSessionBegin());
    }

    @Test
    public void eachBrandOfTheSettingAnswerAndTheStoredOneOfTheCurrentBrand() throws Exception {
        org.json.JSONObject answer = new org.json.JSONObject("{\"brandSettings\":[{\"brandId\":\"b1\",\"vendorLayoutType\":1,"
                + "\"skuSetIds\":[\"s1\",\"s2\"],\"customerLogoSkus\":[{\"id\":7,\"name\":\"logo\",\"updatedAt\":9}]},"
                + "{\"brandId\":\"b2\"}]}");
        java.util.List<ConsultationModeUnit.BrandSetting> brands = ConsultationModeUnit.BrandSetting.parseList(answer);
        assertEquals(2, brands.size());
        assertEquals(1, brands.get(0).getVendorLayoutType());
        assertEquals("[s1, s2]", brands.get(0).getSkuSetIds().toString());
        assertEquals(7L, brands.get(0).getCustomerLogoSkus().get(0).id);
        assertEquals("b2", brands.get(1).getBrandId());
        assertTrue(brands.get(1).getSkuSetIds().isEmpty());

        RuntimeEnvironment.getApplication().getSharedPreferences("YMK_QUICK_LAUNCH_PREFERENCE", Context.MODE_PRIVATE)
                .edit().putString("QUICK_LAUNCH_BRAND_ID", "b1").commit();
        rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper.setString(
                "CONSULTATION_BRAND_SETTING", answer.getJSONArray("brandSettings").getJSONObject(0).toString());
        assertEquals("[s1, s2]", ConsultationModeUnit.getBrandSetting().getSkuSetIds().toString());
        RuntimeEnvironment.getApplication().getSharedPreferences("YMK_QUICK_LAUNCH_PREFERENCE", Context.MODE_PRIVATE)
                .edit().putString("QUICK_LAUNCH_BRAND_ID", "b2").commit();
        assertEquals("another brand's stored setting is not used", "b2", ConsultationModeUnit.getBrandSetting().getBrandId());
        assertTrue(ConsultationModeUnit.getBrandSetting().getSkuSetIds().isEmpty());
    }
}
