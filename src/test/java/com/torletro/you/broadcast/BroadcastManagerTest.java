package com.torletro.you.broadcast;

import static org.junit.Assert.assertEquals;

import com.torletro.you.DatabaseManager;
import com.torletro.you.UserSession;
import com.torletro.you.database.Group;
import com.torletro.you.database.MessageObj;
import com.torletro.you.friends.FriendsManager;
import com.torletro.you.server.ChatWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class BroadcastManagerTest {
    private final ChatWebServer server = new ChatWebServer();

    @Before
    public void startServer() throws Exception {
        FriendsManager.setDomainUrl(server.start(0));
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        FriendsManager.setDomainUrl(null);
        DatabaseManager.release(RuntimeEnvironment.getApplication());
    }

    @Test
    public void newBroadcastsArriveInTheOfficialChat() throws Exception {
        server.addBroadcast("Welcome");
        server.addBroadcast("New looks <today>");
        AtomicBoolean changed = new AtomicBoolean();
        BroadcastManager.Listener listener = new BroadcastManager.Listener() {
            @Override
            public void onBroadcastChanged() {
                changed.set(true);
            }

            @Override
            public void onGroupChanged(Group group) {
            }
        };
        BroadcastManager.getInstance().addListener(listener);
        BroadcastManager.getInstance().initManager();
        for (int i = 0; i < 500 && !changed.get(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        BroadcastManager.getInstance().removeListener(listener);

        Group official = DatabaseManager.getGroupDao().getOfficialGroup();
        assertEquals("Official", official.displayName);
        List<String> texts = new ArrayList<>();
        for (MessageObj message : DatabaseManager.getMessageDao().getMessages(String.valueOf(official.groupId))) {
            texts.add(message.getContent());
        }
        assertEquals(2, texts.size());
        assertEquals("New looks <today>", texts.get(1));
        assertEquals("2", UserSession.getInstance().getCursor());
    }
}
