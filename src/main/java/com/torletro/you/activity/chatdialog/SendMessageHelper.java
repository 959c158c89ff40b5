/*
 * Collects outgoing chat messages (text, post, photo and video) in a pending list, or records
 * target groups and existing messages to forward, and then send() processes one of the two batches
 * off the main thread. For new messages, SendMessagesTask inserts each message that is not blocked
 * into the message database in the background. On the main thread it then splits the items into
 * failed, media and plain messages: plain ones go to ChatManager, media ones go to the upload
 * queue, and the listener is told the result. Forwarding runs one ForwardMessageCopyTask per
 * target group, which asks the server to copy photo and video media into that group's album,
 * copies the local files and records, builds new messages and hands them to ChatManager. When a
 * wait context has been set, a WaitAckThread is started for the target groups and message ids. The
 * pending and forward lists are only ever appended to, so items queued earlier are processed again
 * by a later send() on the same instance.
 */
package com.torletro.you.activity.chatdialog;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.torletro.you.DatabaseManager;
import com.torletro.you.UserSession;
import com.torletro.you.chat.ChatManager;
import com.torletro.you.chat.ChatMessageUtils;
import com.torletro.you.chat.WaitAckThread;
import com.torletro.you.database.Group;
import com.torletro.you.database.MediaRecord;
import com.torletro.you.database.MessageObj;
import com.torletro.you.friends.Friend;
import com.torletro.you.friends.FriendsManager;
import com.torletro.you.friends.RequestParam;
import com.torletro.you.pages.UploadMultipleChatMediaHelperQueue;
import com.torletro.you.pages.UploadUtils;
import com.torletro.you.pages.photoimport.ImageItem;
import com.torletro.you.pages.photoimport.VideoItem;
import com.torletro.you.utility.StringUtils2;
import com.pf.common.PfCommon;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to process send message actions.
 */
public class SendMessageHelper implements Serializable {
    private static final String TAG = "SendMessageHelper";

    /**
     * The default is the shared AsyncTask pool. setExecutor changes the executor used by
     * SendMessagesTask and saveOutgoingMessages, but ForwardMessageCopyTask is started with
     * execute() and does not use this field.
     */
    private Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
    /**
     * Pending new messages. While this list is not empty, send(), getTargetGroups and
     * getMessageIds take the new-message path and ignore the forward lists entirely.
     */
    private List<SendMessageItem> sendMessageObjList = new ArrayList<SendMessageItem>();

    /**
     * Used only when sendMessageObjList is empty; every message in forwardMessageObjList is copied
     * into every group listed here.
     */
    private List<Group> forwardGroupList = new ArrayList<>();
    private List<MessageObj> forwardMessageObjList = new ArrayList<>();
    private boolean mShowCompleteToast = false;
    /**
     * Static, so its value is shared by all instances. It is sent as the string value of the
     * includeComments, includeDescription and includeMediaNotes parameters and is passed to
     * MediaRecord.copy.
     */
    private static boolean includeCopyDetails = false;

    public enum ErrorType {
        USER_BLOCKED,
        NONE,
    }

    /**
     * Pairs a message with its target group. The background task sets errorType to USER_BLOCKED,
     * and dispatchSendResults reads it on the main thread to sort the item.
     */
    public class SendMessageItem {
        public Group group;
        public MessageObj messageObj;
        public ErrorType errorType = ErrorType.NONE;

        public SendMessageItem(Group group, MessageObj messageObj) {
            this.group = group;
            this.messageObj = messageObj;
        }
    }

    /**
     * On the new-message path these callbacks are invoked from onPostExecute, so they run on the
     * main thread. The forward path never calls them.
     */
    public interface OnSendMessageListener {
        void onSendFailed(List<SendMessageItem> sendMessageItems);
        void onSendSucceeded(List<SendMessageItem> sendMessageItems);
        // Called after the wait ack task (if enabled) and the sending of the messages have been started.
        void onSendComplete(List<SendMessageItem> sendMessageItems);
    }
    private OnSendMessageListener mOnSendMessageListener;
    /**
     * Set to true by setWaitActContext or setShareWaitContext. It is read only when results are
     * dispatched, so it must be set before send().
     */
    private boolean mEnableWaitAckTask = false;
    private boolean mIsShareVideo = false;
    private boolean mIsSharePhoto = false;
    private boolean mIsSharePost = false;
    private Context mContextForWaitActService;

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    /**
     * Only queues the message; nothing goes out until send() is called.
     */
    public void sendTextMessage(Group group, String text) {
        addMessage(group, MessageObj.MessageType.Text, text);
    }

