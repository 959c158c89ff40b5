/*
 * Gives each user-originated message final userId, name and avname fields, which are set once in
 * the constructor.
 */
package app.socket.msg;

abstract class UserMessage extends BaseMessage implements UserIdentified {
    public final String userId;
    public final String name;
    public final String avname;

    UserMessage(String userId, String name, String avname) {
        this.userId = userId;
        this.name = name;
        this.avname = avname;
    }

    /**
     * The method is final so that subclasses can't change which id identifies the sender.
     */
    public final String getUserId() {
        return userId;
    }
}
