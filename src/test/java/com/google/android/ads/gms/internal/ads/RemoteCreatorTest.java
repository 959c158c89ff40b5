package com.google.android.ads.gms.internal.ads;

import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteCreatorTest {

    /** Without the services package there is no remote creator, so an ad request gets no ad. */
    @Test
    public void withoutTheServicesPackageNoAdLoaderOrAdManagerIsMade() {
        Application app = RuntimeEnvironment.getApplication();

        assertNull(new zzvy().a(app, "unit", null));
        assertNull(new zzvz().a(app, new zzwf(), "unit", null, 0));
    }
}
