package com.torletro.you.pages;

import android.content.Context;

import com.torletro.you.DatabaseManager;
import com.torletro.you.UserSession;
import com.torletro.you.database.MediaRecord;
import com.torletro.you.friends.FriendsManager;
import com.torletro.you.friends.RequestParam;
import com.torletro.you.pages.photoimport.ImageItem;
import com.torletro.you.pages.photoimport.VideoItem;
import com.torletro.you.utility.MediaParser;
import com.torletro.you.utility.StringUtils2;
import com.pf.common.PfCommon;
import com.pf.common.glide.GlideUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state of one upload that can carry a message, photo, voice, video, doodle and location
 * snapshot. The complete*Upload methods block the calling thread until the server replies.
 */
public class UploadMediaHelper {
    private UploadUtils.UploadItemInfo originalImage = null;
    private UploadUtils.UploadItemInfo thumbnailInfo = null;
    private UploadUtils.UploadItemInfo voiceInfo = null;
    private UploadUtils.UploadCallback externalCallback = null;
    private String photoComplete = null;
    private String serverUrl = null;
    private String bigImagePath3 = null;
    private Date photoDate = null;
    private Date voiceDate = null;
    private Date videoDate = null;
    private String mediaName = null;
    private ImageItem imageItem = null;
    private String mainFilePath = null;
    private String bigFilePath = null;
    private String coverPath = null;
    private VideoItem videoItem = null;
    private MediaDescriptor doodleItem = null;
    private String locationSnapPath = null;
    private String photoId = null;
    private String albumId = null;
    private String voiceAlbumId = null;
    private String videoAlbumId = null;
    private MediaRecord database = null;
    private MediaRecord bigImageRecord = null;
    private MediaRecord videoRecord = null;
    /**
     * Each complete*Upload call blocks on this object's monitor. Two such calls must not run at
     * the same time on one helper, or one callback's notify could wake the other call's wait.
     */
    private FriendsManager friendsClient = new FriendsManager(1);
    /**
     * All three results start at STEP_1_FAIL, so a part whose completion never runs reads as
     * failed at the first step.
     */
    private UploadUtils.UploadResultType photoStatus = UploadUtils.UploadResultType.STEP_1_FAIL;
    private UploadUtils.UploadResultType voiceResult = UploadUtils.UploadResultType.STEP_1_FAIL;
    private UploadUtils.UploadResultType videoResult = UploadUtils.UploadResultType.STEP_1_FAIL;
    private String description = null;
    private boolean hasPhoto;
    private boolean hasVoice;
    private boolean hasVideo;
    private boolean hasMessage;
    private boolean hasDoodle;
    private boolean hasLocationSnap;
    private FailReason failReason;
    /**
     * Released by prepareUploadMediaVoice whether or not preparation succeeds.
     */
    final Semaphore voiceSemaphore;
    final Semaphore videoSemaphore;
    Semaphore bigSemaphore;
    Semaphore bigConnSync;

    private interface UploadTaskListener {
        void onProgress(MediaType type, int progress);

        void onTaskFinished(UploadTask task, boolean success);
    }

    public interface UploadListener {
        void onStarted(UploadMediaHelper helper);

        void onProgress(UploadMediaHelper helper);

        void onCompleted(UploadMediaHelper helper);

        void onFailed(UploadMediaHelper helper);
    }

    /**
     * One value per upload phase that can fail. FAIL_NONE is set only after a completion reply is
     * parsed and stored.
     */
    public enum FailReason {
        FAIL_NONE,
        FAIL_VOICE_UPLOAD,
        FAIL_VOICE_COMPLETE,
        FAIL_VIDEO_UPLOAD,
        FAIL_VIDEO_COMPLETE,
        FAIL_SMALL_UPLOAD,
        FAIL_SMALL_COMPLETE,
        FAIL_BIG_UPLOAD,
        FAIL_BIG_UPDATE,
        FAIL_BIG_COMPLETE
    }

