package com.torletro.you.activity.chatdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.torletro.you.ChatListHandler;
import com.torletro.you.DatabaseManager;
import com.torletro.you.UserSession;
import com.torletro.you.database.Group;
import com.torletro.you.friends.FriendsManager;
import com.torletro.you.server.ChatWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ChatroomCreatorTest {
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

    private static void await(AtomicReference<?> value) throws InterruptedException {
        for (int i = 0; i < 2000 && value.get() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    @Test
    public void chatIsMadeWithItsPictureAndListedOnce() throws Exception {
        File picture = new File(Globals.getAppContext().getCacheDir(), "team.jpg");
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        List<Long> created = new ArrayList<>();
        ChatListHandler.registerListener((type, groupId) -> created.add(groupId));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        ChatroomCreator creator = new ChatroomCreator(activity, new FriendsManager(1), new ArrayList<>(Arrays.asList(5L, 6L, 5L)));
        creator.setMessage("Team");
        creator.setImagePath(picture.getPath());
        AtomicReference<Object> outcome = new AtomicReference<>();
        creator.setListener(new ChatroomCreator.CreateListener() {
            @Override
            public void onSuccess(Group newGroup) {
                outcome.set(newGroup);
            }

            @Override
            public void onError(String error) {
                outcome.set("error " + error);
            }
        });
        creator.send();
        await(outcome);

        Group group = (Group) outcome.get();
        assertEquals("Circle", group.groupType);
        assertEquals("Team", group.displayName);
        assertEquals(3, group.memberCount);
        assertEquals(Arrays.asList(group.groupId), created);
        assertNotNull("the picture went to the chat's own album", server.getFile(1000, "big"));
        assertTrue(DatabaseManager.getMediaDao().getMedia(1000).getAlbumId().equals(group.chatId));
    }

    @Test
    public void tooManyMembersIsAnErrorWithoutAsking() {
        List<Long> members = new ArrayList<>();
        for (long id = 1; id <= 51; id++) {
            members.add(id);
        }
        List<String> errors = new ArrayList<>();
        ChatroomCreator creator = new ChatroomCreator(Globals.getAppContext(), new FriendsManager(1), members);
        creator.setListener(new ChatroomCreator.CreateListener() {
            @Override
            public void onSuccess(Group newGroup) {
            }

            @Override
            public void onError(String error) {
                errors.add(error);
            }
        });
        creator.send();
        assertEquals(Arrays.asList("Too many participants"), errors);
    }
}