    /**
     * The encoded post is wrapped into post content before it is queued as a BCPost message.
     */
    public void sendBCPostMessage(Group group, String encode) {
        String postData = ChatMessageUtils.generatePostContent(encode);
        addMessage(group, MessageObj.MessageType.BCPost, postData);
    }

    public void sendVideos(Group group, List<VideoItem> videoItems) {
        for (VideoItem videoItem : videoItems) {
            sendVideo2(group, videoItem);
        }
    }

    /**
     * A null item or a missing video file is skipped without notice. Any exception is caught and
     * printed, so one bad item does not stop the loop in sendVideos.
     */
    private void sendVideo2(Group group, VideoItem videoItem) {
        try {
            if (videoItem == null) {
                return;
            }

            UploadUtils.log("Upload Performance", "0.1 sendVideo(videoPath); ==== start");
            String videoPath = videoItem.getVideoPath();
            File videoFile = new File(videoPath);
            if (videoFile.exists()) {
                UploadUtils.log("Upload Performance", "0.1. generateVideoContent();");

                // Numbers are turned into strings here (a duration of 5000 becomes "5000"), and
                // uploadVideoMessage later parses them back with Long.valueOf and Integer.valueOf.
                // Here the local path is passed and the second slot is null; the forward path does
                // the opposite and passes the copied media id.
                String content = ChatMessageUtils.generateVideoContent(videoPath, null, String.valueOf(videoItem.getDuration()), videoItem.getThumbnailPath(),
                        String.valueOf(videoItem.getVideoId()), videoItem.getDisplayName(),
                        String.valueOf(videoItem.getWidth()), String.valueOf(videoItem.getHeight()), String.valueOf(videoItem.getFileSize()));

                UploadUtils.log("Upload Performance", "0.1. generateMessage();");
                MessageObj messageObj = ChatMessageUtils.generateMessage(
                        String.valueOf(group.groupId),
                        MessageObj.MessageType.Video,
                        content);

                UploadUtils.log("Upload Performance", "0.1 sendVoice(messageObj);");
                sendMessageObjList.add(new SendMessageItem(group, messageObj));
            }
            UploadUtils.log("Upload Performance", "0.1 sendVoice(voicePath); ==== end");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendPhotos(Group group, final List<ImageItem> imageItems) {
        for (ImageItem imageItem : imageItems) {
            sendPhoto2(group, imageItem);
        }
    }

    /**
     * imageItem must not be null, because its path is read at once. A missing file only logs, and
     * nothing is queued.
     */
    public void sendPhoto2(Group group, ImageItem imageItem) {
        UploadUtils.log("Upload Performance", "0.1 sendPhoto(ImageItem); ==== start");
        String imagePath = imageItem.getPath();
        File imageFile = new File(imagePath);

        if (imageFile.exists()) {
            // An item that already has a message id is cloned through a JSON round trip and given
            // a fresh image id, so the new message does not share that id. If the round trip
            // throws, the original item is kept and its id is overwritten.
            if (imageItem.getMessageId() != null && !imageItem.getMessageId().isEmpty()) {
                // Work on a copy of the item with a newly generated id
                try {
                    imageItem = new ImageItem(new JSONObject(imageItem.toJson()));
                } catch (JSONException ex) {
                    Log.d(TAG, Log.getStackTraceString(ex));
                }
                imageItem.setImageId(StringUtils2.generateId());
            }
            String imageId = String.valueOf(imageItem.getImageId());

            UploadUtils.log("Upload Performance", "0.1 generateShareMediaContent();");
            // uploadPhotoMessage reads the local path and the image id back from this content
            // under the keys "imageItem" and "imageId". The third slot, the media id, receives
            // "-1" here; the forward path puts the copied media id there.
            String content = ChatMessageUtils.generateShareMediaContent(imagePath, imageId, "-1");

            UploadUtils.log("Upload Performance", "0.1 generateMessage();");
            MessageObj messageObj = ChatMessageUtils.generateMessage(
                    String.valueOf(group.groupId),
                    MessageObj.MessageType.Photo,
                    content);

            UploadUtils.log("Upload Performance", "0.1 sendPhoto(messageObj);");
            sendMessageObjList.add(new SendMessageItem(group, messageObj));
        } else {
            UploadUtils.log(TAG, "[sendPhoto] image is not exist");
        }
        UploadUtils.log("Upload Performance", "0.1 sendPhoto(ImageItem); ==== end");
    }

    /**
     * Appends to the lists, so repeated calls accumulate. Duplicates are kept, and a group listed
     * twice gets its own copy task each time.
     */
    public void setForwardMessages(List<Group> groups, List<MessageObj> msgs) {
        this.forwardGroupList.addAll(groups);
        this.forwardMessageObjList.addAll(msgs);
    }

    /**
     * Only this path stamps the creation time locally; the photo and video messages built in
     * sendPhoto2 and sendVideo2 do not call setCreateTime.
     */
    public void addMessage(Group group, MessageObj.MessageType type, String text) {
        MessageObj messageObj = ChatMessageUtils.generateMessage(
                String.valueOf(group.groupId),
                type,
                text);
        messageObj.setCreateTime(new Date());
        sendMessageObjList.add(new SendMessageItem(group, messageObj));
    }

    /**
     * Does nothing when both batches are empty. Forwarding needs both a group and a message, and
     * it runs only if there are no pending new messages. The per-group tasks all read the same
     * forwardMessageObjList.
     */
    public void send() {
        if (!sendMessageObjList.isEmpty()) {
            Log.d(TAG, "[send] start message.");
            new SendMessagesTask().executeOnExecutor(executor);
        } else if (!forwardGroupList.isEmpty() && !forwardMessageObjList.isEmpty()){
            Log.d(TAG, "[send] forward message.");
            for(Group group : forwardGroupList) {
                new ForwardMessageCopyTask(group).execute();
            }
        }
    }

    /**
     * Enables the wait-ack thread without share flags, so the result toast stays off unless
     * setShareWaitContext has set it.
     */
    public void setWaitActContext(Context context) {
        mContextForWaitActService = context;
        mEnableWaitAckTask = true;
    }

    /**
     * Like setWaitActContext, but it also turns on the result toast and records which kind of
     * content is being shared.
     */
    public void setShareWaitContext(Context context, boolean isShareVideo, boolean isSharePhoto, boolean isSharePost) {
        mContextForWaitActService = context;
        mEnableWaitAckTask = true;
        mShowCompleteToast = true;
        mIsSharePhoto = isSharePhoto;
        mIsShareVideo = isShareVideo;
        mIsSharePost = isSharePost;
    }

    /**
     * Called by each forward task with the ids of the copies made for its own group only.
     * startWaitAckTask still passes every forward target group, so with three groups there are
     * three threads, each given all three groups.
     */
    private void enqueueWaitAck(List<MessageObj> messageObjs) {
        ArrayList<String> messageIds = new ArrayList<>();
        for (MessageObj mo : messageObjs)
            messageIds.add(mo.getMessageId());
        startWaitAckTask(messageIds);

    }

    /**
     * The flag values are read at this moment, and the thread starts at once.
     */
    private void startWaitAckTask(ArrayList<String> messageIds) {
        WaitAckThread task = new WaitAckThread(getTargetGroups(), messageIds);
        task.setShowResultToast(mShowCompleteToast);
        task.setSharePhoto(mIsSharePhoto);
        task.setShareVideo(mIsShareVideo);
        task.setSharePost(mIsSharePost);
        task.start();
    }

    /**
     * The HashSet removes duplicate groups according to Group's equals/hashCode, and the order of
     * the result is not preserved. For example, three messages to group A and one to group B give
     * a list of A and B in unspecified order.
     */
    public ArrayList<Group> getTargetGroups() {
        Set<Group> targetGroups = new HashSet<Group>();
        if (!sendMessageObjList.isEmpty()) {
            for (SendMessageItem item : sendMessageObjList) {
                targetGroups.add(item.group);
            }
        } else {
            for (Group group : forwardGroupList) {
                targetGroups.add(group);
            }
        }

        return new ArrayList<Group>(targetGroups);
    }

    /**
     * Makes the same choice as getTargetGroups. In the forward case these are the ids of the
     * source messages, not of the copies that were created.
     */
    public ArrayList<String> getMessageIds() {
        ArrayList<String> messageIds = new ArrayList<String>();

        if (!sendMessageObjList.isEmpty()) {
            for (SendMessageItem item : sendMessageObjList) {
                messageIds.add(item.messageObj.getMessageId());
            }
        } else {
            for (MessageObj obj : forwardMessageObjList) {
                messageIds.add(obj.getMessageId());
            }
        }

        return messageIds;
    }

    public void sendSingleMessage(String groupId, MessageObj messageObj) {
        // This goes straight to ChatManager. It skips both the blocked-user check and the
        // database insert that send() performs.
        storeSingleMessage(groupId, messageObj);
    }

    /**
     * Hands each item to ChatManager.sendMessage in list order on the executor. isLast is true
     * only for the final item: three items give false, false, true. An empty list does nothing.
     */
    private void saveOutgoingMessages(final List<SendMessageItem> items) {
        new AsyncTask<Object, Void, Void>() {

            @Override
            protected Void doInBackground(Object... params) {
                for (int i = 0; i < items.size();i++) {
                    boolean isLast = (i == items.size() - 1) ? true : false;
                    SendMessageItem messageItem = items.get(i);
                    ChatManager.getInstance().sendMessage(messageItem.group.jid, messageItem.messageObj, isLast);
                }
                return null;
            }

        }.executeOnExecutor(executor);
    }

    /**
     * The caller chooses the group identifier; handleCopiedMessages passes the target group's jid.
     */
    private void storeMessageList(String groupId, List<MessageObj> msgObjs) {
        ChatManager.getInstance().sendMessages(groupId, msgObjs);
    }

    /**
     * Wraps a single message in a list so it can use the same ChatManager batch call as
     * forwarding.
     */
    private void storeSingleMessage(String groupId, MessageObj msgObj) {
        List<MessageObj> msgObjs = new ArrayList<MessageObj>();
        msgObjs.add(msgObj);
        ChatManager.getInstance().sendMessages(groupId, msgObjs);
    }

    /**
     * Only Photo and Video messages are queued for upload; items of any other type are ignored
     * here.
     */
    private void dispatchMediaUploads(List<SendMessageItem> items)  {
        for (SendMessageItem item : items) {
            if (item.messageObj.getMessageType() == MessageObj.MessageType.Photo) {
                uploadPhotoMessage(item.group, item.messageObj);
            } else if (item.messageObj.getMessageType() == MessageObj.MessageType.Video) {
                uploadVideoMessage(item.group, item.messageObj);
            }
        }
    }

    private void uploadPhotoMessage(Group group, MessageObj msgObj) {
        UploadUtils.log("Upload Performance", "0.2 sendPhoto(MessageObj); ==== start");
        if (msgObj == null) {
            // unexpected case
            return;
        }
        // Upload state is reset before the message is queued. A null path or a missing file
        // returns without queueing anything.
        msgObj.uploadFailed = false;
        msgObj.uploadProgress = 0;

        String imagePath = msgObj.getContentValue("imageItem");
        String imageId = msgObj.getContentValue("imageId");
        // check file to upload
        if (imagePath == null) {
            UploadUtils.log(TAG, "[sendPhoto] Can't get image path");
            return;
        }
        File upImageFile = new File(imagePath);
        if (!upImageFile.exists()) {
            UploadUtils.log(TAG, "[sendPhoto] Image file is not exist.");
            return;
        }

        // The image id must be numeric. Otherwise parseLong throws, and nothing in this call chain
        // catches the exception.
        long imageIdLong = Long.parseLong(imageId);
        // Only the id, path and file name come from the message; the other fields are filled with
        // empty strings, 0 and -1.
        ImageItem imageItem = new ImageItem("",
                imageIdLong,
                "",
                imagePath,
                upImageFile.getName(),
                0,
                -1,
                ""
                );

        String albumId = group.albumId;

        UploadUtils.log("Upload Performance", "0.2 sendPhoto(MessageObj); ==== UploadMultipleChatMediaHelperQueue.addMedia()");
        // The upload goes into the target group's album and is tied to the message and the group's
        // jid.
        UploadMultipleChatMediaHelperQueue.getInstance().addMedia(albumId, imageItem, msgObj, group.jid);
        UploadUtils.log("Upload Performance", "0.2 sendPhoto(MessageObj); ==== end");
    }

    private void uploadVideoMessage(Group group, MessageObj msgObj) {
        UploadUtils.log("Upload Performance", "0.2. sendVideo(MessageObj); ==== start");
        if (msgObj == null) {
            // unexpected case
            return;
        }
        // Every numeric field below must be present and numeric in the content written by
        // sendVideo2; a null or non-numeric value throws NumberFormatException.
        msgObj.uploadFailed = false;
        msgObj.uploadProgress = 0;

        String albumId = group.albumId;

        // Create video object from the message content
        String videoPath = msgObj.getContentValue("videoPath");
        long duration = Long.valueOf(msgObj.getContentValue("duration"));
        String videoThumbPath = msgObj.getContentValue("videoThumbPath");
        long videoId = Long.valueOf(msgObj.getContentValue("videoId"));
        String displayName = msgObj.getContentValue("displayName");

        int width = Integer.valueOf(msgObj.getContentValue("width"));
        int height = Integer.valueOf(msgObj.getContentValue("height"));
        VideoItem videoItem = new VideoItem("",
        		videoId,
                videoPath,
                videoThumbPath,
                displayName,
                duration,
                false,
                width,
                height);

        UploadUtils.log("Upload Performance", "0.2 sendVoice(MessageObj); ==== UploadMultipleChatMediaHelperQueue.addMedia()");
        UploadMultipleChatMediaHelperQueue.getInstance().addMedia(albumId, videoItem, msgObj, group.jid);
        UploadUtils.log("Upload Performance", "0.2. sendVoice(MessageObj); ==== end");
    }

    /**
     * Database work runs in doInBackground and result handling runs in onPostExecute on the main
     * thread. Both walk sendMessageObjList.
     */
    private class SendMessagesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            return saveMessagesInBackground(voids);
        }

        @Override
        protected void onPostExecute(Void v) {
            dispatchSendResults(v);
        }

        protected Void saveMessagesInBackground(Void... voids) {
            // The thread comes from a pool, so the name stays on that thread for later work run on
            // it.
            Thread.currentThread().setName("insert_messageObj");
            for (SendMessageItem item : sendMessageObjList) {
                Friend targetFriend = DatabaseManager.getFriendDao().getFriend(item.group.jid);
                // Don't send message to blocked user
                if ((targetFriend != null && targetFriend.isBlocked)
                        || "DECLINED".equals(item.group.status)) {
                    item.errorType = ErrorType.USER_BLOCKED;
                    continue;
                }
                DatabaseManager.getMessageDao().insert(item.messageObj);
            }

            return null;
        }

        /**
         * For example, an accepted text A, an accepted photo B and a blocked text C give sent [A],
         * upload [B] and failed [C]. onSendSucceeded and onSendComplete receive only the plain
         * messages, and notifySent fires before the asynchronous ChatManager calls have run.
         */
        protected void dispatchSendResults(Void v) {
            List<SendMessageItem> messageItemsFailed = new ArrayList<>();
            List<SendMessageItem> messageItemsSent = new ArrayList<>();
            List<SendMessageItem> messageItemsWaitSent = new ArrayList<>();

            // Items with an error go to the failed list. The rest are split into media for upload
            // and non-media for sending.
            for (int i = 0; i < sendMessageObjList.size(); i++) {
                SendMessageItem msgObjItem = sendMessageObjList.get(i);

                if (ErrorType.NONE != msgObjItem.errorType) {
                    messageItemsFailed.add(msgObjItem);
                } else if (ChatMessageUtils.isMediaMessage(msgObjItem.messageObj)) {
                    messageItemsWaitSent.add(msgObjItem);
                } else {
                    messageItemsSent.add(msgObjItem);
                }
            }

            // Start wait sent
            if (mEnableWaitAckTask) {
                // getMessageIds returns the ids of every queued item, including blocked ones.
                startWaitAckTask(getMessageIds());
            }

            // Notify
            notifySent(messageItemsSent);
            saveOutgoingMessages(messageItemsSent);
            dispatchMediaUploads(messageItemsWaitSent);
            notifyComplete(messageItemsSent);
            notifyFailed(messageItemsFailed);
        }
    }

