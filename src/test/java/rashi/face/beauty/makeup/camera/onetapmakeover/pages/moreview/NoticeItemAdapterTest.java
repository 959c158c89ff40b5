package rashi.face.beauty.makeup.camera.onetapmakeover.pages.moreview;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torletro.contentserver.ContentServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;


import rashi.face.beauty.makeup.camera.onetapmakeover.StandIns;
import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;

@RunWith(RobolectricTestRunner.class)
public class NoticeItemAdapterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ContentServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void theNoticeListShowsTheServersNotices() throws Exception {
        server = StandIns.content(folder.getRoot());
        server.addNotice("{\"noticeId\":11,\"publishDate\":1690000000000,\"feature\":\"Hair colors\"}");
        server.addNotice("{\"noticeId\":12,\"publishDate\":1700000000000,\"feature\":\"New lipsticks\"}");

        BaseFragmentActivity activity = Robolectric.buildActivity(BaseFragmentActivity.class).setup().get();
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        FrameLayout waiting = new FrameLayout(activity);
        waiting.setId(R.id.noticeWaitingCursorContainer);
        ExpandableListView list = new ExpandableListView(activity);
        page.addView(waiting);
        page.addView(list, new LinearLayout.LayoutParams(480, 2000));
        activity.setContentView(page);

        NoticeItemAdapter adapter = new NoticeItemAdapter(activity, v -> { });
        list.setAdapter(adapter);
        for (int i = 0; i < 300 && adapter.getGroupCount() < 2; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);

        assertEquals("New lipsticks", ((TextView) list.getChildAt(0).findViewById(R.id.NoticeItemFeature)).getText().toString());
        assertEquals("Hair colors", ((TextView) list.getChildAt(1).findViewById(R.id.NoticeItemFeature)).getText().toString());
        // The waiting cursor is gone once the page is in.
        assertEquals(View.GONE, waiting.getVisibility());
    }
}