    // report voice upload completion to server
    private void completeVoiceUpload(
            String voiceImageUrl,
            String voiceBigImageUrl) {
        UploadUtils.logDebug("UploadMediaHelperV2", "[do_phase3_voice]: ==== start");

        // A cancelled upload returns before posting, leaving voiceResult and failReason unchanged.
        if (isCancelled())
            return;
        // create form upload text key-value pair
        String strToken = UserSession.getInstance().getToken();
        List<RequestParam> listRP = new ArrayList<RequestParam>();
        listRP.add(new RequestParam("token", strToken));
        listRP.add(new RequestParam("thumbnail", voiceImageUrl));
        listRP.add(new RequestParam("original", voiceBigImageUrl));
        UploadUtils.logDebug("Upload Performance", "P3 completeUploadMedia() ==== start ");
        friendsClient.postForm(serverUrl, listRP, new FriendsManager.FormResponseListener() {
            @Override
            public void onResponse(String originalUrl, String thumbnailUrl,
                                        String statusCude, String text) {
                // Voice is step 2 when a message or photo is also sent, and step 3 otherwise.
                if (hasMessage || hasPhoto) {
                    voiceResult = (UploadUtils.UploadResultType.STEP_2_VOICE_FAIL);
                } else {
                    voiceResult = (UploadUtils.UploadResultType.STEP_3_VOICE_FAIL);
                }

                // The failure result and reason are set first and replaced only on a 200 response
                // whose body parses and is stored. A null status, any other status, bad JSON or a
                // failed store all leave the failure in place.
                failReason = FailReason.FAIL_VOICE_COMPLETE;
                if (statusCude == null) {
                    UploadUtils.logDebug("UploadMediaHelperV2", "[do_phase3_voice]: statuscode == null");
                }
                else if (statusCude.equals("200") == false) {
                    UploadUtils.logDebug("UploadMediaHelperV2", "[do_phase3_voice]: statusCode = " + statusCude);
                }
                else {
                    UploadUtils.logDebug("UploadMediaHelperV2", "[do_phase3_voice]: statusCode = 200 OK!!");
                    /* ------------------ handle voice upload result ------------------ */
                    if (parseVoiceUploadResult(text)) {
                        voiceResult = hasMessage || hasPhoto ?
                                UploadUtils.UploadResultType.STEP_2_SUCCESS : UploadUtils.UploadResultType.STEP_3_SUCCESS;
                        failReason = FailReason.FAIL_NONE;
                    }
                }
                // This wakes the caller waiting in completeVoiceUpload. It runs on success and
                // failure alike.
                synchronized (friendsClient) {
                    friendsClient.notify();
                }
                UploadUtils.logDebug("Upload Performance", "P3 completeUploadMedia(); ==== end ");
            }
        });

        // postForm answers through a callback, so this thread blocks on friendsClient until the
        // callback's notify. Every path through onResponse must reach the notify, or this call
        // never returns.
        try {
            synchronized (friendsClient) {
                friendsClient.wait();
            }
        } catch (InterruptedException e1) {
            e1.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[do_phase3_voice] InterruptedException =", e1.getMessage());
        }

        UploadUtils.logDebug("UploadMediaHelperV2", "[do_phase3_voice]: ==== done !!!");
    }

