package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torletro.contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.moreview.DownloadGridItem;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.moreview.DownloadItemTag;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.CacheProviders;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupItemTreeManager;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.lookspanel.LooksImageAdapter;

@RunWith(RobolectricTestRunner.class)
public class ExtraDownloadActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ContentServer server;

    /** The server status and the makeup tree are kept across tests (the app's caches): none comes in or stays. */
    @Before
    @After
    public void clearTheMakeupTree() {
        CacheProviders.clearStatusAndTrees();
        MakeupItemTreeManager.INSTANCE.invalidateNow();
    }

    @Before
    public void startServer() throws Exception {
        server = new ContentServer(0, folder.getRoot()).start();
        QuickLaunchPreferenceHelper.setPreviousServer(server.getDomain());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The promotion notification's looks link opens the category's page; a look downloaded there
     * shows in the editor's looks panel and is put on the photo; a look whose file the server does
     * not have fails, and its detail offers a retry.
     */
    @Test
    public void aLookDownloadedFromItsCategoryPageIsAppliedInTheEditor() throws Exception {
        addLook(7420059, "natural_looks", 101, "look_rose", "Rose");
        server.addMakeupItem(7420059, "natural_looks", "{\"id\":102,\"guid\":\"look_gone\",\"name\":\"Gone\",\"downloadurl\":\""
                + server.getDomain() + "/look_gone.zip\"}");
        ExtraDownloadActivity page = open("ymk://extra/NATURAL_LOOKS?categoryId=7420059");

        download(page, 0);
        DevicePhotos.waitFor(() -> state(page, 0) == DownloadGridItem.DownloadState.Downloaded);
        download(page, 1);
        DevicePhotos.waitFor(() -> state(page, 1) == DownloadGridItem.DownloadState.Error);
        cell(page, 1).performClick();
        assertEquals(page.getString(R.string.more_retry), ((Button) page.findViewById(R.id.extraLargeThumbDownloadBtn)).getText().toString());

        EditViewActivity editor = DevicePhotos.openEditor();
        RecyclerView looks = editor.findViewById(R.id.looks_recycler_view);
        LooksImageAdapter adapter = (LooksImageAdapter) looks.getAdapter();
        int[] at = {-1};
        DevicePhotos.waitFor(() -> {
            for (int i = 0; i < adapter.getItemCount(); i++) {
                if ("look_rose".equals(adapter.getLookData(i).getGuid())) {
                    at[0] = i;
                }
            }
            return at[0] >= 0;
        });
        looks.scrollToPosition(at[0]);
        DevicePhotos.waitFor(() -> DevicePhotos.showsRows(looks) && looks.findViewHolderForAdapterPosition(at[0]) != null);
        View look = looks.findViewHolderForAdapterPosition(at[0]).itemView;
        long now = SystemClock.uptimeMillis();
        look.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        look.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        TextView title = editor.findViewById(R.id.seekbarTitleText);
        DevicePhotos.waitFor(() -> title.getText().length() > 0);

        assertEquals("Rose", title.getText().toString());
    }

    /** "Download all" downloads every look of the page's category; the toast counts the looks that became available. */
    @Test
    public void downloadAllDownloadsTheCategorysLooks() throws Exception {
        addLook(1, "looks", 201, "look_plum", "Plum");
        ExtraDownloadActivity page = open("ymk://extra/LOOKS?categoryId=1");

        page.findViewById(R.id.extra_download_all).performClick();
        DevicePhotos.waitFor(() -> state(page, 0) == DownloadGridItem.DownloadState.Downloaded);

        assertEquals(DownloadGridItem.DownloadState.Downloaded, state(page, 0));
        DevicePhotos.waitFor(() -> "LOOKS: 1/1".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("LOOKS: 1/1", ShadowToast.getTextOfLatestToast());
    }

    /** A look on the server: its metadata in the category, its template zip at its download URL. */
    private void addLook(long categoryId, String category, long id, String guid, String name) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("makeup_template.xml"));
            zip.write(("<makeup version=\"3.0\"><preset guid=\"" + guid + "\" supported_mode=\"all\"><name><def>" + name
                    + "</def><enu>" + name + "</enu></name></preset></makeup>").getBytes(StandardCharsets.UTF_8));
        }
        String url = server.putFile("/" + guid + ".zip", bytes.toByteArray());
        server.addMakeupItem(categoryId, category, "{\"id\":" + id + ",\"guid\":\"" + guid + "\",\"name\":\"" + name
                + "\",\"downloadurl\":\"" + url + "\"}");
    }

    /** The page the link opens, once it lists the category's items. */
    private static ExtraDownloadActivity open(String link) throws Exception {
        DeepLinkActivity linkScreen = Robolectric.buildActivity(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        Intent opened = shadowOf(linkScreen).getNextStartedActivity();
        assertEquals(ExtraDownloadActivity.class.getName(), opened.getComponent().getClassName());
        ExtraDownloadActivity page = Robolectric.buildActivity(ExtraDownloadActivity.class, opened).setup().get();
        DevicePhotos.waitFor(() -> cell(page, 0) != null);
        assertTrue(cell(page, 0) != null);
        return page;
    }

    /** The item's detail, then its download button. */
    private static void download(ExtraDownloadActivity page, int index) {
        cell(page, index).performClick();
        page.findViewById(R.id.extraLargeThumbDownloadBtn).performClick();
    }

    private static DownloadGridItem.DownloadState state(ExtraDownloadActivity page, int index) {
        return ((DownloadItemTag) cell(page, index).getTag()).getState();
    }

    /** The page's cell of the item at the index (its rows in order), or null. */
    private static View cell(ExtraDownloadActivity page, int index) {
        android.view.ViewGroup list = page.findViewById(R.id.extra_download_items);
        for (int r = 0; r < list.getChildCount(); r++) {
            android.view.ViewGroup row = (android.view.ViewGroup) list.getChildAt(r);
            if (index < row.getChildCount()) {
                return row.getChildAt(index);
            }
            index -= row.getChildCount();
        }
        return null;
    }
}
