package com.torletro.you.utility;

import com.torletro.you.database.MediaRecord;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the media record the server answers a completed upload with.
 */
public class MediaParser {

    public static MediaRecord parseMedia(String albumId, JSONObject json) throws JSONException {
        MediaRecord record = new MediaRecord(json);
        record.setAlbumId(albumId);
        return record;
    }
}
