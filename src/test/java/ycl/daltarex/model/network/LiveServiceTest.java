package ycl.daltarex.model.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.pf.common.utility.PromisedTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.socket.msg.ChatMessage;
import app.socket.msg.ParsedMessage;
import daltarex.DaltaRex;
import ycl.daltarex.model.Message;
import ycl.daltarex.model.network.downloader.task.FileDownloadTask;
import ycl.daltarex.server.LiveShowServer;

@RunWith(RobolectricTestRunner.class)
public class LiveServiceTest {

    private LiveShowServer server;

    @Before
    public void start() throws Exception {
        server = new LiveShowServer();
    }

    @After
    public void stop() {
        server.stop();
        DaltaRex.setUserToken(null);
    }

    @Test
    public void aChatMessageSentToTheRoomComesBackInItsMessagePack() throws Exception {
        DaltaRex.setUserToken(server.getInitUrl());

        Message.BaseResponse sent = NetworkMessage.sendMessage(7L, 42L, "message", new ChatMessage("7", "Ann", "hi"))
                .get(10, TimeUnit.SECONDS);
        assertEquals("OK", sent._status);

        File file = File.createTempFile("pack", "me");
        String url = NetworkManager.keys.domain.write + "/msg/42/me/0";
        File pack = NetworkManager.INSTANCE.download(new FileDownloadTask(URI.create(url), file, 5000, 5000))
                .get(10, TimeUnit.SECONDS);
        List<ChatMessage> chats = ParsedMessage.parse(new String(Files.readAllBytes(pack.toPath()), StandardCharsets.UTF_8))
                .messagesOf(ChatMessage.class);
        assertEquals(1, chats.size());
        assertEquals("Ann", chats.get(0).name);
        assertEquals("hi", chats.get(0).text);
    }

    @Test
    public void withoutAnInitUrlCallsFailAsNotInitialized() throws Exception {
        DaltaRex.setUserToken(null);
        NetworkManager.keys = null;
        try {
            GiftNetwork.sendGift("token", 1, 42, 1).get(10, TimeUnit.SECONDS);
            fail();
        } catch (PromisedTask.TaskError e) {
            assertEquals(-3, e.errorCode);
        }
        assertNull(NetworkManager.keys);
    }
}
