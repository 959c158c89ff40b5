package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import rashi.face.beauty.makeup.camera.onetapmakeover.StandIns;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.moreview.DownloadGridItem;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.moreview.DownloadItemTag;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.dau.PromotionNotification;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.CacheProviders;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupItemTreeManager;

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
        server = StandIns.content(folder.getRoot());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The promotion notification's looks link opens the category's page; a look whose file the server
     * does not have fails, and its detail, open meanwhile, turns to a retry; "Download all" downloads
     * the category's looks (the toast counts those that became available); a look downloaded there is
     * used on a photo (the detail's Use, then its photo choice): the editor opens with the look on.
     * (One test: the promotions are shown once an install, and the app keeps their turn in static state.)
     */
    @Test
    public void aLookDownloadedFromItsCategoryPageIsUsedInTheEditor() throws Exception {
        addLook(7420059, "natural_looks", 101, "look_rose", "Rose");
        server.addMakeupItem(7420059, "natural_looks", "{\"id\":102,\"guid\":\"look_gone\",\"name\":\"Gone\",\"downloadurl\":\""
                + server.getDomain() + "/look_gone.zip\"}");
        DevicePhotos.openEditor().finish();
        ExtraDownloadActivity page = open();
        Button button = page.findViewById(R.id.extraLargeThumbDownloadBtn);

        download(page, 1);
        cell(page, 1).performClick();
        DevicePhotos.waitFor(() -> page.getString(R.string.more_retry).contentEquals(button.getText()));
        assertEquals(page.getString(R.string.more_retry), button.getText().toString());
        page.findViewById(R.id.extra_download_all).performClick();
        DevicePhotos.waitFor(() -> state(page, 0) == DownloadGridItem.DownloadState.Downloaded);
        assertEquals(DownloadGridItem.DownloadState.Downloaded, state(page, 0));
        DevicePhotos.waitFor(() -> "NATURAL_LOOKS: 1/2".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("NATURAL_LOOKS: 1/2", ShadowToast.getTextOfLatestToast());
        cell(page, 0).performClick();
        DevicePhotos.waitFor(() -> page.getString(R.string.common_Use).contentEquals(button.getText()));
        button.performClick();
        if (page.findViewById(R.id.useTemplateMenu).isShown()) {
            page.findViewById(R.id.selectPhotoBtn).performClick();
        }

        EditViewActivity editor = Robolectric.buildActivity(EditViewActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        TextView title = editor.findViewById(R.id.seekbarTitleText);
        DevicePhotos.waitFor(() -> title.getText().length() > 0);
        assertEquals("Rose", title.getText().toString());
    }

    /** A category link of a type this app does not know closes its page instead of failing. */
    @Test
    public void aLinkOfAnUnknownCategoryTypeClosesThePage() {
        ExtraDownloadActivity page = Robolectric.buildActivity(ExtraDownloadActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("ymk://extra/SPARKLES?categoryId=7420059"))).setup().get();
        assertTrue(page.isFinishing());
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

    /** The page that the promotion notification's looks link opens (the launcher left before), once it lists the category's items. */
    private static ExtraDownloadActivity open() throws Exception {
        Robolectric.buildActivity(LauncherActivity.class, RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())).setup().pause().stop();
        Intent tap = PromotionNotification.tap("ymk://extra/NATURAL_LOOKS?categoryId=7420059");
        assertNotNull(tap);
        DeepLinkActivity linkScreen = Robolectric.buildActivity(DeepLinkActivity.class, tap).setup().get();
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
