/*
 * Marks message types that carry a sender, and the type has no members of its own.
 */
package app.socket.msg;

public interface UserIdentified extends MessageType {
}
