package com.torletro.beautycircle.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WritePostActivityTest {

    /** A post that cannot be sent (no server, signed out) leaves the composer open with the draft in it. */
    @Test
    public void unsentPostKeepsTheDraft() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Intents.openCreatePost(caller);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        WritePostActivity composer = Robolectric.buildActivity(WritePostActivity.class, intent).setup().get();

        ((EditText) composer.findViewById(R.id.write_post_title)).setText("My look");
        ((EditText) composer.findViewById(R.id.write_post_content)).setText("Red lips today");
        composer.findViewById(R.id.write_post_send).performClick();
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }

        assertFalse(composer.isFinishing());
        assertEquals("Red lips today", ((EditText) composer.findViewById(R.id.write_post_content)).getText().toString());
        assertEquals("My look", ((EditText) composer.findViewById(R.id.write_post_title)).getText().toString());
    }

    /** A photo handed to the composer (the photo picker's "post" button) is shown in the draft. */
    @Test
    public void pickedPhotoIsInTheDraft() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        String photo = "android.resource://" + caller.getPackageName() + "/" + R.drawable.bc_ico_ycl_checkincircle;
        Intents.openCreatePostWithImage(caller, photo);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        WritePostActivity composer = Robolectric.buildActivity(WritePostActivity.class, intent).setup().get();

        assertNotNull(((ImageView) composer.findViewById(R.id.write_post_image)).getDrawable());
    }
}
