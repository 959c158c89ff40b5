package com.torletro.you.chat;

import com.torletro.you.DatabaseManager;
import com.torletro.you.UserSession;
import com.torletro.you.database.MessageObj;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Makes the chat messages the user sends: their content (a JSON object of named values, as
 * MessageObj.getContentValue reads it) and the message itself.
 */
public final class ChatMessageUtils {

    private ChatMessageUtils() {
    }

    /** The content of a shared post: the post as the share screen encoded it. */
    public static String generatePostContent(String post) {
        return content("post", post);
    }

    /**
     * The content of a video: the file (videoPath) or the server's copy (mediaId), its length,
     * cover picture, id, name, size in pixels and in bytes. Null values are left out.
     */
    public static String generateVideoContent(String videoPath, String mediaId, String duration, String videoThumbPath,
            String videoId, String displayName, String width, String height, String size) {
        return content("videoPath", videoPath, "mediaId", mediaId, "duration", duration, "videoThumbPath", videoThumbPath,
                "videoId", videoId, "displayName", displayName, "width", width, "height", height, "size", size);
    }

    /**
     * The content of a picture: the file (imagePath, read back as "imageItem") and its id, or the
     * server's copy (mediaId). Null values are left out.
     */
    public static String generateShareMediaContent(String imagePath, String imageId, String mediaId) {
        return content("imageItem", imagePath, "imageId", imageId, "mediaId", mediaId);
    }

    /** The content of a sticker: its id, its pack's and where its picture is. */
    public static String generateStickerContent(long stickerId, long packId, String url) {
        return content("stickerId", String.valueOf(stickerId), "packId", String.valueOf(packId), "url", url);
    }

    /** A new message of the user to the chat, made now under a new id. */
    public static MessageObj generateMessage(String chatId, MessageObj.MessageType type, String content) {
        return new MessageObj(UUID.randomUUID().toString(), chatId, UserSession.getInstance().getJid(), type, content, new Date());
    }

    /** Whether the message carries a picture or a video (which is uploaded before it is sent). */
    public static boolean isMediaMessage(MessageObj message) {
        return message != null && (message.getMessageType() == MessageObj.MessageType.Photo
                || message.getMessageType() == MessageObj.MessageType.Video);
    }

    /**
     * The latest stored message of the message's chat (the chat of that type and jid); the message
     * itself when the chat has none stored.
     */
    public static MessageObj getLatestMessage(String groupType, String jid, MessageObj message) {
        List<MessageObj> messages = DatabaseManager.getMessageDao().getMessages(message.getChatId());
        return messages.isEmpty() ? message : messages.get(messages.size() - 1);
    }

    private static String content(String... namesAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
                json.put(namesAndValues[i], namesAndValues[i + 1]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
