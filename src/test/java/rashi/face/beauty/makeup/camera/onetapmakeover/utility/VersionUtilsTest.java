/*
 * Checks VersionUtils.isUpdateAvailable on three-part dotted versions: it is true only when the
 * newest version is strictly higher, with each part compared as a number.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionUtilsTest {

    @Test
    public void anUpdateIsOfferedOnlyForAStrictlyNewerValidVersion() {
        assertTrue(VersionUtils.isUpdateAvailable("5.30.0", "5.31.0"));
        // Compared as text, "5.9.10" would sort after "5.10.0". Compared as numbers, 9 is below 10
        // in the second part.
        assertTrue("minor before patch, numbers not text", VersionUtils.isUpdateAvailable("5.9.10", "5.10.0"));
        assertTrue("a build suffix is ignored", VersionUtils.isUpdateAvailable("5.30.0-rc1", "5.30.1"));
        assertFalse("same version", VersionUtils.isUpdateAvailable("5.30.1", "5.30.1"));
        assertFalse("older newest", VersionUtils.isUpdateAvailable("5.31.0", "5.30.9"));
        // A two-part version counts as invalid and gives false, not an error.
        assertFalse("invalid newest", VersionUtils.isUpdateAvailable("5.30.0", "5.31"));
        assertFalse("invalid build", VersionUtils.isUpdateAvailable("", "5.31.0"));
    }
}
