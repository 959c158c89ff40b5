/*
 * Wraps hand-written zzadc stubs in zzadd and then zzade, and checks what zzade's a, b and c
 * return when the stub answers and when it throws RemoteException. It also writes a zzwb to a
 * Parcel, reads it back and compares fields and hash codes.
 */
package com.google.android.ads.gms.internal.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.ads.gms.dynamic.IObjectWrapper;
import com.google.android.ads.gms.dynamic.ObjectWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BinderRoundTripTest {

    @Test
    public void anImageReadThroughItsProxyCarriesWhatTheStubServes() {
        Drawable drawable = new ColorDrawable(0xFF00FF00);
        Uri uri = Uri.parse("https://example.com/ad.png");
        zzadc stub = new zzadc() {
            @Override
            public IObjectWrapper a() {
                // The stub returns this very drawable wrapped by ObjectWrapper.a.
                return ObjectWrapper.a(drawable);
            }

            @Override
            public Uri b() {
                return uri;
            }

            @Override
            public double c() {
                return 2.5;
            }
        };

        zzade image = new zzade(new zzadd(stub));

        // assertSame, so the drawable must come back as the same instance, not a copy.
        assertSame(drawable, image.a());
        assertEquals(uri, image.b());
        // A delta of 0 demands the exact value.
        assertEquals(2.5, image.c(), 0);
    }

    @Test
    public void aFailingCallLeavesTheImageDefaults() {
        zzadc stub = new zzadc() {
            @Override
            public IObjectWrapper a() throws RemoteException {
                // a and c throw while b returns null, so this test covers only the values a and c
                // yield when the call fails.
                throw new RemoteException("gone");
            }

            @Override
            public Uri b() {
                return null;
            }

            @Override
            public double c() throws RemoteException {
                throw new RemoteException("gone");
            }
        };

        zzade image = new zzade(new zzadd(stub));

        assertNull(image.a());
        // The value the test requires from c after a failed call.
        assertEquals(1.0, image.c(), 0);
    }

    @Test
    public void anAdRequestSurvivesItsSafeParcel() {
        Bundle extras = new Bundle();
        extras.putString("k", "v");
        // Positional arguments; the assertions below pick out the ones expected back as a, b, c,
        // e, i, j, l, n and p.
        zzwb request = new zzwb(3, 1234567890123L, extras, 7, List.of("beauty", "camera"), true, 2, false,
                "https://example.com", null, null, "unit-1", new Bundle(), null, null, "pub", null, true,
                new zzvv("app", "pair"), 4, "tag");
        Parcel parcel = Parcel.obtain();
        request.writeToParcel(parcel, 0);
        // Rewinds so reading starts at the written data.
        parcel.setDataPosition(0);

        zzwb read = zzwb.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(3, read.a);
        assertEquals(1234567890123L, read.b);
        assertEquals("v", read.c.getString("k"));
        assertEquals(List.of("beauty", "camera"), read.e);
        assertEquals("https://example.com", read.i);
        assertNull(read.j);
        assertEquals("unit-1", read.l);
        assertNull(read.n);
        assertEquals("pub", read.p);
        // The second zzwb reuses read's own bundles c and m and passes null where the sent request
        // had a zzvv. The assertion therefore expects that difference not to change hashCode.
        assertEquals(read.hashCode(), new zzwb(3, 1234567890123L, read.c, 7, List.of("beauty", "camera"), true, 2,
                false, "https://example.com", null, null, "unit-1", read.m, null, null, "pub", null, true, null, 4,
                "tag").hashCode());
    }
}
