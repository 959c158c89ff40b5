package com.torletro.you.pages;
import android.util.Log;

import com.torletro.you.DatabaseManager;
import com.torletro.you.database.MessageObj;
import com.torletro.you.database.MediaRecord;
import com.torletro.you.pages.photoimport.ImageItem;
import com.torletro.you.pages.photoimport.VideoItem;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadMediaHelper {
    private static final String Tag = "UploadMediaHelperV2";
    private static final String PerformanceTag = "Upload Performance";

    private Executor mExecutor = Executors.newFixedThreadPool(2);
    private UploadUtils.UploadItemInfo mSmallUploadMedia = null;
    private UploadUtils.UploadItemInfo mBigUploadMedia = null;
    private UploadUtils.UploadItemInfo mVoiceUploadMedia = null;
    private UploadUtils.UploadItemInfo mVideoUploadMedia = null;
    private String mThumbnailURL = null;
    private String mOriginalURL = null;
    private String sVoiceURL = null;
    private UploadUtils.VideoUploadInfo mVideoUploadInfo = null;
    private String sPhotoURL = null;
    private String sVoiceCompleteURL = null;
    private String sVideoCompleteURL = null;
    private Date mPhotoTimeout = null;
    private Date mVoiceTimeout = null;
    private Date mVideoTimeout = null;
    private String mSmallImageUrl = null;
    private String mBigImageUrl = null;
    private String mVoiceUploadId = null;
    private String mVideoUploadId = null;
    private String mImagePath = null;
    private ImageItem mImageItem = null;
    private String mSmallFilePath = null;
    private String mBigFilePath = null;
    private String mVoicePath = null;
    private VideoItem mVideoItem = null;
    private MediaDescriptor mDoodleItem = null;
    private String mLocationSnapPath = null;
    private String mVideoPath = null;
    private String mAlbumId = null;
    private String mVoiceAlbumId = null;
    private String mVideoAlbumId = null;
    private MediaRecord mPhotoMediaObj = null;
    private MediaRecord mVoiceMediaObj = null;
    private MediaRecord mVideoMediaObj = null;
    private UploadListener mCallback = null;
    /**
     * Every status starts at STEP_1_FAIL, so a helper with no restored context always runs step 1.
     */
    private UploadUtils.UploadResultType mPhotoStatus = UploadUtils.UploadResultType.STEP_1_FAIL;
    private UploadUtils.UploadResultType mVoiceStatus = UploadUtils.UploadResultType.STEP_1_FAIL;
    private UploadUtils.UploadResultType mVideoStatus = UploadUtils.UploadResultType.STEP_1_FAIL;
    private MessageObj mMessage = null;
    private String mMessageID = null;
    private String mComment = null;
    private String mVoiceDuration = null;
    private String mVideoDuration = null;

    private int smallImageProgress, bigImageProgress, voiceProgress, videoProgress;

    private String mChatID;
    private String mUploadContext;
    private boolean mHasPhoto;
    private boolean mHasVoice;
    private boolean mHasVideo;
    private boolean mHasMessage;
    private boolean mHasDoodle;
    private boolean mHasLocationSnap;
    private FailReason mFailReason;
    private boolean mAbort;
    private Object mAbortLock;

    public static class MediaDescriptor {
        public String path;
        public String thumb;
        public String color;

        /**
         * Keys are read in order, and the first missing one stops the rest. For example, a missing
         * "thumb" leaves path set and thumb and color null. No exception escapes.
         */
        public MediaDescriptor(JSONObject jsonObject) {
            try {
                path = jsonObject.getString("path");
                thumb = jsonObject.getString("thumb");
                color = jsonObject.getString("color");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns an empty string if serialization fails.
         */
        public String toJson() {
            String result = "";
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("path", path);
                jsonObject.put("thumb", thumb);
                jsonObject.put("color", color);
                result = jsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }
    }

    // Callbacks from the individual upload tasks.
    private interface TaskCallback {
        void onProgressChanged(MediaType type, int progress);

        void onTaskDone(UploadTask task, boolean success);
    }

    public interface UploadListener {
        public void onStart(UploadMediaHelper uploadFramework);                       // Step_1 Done
        public void onProgress(UploadMediaHelper uploadFramework);
        public void onStep2Complete(UploadMediaHelper uploadFramework);
        public void onStep3Complete(UploadMediaHelper uploadFramework);
    }

    /**
     * Stored in the upload context by ordinal and read back with values()[i]. Reordering or
     * removing constants changes the meaning of saved contexts. An ordinal outside the range makes
     * applyUploadContext throw ArrayIndexOutOfBoundsException, which it does not catch.
     */
    public static enum FailReason {
        FAIL_NONE,
        FAIL_VOICE_UPLOAD,
        FAIL_VOICE_COMPLETE,
        FAIL_VIDEO_UPLOAD,
        FAIL_VIDEO_COMPLETE,
        FAIL_SMALL_UPLOAD,
        FAIL_SMALL_COMPLETE,
        FAIL_BIG_UPLOAD,
        FAIL_BIG_UPDATE,
        FAIL_BIG_COMPLETE,
    }

    /**
     * Serializes the restart state of this upload into one JSON string, caches it in
     * mUploadContext and returns it. applyUploadContext reads the same keys back, so a key renamed
     * here must also be renamed there.
     */
    private String buildUploadContext() {
        Map<String, Object> uploadCtx = new HashMap<>();
        uploadCtx.put("albumId", mAlbumId);
        uploadCtx.put("imageItem", mImageItem == null ? "" : mImageItem.toJson());
        uploadCtx.put("bigPath", mBigFilePath);
        uploadCtx.put("smallPath", mSmallFilePath);
        uploadCtx.put("voiceAlbumId", mVoiceAlbumId);
        uploadCtx.put("voicePath", mVoicePath);
        uploadCtx.put("hasVoice", mHasVoice);
        uploadCtx.put("hasPhoto", mHasPhoto);
        uploadCtx.put("hasMessage", mHasMessage);
        uploadCtx.put("intent_commentText", mComment);
        uploadCtx.put("voiceDuration", mVoiceDuration);
        uploadCtx.put("thumbnailURL", mThumbnailURL);
        uploadCtx.put("originalURL", mOriginalURL);
        uploadCtx.put("photoTimeout", mPhotoTimeout == null ? "" : mPhotoTimeout.getTime());
        uploadCtx.put("photoCompleteURL", sPhotoURL);
        uploadCtx.put("voiceUploadURL", sVoiceURL);
        uploadCtx.put("voiceTimeout", mVoiceTimeout == null ? "" : mVoiceTimeout.getTime());
        uploadCtx.put("voiceCompleteURL", sVoiceCompleteURL);
        uploadCtx.put("photoMediaObj", mPhotoMediaObj == null ? "" : mPhotoMediaObj.toJson());
        uploadCtx.put("voiceMediaObj", mVoiceMediaObj == null ? "" : mVoiceMediaObj.toJson());
        // Statuses and the fail reason are saved as enum ordinals, so the order of the
        // UploadResultType and FailReason constants must stay fixed.
        uploadCtx.put("photoStatus", mPhotoStatus.ordinal());
        uploadCtx.put("voiceStatus", mVoiceStatus.ordinal());
        uploadCtx.put("failReason", mFailReason.ordinal());
        uploadCtx.put("messageID", mMessageID);
        uploadCtx.put("smallUploadMedia", mSmallUploadMedia == null ? "" : mSmallUploadMedia.toString());
        uploadCtx.put("bigUploadMedia", mBigUploadMedia == null ? "" : mBigUploadMedia.toString());
        uploadCtx.put("voiceUploadMedia", mVoiceUploadMedia == null ? "" : mVoiceUploadMedia.toString());
        uploadCtx.put("chatId", mChatID);

        // Video
        uploadCtx.put("hasVideo", mHasVideo);
        uploadCtx.put("videoItem", mVideoItem == null ? "" : mVideoItem.toJson());
        uploadCtx.put("videoAlbumId", mVideoAlbumId);
        uploadCtx.put("videoDuration", mVideoDuration);
        uploadCtx.put("videoTimeout", mVideoTimeout == null ? "" : mVideoTimeout.getTime());
        uploadCtx.put("videoCompleteURL", sVideoCompleteURL);
        uploadCtx.put("videoMediaObj", mVideoMediaObj == null ? "" : mVideoMediaObj.toJson());
        uploadCtx.put("videoStatus", mVideoStatus.ordinal());
        uploadCtx.put("videoUploadInfo", mVideoUploadInfo == null ? "" : mVideoUploadInfo.toJson());

        //Doodle
        uploadCtx.put("hasDoodle", mHasDoodle);
        uploadCtx.put("doodleItem", mDoodleItem == null ? "" : mDoodleItem.toJson());

        // Location Snap
        uploadCtx.put("hasLocationSnap", mHasLocationSnap);
        uploadCtx.put("locationSnapPath", mLocationSnapPath);

        mUploadContext = new JSONObject(uploadCtx).toString();
        return mUploadContext;
    }

    /**
     * Restores fields from mUploadContext. Each key is applied only if present and non-null;
     * otherwise the field keeps its current value. Returns true only when the whole context
     * parsed. A JSONException part way through leaves the fields read before it already changed.
     */
    private boolean applyUploadContext() {
        boolean bRet = false;
        if (mUploadContext != null) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(mUploadContext);
            } catch (JSONException ex) {
                UploadUtils.logError(Tag, "[applyUploadContext] Parse error. Upload Context="
                        + (null == mUploadContext? "NULL" : mUploadContext), ex.getMessage());
                return bRet;
            }
            if (jsonObject == JSONObject.NULL) {
                UploadUtils.logDebug(Tag, "[applyUploadContext] Upload Context = null");
            } else {
                try {
                    // Photo
                    if (!jsonObject.isNull("albumId"))
                        mAlbumId = jsonObject.getString("albumId");
                    // The image path is taken from the restored item rather than stored
                    // separately.
                    if (!jsonObject.isNull("imageItem")) {
                        mImageItem = new ImageItem(new JSONObject(jsonObject.getString("imageItem")));
                        mImagePath = mImageItem.getPath();
                    }
                    if (!jsonObject.isNull("bigPath"))
                        mBigFilePath = jsonObject.getString("bigPath");
                    if (!jsonObject.isNull("smallPath"))
                        mSmallFilePath = jsonObject.getString("smallPath");
                    if (!jsonObject.isNull("voiceAlbumId"))
                        mVoiceAlbumId = jsonObject.getString("voiceAlbumId");
                    if (!jsonObject.isNull("voicePath"))
                        mVoicePath = jsonObject.getString("voicePath");
                    if (!jsonObject.isNull("hasVoice"))
                        mHasVoice = jsonObject.getBoolean("hasVoice");
                    if (!jsonObject.isNull("hasPhoto"))
                        mHasPhoto = jsonObject.getBoolean("hasPhoto");
                    if (!jsonObject.isNull("hasMessage"))
                        mHasMessage = jsonObject.getBoolean("hasMessage");
                    if (!jsonObject.isNull("intent_commentText"))
                        mComment = jsonObject.getString("intent_commentText");
                    if (!jsonObject.isNull("voiceDuration"))
                        mVoiceDuration = jsonObject.getString("voiceDuration");
                    if (!jsonObject.isNull("thumbnailURL"))
                        mThumbnailURL = jsonObject.getString("thumbnailURL");
                    if (!jsonObject.isNull("originalURL"))
                        mOriginalURL = jsonObject.getString("originalURL");
                    if (!jsonObject.isNull("photoTimeout")) {
                        mPhotoTimeout = new Date(jsonObject.getLong("photoTimeout"));
                    }
                    if (!jsonObject.isNull("photoCompleteURL")) {
                        sPhotoURL = jsonObject.getString("photoCompleteURL");
                    }
                    if (!jsonObject.isNull("voiceUploadURL")) {
                        sVoiceURL = jsonObject.getString("voiceUploadURL");
                    }
                    if (!jsonObject.isNull("voiceTimeout")) {
                        mVoiceTimeout = new Date(jsonObject.getLong("voiceTimeout"));
                    }
                    if (!jsonObject.isNull("voiceCompleteURL")) {
                        sVoiceCompleteURL = jsonObject.getString("voiceCompleteURL");
                    }
                    // The small and big image URLs are taken from the thumbnail and original of
                    // the restored photo record, when those are present.
                    if (!jsonObject.isNull("photoMediaObj")) {
                        mPhotoMediaObj = new MediaRecord(new JSONObject(jsonObject.getString("photoMediaObj")));
                        if (mPhotoMediaObj.getThumbnail() != null) {
                            mSmallImageUrl = mPhotoMediaObj.getThumbnail().url;
                        }
                        if (mPhotoMediaObj.getOriginal() != null) {
                            mBigImageUrl = mPhotoMediaObj.getOriginal().url;
                        }
                    }
                    if (!jsonObject.isNull("voiceMediaObj")) {
                        mVoiceMediaObj = new MediaRecord(new JSONObject(jsonObject.getString("voiceMediaObj")));
                        // The voice upload id is taken from the original URL of the voice record.
                        if (mVoiceMediaObj.getOriginal() != null) {
                            mVoiceUploadId = mVoiceMediaObj.getOriginal().url;
                        }
                    }
                    if (!jsonObject.isNull("photoStatus"))
                        mPhotoStatus = UploadUtils.UploadResultType.values()[jsonObject.getInt("photoStatus")];
                    if (!jsonObject.isNull("voiceStatus"))
                        mVoiceStatus = UploadUtils.UploadResultType.values()[jsonObject.getInt("voiceStatus")];
                    if (!jsonObject.isNull("failReason"))
                        mFailReason = FailReason.values()[jsonObject.getInt("failReason")];
                    if (!jsonObject.isNull("messageID")) {
                        mMessageID = jsonObject.getString("messageID");
                        // The message is reloaded from the database by its id, not stored in the
                        // context.
                        mMessage = DatabaseManager.getMessageDao().getMessage(mMessageID);
                    }
                    if (!jsonObject.isNull("smallUploadMedia"))
                        mSmallUploadMedia = new UploadUtils.UploadItemInfo(new JSONObject(jsonObject.getString("smallUploadMedia")));
                    if (!jsonObject.isNull("bigUploadMedia"))
                        mBigUploadMedia = new UploadUtils.UploadItemInfo(new JSONObject(jsonObject.getString("bigUploadMedia")));
                    if (!jsonObject.isNull("voiceUploadMedia"))
                        mVoiceUploadMedia = new UploadUtils.UploadItemInfo(new JSONObject(jsonObject.getString("voiceUploadMedia")));
                    if (!jsonObject.isNull("chatId"))
                        mChatID = jsonObject.getString("chatId");

                    // Video
                    if (!jsonObject.isNull("hasVideo"))
                        mHasVideo = jsonObject.getBoolean("hasVideo");

                    if (!jsonObject.isNull("videoItem")){
                        mVideoItem = new VideoItem(new JSONObject(jsonObject.getString("videoItem")));
                        mVideoPath = mVideoItem.getPath();
                    }
                    if (!jsonObject.isNull("videoAlbumId"))
                        mVideoAlbumId = jsonObject.getString("videoAlbumId");
                    if (!jsonObject.isNull("videoDuration"))
                        mVideoDuration = jsonObject.getString("videoDuration");
                    if (!jsonObject.isNull("videoTimeout")) {
                        mVideoTimeout = new Date(jsonObject.getLong("videoTimeout"));
                    }
                    if (!jsonObject.isNull("videoCompleteURL")) {
                        sVideoCompleteURL = jsonObject.getString("videoCompleteURL");
                    }
                    if (!jsonObject.isNull("videoMediaObj")) {
                        mVideoMediaObj = new MediaRecord(new JSONObject(jsonObject.getString("videoMediaObj")));
                        if (mVideoMediaObj.getOriginal() != null)
                            mVideoUploadId = mVideoMediaObj.getOriginal().url;
                    }
                    if (!jsonObject.isNull("videoStatus"))
                        mVideoStatus = UploadUtils.UploadResultType.values()[jsonObject.getInt("videoStatus")];
                    if (!jsonObject.isNull("videoUploadInfo")) {
                        // The old video upload info is released before it is replaced.
                        if (mVideoUploadInfo != null) {
                            mVideoUploadInfo.release();
                            mVideoUploadInfo = null;
                        }
                        mVideoUploadInfo = new UploadUtils.VideoUploadInfo(new JSONObject(
                                jsonObject.getString("videoUploadInfo")));
                    }

                    //Doodle
                    if (!jsonObject.isNull("hasDoodle"))
                        mHasDoodle = jsonObject.getBoolean("hasDoodle");
                    if (!jsonObject.isNull("doodleItem"))
                        mDoodleItem = new MediaDescriptor(new JSONObject(jsonObject.getString("doodleItem")));

                    // Location Snap
                    if (!jsonObject.isNull("hasLocationSnap")) {
                        mHasLocationSnap = jsonObject.getBoolean("hasLocationSnap");
                    }
                    if (!jsonObject.isNull("locationSnapPath")) {
                        mLocationSnapPath = jsonObject.getString("locationSnapPath");
                    }
                    // Set only after every key has been applied without a JSONException.
                    bRet = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                    UploadUtils.logError(Tag, "[applyUploadContext] JSONException =", e.getMessage());
                }
            }
        }

        return bRet;
    }

    public void setCallback(UploadListener listener) {
        mCallback = listener;
    }

    public MediaRecord getPhotoMediaObj() {
        return mPhotoMediaObj;
    }

    public MediaRecord getVoiceMediaObj() {
        return mVoiceMediaObj;
    }

    public MediaRecord getVideoMediaObj() {
        return mVideoMediaObj;
    }

    public ImageItem getImageItem() {
        return mImageItem;
    }

    public VideoItem getVideoItem() {
        return mVideoItem;
    }

    public UploadUtils.UploadResultType getPhotoStatus() {
        return mPhotoStatus;
    }

    public UploadUtils.UploadResultType getVoiceStatus() {
        return mVoiceStatus;
    }

    public UploadUtils.UploadResultType getVideoStatus() {
        return mVideoStatus;
    }

    public MessageObj getMessage() {
        return mMessage;
    }

    public String getMessageId() {
        return mMessageID;
    }

    /**
     * A plain sum of the four progress values, not an average. For example, small 100, big 40,
     * voice 0 and video 0 give 140.
     */
    public int getTotalProgress() {
        return smallImageProgress + bigImageProgress + voiceProgress + videoProgress;
    }

    public String getChatId() {
        return mChatID;
    }


    final Semaphore voiceSemaphore;
    final Semaphore videoSemaphore;
    Semaphore bigSemaphore;
    /*package*/Semaphore bigConnSync;
    /*package*/Semaphore bigImageCompleteSemaphore;

    public void startUpload() {
        Log.d("UploadMediaHelperQueue", "=============== startUpload ==================");
        // reset() runs before anything reads the flags and statuses logged and tested below.
        reset();

        UploadUtils.logDebug(PerformanceTag, "Trace upload proccess >>>>>>>>>>>>>>>>>>>>>>>>>>>");
        UploadUtils.logDebug(PerformanceTag, "1. UploadMediaHelper.startUpload(); ======== start");
        UploadUtils.logDebug(Tag, "[startUpload]: ==== start");
        UploadUtils.logDebug(Tag, "[startUpload]: mHasPhoto =" + mHasPhoto + " mHasVoice = " + mHasVoice + " mHasVideo = " + mHasVideo + " mHasDoodle = " + mHasDoodle + " mHasMessage = " + mHasMessage + "  mHasLocationSnap = " + mHasLocationSnap);
        UploadUtils.logDebug(Tag, "[startUpload]: Reason =" + mFailReason + " Voice = " + mVoiceStatus + " Photo = " + mPhotoStatus + " Video = " + mVideoStatus);

        // This thread and the upload thread below start together. Nothing here waits for
        // preparation to finish before the upload thread proceeds.
        Thread prepareUploadMedia = new Thread() {
            @Override
            public void run() {
                UploadUtils.logDebug(PerformanceTag, "U.1 startUpload ==> prepareUploadMedia(); ======== start");
                // Prepare for upload
                boolean bRet = prepareUploadMedia2();
                UploadUtils.logDebug(PerformanceTag, "U.1 startUpload ==> prepareUploadMedia(); ======== end" + " == " + (bRet ? "OK" : "NG"));
            }
        };
        prepareUploadMedia.start();

        // Check if upload step1 is necessary
        Thread uploadThread = new Thread() {
            public void run() {
                UploadUtils.logDebug(Tag, "[startUpload]: run() ");
                // Step 1 is skipped only when every medium this upload carries has got past
                // STEP_1_FAIL. Doodle, location snap and photo all share mPhotoStatus, so any one
                // of them failing step 1 forces a rerun for all.
                boolean isStep1SkipOK = (!mHasVoice || mVoiceStatus != UploadUtils.UploadResultType.STEP_1_FAIL) &&
                        (!mHasVideo || mVideoStatus != UploadUtils.UploadResultType.STEP_1_FAIL) &&
                        (!mHasDoodle || mPhotoStatus != UploadUtils.UploadResultType.STEP_1_FAIL) &&
                        (!mHasLocationSnap || mPhotoStatus != UploadUtils.UploadResultType.STEP_1_FAIL) &&
                        (!mHasPhoto || mPhotoStatus != UploadUtils.UploadResultType.STEP_1_FAIL);

                // Check if URL is expired ?
                Date deadline = new Date(new Date().getTime() + 10 * 60 * 1000);
                // Any stored upload URL due to expire within the next 10 minutes (10 * 60 * 1000 =
                // 600000 ms from now) forces step 1 again, even when the statuses say it already
                // passed. A timeout is checked whenever it is non-null, whether or not its medium
                // is present.
                boolean bNeedStep1Run = (mVoiceTimeout != null && mVoiceTimeout.before(deadline)) ||
                        (mVideoTimeout != null && mVideoTimeout.before(deadline)) ||
                        (mPhotoTimeout != null && mPhotoTimeout.before(deadline));
                if (bNeedStep1Run) {
                    UploadUtils.logDebug(Tag, "[startUpload]: upload URL expired ### enforce step-1 to re-run");
                    isStep1SkipOK = false;
                }

                // Call Step 1 if necessary
                UploadUtils.UploadResultType eResult;
                if (!isStep1SkipOK) {
                    UploadUtils.logDebug(Tag, "[startUpload]: upload_step1() ");
                    eResult = uploadStep1();
                    // onStart fires after every step 1 run, on the upload thread, before the abort
                    // check and whether step 1 succeeded or not.
                    if (mCallback != null) {
                        UploadUtils.logDebug(PerformanceTag, "1.3 mCallback.onStep1Complete(); ======== start");
                        mCallback.onStart(self());
                        UploadUtils.logDebug(PerformanceTag, "1.3 mCallback.onStep1Complete(); ======== end");
                    }
                    if (checkToAbort())
                        return;
                    if (eResult != UploadUtils.UploadResultType.STEP_1_SUCCESS) {
                        UploadUtils.logDebug(Tag, "[startUpload]: ==== done #### fail result = " + eResult);
                        return;
                    }
                } else {
                    UploadUtils.logDebug(Tag, "[startUpload]: upload_step1() ### skipped !!!");
                }


                // Abort is checked again on the skip path too, before any step 2 or 3 work begins.
                if (checkToAbort())
                    return;

                if (mHasMessage) {
                    // Step 2 is needed when a present medium finished step 1 or failed in its own
                    // step 2. Otherwise the upload resumes at step 3.
                    boolean bNeedStep2 = (mHasVoice && (mVoiceStatus == UploadUtils.UploadResultType.STEP_1_SUCCESS || mVoiceStatus == UploadUtils.UploadResultType.STEP_2_VOICE_FAIL)) ||
                            (mHasVideo && (mVideoStatus == UploadUtils.UploadResultType.STEP_1_SUCCESS || mVideoStatus == UploadUtils.UploadResultType.STEP_2_VIDEO_FAIL)) ||
                            mVideoStatus == UploadUtils.UploadResultType.STEP_2_SMALL_FAIL ||
                            (mHasDoodle && (mPhotoStatus == UploadUtils.UploadResultType.STEP_1_SUCCESS || mPhotoStatus == UploadUtils.UploadResultType.STEP_2_SMALL_FAIL)) ||
                            (mHasLocationSnap && (mPhotoStatus == UploadUtils.UploadResultType.STEP_1_SUCCESS || mPhotoStatus == UploadUtils.UploadResultType.STEP_2_SMALL_FAIL)) ||
                            (mHasPhoto && (mPhotoStatus == UploadUtils.UploadResultType.STEP_1_SUCCESS || mPhotoStatus == UploadUtils.UploadResultType.STEP_2_SMALL_FAIL));
                    if (bNeedStep2) {
                        uploadFromStep2ToEnd();
                    } else {
                        uploadFromStep3ToEnd();
                    }
                } else {
                    // Without a message, step 2 is never run.
                    uploadFromStep3ToEnd();
                }

                UploadUtils.logDebug(Tag, "[startUpload]: ==== done");
            }
        };
        uploadThread.start();
        UploadUtils.logDebug(PerformanceTag, "1. UploadMediaHelper.startUpload(); ===== end");
    }

    // Note: Call this whenever skip one step or before finish any step to check if abort activity.
    private boolean checkToAbort() {
        UploadUtils.logDebug(Tag, "[checkToAbort]: ==== in !!!!");
        boolean bRet = false;
        if (mAbort && mAbortLock != null) {
            synchronized (mAbortLock) {
                // Wakes every thread waiting on mAbortLock so it can see the abort.
                mAbortLock.notifyAll();
            }
            UploadUtils.logDebug(Tag, "[checkToAbort]: ==== Abort !!!! ");
            bRet = true;
        }
        UploadUtils.logDebug(Tag, "[checkToAbort]: ==== out !!!! bRet = " + bRet);
        return bRet;
    }
}
