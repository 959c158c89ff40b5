/*
 * Writes a test.config file that asks for a fake subscription into the config folder and reloads
 * TestConfigHelper. It checks that the flag is read while IAPInfo still reports free, not premium.
 * The finally block deletes the file and reloads again so the setting does not reach other tests.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BaseConfigHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.TestConfigHelper;

@RunWith(RobolectricTestRunner.class)
public class IAPInfoTest {

    /** A test config file that asks for a fake subscription is read, and premium stays off. */
    @Test
    public void aTestConfigFileLeavesPremiumOff() throws Exception {
        // Marks external storage as mounted before the config folder is written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File file = new File(BaseConfigHelper.CONFIG_FOLDER, "test.config");
        // The config folder may not exist in a fresh sandbox, so it is created first.
        file.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file)) {
            out.write("ENABLE_IAP_FAKE_SUBSCRIBE=true\n");
        }
        try {
            TestConfigHelper.getInstance().reload();
            assertTrue(TestConfigHelper.getInstance().isEnableIapFakeSubscribe());
            assertFalse(IAPInfo.getInstance().isPremium());
            assertTrue(IAPInfo.getInstance().isFree());
        } finally {
            file.delete();
            TestConfigHelper.getInstance().reload();
        }
    }
}
