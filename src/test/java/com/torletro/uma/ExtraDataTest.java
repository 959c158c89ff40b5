/*
 * Follows the query-string fragments that ExtraData builds for one session. getAccessToken
 * URL-encodes the vendor name given to the constructor. Each getTokenFor call carries the session
 * id, which is the first call's time in seconds, and an index that counts getTokenFor calls from
 * zero. The active-user part varies with when the call is made.
 */
package com.torletro.uma;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ExtraDataTest {

    /**
     * Gives epoch milliseconds in UTC. clear drops the current time's seconds and milliseconds,
     * and the month is zero-based, as the Calendar constants give it.
     */
    private static long utc(int year, int month, int day, int hour) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(year, month, day, hour, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void tokensTellNewAndReturningUsersInOneSession() {
        ExtraData hook = new ExtraData(RuntimeEnvironment.getApplication(), "store a&b");
        long wednesday = utc(2026, Calendar.DECEMBER, 9, 10);
        String session = "&session_id=" + wednesday / 1000;

        assertEquals("&vendor_info=store+a%26b", hook.getAccessToken());
        assertEquals("&new_user=1&qmwd_active_user=15" + session + "&session_id_idx=0", hook.getTokenFor(wednesday));
        assertEquals("same day: active in no new period",
                "&qmwd_active_user=0" + session + "&session_id_idx=1", hook.getTokenFor(wednesday + TimeUnit.HOURS.toMillis(1)));
        assertEquals("next day of the same week: daily only",
                "&qmwd_active_user=1" + session + "&session_id_idx=2", hook.getTokenFor(wednesday + TimeUnit.DAYS.toMillis(1)));
        // Going back to the first time, which is earlier than the call before it, drops the
        // active-user part altogether. The index still moves on to 3.
        assertEquals("clock set back: no active-user part",
                session + "&session_id_idx=3", hook.getTokenFor(wednesday));
    }
}
