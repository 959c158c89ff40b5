package com.torletro.you.pages;

import com.torletro.you.database.MediaRecord;
import com.torletro.you.database.MessageObj;
import com.torletro.you.friends.FriendsManager;
import com.torletro.you.pages.photoimport.ImageItem;
import com.torletro.you.pages.photoimport.VideoItem;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

// Coordinates uploading a message's photo, voice and video parts.
public class UploadMediaHelper {

    public static class MediaDescriptor {
        public String path;
        public String thumb;
        public String color;

        /**
         * getString throws when a key is missing or null. The fields after the failing key then
         * stay null, and the object is still constructed.
         */
        public MediaDescriptor(JSONObject object) {
            try {
                path = object.getString("path");
                thumb = object.getString("thumb");
                color = object.getString("color");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns an empty string if serialisation throws. Null fields are left out of the JSON,
         * because JSONObject.put with a null value removes the key.
         */
        public String toJson() {
            String value = "";
            JSONObject object = new JSONObject();
            try {
                object.put("path", this.path);
                object.put("thumb", this.thumb);
                object.put("color", this.color);
                value = object.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return value;
        }
    }

    /**
     * Internal channel from upload tasks back to this helper. It keeps per-type progress and the
     * outcome of each task.
     */
    private interface ProgressListener {
        void onProgress(MediaType type, int progress);

        void onTaskFinished(UploadTask task, boolean success);
    }

    public interface UploadListener {
        void onStart(UploadMediaHelper helper);

        void onStep2Complete(UploadMediaHelper helper);

        void onStep3Complete(UploadMediaHelper helper);

        void onProgress(UploadMediaHelper helper);
    }

    public enum MediaType {
        VOICE,
        VIDEO,
        BIG_IMG,
        SMALL_IMG,
        VIDEO_IMG,
    }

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

    private final static String TAG = "UploadMediaHelperV2";
    private static int maxRetries = 2;
    /**
     * At most two upload tasks run at the same time. Any further tasks queue until a thread is
     * free.
     */
    private Executor executor = Executors.newFixedThreadPool(2);

    private UploadUtils.UploadItemInfo originalImage = null;
    private UploadUtils.UploadItemInfo thumbnailInfo = null;
    private UploadUtils.UploadItemInfo voiceInfo = null;
    private UploadUtils.UploadItemInfo videoInfo = null;

    private String videoThumbPath = null;
    private String bigImagePath2 = null;
    private String voicePath = null;

    private UploadUtils.UploadListener externalCallback = null;
    private String photoComplete = null;

    private String serverUrl = null;
    private String bigImagePath3 = null;

    private Date photoTimeout = null;
    private Date voiceTimeout = null;
    private Date videoTimeout = null;
    private String smallImageUrl = null;
    private String bigImageUrl = null;
    private String uploadId = null;
    private String videoUrl = null;

    private String bigImagePath = null;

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
    private FriendsManager friendsClient = new FriendsManager(1);
    private UploadListener callback = null;
    /**
     * Each result starts out as a step-1 failure and stays that way until a callback overwrites
     * it.
     */
    private UploadUtils.UploadResultType photoStatus = UploadUtils.UploadResultType.STEP_1_FAIL;
    private UploadUtils.UploadResultType voiceResult = UploadUtils.UploadResultType.STEP_1_FAIL;
    private UploadUtils.UploadResultType videoResult = UploadUtils.UploadResultType.STEP_1_FAIL;
    private MessageObj message = null;
    private String chatId = null;
    private String description = null;
    private String voiceDuration = null;
    private String videoDuration = null;
    private int smallImageProgress = 0;
    private int bigImageProgress = 0;
    private int voiceProgress = 0;
    private int videoProgress = 0;
    private String accessToken = null;
    private String resultUrl = null;
    private boolean hasPhoto = false;
    private boolean hasVoice = false;
    private boolean hasVideo = false;
    private boolean hasMessage = false;
    private boolean hasDoodle = false;
    private boolean hasLocationSnap = false;

    private FailReason failReason = FailReason.FAIL_NONE;
    private boolean aborted = false;
    private Object abortLock = null;
    private UploadTask currentTask = null;

    private HttpURLConnection voiceConnection = null;
    private DataOutputStream voiceOutput = null;
    private HttpURLConnection videoConnection = null;
    private DataOutputStream videoOutput = null;
    private HttpURLConnection smallImageConnection = null;
    private DataOutputStream smallImageOutput = null;
    private HttpURLConnection bigImageConnection = null;
    private DataOutputStream bigImageOutput = null;
    /**
     * These start with zero permits, so acquire blocks until some thread calls release. Fair
     * ordering hands out permits in arrival order.
     */
    final Semaphore voiceSemaphore = new Semaphore(0, true);
    final Semaphore videoSemaphore = new Semaphore(0, true);
    final Semaphore smallImageSemaphore = new Semaphore(0, true);
    Semaphore bigImageSemaphore = null;
    Semaphore bigSemaphore = null;
    Semaphore progressSemaphore = null;
    Semaphore bigConnSync = null;
    Semaphore bigImageCompleteSemaphore = null;
    private int failCount = 0;
    private UploadTask pendingTask = null;
    private final Object messageLock = new Object();
    private final Object completionLock = new Object();
    private boolean bigImageNotified = false;
    private boolean fileNotified = false;
    private boolean active = true;
    private ProgressListener uploadTaskCallback;

    public UploadMediaHelper() {
        uploadTaskCallback = new ProgressListener() {
            @Override
            public void onProgress(MediaType mediaType, int progress) {
                UploadUtils.b(TAG, "[onUploadTaskCallback.onProgress]: ==== start");
                // Without a listener, incoming progress is dropped entirely, and none of the
                // progress fields are updated.
                if (callback == null) {
                    UploadUtils.b(TAG, "[onUploadTaskCallback.onProgress]: ==== done ==== mCallback == null ");
                    return;
                }
                if (mediaType == MediaType.VOICE) {
                    voiceProgress = progress;
                } else if (mediaType == MediaType.SMALL_IMG || mediaType == MediaType.VIDEO_IMG) {
                    smallImageProgress = progress;
                } else if (mediaType == MediaType.BIG_IMG) {
                    bigImageProgress = progress;
                } else {
                    videoProgress = progress;
                }
                // Only the helper itself is passed, so the listener has to read the stored
                // progress fields back to get the values.
                callback.onProgress(self());
                UploadUtils.b(TAG, "[onUploadTaskCallback.onProgress]: ==== done !!!");
            }

            @Override
            public void onTaskFinished(UploadTask task, boolean success) {
                UploadUtils.b(TAG, "[onUploadTaskCallback.onComplete]: ==== start");
                if (task.mediaType == MediaType.VOICE) {
                    UploadUtils.b(TAG, "[onUploadTaskCallback.onComplete] -- Upload Voice, input result=" + success);
                    if (success) {
                        // Each media type stores the finished task's eTag in a different field.
                        // Voice stores it in uploadId, video in videoUrl, and the two image types
                        // in smallImageUrl or bigImageUrl.
                        uploadId = task.eTag;
                        uploadVoiceComplete();
                    } else {
                        // The failing step depends on whether a message is attached. With a
                        // message, voice failures count as STEP_2, and without one as STEP_3. The
                        // video and image branches below follow the same rule.
                        voiceResult = (hasMessage) ? UploadUtils.UploadResultType.STEP_2_VOICE_FAIL : UploadUtils.UploadResultType.STEP_3_VOICE_FAIL;
                        failReason = FailReason.FAIL_VOICE_UPLOAD;
                    }
                    UploadUtils.b(TAG, "[onUploadTaskCallback.onComplete] -- Upload Voice, done");
                } else if (task.mediaType == MediaType.VIDEO) {
                    UploadUtils.b(TAG, "[onUploadTaskCallback.onComplete] -- Upload Video, input result=" + success);
                    if (success) {
                        videoUrl = task.eTag;
                        uploadVideoComplete();
                    } else {
                        videoResult = (hasMessage) ? UploadUtils.UploadResultType.STEP_2_VIDEO_FAIL : UploadUtils.UploadResultType.STEP_3_VIDEO_FAIL;
                        failReason = FailReason.FAIL_VIDEO_UPLOAD;
                    }
                    UploadUtils.b(TAG, "[onUploadTaskCallback.onComplete] -- Upload Video, done");
                } else if (task.mediaType == MediaType.VIDEO_IMG) {
                    UploadUtils.b(TAG, "[onUploadTaskCallback.onComplete] -- Upload Video, input result=" + success);
                    if (success) {
                        smallImageUrl = task.eTag;
                        videoResult = UploadUtils.UploadResultType.STEP_2_SUCCESS;
                    } else {
                        videoResult = (hasMessage) ? UploadUtils.UploadResultType.STEP_2_SMALL_FAIL : UploadUtils.UploadResultType.STEP_3_SMALL_FAIL;
                        failReason = FailReason.FAIL_SMALL_UPLOAD;
                    }
                    UploadUtils.b(TAG, "[onUploadTaskCallback.onComplete] -- Upload Video, done");
                } else if (task.mediaType == MediaType.SMALL_IMG) {
                    UploadUtils.b(TAG, "[onUploadTaskCallback.onComplete] -- Upload Small Photo, input result=" + success);
                    if (success) {
                        smallImageUrl = task.eTag;
                        uploadSmallComplete();
                    } else {
                        photoStatus = (hasMessage) ? UploadUtils.UploadResultType.STEP_2_SMALL_FAIL : UploadUtils.UploadResultType.STEP_3_SMALL_FAIL;
                        failReason = FailReason.FAIL_SMALL_UPLOAD;
                    }
                    UploadUtils.b(TAG, "[onUploadTaskCallback.onComplete] -- Upload Small Photo, done");
                } else {
                    UploadUtils.b(TAG, "[onUploadTaskCallback.onComplete] -- Upload Big Photo, input result=" + success);
                    if (success) {
                        bigImageUrl = task.eTag;
                        startUpload();
                    } else {
                        // The failure status is not written at once. If the flag for the current
                        // mode is still false, this thread blocks on that mode's lock until
                        // another thread calls notify on it, and only then records
                        // STEP_3_BIG_FAIL. The message path uses messageLock and bigImageNotified;
                        // the path without a message uses completionLock and fileNotified. If the
                        // wait is interrupted, photoStatus and failReason stay as they were.
                        if (hasMessage) {
                            synchronized (messageLock) {
                                if (!bigImageNotified) {
                                    try {
                                        messageLock.wait();
                                        photoStatus = UploadUtils.UploadResultType.STEP_3_BIG_FAIL;
                                        failReason = FailReason.FAIL_BIG_UPLOAD;
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    photoStatus = UploadUtils.UploadResultType.STEP_3_BIG_FAIL;
                                    failReason = FailReason.FAIL_BIG_UPLOAD;
                                }
                            }
                        } else {
                            synchronized (completionLock) {
                                if (!fileNotified) {
                                    try {
                                        completionLock.wait();
                                        photoStatus = UploadUtils.UploadResultType.STEP_3_BIG_FAIL;
                                        failReason = FailReason.FAIL_BIG_UPLOAD;
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    photoStatus = UploadUtils.UploadResultType.STEP_3_BIG_FAIL;
                                    failReason = FailReason.FAIL_BIG_UPLOAD;
                                }
                            }
                        }
                    }
                    UploadUtils.b(TAG, "[onUploadTaskCallback.onComplete] -- Upload Big Photo, done");
                }


                UploadUtils.b(TAG, "[onUploadTaskCallback.onComplete]: ==== done !!!");
            }
        };
    }

    /**
     * Same as the default constructor, but also sets the result URL.
     */
    public UploadMediaHelper(String url) {
        this();
        setResultUrl(url);
    }
}
