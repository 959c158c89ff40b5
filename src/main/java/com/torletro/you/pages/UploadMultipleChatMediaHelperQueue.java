package com.torletro.you.pages;

import com.torletro.you.DatabaseManager;
import com.torletro.you.chat.ChatManager;
import com.torletro.you.database.MediaRecord;
import com.torletro.you.database.MessageObj;
import com.torletro.you.pages.photoimport.ImageItem;
import com.torletro.you.pages.photoimport.VideoItem;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Uploads the pictures and videos of the chat messages being sent, one at a time in the order
 * they were added; the next starts once the one before is done or has failed. The message's
 * uploadProgress and uploadFailed follow its upload. Once a picture is on the server, its message
 * names the stored media (its id and files), is stored so and goes out to the chat (chatId: its jid).
 */
public class UploadMultipleChatMediaHelperQueue {

    private static final UploadMultipleChatMediaHelperQueue INSTANCE = new UploadMultipleChatMediaHelperQueue();

    private final Deque<UploadMediaHelper> pending = new ArrayDeque<>();
    private UploadMediaHelper current;

    public static UploadMultipleChatMediaHelperQueue getInstance() {
        return INSTANCE;
    }

    /** Queues the picture of the message for the album of the chat (chatId). */
    public void addMedia(String albumId, ImageItem imageItem, MessageObj message, String chatId) {
        add(new UploadMediaHelper(albumId, imageItem, null, null, null, null, message, chatId), message, false);
    }

    /** Queues the video of the message for the album of the chat (chatId). */
    public void addMedia(String albumId, VideoItem videoItem, MessageObj message, String chatId) {
        add(new UploadMediaHelper(null, null, null, null, albumId, videoItem, message, chatId), message, true);
    }

    private void add(final UploadMediaHelper helper, final MessageObj message, final boolean isVideo) {
        helper.setCallback(new UploadMediaHelper.UploadListener() {
            @Override
            public void onStart(UploadMediaHelper h) {
                if (status(h) == UploadUtils.UploadResultType.STEP_1_FAIL) {
                    finished(h, message, false);
                }
            }

            @Override
            public void onStep2Complete(UploadMediaHelper h) {
                if (status(h) != UploadUtils.UploadResultType.STEP_2_SUCCESS) {
                    finished(h, message, false);
                } else if (!isVideo && message != null && h.getPhotoMediaObj() != null) {
                    sendUploaded(h.getPhotoMediaObj(), message, h.getChatId());
                }
            }

            @Override
            public void onStep3Complete(UploadMediaHelper h) {
                finished(h, message, status(h) == UploadUtils.UploadResultType.STEP_3_SUCCESS);
            }

            @Override
            public void onProgress(UploadMediaHelper h) {
                if (message != null) {
                    message.uploadProgress = h.getTotalProgress();
                }
            }

            private UploadUtils.UploadResultType status(UploadMediaHelper h) {
                return isVideo ? h.getVideoStatus() : h.getPhotoStatus();
            }
        });
        synchronized (this) {
            pending.add(helper);
        }
        startNext();
    }

    private static void sendUploaded(MediaRecord media, MessageObj message, String jid) {
        try {
            JSONObject content = new JSONObject(message.getContent())
                    .put("mediaId", String.valueOf(media.getMediaId()))
                    .put("thumbnail", media.getThumbnail().downloadUrl)
                    .put("original", media.getOriginal().downloadUrl);
            MessageObj sent = new MessageObj(message.getMessageId(), message.getChatId(), message.getSenderId(),
                    message.getMessageType(), content.toString(), message.getCreateTime());
            DatabaseManager.getMessageDao().insert(sent);
            ChatManager.getInstance().sendMessage(jid, sent, true);
        } catch (JSONException e) {
            message.uploadFailed = true;
        }
    }

    private void finished(UploadMediaHelper helper, MessageObj message, boolean success) {
        if (message != null && !success) {
            message.uploadFailed = true;
        }
        synchronized (this) {
            if (helper != current) {
                return;
            }
            current = null;
        }
        startNext();
    }

    private void startNext() {
        UploadMediaHelper next;
        synchronized (this) {
            if (current != null || pending.isEmpty()) {
                return;
            }
            next = current = pending.poll();
        }
        next.startUpload();
    }
}
