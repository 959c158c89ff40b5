/*
 * Hands one HttpLogEntry to the static ConnectionHistoryActivity.setItems before the screen is
 * built. It then lays the list out by hand and reads the row's path and status texts.
 */
package com.torletro.beautycircle.controller.activity;

import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.pf.common.utility.HttpLogEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ConnectionHistoryActivityTest {

    /** The connection log lists each logged request with its path and status. */
    @Test
    public void listsLoggedRequests() {
        ArrayList<HttpLogEntry> log = new ArrayList<>();
        log.add(new HttpLogEntry.Builder(HttpLogEntry.nextRequestId())
                .setUri(Uri.parse("http://127.0.0.1/service/V2/post/list")).setCategory("post")
                .start().setCode(200).finish().build());
        // setItems is static and is called before the activity is built, which is how the screen
        // gets its entries.
        ConnectionHistoryActivity.setItems(log);

        ConnectionHistoryActivity screen = Robolectric.buildActivity(ConnectionHistoryActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.bc_log_browser_list_view);
        // Measuring and laying out the list is what makes the adapter create its row views;
        // without it getChildCount would be 0.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);

        assertEquals(1, list.getChildCount());
        // The row shows only the URI's path, without scheme or host, and the status code as text.
        assertEquals("/service/V2/post/list", ((TextView) list.getChildAt(0).findViewById(R.id.connection_path)).getText().toString());
        assertEquals("200", ((TextView) list.getChildAt(0).findViewById(R.id.connection_response)).getText().toString());
    }
}