    /**
     * Copies media and messages for a single target group. The network and database work runs in
     * doInBackground, and the hand-off to ChatManager runs on the main thread.
     */
    private class ForwardMessageCopyTask extends AsyncTask<Object, Void, ArrayList<MessageObj>> {
        private Group targetGroup;

        public ForwardMessageCopyTask(Group targetGroup) {
            this.targetGroup = targetGroup;
        }


        protected ArrayList<MessageObj> copyForwardMessagesInBackground(Object... params) {
            return copyMessagesForGroup(targetGroup);
        }

        @Override
        protected void onPostExecute(ArrayList<MessageObj> v) {
            handleCopiedMessages(v);
        }

        /**
         * The wait-ack thread is started before the copies are handed to ChatManager. A null or
         * empty result is only logged.
         */
        protected void handleCopiedMessages(ArrayList<MessageObj> sharedMessageObjs) {
            if (mEnableWaitAckTask) {
                enqueueWaitAck(sharedMessageObjs);
            }

            if (sharedMessageObjs != null && sharedMessageObjs.size() > 0) {
                storeMessageList(targetGroup.jid, sharedMessageObjs);
            } else {
                Log.d(TAG, "[onMultipleMessageShare] Null or zero copy message");
            }
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ArrayList<MessageObj> doInBackground(Object... params) {
            return copyForwardMessagesInBackground(params);
        }
    }

