package com.torletro.you.pages;

import com.torletro.you.UserSession;
import com.torletro.you.database.MediaRecord;
import com.torletro.you.friends.FriendsManager;
import com.torletro.you.friends.RequestParam;
import com.torletro.you.pages.photoimport.ImageItem;
import com.torletro.you.pages.photoimport.VideoItem;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Complicated Upload Process Helper
 */
public class UploadMediaHelper {

    /**
     * Progress values are percentages; this class sets them to 100 when a part is done or skipped.
     */
    private interface ProgressListener {
        /**
         * @param type MediaType
         * @param progress uploaded percentage
         */
        void onProgress(MediaType type, int progress);
        void onTaskFinished(UploadTask task, boolean success);
    }

    public interface UploadListener {
        void onStep1Complete(UploadMediaHelper helper);

        void onStep2Complete(UploadMediaHelper helper);

        void onStep3Complete(UploadMediaHelper helper);

        void onProgressUpdate(UploadMediaHelper helper);
    }

    public enum MediaType {
        VOICE,
        VIDEO,
        BIG_IMG,
        SMALL_IMG,
        VIDEO_IMG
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

    /**
     * Two worker threads, so at most two UploadTask jobs run at once on this pool.
     */
    private Executor executor = Executors.newFixedThreadPool(2);

    private String videoThumbPath = null;
    private String bigImagePath2 = null;
    private String voicePath = null;

    private UploadUtils.VideoParts videoParts = null;

    //////////////////////////////
    // job identification
    //////////////////////////////

    private String uploadId = null;

    //////////////////////////////
    //  upload media properties
    //////////////////////////////

    private String bigImagePath = null;
    private ImageItem imageItem = null;
    private String bigFilePath = null;
    private String coverPath = null;
    private String mainFilePath = null;
    private VideoItem videoItem = null;
    private MediaDescriptor doodleItem = null;
    private String locationSnapPath = null;
    private String photoId = null;
    private String albumId = null;
    private String voiceAlbumId = null;
    private String videoAlbumId = null;
    private MediaRecord database = null;

