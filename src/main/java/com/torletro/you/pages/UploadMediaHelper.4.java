package com.torletro.you.pages;

import com.torletro.you.database.MediaRecord;
import com.torletro.you.friends.FriendsManager;
import com.torletro.you.pages.UploadUtils.UploadResultType;
import com.torletro.you.pages.photoimport.ImageItem;
import com.torletro.you.pages.photoimport.VideoItem;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class UploadMediaHelper {
    // Receives progress and completion reports from an UploadTask.
    private interface ProgressListener {
        void onProgressChanged(MediaType type, int progress);

        void onTaskFinished(UploadTask task, boolean completed);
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
        FAIL_BIG_COMPLETE,
    }

    /**
     * Voice stage. It returns at once and runs on its own thread. That thread blocks until the
     * voice task ends, reports the step to the listener, and then chains into the small-image
     * stage when there is a photo or doodle.
     */
    private void startUploadVoice2() {
        UploadUtils.log("Upload Performance", "2.1 UploadMediaHelper.startUploadVoice(); ======== start");
        UploadUtils.log("UploadMediaHelperV2",
                "[startUploadVoice]: Reason =" + failReason
                        + " Voice = " + voiceResult
                        + " Photo = " + photoStatus
                        + " Video = " + videoResult);

        if (checkToAbort())
            return;
                
        // A new thread per stage keeps the blocking get() below off the caller's thread.
        new Thread() {
            public void run() {
                if (checkToAbort())
                    return;

                // The voice file is taken as already uploaded, so only the completion call is
                // repeated, with progress forced to 100.
                if (failReason == FailReason.FAIL_VOICE_COMPLETE) {
                    voiceProgress = 100;
                    uploadListener.onProgress(self());
                    uploadVoiceComplete();
                } else {
                    
                    UploadUtils.log("Upload Performance", "P2.1 startUploadVoice()==> UploadTask(); ======== start");
                    currentTask = new UploadTask(MediaType.VOICE); // Voice
                    currentTask.setListener(callback);
                    try {
                        // get() waits for the task, so the result fields read below hold this
                        // run's outcome. Exceptions are only logged, and the flow then goes on
                        // using whatever voiceResult the task left.
                        currentTask.executeOnExecutor(executor, "", voicePath).get();
                    } catch (CancellationException ex) {
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadVoice] cancel upload voice task !!! CancellationException =", ex.getMessage());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadVoice] InterruptedException =", e.getMessage());
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadVoice] ExecutionException =", e.getMessage());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadVoice] Exception =", ex.getMessage());
                    }
                    // Cleared once the task has ended, so currentTask refers only to a task still
                    // in flight.
                    currentTask = null;
                    UploadUtils.log("Upload Performance", "P2.1 startUploadVoice()==> UploadTask(); ======== end");
                }

                // Checked again after the blocking wait, because an abort may have come in while
                // the task ran.
                if (checkToAbort())
                    return;

                if (uploadListener != null) {
                    // With a message, the listener hears step 2 here. Without one, it hears step
                    // 3.
                    if (hasMessage) {
                        if (voiceResult != UploadUtils.UploadResultType.STEP_2_SUCCESS) {
                            UploadUtils.log("Upload Performance", "2.3 mCallback.onStep2Complete(); ======== start");
                            uploadListener.onStep2Complete(self());
                            UploadUtils.log("Upload Performance", "2.3 mCallback.onStep2Complete(); ======== end");
                        } else if (!hasPhoto && !hasDoodle) {
                            UploadUtils.log("Upload Performance", "2.3 mCallback.onStep2Complete(); ======== start");
                            uploadListener.onStep2Complete(self());
                            UploadUtils.log("Upload Performance", "2.3 mCallback.onStep2Complete(); ======== end");
                            
                            voiceResult = UploadResultType.STEP_3_SUCCESS;
                            UploadUtils.log("Upload Performance", "3.2 mCallback.onStep3Complete(); ======== start");
                            uploadListener.onStep3Complete(self());
                            UploadUtils.log("Upload Performance", "3.2 mCallback.onStep3Complete(); ======== end");
                            UploadUtils.log("Upload Performance", "Trace upload proccess <<<<<<<<<<<<<<<<<<<<<<<<<<< End");
                        }
                    } else if (voiceResult != UploadResultType.STEP_3_SUCCESS) {
                        UploadUtils.log("Upload Performance", "3.2 mCallback.onStep3Complete(); ======== start");
                        uploadListener.onStep3Complete(self());
                        UploadUtils.log("Upload Performance", "3.2 mCallback.onStep3Complete(); ======== end");
                        UploadUtils.log("Upload Performance", "Trace upload proccess <<<<<<<<<<<<<<<<<<<<<<<<<<< End");
                    } else if (!hasPhoto && !hasDoodle) {
                        UploadUtils.log("Upload Performance", "3.2 mCallback.onStep3Complete(); ======== start");
                        uploadListener.onStep3Complete(self());
                        UploadUtils.log("Upload Performance", "3.2 mCallback.onStep3Complete(); ======== end");
                        UploadUtils.log("Upload Performance", "Trace upload proccess <<<<<<<<<<<<<<<<<<<<<<<<<<< End");
                    }
                }

                // A failed voice upload ends the chain, so the small image is never started.
                if (voiceResult == UploadResultType.STEP_2_VOICE_FAIL
                        || voiceResult == UploadResultType.STEP_3_VOICE_FAIL) {
                    return;
                }

                if (checkToAbort())
                    return;

                if ((hasPhoto || hasDoodle)) {
                    startUploadSmall2();
                }
            }
        }.start();

        UploadUtils.log("Upload Performance", "2.1 UploadMediaHelper.startUploadVoice(); ======== end");
    }

    /**
     * Video thumbnail stage. The thumbnail is uploaded first, and the video stage starts only if
     * it did not fail.
     */
    private void startUploadVideoThumb2() {
        UploadUtils.log("Upload Performance", "2.1 UploadMediaHelper.startUploadVideoThumb(); ======== start");
        UploadUtils.log("UploadMediaHelperV2",
                "[startUploadVideoThumb]: Reason =" + failReason
                        + " Video = " + videoResult
                        + " Voice = " + voiceResult
                        + " Photo = " + photoStatus
                        + " Video = " + videoResult);

        if (checkToAbort())
            return;

        new Thread() {
            public void run() {

                if (checkToAbort())
                    return;

                // Resume path: no thumbnail upload. Both video and small-image progress are forced
                // to 100 and only the video completion call runs.
                if (failReason == FailReason.FAIL_VIDEO_COMPLETE) {
                    videoProgress = 100;
                    smallImageProgress = 100;
                    uploadListener.onProgress(self());
                    uploadVideoComplete();
                } else {

                    UploadUtils.log("Upload Performance", "P2.1 startUploadVideoThumb()==> UploadTask(); ======== start");
                    currentTask = new UploadTask(MediaType.VIDEO_IMG); // Video Photo
                    currentTask.setListener(callback);
                    try {
                        // The thumbnail path goes in the first argument and the second is empty.
                        // The voice stage uses the opposite order.
                        currentTask.executeOnExecutor(executor, videoThumbPath, "").get();
                    } catch (CancellationException ex) {
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadVideoThumb] cancel upload voice task !!! CancellationException =", ex.getMessage());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadVideoThumb] InterruptedException =", e.getMessage());
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadVideoThumb] ExecutionException =", e.getMessage());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadVideoThumb] Exception =", ex.getMessage());
                    }
                    currentTask = null;
                    UploadUtils.log("Upload Performance", "P2.1 startUploadVideoThumb()==> UploadTask(); ======== end");
                }

                if (checkToAbort())
                    return;
                
                if (uploadListener != null) {
                    if (hasMessage) {
                        if (videoResult != UploadResultType.STEP_2_SUCCESS) {
                            UploadUtils.log("Upload Performance", "2.3 mCallback.onStep2Complete(); ======== start");
                            uploadListener.onStep2Complete(self());
                            UploadUtils.log("Upload Performance", "2.3 mCallback.onStep2Complete(); ======== end");
                        }
                    } else if (videoResult != UploadResultType.STEP_3_SUCCESS) {
                        UploadUtils.log("Upload Performance", "3.2 mCallback.onStep3Complete(); ======== start");
                        uploadListener.onStep3Complete(self());
                        UploadUtils.log("Upload Performance", "3.2 mCallback.onStep3Complete(); ======== end");
                        UploadUtils.log("Upload Performance", "Trace upload proccess <<<<<<<<<<<<<<<<<<<<<<<<<<< End");
                    }
                }

                // A failed thumbnail ends the chain before the video upload.
                if (videoResult == UploadResultType.STEP_2_SMALL_FAIL
                        || videoResult == UploadResultType.STEP_3_SMALL_FAIL) {
                    return;
                }
                
                if (checkToAbort())
                    return;
                
                startUploadVideo2();
            }
        }.start();

        UploadUtils.log("Upload Performance", "2.1 UploadMediaHelper.startUploadVideoThumb(); ======== end");
    }
    
    /**
     * Video stage, reached only from the thumbnail stage, so the thumbnail is counted as done.
     */
    private void startUploadVideo2() {
        UploadUtils.log("Upload Performance", "2.1 UploadMediaHelper.startUploadVideo(); ======== start");
        UploadUtils.log("UploadMediaHelperV2",
                "[startUploadVideo]: Reason =" + failReason
                        + " Video = " + videoResult
                        + " Voice = " + voiceResult
                        + " Photo = " + photoStatus
                        + " Video = " + videoResult);

        if (checkToAbort())
            return;

        new Thread() {
            public void run() {

                if (checkToAbort())
                    return;

                if (failReason == FailReason.FAIL_VIDEO_COMPLETE) {
                    videoProgress = 100;
                    smallImageProgress = 100;
                    if (uploadListener != null) {
                        uploadListener.onProgress(self());
                    }

                    uploadVideoComplete();
                } else {
					// The thumbnail finished before this stage, so small-image progress shows 100
					// before the video upload begins.
					smallImageProgress = 100;
					if (uploadListener != null) {
                        uploadListener.onProgress(self());
                    }

                    UploadUtils.log("Upload Performance", "P2.1 startUploadVideo()==> UploadTask(); ======== start");
                    currentTask = new UploadTask(MediaType.VIDEO); // Video
                    currentTask.setListener(callback);
                    try {
                        currentTask.executeOnExecutor(executor, "", "").get();
                    } catch (CancellationException ex) {
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadVideo] cancel upload voice task !!! CancellationException =", ex.getMessage());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadVideo] InterruptedException =", e.getMessage());
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadVideo] ExecutionException =", e.getMessage());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadVideo] Exception =", ex.getMessage());
                    }
                    currentTask = null;
                    UploadUtils.log("Upload Performance", "P2.1 startUploadVideo()==> UploadTask(); ======== end");
                }

                if (checkToAbort())
                    return;

                if (uploadListener != null) {
                    if (hasMessage) {
                        // In both branches step 2 is reported. Only on success is videoResult
                        // moved to STEP_3_SUCCESS and step 3 reported.
                        if (videoResult != UploadUtils.UploadResultType.STEP_2_SUCCESS) {
                            UploadUtils.log("Upload Performance", "2.3 mCallback.onStep2Complete(); ======== start");
                            uploadListener.onStep2Complete(self());
                            UploadUtils.log("Upload Performance", "2.3 mCallback.onStep2Complete(); ======== end");
                        } else {
                            UploadUtils.log("Upload Performance", "2.3 mCallback.onStep2Complete(); ======== start");
                            uploadListener.onStep2Complete(self());
                            UploadUtils.log("Upload Performance", "2.3 mCallback.onStep2Complete(); ======== end");
                            
                            videoResult = UploadResultType.STEP_3_SUCCESS;
                            UploadUtils.log("Upload Performance", "3.2 mCallback.onStep3Complete(); ======== start");
                            uploadListener.onStep3Complete(self());
                            UploadUtils.log("Upload Performance", "3.2 mCallback.onStep3Complete(); ======== end");
                            UploadUtils.log("Upload Performance", "Trace upload proccess <<<<<<<<<<<<<<<<<<<<<<<<<<< End");
                        }
                    } else {
                        UploadUtils.log("Upload Performance", "3.2 mCallback.onStep3Complete(); ======== start");
                        uploadListener.onStep3Complete(self());
                        UploadUtils.log("Upload Performance", "3.2 mCallback.onStep3Complete(); ======== end");
                        UploadUtils.log("Upload Performance", "Trace upload proccess <<<<<<<<<<<<<<<<<<<<<<<<<<< End");
                    }
                }

                if (videoResult == UploadResultType.STEP_2_VIDEO_FAIL
                        || videoResult == UploadResultType.STEP_3_VIDEO_FAIL) {
                }
            }
        }.start();

        UploadUtils.log("Upload Performance", "2.1 UploadMediaHelper.startUploadVideo(); ======== end");
    }

    /**
     * Small-image stage, started by the voice stage or by the caller. When deferredStart is set,
     * the big-image stage is also started right after this thread is spawned, so the two run at
     * the same time.
     */
    private void startUploadSmall2() {
        UploadUtils.log("Upload Performance", "2.2 UploadMediaHelper.startUploadSmall(); ======== start");
        UploadUtils.log("UploadMediaHelperV2",
                "[startUploadSmall]: Reason =" + failReason
                        + " Video = " + videoResult
                        + " Voice = " + voiceResult
                        + " Photo = " + photoStatus
                        + " Video = " + videoResult);

        if (checkToAbort())
            return;

        new Thread() {
            public void run() {
                // Named so this thread can be picked out in thread dumps and logs.
                Thread.currentThread().setName("startUploadSmall thread");
                if (checkToAbort())
                    return;
                
                // Resume path: only the small-image completion call runs. Voice progress is shown
                // as finished when there is voice, since voice came before this stage.
                if (failReason == FailReason.FAIL_SMALL_COMPLETE) {
                    if(hasVoice) {
                        voiceProgress = 100;
                    }
                    smallImageProgress = 100;
                    uploadListener.onProgress(self());
                    uploadSmallComplete();
                } else {
                    if(hasVoice) {
                        voiceProgress = 100;
                        uploadListener.onProgress(self());
                    }
                    

                    UploadUtils.log("Upload Performance", "P2.2 startUploadSmall()==> UploadTask(); ======== start");
                    // If the constructor throws, the error is logged and the null check below
                    // skips execution.
                    try {
                        currentTask = new UploadTask(MediaType.SMALL_IMG); // small
                        currentTask.setListener(callback);
                    } catch (ExceptionInInitializerError e) {
                        e.printStackTrace();
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadSmall] ExceptionInInitializerError =", e.getMessage());
                    }
                    try {
                        if (currentTask != null)
                            currentTask.executeOnExecutor(executor, videoThumbPath, bigImagePath2).get();
                    } catch (CancellationException ex) {
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadSmall] cancel upload small task !!! CancellationException =", ex.getMessage());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadSmall] InterruptedException =", e.getMessage());
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadSmall] ExecutionException =", e.getMessage());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        UploadUtils.logError("UploadMediaHelperV2", "[startUploadSmall] Exception =", ex.getMessage());
                    }
                    currentTask = null;
                    UploadUtils.log("Upload Performance", "P2.2 startUploadSmall()==> UploadTask(); ======== end");
                }

                if (checkToAbort())
                    return;

                if (uploadListener != null) {
                    if (hasMessage) {
                        UploadUtils.log("Upload Performance", "2.3 mCallback.onStep2Complete(); ======== start");
                        uploadListener.onStep2Complete(self());
                        // The flag is set before notify() under the same lock. A thread that
                        // checks bigImageNotified before waiting on messageLock then cannot miss a
                        // notify sent earlier.
                        synchronized (messageLock) {
                            if (photoStatus == UploadResultType.STEP_2_SUCCESS) {
                                bigImageNotified = true;
                                messageLock.notify();
                            }
                        }
                        UploadUtils.log("Upload Performance", "2.3 mCallback.onStep2Complete(); ======== end");
                    } else if (photoStatus != UploadResultType.STEP_3_SUCCESS) {
                        UploadUtils.log("Upload Performance", "3.2 mCallback.onStep3Complete(); ======== start");
                        uploadListener.onStep3Complete(self());
                        UploadUtils.log("Upload Performance", "3.2 mCallback.onStep3Complete(); ======== end");
                        UploadUtils.log("Upload Performance", "Trace upload proccess <<<<<<<<<<<<<<<<<<<<<<<<<<< End");
                    }
                }

                if (photoStatus == UploadResultType.STEP_2_SMALL_FAIL
                        || photoStatus == UploadResultType.STEP_3_SMALL_FAIL) {
                    return;
                }
                
                if(checkToAbort())
                    return;
            }
        }.start();
        UploadUtils.log("Upload Performance", "2.2 UploadMediaHelper.startUploadSmall(); ======== end");
        // startUploadBig2 runs on the calling thread while the small-image thread is running. The
        // flag is then cleared so a later call does not start it again.
        if(deferredStart)
        {
            startUploadBig2();
            deferredStart = false;
        }
    }

    /**
     * At most two upload tasks run at once. Each stage thread blocks in get() while its task waits
     * in the queue.
     */
    private Executor executor = Executors.newFixedThreadPool(2);

    /**
     * Passed to the thumbnail and small-image tasks.
     */
    private String videoThumbPath = null;
    private String bigImagePath2 = null;

    private String voicePath = null;
    private String bigImagePath = null;
    private ImageItem imageItem = null;
    private String mainFilePath = null;
    private String bigFilePath = null;
    private String coverPath = null;
    private VideoItem videoItem = null;
    private MediaDescriptor doodleItem = null;
    private MediaRecord bigImageRecord = null;
    private MediaRecord videoRecord = null;

    private FriendsManager friendsClient = new FriendsManager(1);

    private UploadListener uploadListener = null;
    private ProgressListener callback = null;

    /**
     * Every result starts as STEP_1_FAIL and counts as failed until a task sets it.
     */
    private UploadResultType photoStatus = UploadResultType.STEP_1_FAIL;

    private UploadResultType voiceResult = UploadResultType.STEP_1_FAIL;
    private UploadResultType videoResult = UploadResultType.STEP_1_FAIL;

    private boolean hasPhoto;
    private boolean hasVoice;
    private boolean hasMessage;
    private boolean hasDoodle;

    /**
     * Chooses the resume path in each stage. A FAIL_*_COMPLETE value skips that stage's upload and
     * repeats only its completion call.
     */
    private FailReason failReason;

    /**
     * Set to 100 here when a stage is counted as done. The listener reads these through
     * onProgress.
     */
    private int smallImageProgress;
    private int voiceProgress;
    private int videoProgress;

    private UploadTask currentTask;
    
    final Semaphore voiceSemaphore;
    final Semaphore videoSemaphore;
    Semaphore bigSemaphore;
    
    /**
     * Guards bigImageNotified and is the monitor notified once the small image reaches
     * STEP_2_SUCCESS.
     */
    private final Object messageLock;
    private boolean bigImageNotified;

    /**
     * When true, the next startUploadSmall2 call also starts the big-image stage once, then resets
     * it.
     */
    private boolean deferredStart;

}