    // report video upload completion to server
    private void completeVideoUpload(
            String smallImageUrl,
            String bigImageUrl) {
        UploadUtils.logDebug("UploadMediaHelperV2", "[do_phase3_video]: ==== start");

        if (isCancelled()) {
            return;
        }
        //  form upload text key-value pair
        String strToken = UserSession.getInstance().getToken();
        List<RequestParam> listRP = new ArrayList<RequestParam>();
        listRP.add(new RequestParam("token", strToken));
        listRP.add(new RequestParam("thumbnail", smallImageUrl));
        listRP.add(new RequestParam("original", bigImageUrl));
        // externalCallback must be set before video completion, because partAmount is read from
        // it.
        listRP.add(new RequestParam("partAmount", String.valueOf(externalCallback.partAmount)));
        // mark transcoded video files
        if (videoItem != null && videoItem.isTranscoded()) {
            listRP.add(new RequestParam("transcode", "1"));
        }
        UploadUtils.logDebug("Upload Performance", "P3 completeUploadMedia() ==== start ");
        friendsClient.postForm(bigImagePath3, listRP, new FriendsManager.FormResponseListener() {
            @Override
            public void onResponse(String originalUrl, String thumbnailUrl,
                                        String statusCude, String text) {
                // Unlike voice, the video step depends only on hasMessage. A photo without a
                // message still counts as step 3.
                videoResult = (hasMessage ?
                            UploadUtils.UploadResultType.STEP_2_VIDEO_FAIL : UploadUtils.UploadResultType.STEP_3_VIDEO_FAIL);

                failReason = FailReason.FAIL_VIDEO_COMPLETE;
                if (statusCude == null) {
                    UploadUtils.logDebug("UploadMediaHelperV2", "[do_phase3_video]: statuscode == null");
                }
                else if (statusCude.equals("200") == false) {
                    UploadUtils.logDebug("UploadMediaHelperV2", "[do_phase3_video]: statusCode = " + statusCude);
                }
                else {
                    UploadUtils.logDebug("UploadMediaHelperV2", "[do_phase3_video]: statusCode = 200 OK!!");
                    /* ------------------ handle video upload result ------------------ */
                    if (parseVideoUploadResult(text)) {
                        videoResult = hasMessage ? UploadUtils.UploadResultType.STEP_2_SUCCESS : UploadUtils.UploadResultType.STEP_3_SUCCESS;
                        failReason = FailReason.FAIL_NONE;
                    }
                }
                synchronized (friendsClient) {
                    friendsClient.notify();
                }
                UploadUtils.logDebug("Upload Performance", "P3 completeUploadMedia(); ==== end ");
            }
        });

        try {
            synchronized (friendsClient) {
                friendsClient.wait();
            }
        } catch (InterruptedException e1) {
            e1.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[do_phase3_video] InterruptedException =", e1.getMessage());
        }

        UploadUtils.logDebug("UploadMediaHelperV2", "[do_phase3_video]: ==== done !!!");
    }

