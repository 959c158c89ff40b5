/*
 * Holds the data for one live room: the server's live info, a content type, primary and fallback
 * content URLs and a cover URI. Instances are assembled through LiveRoomInfoBuilder or parsed from
 * JSON through Model.fromJson.
 */
package ycl.daltarex.pages.live;

import android.net.Uri;
import android.text.TextUtils;

import com.renvivel.model.Model;

import ycl.daltarex.model.Live;

public class LiveRoomInfo extends Model {

    /**
     * Sentinel values for callers to compare against; LiveTopToolbarViewHolder skips a brand cover
     * URI equal to INVALID_URL_STRING.
     */
    public static final long INVALID_ID = 0;
    public static final String INVALID_STRING = "";
    public static final String INVALID_URL_STRING = Uri.EMPTY.toString();

    public Live.GetLiveInfoResponse live;

    public int contentType;
    public String contentFallbackUrl;
    public String contentUrl;
    public String coverUri;

    public static class LiveRoomInfoBuilder {
        private Live.GetLiveInfoResponse live;
        private int contentType;
        private String contentUrl;
        private String contentFallbackUrl;
        private String coverUri;
        
        public LiveRoomInfoBuilder setLive(Live.GetLiveInfoResponse live) {
            this.live = live;
            return this;
        }
        
        public LiveRoomInfoBuilder setContentType(int contentType) {
            this.contentType = contentType;
            return this;
        }
        
        public LiveRoomInfoBuilder setContentUrl(String contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }
        
        public LiveRoomInfoBuilder setContentFallbackUrl(String contentFallbackUrl) {
            this.contentFallbackUrl = contentFallbackUrl;
            return this;
        }

        /**
         * Copies each builder field into a fresh LiveRoomInfo; fields never set stay null or 0.
         */
        public LiveRoomInfo build() {
            LiveRoomInfo roomInfo = new LiveRoomInfo();

            roomInfo.live = live;
            roomInfo.contentType = contentType;
            roomInfo.contentUrl = contentUrl;
            roomInfo.contentFallbackUrl = contentFallbackUrl;
            roomInfo.coverUri = coverUri;

            return roomInfo;
        }
    }

    /**
     * Null or empty input returns null without reaching the parser, so callers must check the
     * result.
     */
    public static LiveRoomInfo fromJson(String json) {
        if(!TextUtils.isEmpty(json)) {
            return Model.fromJson(LiveRoomInfo.class, json);
        }

        return null;
    }
}
