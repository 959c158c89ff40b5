package rashi.face.beauty.makeup.camera.onetapmakeover.pages.moreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torletro.contentserver.ContentServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup.MakeupItemMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.types.CategoryType;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.CacheProviders;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupItemTreeManager;

/** The extras page's "download all": every look of the category is downloaded and stored. */
@RunWith(RobolectricTestRunner.class)
public class ExtrasCategoryDownloadHelperTest {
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

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void theCategorysLookIsDownloadedAndStored() throws Exception {
        File root = folder.getRoot();
        write(root, "status.json", "{\"status\":\"OK\",\"lastModified\":1,\"mk_status\":{\"lastModified\":1},"
                + "\"mk_category_status\":{\"lastModified\":\"1\",\"categoryList\":[],\"category\":[]}}");
        write(root, "makeupTree.json", "{\"status\":\"OK\",\"makeupItemTree\":[{\"categoryId\":\"1\",\"lastModified\":\"1\","
                + "\"internalName\":\"looks\",\"subCategoryList\":[],\"makeupItems\":[{\"mkId\":101,\"guid\":\"look_rose\",\"lastModified\":1}]}]}");
        server = new ContentServer(0, root).start();
        QuickLaunchPreferenceHelper.setPreviousServer(server.getDomain());
        String look = "{\"id\":101,\"guid\":\"look_rose\",\"name\":\"Rose\",\"downloadurl\":\"" + server.getDomain() + "/look_rose.zip\"}";
        write(root, "makeupIds.json", "{\"status\":\"OK\",\"totalCount\":1,\"itemList\":[" + look + "]}");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(root, "look_rose.zip")))) {
            zip.putNextEntry(new ZipEntry("makeup_template.xml"));
            zip.write(("<makeup version=\"3.0\"><preset guid=\"look_rose\" supported_mode=\"all\"><name><def>Rose</def>"
                    + "<enu>Rose</enu></name></preset></makeup>").getBytes(StandardCharsets.UTF_8));
        }

        BaseFragmentActivity activity = Robolectric.buildActivity(BaseFragmentActivity.class).setup().get();
        List<String> done = new ArrayList<>();
        new ExtrasCategoryDownloadHelper(activity, CategoryType.LOOKS, new DownloadItemUtility.DownloadCallback() {
            @Override
            public void onDownloadProgress(MakeupItemMetadata meta, double progress) {
            }

            @Override
            public void onDownloadComplete(MakeupItemMetadata metadata) {
                done.add(metadata.getGuid());
            }

            @Override
            public void onDownloadFailed(MakeupItemMetadata metadata, Throwable throwable) {
                done.add(String.valueOf(throwable));
            }
        }).startDownload();
        for (int i = 0; i < 500 && done.isEmpty(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();

        // The toast counts the looks that became available, and the look's template is stored.
        assertEquals(Collections.singletonList("look_rose"), done);
        assertEquals("LOOKS: 1/1", ShadowToast.getTextOfLatestToast());
        File template = new File(DownloadFolderHelper.getMakeupFolder(new MakeupItemMetadata(new JSONObject(look))), "makeup_template.xml");
        assertTrue(template.isFile());
    }

    private static void write(File root, String name, String text) throws Exception {
        Files.write(new File(root, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