    private void completeSmallUpload(
            String smallImageUrl,
            String bigImageUrl) {
        UploadUtils.logDebug("UploadMediaHelperV2", "[do_phase3_small]: ==== start");

        if (isCancelled())
            return;

        String strMediaId = null;
        String strDescription = this.description;

        // Without a message, no small-image completion is posted. The photo is marked
        // STEP_3_SMALL_FAIL with FAIL_SMALL_COMPLETE, since hasMessage is false here.
        if (!hasMessage) {
            photoStatus = hasMessage?
                    UploadUtils.UploadResultType.STEP_2_SMALL_FAIL : UploadUtils.UploadResultType.STEP_3_SMALL_FAIL;
            failReason = FailReason.FAIL_SMALL_COMPLETE;
            UploadUtils.logDebug("UploadMediaHelperV2", "[do_phase3_small] out === none message case");
            return;
        }

        // bigImageRecord is set only by a successful parseVoiceUploadResult. With hasVoice, the
        // voice completion must have succeeded before this runs, or getMediaId throws.
        if (hasVoice) {  strMediaId = String.valueOf(bigImageRecord.getMediaId()); }

        //  form upload text key-value pair
        String strToken = UserSession.getInstance().getToken();
        List<RequestParam> listRP = new ArrayList<RequestParam>();

        listRP.add(new RequestParam("token", strToken));
        listRP.add(new RequestParam("thumbnail", smallImageUrl));
        listRP.add(new RequestParam("original", bigImageUrl));

        if(strDescription != null)
            listRP.add(new RequestParam("description", strDescription));

        if(strMediaId != null)
            listRP.add(new RequestParam("mediaNotes", strMediaId));
        UploadUtils.logDebug("Upload Performance", "P3 completeUploadMedia() ==== start ");
        friendsClient.postForm(photoComplete, listRP, new FriendsManager.FormResponseListener() {
            @Override
            public void onResponse(String originalUrl, String thumbnailUrl,
                                        String statusCude, String text) {
                photoStatus = (hasMessage ?
                            UploadUtils.UploadResultType.STEP_2_SMALL_FAIL : UploadUtils.UploadResultType.STEP_3_SMALL_FAIL);
                failReason = FailReason.FAIL_SMALL_COMPLETE;
                if (statusCude == null) {
                    UploadUtils.logDebug("UploadMediaHelperV2", "[do_phase3_small]: statuscode == null");
                }
                else {
                    UploadUtils.logDebug("UploadMediaHelperV2", "[do_phase3_small] statusCode=" + statusCude);
                    if (statusCude.equals("200") == false) {
                        UploadUtils.logDebug("UploadMediaHelperV2", "[do_phase3_small]: statusCode = " + statusCude);
                    } else {
                        UploadUtils.logDebug("UploadMediaHelperV2", "[do_phase3_small]: statusCode = 200 OK!!");
                        /* ------------------ handle photo upload result ------------------ */
                        if (parsePhotoUploadResult(text, true)) {
                            photoStatus = hasMessage ?
                                    UploadUtils.UploadResultType.STEP_2_SUCCESS : UploadUtils.UploadResultType.STEP_3_SUCCESS;
                            failReason = FailReason.FAIL_NONE;
                        }
                    }
                }
                synchronized (friendsClient) {
                    friendsClient.notify();
                }
                UploadUtils.logDebug("Upload Performance", "P3 completeUploadMedia() ==== end ");
            }
        });

        try {
            synchronized (friendsClient) {
                friendsClient.wait();
            }
        } catch(InterruptedException e1) {
            e1.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[do_phase3_small] InterruptedException =", e1.getMessage());
        }

        UploadUtils.logDebug("UploadMediaHelperV2", "[do_phase3_small]: ==== done !!!");
    }

    private void completeBigUpload(
            String smallImageUrl,
            String bigImageUrl) {
        UploadUtils.logDebug("UploadMediaHelperV2", "[do_phase3_big]: ==== start");

        if (isCancelled()) {
            return;
        }

        String strMediaId = null;
        String strDescription = this.description;

        boolean bContinue = true;
        // This is the mirror of completeSmallUpload. The big-image completion is posted only
        // without a message; with one, nothing is sent and photoStatus keeps its earlier value.
        if (hasMessage) {
            bContinue = false;
            UploadUtils.logDebug("UploadMediaHelperV2", "[do_phase3_big]: ==== should not run into this path !!!!");
        }

        if (bContinue) {
            if (hasVoice) {
                // Same precondition as the small path: bigImageRecord must hold the stored voice
                // record when hasVoice is set.
                strMediaId = String.valueOf(bigImageRecord.getMediaId());
            }

            //  form upload text key-value pair
            String strToken = UserSession.getInstance().getToken();
            List<RequestParam> listRP = new ArrayList<RequestParam>();

            listRP.add(new RequestParam("token", strToken));
            listRP.add(new RequestParam("thumbnail", smallImageUrl));
            listRP.add(new RequestParam("original", bigImageUrl));

            if (strDescription != null) {
                listRP.add(new RequestParam("description", strDescription));
            }
            if (strMediaId != null) {
                listRP.add(new RequestParam("mediaNotes", strMediaId));
            }

            // Cancellation is checked again just before posting, so a cancel that arrives while
            // the form is being built still skips the request.
            if (isCancelled()) {
                return;
            }
            UploadUtils.logDebug("Upload Performance", "P3 completeUploadMedia() ==== start ");
            friendsClient.postForm(photoComplete, listRP, new FriendsManager.FormResponseListener() {
                @Override
                public void onResponse(String originalUrl, String thumbnailUrl,
                                            String statusCude, String text) {
                    // The big path always reports step 3, on both failure and success.
                    photoStatus = UploadUtils.UploadResultType.STEP_3_BIG_FAIL;
                    failReason = FailReason.FAIL_BIG_COMPLETE;
                    if (statusCude == null) {
                        UploadUtils.logDebug("UploadMediaHelperV2", "[do_phase3_big]: statuscode == null");
                    } else {
                        if (statusCude.equals("200") == false) {
                            UploadUtils.logDebug("UploadMediaHelperV2", "[do_phase3_big] statusCode=" + statusCude);
                        } else {
                            UploadUtils.logDebug("UploadMediaHelperV2", "[do_phase3_big]: statusCode = 200 OK!!");
                            /* ------------------ handle photo upload result ------------------ */
                            if (parsePhotoUploadResult(text, false)) {
                                photoStatus = UploadUtils.UploadResultType.STEP_3_SUCCESS;
                                failReason = FailReason.FAIL_NONE;
                            }
                        }
                    }
                    synchronized (friendsClient) {
                        friendsClient.notify();
                    }
                    UploadUtils.logDebug("Upload Performance", "P3 completeUploadMedia() ==== end ");
                }
            });

            try {
                synchronized (friendsClient) {
                    friendsClient.wait();
                }
            } catch (InterruptedException e1) {
                e1.printStackTrace();
                UploadUtils.logError("UploadMediaHelperV2", "[do_phase3_big] InterruptedException =", e1.getMessage());
            }
        }

        UploadUtils.logDebug("UploadMediaHelperV2", "[do_phase3_big]: ==== done !!!");
    }

