package com.torletro.beautycircle.utility;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.network.NetworkPost;
import com.renvivel.model.Model;
import com.renvivel.model.network.account.UserInfo;
import com.pf.common.utility.PromisedTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * The twelve signs as the horoscope pages order them (starting at Aquarius, the first sign of the
 * year), the user's sign from the birthday, and the daily horoscope.
 */
public class HoroscopeUtils {
    public static final String[] signNames = {
            "AQUARIUS", "PISCES", "ARIES", "TAURUS", "GEMINI", "CANCER",
            "LEO", "VIRGO", "LIBRA", "SCORPIO", "SAGITTARIUS", "CAPRICORN",
    };

    public static final int[] signIconIds = {
            R.drawable.bc_horo_aquarius, R.drawable.bc_horo_pisces, R.drawable.bc_horo_aries,
            R.drawable.bc_horo_taurus, R.drawable.bc_horo_gemini, R.drawable.bc_horo_cancer,
            R.drawable.bc_horo_leo, R.drawable.bc_horo_virgo, R.drawable.bc_horo_libra,
            R.drawable.bc_horo_scorpio, R.drawable.bc_horo_sagittarius, R.drawable.bc_horo_capricorn,
    };

    public static final int[] signTitleIds = {
            R.string.bc_horoscope_title_aquarius, R.string.bc_horoscope_title_pisces,
            R.string.bc_horoscope_title_aries, R.string.bc_horoscope_title_taurus,
            R.string.bc_horoscope_title_gemini, R.string.bc_horoscope_title_cancer,
            R.string.bc_horoscope_title_leo, R.string.bc_horoscope_title_virgo,
            R.string.bc_horoscope_title_libra, R.string.bc_horoscope_title_scorpio,
            R.string.bc_horoscope_title_sagittarius, R.string.bc_horoscope_title_capricorn,
    };

    /** The day of its month on which each sign starts (Aquarius in January, ...). */
    private static final int[] signStartDays = {20, 19, 21, 20, 21, 21, 23, 23, 23, 23, 22, 22};

    /** Today's horoscope: one post per sign, the user's sign and whether it is the birthday. */
    public static class DailyHoroscope extends Model {
        public ArrayList<Post> posts;
        public int signIndex;
        public boolean isBirthday;
        public Long timeStamp;
    }

    /** The signed-in user's birthday in milliseconds, or null when it is not known. */
    public static Long getBirthdayMillis() {
        UserInfo userInfo = AccountManager.getUserInfo();
        if (userInfo == null || TextUtils.isEmpty(userInfo.birthDay)) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(userInfo.birthDay).getTime();
        } catch (ParseException e) {
            return null;
        }
    }

    /** The sign of the day at millis. */
    public static String getSignForMillis(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        int month = calendar.get(Calendar.MONTH);
        int index = calendar.get(Calendar.DAY_OF_MONTH) >= signStartDays[month] ? month : (month + 11) % 12;
        return signNames[index];
    }

    /** The sign's place in signNames (any case); 0 for an unknown sign. */
    public static int indexOfSign(String sign) {
        for (int i = 0; sign != null && i < signNames.length; i++) {
            if (signNames[i].equalsIgnoreCase(sign)) {
                return i;
            }
        }
        return 0;
    }

    public static String getSignName(int index) {
        return signNames[(index % 12 + 12) % 12];
    }

    /**
     * Today's horoscope from the server, at the user's sign (from the birthday, else today's);
     * getFreshly asks past the server's cache. launcherMode is the launcher's widget asking.
     */
    public static PromisedTask<?, ?, DailyHoroscope> fetchDailyHoroscope(boolean launcherMode, boolean getFreshly) {
        final long now = System.currentTimeMillis();
        return NetworkPost.listHoroscope(0, 1, "Daily", now, AccountManager.getUserId(), getFreshly)
                .then(new PromisedTask<NetworkPost.HoroscopeResult, Void, DailyHoroscope>() {
                    @Override
                    protected DailyHoroscope run(NetworkPost.HoroscopeResult result) {
                        DailyHoroscope horoscope = new DailyHoroscope();
                        horoscope.timeStamp = now;
                        if (result != null && result.results != null && !result.results.isEmpty()) {
                            horoscope.posts = result.results.get(0);
                        }
                        Long birthday = getBirthdayMillis();
                        horoscope.signIndex = indexOfSign(getSignForMillis(birthday != null ? birthday : now));
                        if (birthday != null) {
                            Calendar born = Calendar.getInstance();
                            born.setTimeInMillis(birthday);
                            Calendar today = Calendar.getInstance();
                            today.setTimeInMillis(now);
                            horoscope.isBirthday = born.get(Calendar.MONTH) == today.get(Calendar.MONTH)
                                    && born.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH);
                        }
                        return horoscope;
                    }
                });
    }

    /** Greets the user for the time of day, beside the icon of the user's sign. */
    public static void showGreeting(Context context, ImageView icon, TextView text) {
        Long birthday = getBirthdayMillis();
        icon.setImageResource(signIconIds[indexOfSign(getSignForMillis(birthday != null ? birthday : System.currentTimeMillis()))]);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        text.setText(hour < 12 ? R.string.bc_horoscope_greeting_morning
                : hour < 18 ? R.string.bc_horoscope_greeting_afternoon : R.string.bc_horoscope_greeting_evening);
    }
}
