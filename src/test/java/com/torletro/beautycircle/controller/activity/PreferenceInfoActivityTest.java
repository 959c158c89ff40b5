/*
 * Writes a SharedPreferences file named bc_test_prefs from a plain caller activity, opens
 * PreferenceInfoActivity on it through Intents.openPreferenceInfo, and builds the page from the
 * recorded intent. One test checks the count in the page's title; the other edits an int setting
 * to a non-numeric text through two dialogs and checks that the stored value and the page stay.
 */
package com.torletro.beautycircle.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferenceInfoActivityTest {

    /** The preferences page opened by name lists that file's settings. */
    @Test
    public void listsTheSettingsOfTheNamedFile() {
        // A bare Activity serves as the Context for the preferences and records the intent that
        // openPreferenceInfo starts.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        caller.getSharedPreferences("bc_test_prefs", Context.MODE_PRIVATE).edit()
                .putString("greeting", "hello").putInt("count", 3).commit();
        Intents.openPreferenceInfo(caller, "bc_test_prefs");
        Intent intent = shadowOf(caller).getNextStartedActivity();

        PreferenceInfoActivity page = Robolectric.buildActivity(PreferenceInfoActivity.class, intent).setup().get();

        // Two settings were written, greeting and count, so the title reads "RESULT [2]".
        assertEquals("RESULT [2]", ((TextView) page.findViewById(R.id.filtered_title)).getText().toString());
    }

    /** An integer setting edited to a text that is no number keeps its value, and the page stays open. */
    @Test
    public void integerSettingEditedToNoNumberKeepsItsValue() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences prefs = caller.getSharedPreferences("bc_test_prefs", Context.MODE_PRIVATE);
        prefs.edit().putInt("count", 3).commit();
        Intents.openPreferenceInfo(caller, "bc_test_prefs");
        PreferenceInfoActivity page = Robolectric.buildActivity(PreferenceInfoActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();

        // Rows are tagged with their key, so findViewWithTag finds the "count" row. Its click
        // opens a dialog of choices, and item 1 opens the edit dialog.
        page.findViewById(R.id.filtered_list).findViewWithTag("count").performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.alert_dialog_input_edit_text)).setText("three");
        edit.findViewById(R.id.alertDialog_buttonPositive).performClick();

        // "three" is not an integer, so count keeps 3, and the page does not finish either.
        assertEquals(3, prefs.getInt("count", 0));
        assertFalse(page.isFinishing());
    }
}
