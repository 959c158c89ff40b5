/*
 * Holds the shared Gson instance and the reflective lookup of each message class's static TYPE
 * name. It also checks that a class is in the registry in MessageType. Gson leaves static fields
 * out of the JSON, so TYPE never shows up in a message's fields.
 */
package app.socket.msg;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pf.common.utility.Exceptions;

public final class MessageSerializer {
    public static final Gson gson = new GsonBuilder().create();

    // Reads the static TYPE constant declared by each message class
    public static String getType(Class<? extends MessageType> messageClass) {
        try {
            // getDeclaredField does not look at superclasses. Each concrete class must therefore
            // declare its own TYPE, and a class such as UserMessage, which has none, throws here.
            return (String) messageClass.getDeclaredField("TYPE").get(null);
        } catch (Throwable e) {
            throw Exceptions.propagate(e);
        }
    }

    /**
     * This checks against the registry, not against whether TYPE exists. So DataMessage is
     * rejected even though it declares TYPE "message".
     */
    public static void validateType(Class<? extends MessageType> messageClass) {
        if (!MessageType.messageClasses.contains(messageClass)) {
            throw new IllegalArgumentException(messageClass + " is invalid message type. Must be one of " + MessageType.messageClasses);
        }
    }
}
