/*
 * Parses a JSON pack into a ParsedMessage and checks that dispatching it sends each chat and heart
 * message to the listeners registered for that class, in the order the pack lists them. A
 * truncated pack must throw InvalidObjectException, and subscribing to DataMessage must throw
 * IllegalArgumentException.
 */
package ycl.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import app.socket.msg.ChatMessage;
import app.socket.msg.HeartMessage;
import app.socket.msg.ParsedMessage;
import app.socket.msg.envelope.DataMessage;

@RunWith(RobolectricTestRunner.class)
public class MessageBusTest {

    /**
     * This executor runs each listener on the dispatching thread, so the lists are already filled
     * when dispatchMessages returns.
     */
    private static final Executor NOW = Runnable::run;

    @Test
    public void aPackIsParsedAndEachMessageGoesToTheListenersOfItsType() throws Exception {
        MessageBus bus = new MessageBus() {
        };
        List<String> chats = new ArrayList<>();
        List<String> hearts = new ArrayList<>();
        bus.subscribe(ChatMessage.class, (b, m) -> chats.add(m.name + ": " + m.text), NOW);
        bus.subscribe(HeartMessage.class, (b, m) -> hearts.add(m.getUserId()), NOW);

        // The pack holds one chat, two hearts for users "7" and "8", and a videoTime of 12.
        ParsedMessage pack = ParsedMessage.parse("{\"message\":[{\"userId\":\"7\",\"name\":\"Ann\",\"text\":\"hi\"}],"
                + "\"heart\":[{\"userId\":\"7\"},{\"userId\":\"8\"}],\"videoTime\":12}");
        assertEquals(Integer.valueOf(12), pack.videoTime);
        bus.dispatchMessages(pack);

        assertEquals(List.of("Ann: hi"), chats);
        assertEquals(List.of("7", "8"), hearts);
    }

    @Test
    public void badPacksAndUnregisteredTypesAreRefused() {
        try {
            // The JSON ends straight after the key, so parsing cannot complete.
            ParsedMessage.parse("{\"heart\":");
            fail();
        } catch (InvalidObjectException expected) {
        }
        try {
            new MessageBus() {
            }.subscribe(DataMessage.class, (b, m) -> {
            }, NOW);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