    /**
     * Path, thumb and color carried as a JSON object.
     */
    public static class MediaDescriptor {
        public MediaDescriptor(JSONObject body) {
            // getString throws for a missing key, and the fields are read in order. For example, a
            // body without "thumb" leaves path set and both thumb and color null.
            try {
                path = body.getString("path");
                thumb = body.getString("thumb");
                color = body.getString("color");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        /**
         * Returns "" if the JSON cannot be built.
         */
        public String toJson() {
            JSONObject body = new JSONObject();
            try {
                body.put("path",path);
                body.put("thumb",thumb);
                body.put("color",color);

                return body.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return "";
        }
        public String path;
        public String thumb;
        public String color;
    }

    private FriendsManager friendsClient = new FriendsManager(1);
    private UploadListener uploadListener = null;

    /**
     * Every media starts as STEP_1_FAIL, so nothing counts as started until its step 1 succeeds.
     */
    private UploadUtils.UploadResultType photoStatus = UploadUtils.UploadResultType.STEP_1_FAIL;
    private UploadUtils.UploadResultType voiceResult = UploadUtils.UploadResultType.STEP_1_FAIL;
    private UploadUtils.UploadResultType videoResult = UploadUtils.UploadResultType.STEP_1_FAIL;

    private int imageProgress;
    private int voiceProgress;

    private boolean hasPhoto;
    private boolean hasVoice;
    private boolean hasVideo;
    private boolean hasDoodle;
    private boolean hasLocationSnap;
    private FailReason failReason;

    final Semaphore smfUploadVoiceStartSync;
    final Semaphore smfPrepareVideoSync;
    Semaphore smfUploadVideoStartSync;
    Semaphore smfUploadBigImgStartSync;

    private UploadTask pendingTask;
    private ProgressListener callback;

    private void startUploadBig2()
    {
        UploadUtils.logDebug("Upload Performance", "3.1 UploadMediaHelper.startUploadBig(); ======== start");

        UploadUtils.logDebug("UploadMediaHelperV2", "[startUploadBig]: Reason =" + failReason + " Video = " + videoResult + " Voice = "
                + voiceResult + " Photo = " + photoStatus + " Video = " + videoResult);
        if (checkToAbort()) return;

        // startUploadBig2 returns at once; the big upload and the step 3 callback happen on this
        // thread.
        new Thread() {
            @Override
            public void run() {
                Thread.currentThread().setName("startUploadBig thread");

                // Checked again because the thread may start after an abort was requested.
                if (checkToAbort()) return;

                // A big-image failure at the complete or update stage, or any location snap, skips
                // the big transfer. Progress is forced to 100 and the flow goes straight to the
                // step 2/3 finish.
                boolean needsDoodleUpdateOnly = (failReason == FailReason.FAIL_BIG_COMPLETE);
                boolean needsUpdateOnly = (failReason == FailReason.FAIL_BIG_UPDATE);

                // True when any of the three flags is set.
                if (needsDoodleUpdateOnly  || needsUpdateOnly | hasLocationSnap) {
                    if (hasVoice) {
                        voiceProgress = 100;
                    }
                    imageProgress = 100;
                    uploadListener.onProgressUpdate(self());
                    mediaStep2And3UploadFinished();
                } else {
                    if (hasVoice) {
                        voiceProgress = 100;
                    }
                    uploadListener.onProgressUpdate(self());
                    UploadUtils.logDebug("Upload Performance", "P2.3 startUploadBig()==> UploadTask(); ======== start");
                    pendingTask = new UploadTask(MediaType.BIG_IMG);
                    pendingTask.setListener(callback);

                    try {
                        // get() blocks this worker thread until the task ends, which is why this
                        // work runs on its own thread. Cancellation or failure is only logged, and
                        // the flow still reaches onStep3Complete below.
                        pendingTask.executeOnExecutor(executor, videoThumbPath, bigImagePath2).get();
                    } catch (CancellationException e) {
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadBig] cancel upload big task !!! CancellationException =", e.getMessage());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadBig] InterruptedException =", e.getMessage());
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadBig] ExecutionException =", e.getMessage());
                    } catch (Exception e) {
                        e.printStackTrace();
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadBig] Exception =", e.getMessage());
                    }
                    // Cleared after the task ends, whether it succeeded or not.
                    pendingTask = null;
                    UploadUtils.logDebug("Upload Performance", "P2.3 startUploadBig()==> UploadTask(); ======== end");
                }

                // An abort requested during the transfer suppresses onStep3Complete.
                if (checkToAbort()) return;

                if (uploadListener != null) {
                    UploadUtils.logDebug("Upload Performance",  "3.2 mCallback.onStep3Complete(); ======== start");
                    uploadListener.onStep3Complete(self());
                    UploadUtils.logDebug("Upload Performance",  "3.2 mCallback.onStep3Complete(); ======== end");

                    UploadUtils.logDebug("Upload Performance", "Trace upload proccess <<<<<<<<<<<<<<<<<<<<<<<<<<< End");
                }

            }
        }.start();

        UploadUtils.logDebug("Upload Performance", "3.1 UploadMediaHelper.startUploadBig(); ======== end");
    }

