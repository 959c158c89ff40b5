package app.daltarex.pages.live.message;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import app.socket.msg.ChatMessage;
import daltarex.DaltaRex;
import ycl.daltarex.model.Live;
import ycl.daltarex.model.network.NetworkLive;
import ycl.daltarex.server.LiveShowServer;

@RunWith(RobolectricTestRunner.class)
public class LivePollingMessengerTest {

    private LiveShowServer server;

    @Before
    public void start() throws Exception {
        server = new LiveShowServer();
        DaltaRex.setUserToken(server.getInitUrl());
    }

    @After
    public void stop() {
        server.stop();
        DaltaRex.setUserToken(null);
    }

    @Test
    public void aChatPostedAfterJoiningIsPolledAndDispatched() throws Exception {
        Live.JoinLiveResponse joined = NetworkLive.joinLive("", 42L).get(10, TimeUnit.SECONDS);
        LivePollingMessenger messenger = new LivePollingMessenger(42L, joined);
        List<String> chats = new CopyOnWriteArrayList<>();
        messenger.subscribe(ChatMessage.class, (bus, m) -> chats.add(m.name + ": " + m.text), Runnable::run);
        try {
            server.publish(42L, "message", new ChatMessage("7", "Ann", "hi"));
            for (int i = 0; i < 100 && chats.isEmpty(); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            }
            assertEquals(List.of("Ann: hi"), chats);
        } finally {
            messenger.close();
        }
    }
}
