/*
 * Round-trips a zzasm built for a request of version 8 through a Parcel and checks that its fields
 * a, b and c match what was sent. requestOfVersion hand-writes a SafeParcel object that sets only
 * field 1, so every other field of zzasi is absent from that parcel. Each helper rewinds the
 * parcel before reading and recycles it once the object is created.
 */
package com.google.android.ads.gms.internal.ads;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdResponseParcelTest {

    private static zzasi requestOfVersion(int version) {
        Parcel parcel = Parcel.obtain();
        // beginObjectHeader returns the start position that finishObjectHeader needs to fill in
        // the object's length.
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, version);
        SafeParcelWriter.finishObjectHeader(parcel, start);
        // Rewinds to the start; without it createFromParcel would begin reading past the written
        // data.
        parcel.setDataPosition(0);
        zzasi request = zzasi.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return request;
    }

    private static zzasm response(zzasi request, String content) {
        // Positional arguments; by the assertions, "unit" comes back as a, content as b and the
        // "click" list as c.
        return new zzasm(request, "unit", content, List.of("click"), null, 30L, false, -1L, null, 60L, 1,
                null, -1L, null, false, null, null, false, false, false, true, false, null, false, false, null,
                null, null, false, null, false, null, null, false, null, null, null, true, false, false, 0,
                false, null, false, null, null, false);
    }

    private static zzasm throughParcel(zzasm response) {
        Parcel parcel = Parcel.obtain();
        response.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        zzasm read = zzasm.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return read;
    }

    /**
     * A response to a request older than version 9 carries its content in its own field. (From
     * version 9 the content goes through a pipe, whose descriptor Robolectric cannot parcel here.)
     */
    @Test
    public void aResponseToAnOlderRequestSurvivesItsSafeParcel() {
        zzasm sent = response(requestOfVersion(8), "<html>ad</html>");

        zzasm read = throughParcel(sent);

        // Checks the sent object before the parcel, so a failure here points at construction
        // rather than at parceling.
        assertEquals("<html>ad</html>", sent.b);
        assertEquals("unit", read.a);
        assertEquals("<html>ad</html>", read.b);
        assertEquals(List.of("click"), read.c);
    }
}