    private void uploadVoiceStep1()
    {
        UploadUtils.logDebug("Upload Performance", "P1.2 UploadMediaHelper.uploadVoice_step1(); ======== start");

        UploadUtils.logDebug("UploadMediaHelperV2", "[uploadVoice_step1]: Reason =" + failReason + " Voice = " + voiceResult + " Photo = " + photoStatus + " Video = " + videoResult);
        UploadUtils.logDebug("UploadMediaHelperV2", "[uploadVoice_step1]: ==== (Voice) STEP-1 start");
        // Reset first so that an early return, with no voice or on abort, reports failure.
        voiceResult = UploadUtils.UploadResultType.STEP_1_FAIL;

        if (!hasVoice) {
            UploadUtils.logDebug("UploadMediaHelperV2", "[uploadVoice_step1]: ==== (Voice) STEP-1 done #### no voice");
            return;
        }
        if (checkToAbort()) return;

        String wM_token = UserSession.getInstance().getToken();
        // mainFilePath must be non-null, because File throws NullPointerException on null. Only
        // the last path segment is sent as mediaName.
        String newMediaName = (new File(mainFilePath)).getName();

        List<RequestParam> listUploadMediaParams = new ArrayList<RequestParam>();
        listUploadMediaParams.add(new RequestParam("token", wM_token));
        listUploadMediaParams.add(new RequestParam("albumId", voiceAlbumId));
        listUploadMediaParams.add(new RequestParam("mediaType", "Audio"));
        listUploadMediaParams.add(new RequestParam("mediaName", newMediaName));

        UploadUtils.logDebug("Upload Performance", "P3 SendRequest(voice) ==== start ");
        boolean isRequestParsable = friendsClient.sendRequest("media", "uploadMedia", listUploadMediaParams, new FriendsManager.FormResponseListener() {
            @Override
            public void onResponse(String actionName, String categoryName, String statusCode, String body) {
                if (statusCode == null) {
                    UploadUtils.logDebug("UploadMediaHelperV2", "[uploadVoice_step1]: mFriendsClient.SendRequest() statuscode == null");
                } else if (statusCode.equals("200")) {
                    UploadUtils.logDebug("UploadMediaHelperV2", "[uploadVoice_step1]: mFriendsClient.SendRequest() statuscode = 200 !!! OK");

                    if (parseMediaUploadVoice(body)) {
                        // Success is recorded before the transfer thread starts, and that thread
                        // is never joined. Step 1 success therefore means only that uploadMedia
                        // was accepted, not that the file has been sent.
                        voiceResult = UploadUtils.UploadResultType.STEP_1_SUCCESS;

                        new Thread() {
                            @Override
                            public void run() {
                                UploadUtils.logDebug("Upload Performance", "U.2 uploadVoice_step1 ==> buildConnection(); voice ======== start");
                                boolean ok = buildConnection2(voicePath, MediaType.VOICE);
                                UploadUtils.logDebug("Upload Performance", "U.2 uploadVoice_step1 ==> buildConnection(); voice ======== end == " + (ok ? "OK" : "NG"));
                            }
                        }.start();
                    }
                } else {
                    UploadUtils.logDebug("UploadMediaHelperV2", "[uploadVoice_step1]: mFriendsClient.SendRequest() statuscode = " + statusCode);
                }

                // Wakes the thread blocked in friendsClient.wait() below, on every outcome
                // including a null or non-200 status.
                synchronized (friendsClient) {
                    friendsClient.notify();
                }
                UploadUtils.logDebug("Upload Performance", "P3 SendRequest(voice) ==== end ");
            }
        });

        try {
            synchronized (friendsClient) {
                // Waits only when sendRequest returned true. Otherwise the method goes on at once,
                // and voiceResult keeps whatever the callback set, or STEP_1_FAIL.
                if (isRequestParsable) {
                    friendsClient.wait();
                }
            }
        } catch (InterruptedException e) {
            // An interrupt is only logged. The method carries on with whatever result the callback
            // has set so far.
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[uploadVoice_step1] InterruptedException =", e.getMessage());
        }

        if (checkToAbort()) return;
        UploadUtils.logDebug("UploadMediaHelperV2", "[uploadVoice_step1]: ==== (Voice) STEP-1 done");
        UploadUtils.logDebug("Upload Performance", "P1.2 UploadMediaHelper.uploadVoice_step1(); ======== end");
    }

