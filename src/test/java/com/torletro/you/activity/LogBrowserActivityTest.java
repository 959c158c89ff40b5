package com.torletro.you.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.torletro.you.R;
import com.torletro.you.utility.ULogUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LogBrowserActivityTest {

    @Test
    public void loggedFileIsListedAndOpenedAsAnExportedCopy() throws Exception {
        ULogUtility.log("Umodule", "[init] start ", "token=1");

        Intent intent = new Intent().putExtra("type", "Default");
        LogBrowserActivity activity = Robolectric.buildActivity(LogBrowserActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.LogBrowserFileListView);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Umodule.log", ((File) list.getAdapter().getItem(0)).getName());

        list.performItemClick(null, 0, 0);
        File exported = new File(ULogUtility.getDefaultExportDir(false), "Umodule.log");
        assertTrue(new String(Files.readAllBytes(exported.toPath())).contains("[init] start token=1"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("text/plain", opened.getType());
    }
}
