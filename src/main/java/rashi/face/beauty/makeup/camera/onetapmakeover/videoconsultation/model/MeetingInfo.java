/*
 * Holds the parameters of a meeting call and moves them between Android components as a
 * Parcelable. Instances come only from Builder, whose build() logs the settings with tokens
 * masked, checks them in validate() and copies them into mostly final fields. consultId,
 * participantBcId and reportEDId stay settable after building. writeToParcel and CREATOR must
 * handle the same fields in the same order, and CREATOR rebuilds through Builder, so an unparceled
 * object is validated again and keeps its original start time.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pf.common.utility.Log;

public class MeetingInfo implements Parcelable {
    public final boolean isBusinessAccount;
    public final long accountId;
    public final String callId;
    public final String joinToken;
    public final String displayName;
    /**
     * Not final: setConsultId can change it after build, and the current value is what gets
     * parceled.
     */
    private String consultId;
    public final String previewId;
    public final int callType;
    public final String avatarName;
    public final String avatarUrl;
    public final String brandIds;
    public final String callerName;
    private long participantBcId;
    public final String specificCalleeId;
    public final boolean isFreeMode;
    private String reportEDId;
    private final String defaultBrandId;
    private final String pocTag;
    private final String contactUrl;
    /**
     * Carried through the parcel unchanged; only Builder.toString masks it.
     */
    public final String accountToken;
    public final boolean isGuest;
    /** The caller's channel in the call a beauty advisor answers (its participant id); 0 otherwise. */
    public final int channelId;
    /** When the meeting was set up (ms since the epoch); kept across parcels. */
    private final long startTime;
    /** Whether the call is connected (the preview presenter reads it); nothing sets it, so it stays false. */
    public boolean isConnected;

    public long getStartTime() {
        return startTime;
    }

    public String getCallId() {
        return callId;
    }

    public String getReportEDId() {
        return reportEDId;
    }

    public void setReportEDId(String reportEDId) {
        this.reportEDId = reportEDId;
    }

    public String getDefaultBrandId() {
        return defaultBrandId;
    }

    public String getPocTag() {
        return pocTag;
    }

    public String getContactUrl() {
        return contactUrl;
    }

    public String getConsultId() {
        return consultId;
    }

    public void setConsultId(String consultId) {
        this.consultId = consultId;
    }

    public long getParticipantBcId() {
        return participantBcId;
    }

    /**
     * participantBcId stays 0 when neither the Builder nor this setter sets it.
     */
    public void setParticipantBcId(long participantBcId) {
        this.participantBcId = participantBcId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans go out as one byte, 1 or 0, and CREATOR reads them back by comparing with 1.
        dest.writeByte((byte) (isBusinessAccount ? 1 : 0));
        // This write order is the read order in CREATOR; a field added or moved in one must be
        // changed the same way in the other, or every later value is read into the wrong field.
        dest.writeLong(accountId);
        dest.writeString(callId);
        dest.writeString(joinToken);
        dest.writeString(displayName);
        // consultId, participantBcId and reportEDId are written with their current values, so
        // changes made through their setters survive a parcel.
        dest.writeString(consultId);
        dest.writeString(previewId);
        dest.writeInt(callType);
        dest.writeString(avatarName);
        dest.writeString(avatarUrl);
        dest.writeString(brandIds);
        dest.writeString(callerName);
        dest.writeLong(participantBcId);
        dest.writeString(specificCalleeId);
        dest.writeByte((byte) (isFreeMode ? 1 : 0));
        dest.writeString(reportEDId);
        dest.writeString(defaultBrandId);
        dest.writeString(pocTag);
        dest.writeString(contactUrl);
        dest.writeString(accountToken);
        dest.writeByte((byte) (isGuest ? 1 : 0));
        dest.writeInt(channelId);
        // startTime is written so the copy keeps it instead of taking the Builder's default of the
        // current time.
        dest.writeLong(startTime);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    public static final Parcelable.Creator<MeetingInfo> CREATOR = new Parcelable.Creator<MeetingInfo>() {
        public MeetingInfo createFromParcel(Parcel in) {
            // Rebuilding through Builder runs build(), so the values read back are logged and must
            // still pass validate(), including any consultId set after the first build.
            return new Builder()
                    .setIsBusinessAccount(in.readByte() == 1)
                    .setAccountId(in.readLong())
                    .setCallId(in.readString())
                    .setJoinToken(in.readString())
                    .setDisplayName(in.readString())
                    .setConsultId(in.readString())
                    .setPreviewId(in.readString())
                    .setCallType(in.readInt())
                    .setAvatarName(in.readString())
                    .setAvatarUrl(in.readString())
                    .setBrandIds(in.readString())
                    .setCallerName(in.readString())
                    .setParticipantBcId(in.readLong())
                    .setSpecificCalleeId(in.readString())
                    .setFreeMode(in.readByte() == 1)
                    .setReportEDId(in.readString())
                    .setDefaultBrandId(in.readString())
                    .setPocTag(in.readString())
                    .setContactUrl(in.readString())
                    .setAccountToken(in.readString())
                    .setGuest(in.readByte() == 1)
                    .setChannelId(in.readInt())
                    .setStartTime(in.readLong())
                    .build();
        }

        public MeetingInfo[] newArray(int size) {
            // Required by Parcelable.Creator to allocate typed arrays; every slot starts null.
            return new MeetingInfo[size];
        }
    };

    public static class Builder {
        /**
         * With the defaults, accountId -1 passes the non-zero check in validate() and callType -1
         * selects the non-type-2 rules, but displayName "" fails them, so a Builder used without
         * setDisplayName throws on build().
         */
        private long accountId = -1L;
        private String callId = "";
        private String joinToken = "";
        private String displayName = "";
        private String consultId = "";
        private String previewId = "";
        private int callType = -1;
        /**
         * avatarName, avatarUrl, brandIds, callerName and reportEDId default to null rather than
         * empty, so readers of those fields must allow null.
         */
        private String avatarName;
        private String avatarUrl;
        private String brandIds;
        private String callerName;
        private long participantBcId;
        private boolean isFreeMode;
        private boolean isBusinessAccount;
        private String specificCalleeId = "";
        private String reportEDId;
        private String defaultBrandId = "";
        private String pocTag = "";
        private String contactUrl = "";
        private String accountToken = "";
        private boolean isGuest;
        private int channelId;
        /**
         * Captured when the Builder is created, not when build() is called; CREATOR overwrites it
         * with the parceled value.
         */
        private long startTime = System.currentTimeMillis();

        public Builder setIsBusinessAccount(boolean isBusinessAccount) {
            this.isBusinessAccount = isBusinessAccount;
            return this;
        }

        public Builder setAccountId(long accountId) {
            this.accountId = accountId;
            return this;
        }

        public Builder setCallId(String callId) {
            this.callId = callId;
            return this;
        }

        public Builder setJoinToken(String joinToken) {
            this.joinToken = joinToken;
            return this;
        }

        public Builder setDisplayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder setConsultId(String consultId) {
            this.consultId = consultId;
            return this;
        }

        public Builder setPreviewId(String previewId) {
            this.previewId = previewId;
            return this;
        }

        public Builder setAvatarName(String avatarName) {
            this.avatarName = avatarName;
            return this;
        }

        public Builder setAvatarUrl(String avatarUrl) {
            this.avatarUrl = avatarUrl;
            return this;
        }

        public Builder setBrandIds(String brandIds) {
            this.brandIds = brandIds;
            return this;
        }

        public Builder setCallerName(String callerName) {
            this.callerName = callerName;
            return this;
        }

        public Builder setParticipantBcId(long participantBcId) {
            this.participantBcId = participantBcId;
            return this;
        }

        public Builder setSpecificCalleeId(String specificCalleeId) {
            this.specificCalleeId = specificCalleeId;
            return this;
        }

        public Builder setFreeMode(boolean isFreeMode) {
            this.isFreeMode = isFreeMode;
            return this;
        }

        public Builder setPocTag(String pocTag) {
            this.pocTag = pocTag;
            return this;
        }

        public Builder setCallType(int callType) {
            this.callType = callType;
            return this;
        }

        public Builder setReportEDId(String reportEDId) {
            this.reportEDId = reportEDId;
            return this;
        }

        public Builder setDefaultBrandId(String defaultBrandId) {
            this.defaultBrandId = defaultBrandId;
            return this;
        }

        public Builder setContactUrl(String contactUrl) {
            this.contactUrl = contactUrl;
            return this;
        }

        public Builder setAccountToken(String accountToken) {
            this.accountToken = accountToken;
            return this;
        }

        public Builder setGuest(boolean guest) {
            isGuest = guest;
            return this;
        }

        public Builder setChannelId(int channelId) {
            this.channelId = channelId;
            return this;
        }

        /**
         * Package-private, so only code in this package, such as CREATOR, can set the start time;
         * other callers get the Builder's creation time.
         */
        Builder setStartTime(long startTime) {
            this.startTime = startTime;
            return this;
        }

        /**
         * Empty or null tokens print as they are and any other token prints as <hidden>; channelId
         * and startTime are not included.
         */
        @Override
        public String toString() {
            // Tokens are masked so they never reach logs or exception messages
            return "isBA:" + isBusinessAccount +
                    ", accountId:" + accountId +
                    ", callId:" + callId +
                    ", joinToken:" + (TextUtils.isEmpty(joinToken) ? joinToken : "<hidden>") +
                    ", displayName:" + displayName +
                    ", consultId:" + consultId +
                    ", previewId:" + previewId +
                    ", callType:" + callType +
                    ", avatarName:" + avatarName +
                    ", avatarURL:" + avatarUrl +
                    ", brandIds:" + brandIds +
                    ", callerName:" + callerName +
                    ", specificCalleeId:" + specificCalleeId +
                    ", participantBcId:" + participantBcId +
                    ", isFreeMode:" + isFreeMode +
                    ", reportEDId:" + reportEDId +
                    ", defaultBrandId:" + defaultBrandId +
                    ", pocTag:" + pocTag +
                    ", contactUrl:" + contactUrl +
                    ", accountToken" + (TextUtils.isEmpty(accountToken) ? accountToken : "<hidden>") +
                    ", isGuest" + isGuest;
        }

        private void validate() {
            //Business account may not set accountId
            // Call type 2 needs a business account with a consult or preview id
            if (callType != 2) {
                // For example, callType 1 with accountId 0 fails even with a display name, while
                // accountId -1 with displayName "A" passes.
                if (!(accountId != 0 && !TextUtils.isEmpty(displayName))) {
                    throw new IllegalArgumentException("Illegal argument:" + this);
                }
            } else {
                // For example, a business account with consultId "" and previewId "p" passes;
                // accountId and displayName are not checked on this branch.
                if (!(isBusinessAccount && (!TextUtils.isEmpty(consultId) || !TextUtils.isEmpty(previewId)))) {
                    throw new IllegalArgumentException("Illegal argument:" + this);
                }
            }
        }

        public MeetingInfo build() {
            // Logging comes before validate(), so rejected settings are logged too.
            Log.d("MeetingInfo", "Build MeetingInfo -> " + toString());
            validate();
            // The new object gets its own copy of every Builder field, so later changes to the
            // Builder do not affect it.
            return new MeetingInfo(this);
        }
    }

    /**
     * Reachable only through Builder.build(), so every instance, including one rebuilt from a
     * parcel, has passed validate().
     */
    private MeetingInfo(Builder builder) {
        isBusinessAccount = builder.isBusinessAccount;
        accountId = builder.accountId;
        callId = builder.callId;
        joinToken = builder.joinToken;
        displayName = builder.displayName;
        consultId = builder.consultId;
        previewId = builder.previewId;
        callType = builder.callType;
        avatarName = builder.avatarName;
        avatarUrl = builder.avatarUrl;
        brandIds = builder.brandIds;
        callerName = builder.callerName;
        participantBcId = builder.participantBcId;
        specificCalleeId = builder.specificCalleeId;
        isFreeMode = builder.isFreeMode;
        reportEDId = builder.reportEDId;
        defaultBrandId = builder.defaultBrandId;
        pocTag = builder.pocTag;
        contactUrl = builder.contactUrl;
        accountToken = builder.accountToken;
        isGuest = builder.isGuest;
        channelId = builder.channelId;
        startTime = builder.startTime;
    }
}
