/*
 * Lists every message class that may be sent and works out their type names once, when the
 * interface is first set up.
 */
package app.socket.msg;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;
import com.pf.common.json.TypeMarker;

import app.socket.msg.envelope.WrappedMessage;

import java.util.Set;

@TypeMarker
public interface MessageType {
    /**
     * Each entry must declare a static String TYPE. If one doesn't, getType throws while
     * messageTypes is being built.
     */
    Set<Class<? extends MessageType>> messageClasses = ImmutableSet.<Class<? extends MessageType>>of(
            SystemMessage.class,
            HostMessage.class,
            ChatMessage.class,
            BulletMessage.class,
            GiftMessage.class,
            HeartMessage.class,
            CaptionMessage.class,
            WrappedMessage.DataWrappedMessage.class
    );
    /**
     * There are eight classes but only seven names, because ChatMessage and DataWrappedMessage
     * both use "message". The set therefore can't tell those two apart.
     */
    Set<String> messageTypes = FluentIterable.from(messageClasses).transform(new Function<Class<? extends MessageType>, String>() {
        @Override
        public String apply(Class<? extends MessageType> messageClass) {
            return MessageSerializer.getType(messageClass);
        }
    }).toSet();
}
