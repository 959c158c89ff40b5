/*
 * Checks the smart-tag picker round trip. Intents.openSmartTags is called from a plain caller
 * activity, and the intent it starts is taken from the caller's shadow and used to build
 * AddPostTagActivity. After confirm, the result code and result intent are read back from the
 * picker's shadow.
 */
package com.torletro.beautycircle.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AddPostTagActivityTest {

    /** The tag picker shows the post's tags, and a typed tag comes back with them on confirm. */
    @Test
    public void typedTagIsReturnedWithThePostsTags() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Intents.openSmartTags(caller, new ArrayList<>(Arrays.asList("spring")));
        Intent intent = shadowOf(caller).getNextStartedActivity();
        AddPostTagActivity picker = Robolectric.buildActivity(AddPostTagActivity.class, intent).setup().get();

        // Each chip in the flow layout carries its tag text as its view tag, so the first child
        // stands for the post's first tag.
        assertEquals("spring", ((ViewGroup) picker.findViewById(R.id.flowLayout)).getChildAt(0).getTag());
        ((EditText) picker.findViewById(R.id.tagEditBox)).setText("peach");
        picker.findViewById(R.id.confirmBtn).performClick();
        // Idling runs any work the confirm click posted before the result is read.
        ShadowLooper.idleMainLooper();

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The typed tag is appended after the post's existing tags under the smartTags extra:
        // ["spring"] plus "peach" gives ["spring", "peach"].
        assertEquals(Arrays.asList("spring", "peach"), shadowOf(picker).getResultIntent().getStringArrayListExtra("smartTags"));
    }
}