    private void uploadVideoStep1()
    {
        UploadUtils.logDebug("Upload Performance", "P1.2 UploadMediaHelper.uploadVideo_step1(); ======== start");

        UploadUtils.logDebug("UploadMediaHelperV2", "[uploadVideo_step1]: Reason =" + failReason + " Video = " + videoResult + " Voice = " + voiceResult + " Photo = " + photoStatus + " Video = " + videoResult);
        UploadUtils.logDebug("UploadMediaHelperV2", "[uploadVideo_step1]: ==== (Video) STEP-1 start");
        // Reset first so that an early return, on no video, abort or interrupt, reports failure.
        videoResult = UploadUtils.UploadResultType.STEP_1_FAIL;

        if (!hasVideo) {
            UploadUtils.logDebug("UploadMediaHelperV2", "[uploadVideo_step1]: ==== (Video) STEP-1 done #### no video");
            return;
        }
        if (checkToAbort()) return;

        String wM_token = UserSession.getInstance().getToken();
        // Falls back to "Unknown" when there is no video item.
        String newMediaName = (videoItem != null) ? videoItem.getName() : "Unknown";

        List<RequestParam> listUploadMediaParams = new ArrayList<RequestParam>();
        listUploadMediaParams.add(new RequestParam("token", wM_token));
        listUploadMediaParams.add(new RequestParam("albumId", videoAlbumId));
        listUploadMediaParams.add(new RequestParam("mediaType", "Video"));
        listUploadMediaParams.add(new RequestParam("mediaName", newMediaName));

        // wait until the video has been prepared
        try {
            UploadUtils.logDebug("UploadMediaHelperV2", "[uploadVideo_step1]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== enter ");
            // Acquire followed at once by release works as a gate. It blocks until the preparation
            // side makes a permit available, then returns it. Without the release, a later call or
            // retry would block forever on the same semaphore.
            smfPrepareVideoSync.acquire(1);
            smfPrepareVideoSync.release(1);
            UploadUtils.logDebug("UploadMediaHelperV2", "[uploadVideo_step1]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== leave ");
        } catch (InterruptedException e1) {
            e1.printStackTrace();
            UploadUtils.logDebug("UploadMediaHelperV2", "[uploadVideo_step1]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== fail !!!! ");
            return;
        }

        // videoParts is read only after the gate above, so it must be set before the preparation
        // permit appears. If it is still null here, a NullPointerException is thrown.
        listUploadMediaParams.add(new RequestParam("partAmount", String.valueOf(videoParts.partCount)));
        UploadUtils.logDebug("Upload Performance", "P3 SendRequest(video) ==== start ");
        boolean isRequestParsable = friendsClient.sendRequest("media", "uploadMedia", listUploadMediaParams, new FriendsManager.FormResponseListener() {

            @Override
            public void onResponse(String actionName, String categoryName, String statusCode, String body) {
                if (statusCode == null) {
                    UploadUtils.logDebug("UploadMediaHelperV2", "[uploadVideo_step1]: mFriendsClient.SendRequest() statuscode == null");
                } else if (statusCode.equals("200")) {
                    UploadUtils.logDebug("UploadMediaHelperV2", "[uploadVideo_step1]: mFriendsClient.SendRequest() statuscode = 200 !!! OK");

                    if (parseMediaUploadVideo(body)) {
                        videoResult = UploadUtils.UploadResultType.STEP_1_SUCCESS;

                        // Thumbnail and video start on separate threads and run in parallel.
                        new Thread() {
                            @Override
                            public void run() {
                                UploadUtils.logDebug("Upload Performance", "U.2 uploadVideo_step1 ==> buildConnection(); video thumbnail ======== start");
                                boolean ok = buildConnection2(videoThumbPath, MediaType.VIDEO_IMG);
                                UploadUtils.logDebug("Upload Performance", "U.2 uploadVideo_step1 ==> buildConnection(); video thumbnail ======== end == " + (ok ? "OK" : "NG"));
                            }
                        }.start();

                        new Thread() {
                            @Override
                            public void run() {
                                UploadUtils.logDebug("Upload Performance", "U.2 uploadVideo_step1 ==> buildConnection(); video ======== start");
                                boolean ok = false;
                                // A video already marked uploaded counts as OK without sending.
                                // Otherwise only the part numbered 1 is sent from here. A null
                                // part leaves ok false, and the failure is only logged.
                                if (videoParts.isUploaded) {
                                    ok = true;
                                } else {
                                    UploadUtils.VideoParts.Part chunk = videoParts.getPart(1);
                                    if (chunk != null) {
                                        ok = buildConnection2(chunk.path, MediaType.VIDEO);
                                    }
                                }
                                UploadUtils.logDebug("Upload Performance", "U.2 uploadVideo_step1 ==> buildConnection(); video ======== end == " + (ok ? "OK" : "NG"));
                            }
                        }.start();
                    }
                } else {
                    UploadUtils.logDebug("UploadMediaHelperV2", "[uploadVideo_step1]: mFriendsClient.SendRequest() statuscode = " + statusCode);
                }

                synchronized (friendsClient) {
                    friendsClient.notify();
                }
                UploadUtils.logDebug("Upload Performance", "P3 SendRequest(voice) ==== end ");
            }
        });

        try {
            synchronized (friendsClient) {
                if (isRequestParsable) {
                    friendsClient.wait();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            UploadUtils.logError("UploadMediaHelperV2", "[uploadVideo_step1] InterruptedException =", e.getMessage());
        }

        if (checkToAbort()) return;
        UploadUtils.logDebug("UploadMediaHelperV2", "[uploadVideo_step1]: ==== (Video) STEP-1 done");
        UploadUtils.logDebug("Upload Performance", "P1.2 UploadMediaHelper.uploadVideo_step1(); ======== end");
    }

    /**
     * Runs photo, then voice, then video, and stops at the first result that is not
     * STEP_1_SUCCESS. That failure is returned. With no media flags set, the result is
     * STEP_1_SUCCESS.
     */
    private UploadUtils.UploadResultType uploadStep1() {
        UploadUtils.logDebug("Upload Performance", "1. UploadMediaHelper.upload_step1(); ======== start");

        UploadUtils.logDebug("UploadMediaHelperV2", "[upload_step1]: ==== STEP-1 start");

        UploadUtils.UploadResultType result = UploadUtils.UploadResultType.STEP_1_SUCCESS;
        if (hasPhoto || hasDoodle || hasLocationSnap) {
            result = uploadPhotoStep1();
        }

        if (result == UploadUtils.UploadResultType.STEP_1_SUCCESS) {
            if (hasVoice) {
                uploadVoiceStep1();
                // Keeps the voice failure code so the caller can tell which media failed.
                result = voiceResult != UploadUtils.UploadResultType.STEP_1_SUCCESS ? voiceResult : result;
            }
        }

        if (result == UploadUtils.UploadResultType.STEP_1_SUCCESS) {
            if (hasVideo) {
                uploadVideoStep1();
                result = videoResult != UploadUtils.UploadResultType.STEP_1_SUCCESS ? videoResult : result;
            }
        }

        UploadUtils.logDebug("UploadMediaHelperV2", "[upload_step1]: ==== STEP-1 done !!!!!");
        UploadUtils.logDebug("Upload Performance", "1. UploadMediaHelper.upload_step1(); ======== end");

        return result;
    }

    /**
     * Calls only one start method: voice before photo before video. A step 2 retry resumes from
     * the first media whose status still allows step 2.
     */
    private void uploadFromStep2ToEnd()
    {
        UploadUtils.logDebug("Upload Performance", "2. UploadMediaHelper.upload_fromStep2toEnd(); ======== start");

        UploadUtils.logDebug("UploadMediaHelperV2", "[upload_fromStep2toEnd]: Reason =" + failReason + " Voice = " + voiceResult + " Photo = " + photoStatus + " Video = " + videoResult);
        UploadUtils.logDebug("UploadMediaHelperV2", "[upload_fromStep2toEnd]: ==== start");
        if (checkToAbort()) return;

        if (hasVoice && (voiceResult == UploadUtils.UploadResultType.STEP_1_SUCCESS || voiceResult == UploadUtils.UploadResultType.STEP_2_VOICE_FAIL)) {
            startUploadVoice2();
        } else if ((hasPhoto || hasDoodle || hasLocationSnap) && (photoStatus == UploadUtils.UploadResultType.STEP_1_SUCCESS || photoStatus == UploadUtils.UploadResultType.STEP_2_SMALL_FAIL)) {
            startUploadSmall2();
        } else if (hasVideo && (videoResult == UploadUtils.UploadResultType.STEP_1_SUCCESS || videoResult == UploadUtils.UploadResultType.STEP_2_SMALL_FAIL || videoResult == UploadUtils.UploadResultType.STEP_2_VIDEO_FAIL)) {
            // STEP_1_SUCCESS and STEP_2_SMALL_FAIL begin with the thumbnail. STEP_2_VIDEO_FAIL
            // skips it and goes straight to the video.
            if (videoResult == UploadUtils.UploadResultType.STEP_1_SUCCESS || videoResult == UploadUtils.UploadResultType.STEP_2_SMALL_FAIL) {
                startUploadVideoThumb2();
            } else {
                startUploadVideo2();
            }
        } else {
            UploadUtils.logDebug("UploadMediaHelperV2", "[upload_fromStep2toEnd] status no match.......something wrong !!!! (mVoiceStatus)=" + voiceResult + " (mPhotoStatus)=" + photoStatus);
        }

        UploadUtils.logDebug("UploadMediaHelperV2", "[upload_fromStep2toEnd]: ==== done !!!!");

        UploadUtils.logDebug("Upload Performance", "2. UploadMediaHelper.upload_fromStep2toEnd(); ======== end");
    }

    /**
     * Calls only one start method. The photo checks here do not include hasLocationSnap.
     */
    private void uploadFromStep3ToEnd()
    {
        UploadUtils.logDebug("Upload Performance", "3. UploadMediaHelper.upload_fromStep3toEnd(); ======== start");

        UploadUtils.logDebug("UploadMediaHelperV2", "[upload_fromStep3toEnd]: Reason =" + failReason + " Voice = " + voiceResult + " Photo = " + photoStatus + " Video = " + videoResult + " Video = " + videoResult);
        UploadUtils.logDebug("UploadMediaHelperV2", "[upload_fromStep3toEnd]: ==== start");
        if (checkToAbort()) return;

        if (hasVoice && (voiceResult == UploadUtils.UploadResultType.STEP_1_SUCCESS || voiceResult == UploadUtils.UploadResultType.STEP_3_VOICE_FAIL)) {
            startUploadVoice2();
        } else if ((hasPhoto || hasDoodle) && (photoStatus == UploadUtils.UploadResultType.STEP_1_SUCCESS || photoStatus == UploadUtils.UploadResultType.STEP_3_SMALL_FAIL)) {
            startUploadSmall2();
        } else if ((hasPhoto || hasDoodle) && (photoStatus == UploadUtils.UploadResultType.STEP_1_SUCCESS || photoStatus == UploadUtils.UploadResultType.STEP_3_BIG_FAIL)) {
            startUploadBig2();
        } else if (hasVideo && (videoResult == UploadUtils.UploadResultType.STEP_1_SUCCESS || videoResult == UploadUtils.UploadResultType.STEP_2_SMALL_FAIL || videoResult == UploadUtils.UploadResultType.STEP_2_VIDEO_FAIL)) {
            if (videoResult == UploadUtils.UploadResultType.STEP_1_SUCCESS || videoResult == UploadUtils.UploadResultType.STEP_2_SMALL_FAIL) {
                startUploadVideoThumb2();
            } else {
                startUploadVideo2();
            }
        } else {
            UploadUtils.logDebug("UploadMediaHelperV2", "[upload_fromStep3toEnd] status no match.......something wrong !!!! (mVoiceStatus)=" + voiceResult + " (mPhotoStatus)=" + photoStatus);
        }

        UploadUtils.logDebug("UploadMediaHelperV2", "[upload_fromStep3toEnd]: ==== done !!!!");

        UploadUtils.logDebug("Upload Performance", "3. UploadMediaHelper.upload_fromStep3toEnd(); ======== end");
    }

}
