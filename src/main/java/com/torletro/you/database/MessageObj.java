package com.torletro.you.database;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * One chat message as it is stored and sent: who wrote it in which chat, its type, its content
 * (a JSON object of named values) and when it was made.
 */
public class MessageObj implements Parcelable {
    /** Messages go to the forward screen in its intent. */
    public static final Parcelable.Creator<MessageObj> CREATOR = new Parcelable.Creator<MessageObj>() {
        @Override
        public MessageObj createFromParcel(Parcel parcel) {
            MessageObj message = new MessageObj(parcel.readString(), parcel.readString(), parcel.readString(),
                    MessageType.valueOf(parcel.readString()), parcel.readString(), null);
            long time = parcel.readLong();
            message.createTime = time < 0 ? null : new Date(time);
            message.sequenceNumber = parcel.readLong();
            message.status = parcel.readString();
            return message;
        }

        @Override
        public MessageObj[] newArray(int size) {
            return new MessageObj[size];
        }
    };

    public enum MessageType {
        Text,
        Photo,
        Video,
        BCPost,
        /** A text that answers another message. */
        ReplyText,
        /** A sticker of a pack (ExtensionProviderUtils.StickerExtensionProvider). */
        Sticker,
        /** No type: what a message that cannot be shared maps to. */
        None
    }

    private String messageId;
    private String chatId;
    private String senderId;
    private MessageType messageType;
    private String content;
    private Date createTime;
    public boolean uploadFailed;
    public int uploadProgress;
    /** The message's place in its chat: copied messages take the latest one's (not stored). */
    private long sequenceNumber;
    /** The sending state a copied media message is put in ("3"); not stored. */
    private String status;

    public MessageObj(String messageId, String chatId, String senderId, MessageType messageType, String content, Date createTime) {
        this.messageId = messageId;
        this.chatId = chatId;
        this.senderId = senderId;
        this.messageType = messageType;
        this.content = content;
        this.createTime = createTime;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getChatId() {
        return chatId;
    }

    public String getSenderId() {
        return senderId;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public String getContent() {
        return content;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(messageId);
        parcel.writeString(chatId);
        parcel.writeString(senderId);
        parcel.writeString(messageType.name());
        parcel.writeString(content);
        parcel.writeLong(createTime == null ? -1 : createTime.getTime());
        parcel.writeLong(sequenceNumber);
        parcel.writeString(status);
    }

    /**
     * The named value of the content; null when the content is not JSON or has no such value.
     */
    public String getContentValue(String key) {
        if (content == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(content);
            return json.isNull(key) ? null : json.getString(key);
        } catch (JSONException e) {
            return null;
        }
    }
}
