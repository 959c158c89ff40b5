package com.torletro.you.pages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torletro.you.DatabaseManager;
import com.torletro.you.UserSession;
import com.torletro.you.database.MediaRecord;
import com.torletro.you.friends.FriendsManager;
import com.torletro.you.pages.photoimport.ImageItem;
import com.torletro.you.server.ChatWebServer;
import com.pf.common.glide.GlideUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class UploadMediaHelperTest {
    private final ChatWebServer server = new ChatWebServer();

    @Before
    public void startServer() throws Exception {
        FriendsManager.setDomainUrl(server.start(0));
        UserSession.getInstance().setUserId("token-1");
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        FriendsManager.setDomainUrl(null);
        DatabaseManager.release(Globals.getAppContext());
    }

    /** A picture without a message (a group avatar): both sizes go up, then the record is stored. */
    @Test
    public void photoIsUploadedInBothSizesCompletedAndStored() throws Exception {
        File picture = new File(Globals.getAppContext().getCacheDir(), "avatar.jpg");
        ImageIO.write(new BufferedImage(2000, 1000, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        ImageItem item = new ImageItem("", 7, "", picture.getPath(), "avatar.jpg", 0, -1, "image/jpeg");

        UploadMediaHelper helper = new UploadMediaHelper("album-1", item);
        CountDownLatch finished = new CountDownLatch(1);
        helper.setCallback(new UploadMediaHelper.UploadListener() {
            @Override
            public void onStart(UploadMediaHelper h) {
                if (h.getPhotoStatus() != UploadUtils.UploadResultType.STEP_1_SUCCESS) {
                    finished.countDown();
                }
            }

            @Override
            public void onStep2Complete(UploadMediaHelper h) {
            }

            @Override
            public void onStep3Complete(UploadMediaHelper h) {
                if (h.getPhotoStatus() != UploadUtils.UploadResultType.STEP_1_SUCCESS) {
                    finished.countDown();
                }
            }

            @Override
            public void onProgress(UploadMediaHelper h) {
            }
        });
        helper.startUpload();

        assertTrue("upload ended", finished.await(20, TimeUnit.SECONDS));
        assertEquals(UploadUtils.UploadResultType.STEP_3_SUCCESS, helper.getPhotoStatus());
        MediaRecord record = helper.getPhotoMediaObj();
        MediaRecord stored = DatabaseManager.getMediaDao().getMedia(record.getMediaId());
        assertEquals("album-1", stored.getAlbumId());
        assertEquals(picture.getPath(), stored.getOriginal().localPath);
        byte[] big = server.getFile(record.getMediaId(), "big");
        byte[] small = server.getFile(record.getMediaId(), "small");
        assertTrue(big.length > 0 && small.length > 0);
        assertArrayEquals("the big picture is cached under its download URL", big, Files.readAllBytes(
                GlideUtils.getCacheFile(Globals.getAppContext(), stored.getOriginal().downloadUrl).toPath()));
        assertFalse("the big file sent is removed once stored", new File(
                Globals.getAppContext().getFilesDir(), "u_media/7_big.jpg").exists());
        assertArrayEquals(Files.readAllBytes(new File(Globals.getAppContext().getFilesDir(), "u_media/7_small.jpg").toPath()), small);
    }
}
