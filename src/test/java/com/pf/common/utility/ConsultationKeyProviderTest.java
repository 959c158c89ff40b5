package com.pf.common.utility;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConsultationKeyProviderTest {

    @Test
    public void keyIsTheLocaleNameOfTheBrandOrOfTheDevice() {
        assertEquals(LocaleNames.getLocaleName(), ConsultationKeyProvider.currentKey());

        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("YMK_QUICK_LAUNCH_PREFERENCE", Context.MODE_PRIVATE);
        prefs.edit().putString("QUICK_LAUNCH_BRAND_ID", "chs").putBoolean("QUICK_LAUNCH_ENABLED", true).commit();
        // the form YMKInitDomainHandler compares with
        assertEquals(LocaleNames.getLocaleName(Locale.CHINA), ConsultationKeyProvider.currentKey());
    }
}
