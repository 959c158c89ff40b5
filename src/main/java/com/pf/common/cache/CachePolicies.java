/*
 * Provides CachePolicy strategies that decide, from an entry's last update time, whether it must
 * be fetched again; each logs its decision under the NetTask tag together with the url.
 * TimeGapPolicy expires by age, AppLifePolicy expires anything stored before PfCommon.init
 * recorded its time, SameDayPolicy expires on a change of calendar day, and ForceExpiredPolicy
 * always expires. For the time-gap and same-day policies a null lastUpdate counts as not expired.
 */
package com.pf.common.cache;

import com.pf.common.PfCommon;
import com.pf.common.utility.DateUtils2;
import com.pf.common.utility.Log;

import java.util.Date;

public final class CachePolicies {

    public interface CachePolicy {
        boolean isExpired(Date lastUpdate, String url);
    }

    public static class TimeGapPolicy implements CachePolicy {

        long maxAgeMillis;

        public TimeGapPolicy(long maxAge) {
            this.maxAgeMillis = maxAge;
        }

        @Override
        public boolean isExpired(Date lastUpdate, String url) {
            boolean isExpired = false;
            if(lastUpdate != null) {
                Date now = new Date(System.currentTimeMillis());
                // Expired when older than maxAgeMillis or dated in the future (clock set back);
                // with a limit of 60000, ages of 61000 or -5 ms expire, while exactly 60000 ms
                // does not.
                if((now.getTime() - lastUpdate.getTime()) > maxAgeMillis ||
                        (now.getTime() - lastUpdate.getTime()) < 0) {
                    isExpired = true;
                }

                Log.d("NetTask", String.format("Cache Available(%s), Method(Time Gap), Last(%s), Now(%s), Require(%d), Url(%s)",
                        String.valueOf(!isExpired),
                        DateUtils2.formatDateTimeLegacy(lastUpdate),
                        DateUtils2.formatDateTimeLegacy(now),
                        maxAgeMillis,
                        url));
            }
            return isExpired;
        }
    }

    public static class AppLifePolicy implements CachePolicy {

        @Override
        public boolean isExpired(Date lastUpdate, String url) {

            Date appLaunch = new Date(PfCommon.getInitTimeMillis());
            // lastUpdate must not be null here. Before init the launch time is 0, so any entry not
            // dated before the epoch counts as fresh.
            boolean isExpired = lastUpdate.before(appLaunch);

            Log.d("NetTask", String.format("Cache Available (%s), Method(App Life), Last(%s), App Launch(%s), Require(%d), Url(%s)",
                    String.valueOf(!isExpired),
                    DateUtils2.formatDateTimeLegacy(lastUpdate),
                    DateUtils2.formatDateTimeLegacy(appLaunch),
                    lastUpdate.getTime()-appLaunch.getTime(),
                    url));

            return isExpired;
        }
    }

    public static class SameDayPolicy implements CachePolicy {

        @Override
        public boolean isExpired(Date lastUpdate, String url) {

            boolean isExpired = false;
            if(lastUpdate != null) {
                Date now = new Date(System.currentTimeMillis());
                // Age does not matter, only whether both dates fall on the same day as judged by
                // DateUtils2.
                isExpired = !DateUtils2.isSameDay(now, lastUpdate);

                Log.d("NetTask", String.format("Cache Available(%s), Method(Same Day), Last(%s), Now(%s),Url(%s)",
                        String.valueOf(!isExpired),
                        DateUtils2.formatDateTimeLegacy(lastUpdate),
                        DateUtils2.formatDateTimeLegacy(now),
                        url));
            }
            return isExpired;
        }
    }

    public static class ForceExpiredPolicy implements CachePolicy {

        @Override
        public boolean isExpired(Date lastUpdate, String url) {
            // Fixed result; lastUpdate is ignored and may be null.
            boolean isExpired = true;
            Log.d("NetTask", String.format("Cache Available (%s), Method (Force Expired), Url(%s)",
                    String.valueOf(!isExpired),
                    url));
            return isExpired;
        }
    }
}