    /**
     * Returns null when there is no group or nothing to forward. Otherwise it returns the copies
     * that succeeded, possibly none. Media ids are gathered by type, each type gets one copyMedia
     * request, and then each message is rebuilt for the target group.
     */
    private ArrayList<MessageObj> copyMessagesForGroup(Group targetGroup) {
        ArrayList<MessageObj> sharedMessageObjs = new ArrayList<>();

        if (targetGroup == null) {
            return null;
        }

        if (forwardMessageObjList == null || forwardMessageObjList.size() == 0) {
            Log.d(TAG, "[multipleMessageCopy] get sharedMediaMsgIdList null or zero");
            return null;
        }

        List<Long> shareMediaIds = new ArrayList<Long>();
        List<MessageObj> shareMessages = new ArrayList<MessageObj>();
        List<Long> sharePhotoIds = new ArrayList<Long>();
        List<Long> shareVideoIds = new ArrayList<Long>();
        for (MessageObj messageObj : forwardMessageObjList) {
            if (messageObj.getMessageType() == MessageObj.MessageType.Photo) {
                // NumberUtils.toLong returns the default -1 for a null or non-numeric value, so
                // such messages add no id to the request but stay in shareMessages.
                Long oriImageId = NumberUtils.toLong(messageObj.getContentValue("mediaId"), -1);
                if (oriImageId != -1) {
                    sharePhotoIds.add(oriImageId);
                }
            } else if (messageObj.getMessageType() == MessageObj.MessageType.Video) {
                Long oriVideoId = NumberUtils.toLong(messageObj.getContentValue("mediaId"), -1);
                if (oriVideoId != -1) {
                    shareVideoIds.add(oriVideoId);
                }
            }
            shareMessages.add(messageObj);
        }

        FriendsManager friendsManager = new FriendsManager();
        JSONObject copyVideoMap = null;
        if (shareVideoIds.size() > 0) {
            List<RequestParam> params = new ArrayList<RequestParam>();
            params.add(new RequestParam("token", UserSession.getInstance().getToken()));
            // Each id is sent as a repeated "mediaId" parameter, so a single request copies all
            // videos into the target album.
            for (int i = 0; i < shareVideoIds.size(); i++) {
                params.add(new RequestParam("mediaId", String.valueOf(shareVideoIds.get(i))));
            }
            params.add(new RequestParam("albumId", targetGroup.albumId));
            params.add(new RequestParam("includeComments", String.valueOf(includeCopyDetails)));
            params.add(new RequestParam("includeDescription", String.valueOf(includeCopyDetails)));
            params.add(new RequestParam("includeMediaNotes", String.valueOf(includeCopyDetails)));
            Pair<String, String> result = friendsManager.sendRequest("media", "copyMedia", params);
            String responseCode = result.first;
            String jsonStr = result.second;
            // A code other than "200", or a body that does not parse, leaves the map null, and
            // every video message in the batch is then dropped below.
            if (responseCode != null && responseCode.equals("200")) {
                try {
                    copyVideoMap = new JSONObject(jsonStr);
                } catch (JSONException e) {
                    Log.d(TAG, "[media.copyMedia] parse error jsonStr=" + jsonStr);
                }
            }
        }
        JSONObject copyPhotoMap = null;
        if (sharePhotoIds.size() > 0) {
            List<RequestParam> params = new ArrayList<RequestParam>();
            params.add(new RequestParam("token", UserSession.getInstance().getToken()));
            for (int i = 0; i < sharePhotoIds.size(); i++) {
                params.add(new RequestParam("mediaId", String.valueOf(sharePhotoIds.get(i))));
            }
            params.add(new RequestParam("albumId", targetGroup.albumId));
            params.add(new RequestParam("includeComments", String.valueOf(includeCopyDetails)));
            params.add(new RequestParam("includeDescription", String.valueOf(includeCopyDetails)));
            params.add(new RequestParam("includeMediaNotes", String.valueOf(includeCopyDetails)));
            Pair<String, String> result = friendsManager.sendRequest("media", "copyMedia", params);
            String responseCode = result.first;
            String jsonStr = result.second;
            // Same rule for photos: without a parsed map, no photo message is copied.
            if (responseCode != null && responseCode.equals("200")) {
                try {
                    copyPhotoMap = new JSONObject(jsonStr);
                } catch (JSONException e) {
                    Log.d(TAG, "[media.copyMedia] parse error jsonStr=" + jsonStr);
                }
            }
        }

        for (MessageObj forwardMsg : shareMessages) {

            MessageObj.MessageType msgType = forwardMsg.getMessageType();
            try {
                MediaRecord shareMediaRecord = null;
                if (msgType == MessageObj.MessageType.Video && copyVideoMap != null) {
                    long oldVideoId = NumberUtils.toLong(forwardMsg.getContentValue("mediaId"), -1);
                    // The response is read as a map from the old id, as a string, to the new id.
                    // With {"101": 205}, a message with mediaId 101 becomes media 205. A missing
                    // key makes getLong throw, so the catch below skips only that message.
                    long newVideoId = copyVideoMap.getLong(String.valueOf(oldVideoId));
                    MediaRecord oldMediaRecord = DatabaseManager.getMediaDao().getMedia(oldVideoId);
                    shareMediaRecord = oldMediaRecord.copy(targetGroup.albumId, newVideoId, includeCopyDetails);
                    // The creation time comes from server time rather than the device clock.
                    shareMediaRecord.setCreateTime(new Date(FriendsManager.getServerTime()));
                } else if (msgType == MessageObj.MessageType.Photo && copyPhotoMap != null) {
                    long oldPhotoId = NumberUtils.toLong(forwardMsg.getContentValue("mediaId"), -1);
                    long newPhotoId = copyPhotoMap.getLong(String.valueOf(oldPhotoId));
                    MediaRecord oldMediaRecord = DatabaseManager.getMediaDao().getMedia(oldPhotoId);
                    shareMediaRecord = oldMediaRecord.copy(targetGroup.albumId, newPhotoId, includeCopyDetails);
                    shareMediaRecord.setCreateTime(new Date(FriendsManager.getServerTime()));
                }

                // Copy the local media file to the path of the copied media
                if (shareMediaRecord != null) {
                    String fromPath = shareMediaRecord.getOriginal().localPath;
                    if (fromPath != null && !fromPath.isEmpty()) {
                        File fromFile = new File(fromPath);
                        if (fromFile.exists()) {
                            String toPath = StringUtils2.getMediaFilePath(PfCommon.getContext(),
                                    String.valueOf(shareMediaRecord.getMediaId()));
                            File toFile = new File(toPath);
                            if (!toFile.exists()) {
                                try {
                                    FileUtils.copyFile(fromFile, toFile);
                                    shareMediaRecord.getOriginal().localPath = toPath;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    DatabaseManager.getMediaDao().insert(shareMediaRecord);
                }

                String shareContent = null;
                MessageObj.MessageType shareMsgType = MessageObj.MessageType.None;

                // Text, ReplyText and BCPost content is reused verbatim. Media content instead
                // points at the copied server media id, with no local path.
                if (msgType == MessageObj.MessageType.Text) {
                    shareContent = forwardMsg.getContent();
                    shareMsgType = MessageObj.MessageType.Text;
                } else if (msgType == MessageObj.MessageType.ReplyText) {
                    shareContent = forwardMsg.getContent();
                    shareMsgType = MessageObj.MessageType.ReplyText;
                } else if (msgType == MessageObj.MessageType.BCPost) {
                    shareContent = forwardMsg.getContent();
                    shareMsgType = MessageObj.MessageType.BCPost;
                } else if (msgType == MessageObj.MessageType.Video) {
                    if (shareMediaRecord != null) {
                        shareContent = ChatMessageUtils.generateVideoContent(null,
                                String.valueOf(shareMediaRecord.getMediaId()),
                                forwardMsg.getContentValue("duration"),
                                forwardMsg.getContentValue("videoThumbPath"),
                                null,
                                forwardMsg.getContentValue("displayName"),
                                null,
                                null,
                                null);
                        shareMsgType = MessageObj.MessageType.Video;
                    }
                } else { // photo
                    if (shareMediaRecord != null) {
                        shareContent = ChatMessageUtils.generateShareMediaContent(null, null, String.valueOf(shareMediaRecord.getMediaId()));
                        shareMsgType = MessageObj.MessageType.Photo;
                    }
                }

                // None means no copy could be made, so this message is left out of the result.
                if (shareMsgType == MessageObj.MessageType.None) {
                    continue;
                }
                MessageObj shareMessageObj = createCopiedMessage(targetGroup, shareMsgType, shareContent);
                if (shareMessageObj != null) {
                    sharedMessageObjs.add(shareMessageObj);
                }

            } catch (Exception e) {
                Log.d(TAG, "[handleMultipleMessageCopy]");
            }

        }

        return sharedMessageObjs;
    }

    /**
     * The new message takes the sequence number of the latest message in the target conversation,
     * and media messages get status "3". It is inserted into the database before it is returned.
     * Any exception yields null, which the caller skips.
     */
    private MessageObj createCopiedMessage(Group group, MessageObj.MessageType msgType, String content) {
        MessageObj shareMessageObj = null;
        try {
            MessageObj toMsgObj = ChatMessageUtils.generateMessage(
                    String.valueOf(group.groupId),
                    msgType,
                    content);

            MessageObj latestMessage = ChatMessageUtils.getLatestMessage(group.groupType, group.jid, toMsgObj);
            long lastSeqNum = latestMessage.getSequenceNumber();
            toMsgObj.setSequenceNumber(lastSeqNum);
            if (ChatMessageUtils.isMediaMessage(toMsgObj)) {
                toMsgObj.setStatus("3");
            }

            shareMessageObj = toMsgObj;
            DatabaseManager.getMessageDao().insert(shareMessageObj);
        } catch (Exception e) {
            e.printStackTrace();
            shareMessageObj = null;
        }
        return shareMessageObj;
    }

    /**
     * Must be set before send() for results to be seen. Each notify helper checks for null, so
     * results with no listener are silently dropped.
     */
    public void setListener(OnSendMessageListener listener) {
        mOnSendMessageListener = listener;
    }

    private void notifyFailed(List<SendMessageItem> item) {
        if (mOnSendMessageListener != null) {
            mOnSendMessageListener.onSendFailed(item);
        }
    }

    private void notifySent(List<SendMessageItem> item) {
        if (mOnSendMessageListener != null) {
            mOnSendMessageListener.onSendSucceeded(item);
        }
    }

    private void notifyComplete(List<SendMessageItem> item) {
        if (mOnSendMessageListener != null) {
            mOnSendMessageListener.onSendComplete(item);
        }
    }
}
