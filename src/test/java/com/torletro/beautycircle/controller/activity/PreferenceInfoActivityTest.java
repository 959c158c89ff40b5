package com.torletro.beautycircle.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferenceInfoActivityTest {

    /** The preferences page opened by name lists that file's settings. */
    @Test
    public void listsTheSettingsOfTheNamedFile() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        caller.getSharedPreferences("bc_test_prefs", Context.MODE_PRIVATE).edit()
                .putString("greeting", "hello").putInt("count", 3).commit();
        Intents.openPreferenceInfo(caller, "bc_test_prefs");
        Intent intent = shadowOf(caller).getNextStartedActivity();

        PreferenceInfoActivity page = Robolectric.buildActivity(PreferenceInfoActivity.class, intent).setup().get();

        assertEquals("RESULT [2]", ((TextView) page.findViewById(R.id.filtered_title)).getText().toString());
    }
}