    /**
     * Parses the server reply to a photo completion and stores the media record in the photo
     * album. bSmall picks which file is cached and where the local path is set: the thumbnail or
     * the original. Returns false on cancel, unparsable JSON, a missing "result" object, a null
     * record or any exception.
     */
    private boolean parsePhotoUploadResult(String text, boolean bSmall) {
        UploadUtils.logDebug("UploadMediaHelperV2", "[parseMediaUploadPhotoComplete]: ==== start");

        if (isCancelled())
            return false;

        boolean result = false;
        JSONObject json = null;
        JSONObject photoJason = null;

        try {
            json = new JSONObject(text);
        } catch (JSONException e0) {
            UploadUtils.logDebug("UploadMediaHelperV2", "[parseMediaUploadPhotoComplete]: ==== done ==== new JSONObject(jsonStr) fail... ");
            return result;
        }
        try {
            // check media val / id
            photoJason = json.getJSONObject("result");
        } catch (JSONException e2) {
            UploadUtils.logDebug("UploadMediaHelperV2", "[parseMediaUploadPhotoComplete]: ==== done ==== 'result' missing. JSONstr=" + text);
            return result;
        }
        // add photo media for the completion
        try {
            database = MediaParser.parseMedia(albumId, photoJason);
            if (database != null) {
                // Measured thumbnail dimensions take priority over sizes scaled from the original.
                if (thumbnailInfo != null) {
                    database.setWidth(thumbnailInfo.width);
                    database.setHeight(thumbnailInfo.height);
                } else if (originalImage != null) {
                    // scale the longer side to 1280
                    float fScale = 1280.0F
                            / ((originalImage.width > originalImage.height) ? originalImage.width : originalImage.height);
                    // For example, 4000x3000 gives a scale of 0.32, so 1280x960, and 3000x4000
                    // gives 960x1280. A square takes the else branch and becomes 1280x1280.
                    // Smaller images are scaled up: 640x480 becomes 1280x960.
                    if (originalImage.width > originalImage.height) {
                        database.setWidth(1280);
                        database.setHeight(Math.round(originalImage.height * fScale));
                    } else {
                        database.setWidth(Math.round(originalImage.width * fScale));
                        database.setHeight(1280);
                    }
                }
                if (bSmall) {
                    String downloadURL = database.getThumbnail().downloadUrl;

                    // The uploaded local file is cached under the server download URL, so showing
                    // it later needs no download. This must happen before the file is deleted
                    // below.
                    GlideUtils.cacheLocalImage(PfCommon.getApplicationContext(), downloadURL, mainFilePath);
                    UploadUtils.logDebug("UploadMediaHelperV2", "[parseMediaUploadPhotoComplete]: ==== small = downloadURL = " + downloadURL);

                    // After the temporary upload file is deleted, its path is cleared so nothing
                    // reads or deletes it again.
                    StringUtils2.deleteFile(mainFilePath);
                    mainFilePath = null;
                    // point to the local file
                    String localPath = hasDoodle ? doodleItem.thumbnail : (hasLocationSnap ? locationSnapPath : imageItem.getPath());
                    // The stored record points at the source image: the doodle thumbnail, the
                    // location snapshot, or the picked image, in that order of precedence.
                    database.getThumbnail().localPath = localPath;
                } else {
                    String downloadURL = database.getOriginal().downloadUrl;

                    GlideUtils.cacheLocalImage(PfCommon.getApplicationContext(), downloadURL, bigFilePath);
                    UploadUtils.logDebug("UploadMediaHelperV2", "[parseMediaUploadPhotoComplete]: ==== big = downloadURL = " + downloadURL);

                    StringUtils2.deleteFile(bigFilePath);
                    bigFilePath = null;
                    // For the original, only the doodle or the picked image is used; there is no
                    // location-snapshot branch here.
                    String localPath = hasDoodle ? doodleItem.original : imageItem.getPath();
                    database.getOriginal().localPath = localPath;
                }

                // The record is stored only after its size and local path are filled in. Only then
                // does the method report success.
                DatabaseManager.getInstance().addMedia(database);
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[parseMediaUploadPhotoComplete] Exception =", e.getMessage());
            result = false;
        }

        UploadUtils.logDebug("UploadMediaHelperV2", "[parseMediaUploadPhotoComplete]: ==== done !!! =========== result =" + result);
        return result;
    }

    /**
     * Parses a voice completion reply into bigImageRecord and stores it. The same false cases
     * apply as for photos. A null coverPath throws inside the try and returns false.
     */
    private boolean parseVoiceUploadResult(String text) {
        UploadUtils.logDebug("UploadMediaHelperV2", "[parseMediaUploadVoiceComplete]: ==== start");

        if (isCancelled())
            return false;

        boolean result = false;
        JSONObject json = null;
        JSONObject mediaJason = null;

        try {
            json = new JSONObject(text);
        } catch (JSONException e0) {
            UploadUtils.logDebug("UploadMediaHelperV2", "[parseMediaUploadVoiceComplete]: ==== done ==== new JSONObject(jsonStr) fail... ");
            return result;
        }
        try {
            // check media val / id
            mediaJason = json.getJSONObject("result");
        } catch (JSONException e2) {
            UploadUtils.logDebug("UploadMediaHelperV2", "[parseMediaUploadVoiceComplete]: ==== done ==== 'result' missing. JSONstr=" + text);
            return result;
        }
        // add media for the completion
        try {
            bigImageRecord = MediaParser.parseMedia(voiceAlbumId, mediaJason);
            if (bigImageRecord != null) {
                // The local path is the app media folder plus the cover file's name, not coverPath
                // itself.
                Context context = PfCommon.getApplicationContext();
                String destcoverPath = StringUtils2.getMediaFolder(context) + File.separator +
                        new File(coverPath).getName();
                bigImageRecord.getOriginal().localPath = destcoverPath;
                DatabaseManager.getInstance().addMedia(bigImageRecord);
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[parseMediaUploadVoiceComplete] Exception =", e.getMessage());
            result = false;
        }

        UploadUtils.logDebug("UploadMediaHelperV2", "[parseMediaUploadVoiceComplete]: ==== done !!! =========== result =" + result);
        return result;
    }

    /**
     * Parses a video completion reply into videoRecord and stores it, with photoId as the
     * original's local path. The same false cases apply as for photos.
     */
    private boolean parseVideoUploadResult(String text) {
        UploadUtils.logDebug("UploadMediaHelperV2", "[parseMediaUploadVideoComplete]: ==== start");

        if (isCancelled())
            return false;

        boolean result = false;
        JSONObject json = null;
        JSONObject mediaJason = null;

        try {
            json = new JSONObject(text);
        } catch (JSONException e0) {
            UploadUtils.logDebug("UploadMediaHelperV2", "[parseMediaUploadVideoComplete]: ==== done ==== new JSONObject(jsonStr) fail... ");
            return result;
        }
        try {
            // check media val / id
            mediaJason = json.getJSONObject("result");
        } catch (JSONException e2) {
            UploadUtils.logDebug("UploadMediaHelperV2", "[parseMediaUploadVideoComplete]: ==== done ==== 'result' missing. JSONstr=" + text);
            return result;
        }
        // add media for the completion
        try {
            videoRecord = MediaParser.parseMedia(videoAlbumId, mediaJason);
            if (videoRecord != null) {
                videoRecord.getOriginal().localPath = photoId;
                DatabaseManager.getInstance().addMedia(videoRecord);
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[parseMediaUploadVideoComplete] Exception =", e.getMessage());
            result = false;
        }

        UploadUtils.logDebug("UploadMediaHelperV2", "[parseMediaUploadVideoComplete]: ==== done !!! =========== result =" + result);
        return result;
    }

    // prepare all attached media
    public boolean prepareUploadMedia() {
        boolean result = true;
        UploadUtils.logDebug("UploadMediaHelperV2", "[prepareUploadMedia]: ==== start");

        // Each enabled part is prepared in turn. The &= always calls the next method, so every
        // part is prepared even after one fails. The result is true only if all enabled parts
        // succeed, and true when none is enabled.
        if (hasVoice) {
            result = prepareUploadMediaVoice();
        }
        if (hasVideo) {
            result &= prepareUploadMediaVideo();
        }
        if (hasPhoto) {
            result &= prepareUploadMediaPhoto();
        }
        if (hasDoodle) {
            result &= prepareUploadMediaDoodle();
        }
        if (hasLocationSnap) {
            result &= prepareUploadMediaLocationSnap();
        }

        UploadUtils.logDebug("UploadMediaHelperV2", "[prepareUploadMedia]: ==== done !!!!");

        return result;
    }

    // prepare voice file info
    public boolean prepareUploadMediaVoice() {
        UploadUtils.logDebug("UploadMediaHelperV2", "[prepareUploadMediaVoice]: ==== start");
        boolean result = true;
        try {
            // A missing voice file is not a failure. The method still returns true, but voiceInfo
            // is left as it was.
            if ((hasVoice) && (new File(coverPath).exists())) {

                // An existing voiceInfo is reused and its fields are overwritten.
                if (voiceInfo == null) {
                    voiceInfo = new UploadUtils.UploadItemInfo();
                }
                voiceInfo.fileKey = UploadUtils.getFileKey(coverPath);
                voiceInfo.fileName = new File(coverPath).getName();
                voiceInfo.displayName = new File(coverPath).getName();
                voiceInfo.resultUrlSet = setResultUrl(voiceInfo.fileKey);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[prepareUploadMediaVoice] Exception =", e.getMessage());
            result = false;
        }
        UploadUtils.logDebug("UploadMediaHelperV2", "[prepareUploadMediaVoice]: ==== smfPrepareVoiceSync.release(1) ==== ");
        // The semaphore is released exactly once per call, even after an exception or a missing
        // file, so a thread waiting on voice preparation is never left blocked.
        voiceSemaphore.release(1);
        UploadUtils.logDebug("UploadMediaHelperV2", "[prepareUploadMediaVoice]: ==== done !!!!");
        return result;
    }

}
