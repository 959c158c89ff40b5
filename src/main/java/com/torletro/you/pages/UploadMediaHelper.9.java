package com.torletro.you.pages;

import android.os.AsyncTask;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadMediaHelper {

    private Executor executor = Executors.newFixedThreadPool(2);
    private UploadUtils.UploadItemInfo originalImage = null;
    private UploadUtils.UploadItemInfo thumbnailInfo = null;
    private UploadUtils.UploadItemInfo voiceInfo = null;
    private UploadUtils.UploadItemInfo videoInfo = null;
    private String videoThumbPath = null;
    private String bigImageSourcePath = null;
    private String voicePath = null;
    private UploadUtils.UploadListener externalCallback = null;
    private String serverUrl = null;
    private String uploadId = null;
    private String bigImagePath = null;

    private int failCount;

    public interface UploadCallback {
        void onStart(UploadMediaHelper helper);

        void onComplete(UploadMediaHelper helper);

        void onFail(UploadMediaHelper helper);

        void onCancel(UploadMediaHelper helper);
    }

    /**
     * One upload of a single MediaType. It waits for preparation, opens or reuses the matching
     * connection, sends the data and then reports the result to its listener.
     */
    private class UploadTask extends AsyncTask<String, Integer, Boolean> {
        private MediaType mediaType = null;
        private byte[] data = null;
        private String filePath = null;
        private long offset = 0L;
        private HttpURLConnection connection = null;
        private DataOutputStream outputStream = null;
        private String eTag = null;
        private ProgressListener listener = null;

        public UploadTask(MediaType mediaType) {
            this.mediaType = mediaType;
        }

        private String getTypeName() {
            // This is only a log label. VIDEO and VIDEO_IMG both map to "unknown".
            switch (mediaType) {
                case BIG_IMG:
                    return "big";
                case SMALL_IMG:
                    return "small";
                case VOICE:
                    return "voice";
                default:
                    return "unknown";
            }
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            UploadUtils.log("UploadMediaHelperV2", "[UploadTask.doInBackground]: ==== start");
            boolean success = false;
            String threadName = "";
            switch (mediaType) {
                case VOICE:
                    threadName = "Upload_Voice_Thread";
                    try {
                        UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== smfPrepareVoiceSync.acquire(1) + release(1) ==== enter ");
                        // Acquiring and at once releasing works as a gate, not a lock. The task
                        // blocks until the preparation permit is free and then hands it back, so
                        // every waiting task can pass once it is released.
                        voiceSemaphore.acquire(1);
                        voiceSemaphore.release(1);
                        UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== smfPrepareVoiceSync.acquire(1) + release(1) ==== leave ");
                        // The voice connection is built only when this semaphore is not yet set or
                        // an earlier attempt has failed. A failCount above zero forces a fresh
                        // connection even if one exists.
                        if (bigImageSemaphore == null || failCount > 0) {
                            UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== build connection (voice) !!!");
                            if (failCount > 0) {
                                UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== fail count =" + failCount);
                            }
                            if (!buildConnection(voicePath, MediaType.VOICE)) {
                                UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== build connection (voice) !!! === Fail ###");
                                return false;
                            }
                        }
                        if (voiceInfo != null && voiceInfo.data != null) {
                            UploadUtils.log("UploadMediaHelperV2", "[UploadTask.doInBackground]: ==== smfConnVoiceSync.acquire(1) + release(1) ==== enter ");
                            // A second gate: the connection and stream fields are read only after
                            // this semaphore lets the task through.
                            bigImageSemaphore.acquire(1);
                            bigImageSemaphore.release(1);
                            UploadUtils.log("UploadMediaHelperV2", "[UploadTask.doInBackground]: ==== smfConnVoiceSync.acquire(1) + release(1) ==== leave ");
                            connection = voiceConnection;
                            outputStream = voiceOutput;
                            data = voiceInfo.data;
                        }
                        else {
                            UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== byteArr in VoiceUploadMedia is null");
                            return false;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== smfPrepareVoiceSync or smfConnVoiceSync .acquire(1) + release(1) ==== fail !!!! ");
                        return false;
                    }
                    break;
                case BIG_IMG:
                    threadName = "Upload_Big_Thread";
                    try {
                        UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== smfPreparePhotoSync.acquire(1) + release(1) (big) ==== enter ");
                        smallImageSemaphore.acquire(1);
                        smallImageSemaphore.release(1);
                        UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== smfPreparePhotoSync.acquire(1) + release(1) (big) ==== leave ");
                        // The big-image connection follows the same rule, keyed on bigConnSync,
                        // and the task then waits on that same semaphore.
                        if (bigConnSync == null || failCount > 0) {
                            UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== build connection (big) !!!");
                            if (failCount > 0) {
                                UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== fail count =" + failCount);
                            }
                            if (!buildConnection(bigImageSourcePath, MediaType.BIG_IMG)) {
                                UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== build connection (big) !!! === Fail ###");
                                return false;
                            }
                        }
                        UploadUtils.log("UploadMediaHelperV2", "[UploadTask.doInBackground]: ==== smfConnBigSync.acquire(1) + release(1) ==== enter ");
                        bigConnSync.acquire(1);
                        bigConnSync.release(1);
                        UploadUtils.log("UploadMediaHelperV2", "[UploadTask.doInBackground]: ==== smfConnBigSync.acquire(1) + release(1) ==== leave ");
                        connection = bigImageConnection;
                        outputStream = bigImageOutput;
                        // The big-image task sends thumbnailInfo's bytes. If thumbnailInfo or its
                        // data is null, data stays null.
                        if (thumbnailInfo != null && thumbnailInfo.data != null)
                            data = thumbnailInfo.data;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== smfPreparePhotoSync or smfConnBigSync .acquire(1) + release(1) (big) ==== fail !!!! ");
                        return false;
                    }
                    break;
                case SMALL_IMG:
                    threadName = "Upload_Small_Thread";
                    try {
                        UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== smfPreparePhotoSync.acquire(1) + release(1) (small) ==== enter ");
                        smallImageSemaphore.acquire(1);
                        smallImageSemaphore.release(1);
                        UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== smfPreparePhotoSync.acquire(1) + release(1) (smal) ==== leave ");

                        // This follows the same rule, keyed on progressSemaphore, with
                        // videoThumbPath as the source.
                        if (progressSemaphore == null || failCount > 0) {
                            UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== build connection (small) !!!");
                            if (failCount > 0) {
                                UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== fail count =" + failCount);
                            }
                            if (!buildConnection(videoThumbPath, MediaType.SMALL_IMG)) {
                                UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== build connection (smal) !!! === Fail ###");
                                return false;
                            }
                        }
                        UploadUtils.log("UploadMediaHelperV2", "[UploadTask.doInBackground]: ==== smfConnSmallSync.acquire(1) + release(1) ==== enter ");
                        progressSemaphore.acquire(1);
                        progressSemaphore.release(1);
                        UploadUtils.log("UploadMediaHelperV2", "[UploadTask.doInBackground]: ==== smfConnSmallSync.acquire(1) + release(1) ==== leave ");
                        connection = smallImageConnection;
                        outputStream = smallImageOutput;
                        // The small-image task sends originalImage's bytes, and data stays null
                        // when they are missing.
                        if (originalImage != null && originalImage.data != null)
                            data = originalImage.data;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== smfPreparePhotoSync or smfConnSmallSync .acquire(1) + release(1) (smal) ==== fail !!!! ");
                        return false;
                    }
                    break;
                case VIDEO_IMG:
                    // VIDEO_IMG reuses the small-image thread name, source path, connection and
                    // output stream.
                    threadName = "Upload_Small_Thread";
                    try {
                        UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== enter ");
                        videoSemaphore.acquire(1);
                        videoSemaphore.release(1);
                        UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== leave ");
                        // This follows the same rule, keyed on bigImageCompleteSemaphore.
                        if (bigImageCompleteSemaphore == null || failCount > 0) {
                            UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== build connection (small) !!!");
                            if (failCount > 0) {
                                UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== fail count =" + failCount);
                            }
                            if (!buildConnection(videoThumbPath, MediaType.VIDEO_IMG)) {
                                UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== build connection (smal) !!! === Fail ###");
                                return false;
                            }
                        }
                        UploadUtils.log("UploadMediaHelperV2", "[UploadTask.doInBackground]: ==== smfConnVideoSync.acquire(1) + release(1) ==== enter ");
                        bigImageCompleteSemaphore.acquire(1);
                        bigImageCompleteSemaphore.release(1);
                        UploadUtils.log("UploadMediaHelperV2", "[UploadTask.doInBackground]: ==== smfConnVideoSync.acquire(1) + release(1) ==== leave ");
                        connection = smallImageConnection;
                        outputStream = smallImageOutput;
                        data = originalImage.data;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== smfPrepareVideoSync or smfConnVideoSync .acquire(1) + release(1) ==== fail !!!! ");
                        return false;
                    } catch (Exception e) {
                        e.printStackTrace();
                        UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== smfPrepareVideoSync or smfConnVideoSync .acquire(1) + release(1) ==== fail !!!! ");
                        return false;
                    }
                    break;
                case VIDEO:
                    threadName = "Upload_Video_Thread";
                    try {
                        UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== enter ");
                        videoSemaphore.acquire(1);
                        videoSemaphore.release(1);
                        UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== smfPrepareVideoSync.acquire(1) + release(1) ==== leave ");
                        // This follows the same rule, keyed on bigSemaphore.
                        if (bigSemaphore == null || failCount > 0) {
                            UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== build connection (Video) !!!");
                            if (failCount > 0) {
                                UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== fail count =" + failCount);
                            }
                            boolean ret = false;
                            // In multipart mode no connection is built here
                            if (externalCallback.isMultipart) {
                                ret = true;
                            } else {
                                // In single-connection mode the connection is opened on the path
                                // of chunk 1. A null chunk leaves ret false and the task fails.
                                UploadUtils.UploadListener.UploadChunk chunk = externalCallback.getChunk(1);
                                if (chunk != null) {
                                    ret = buildConnection(chunk.path, MediaType.VIDEO);
                                }
                            }

                            if (!ret) {
                                UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== build connection (video) !!! === Fail ###");
                                return false;
                            }
                        }

                        // Multipart mode skips the connection gate and leaves connection and
                        // outputStream null.
                        if (externalCallback.isMultipart) {
                            data = videoInfo.data;
                        } else {
                            UploadUtils.log("UploadMediaHelperV2", "[UploadTask.doInBackground]: ==== smfConnVideoSync.acquire(1) + release(1) ==== enter ");
                            bigSemaphore.acquire(1);
                            bigSemaphore.release(1);
                            UploadUtils.log("UploadMediaHelperV2", "[UploadTask.doInBackground]: ==== smfConnVideoSync.acquire(1) + release(1) ==== leave ");
                            connection = videoConnection;
                            outputStream = videoOutput;
                            data = videoInfo.data;
                        }

                        // filePath and offset are copied in both modes, so a null videoInfo ends
                        // the task through the generic catch below.
                        filePath = videoInfo.filePath;
                        offset = videoInfo.offset;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== smfPrepareVideoSync or smfConnVideoSync .acquire(1) + release(1) ==== fail !!!! ");
                        return false;
                    } catch (Exception e) {
                        e.printStackTrace();
                        UploadUtils.log("UploadMediaHelperV2", "[UploadTask.UploadTask()]: ==== smfPrepareVideoSync or smfConnVideoSync .acquire(1) + release(1) ==== fail !!!! ");
                        return false;
                    }
                    break;
                default:
                    // Any other type fails here, also without calling onTaskFinished.
                    UploadUtils.log("UploadMediaHelperV2", "[UploadTask.doInBackground]: MediaType unknown ==== return fail");
                    return false;
            }
            UploadUtils.log("UploadMediaHelperV2", "[UploadTask.doInBackground]: ==== upload " + getTypeName());
            // The thread keeps this name after the task ends, since it is not restored.
            Thread.currentThread().setName(threadName);

            // isVideoReady() takes precedence. When it holds, the multipart upload runs for any
            // media type and outputStream is not checked.
            if (isVideoReady()) {
                success = doUploadMultiPart();
            }
            else {
                // Without an output stream no bytes are sent. success stays false, but the
                // listener is still notified below.
                if (outputStream == null) {
                    UploadUtils.log("UploadMediaHelperV2", "[UploadTask.doInBackground]: ==== done #### mOut == null");
                }
                else {
                    success = doUpload();
                }
            }

            UploadUtils.log("Upload Performance", "U.3 UploadTask.doInBackground()==> callback.onComplete(); ======== start");
            // This is reached only after the gates have passed, and it runs on the background
            // thread. The listener is not null-checked here, so setListener must be called before
            // the task executes.
            listener.onTaskFinished(this, success);
            UploadUtils.log("Upload Performance", "U.3 UploadTask.doInBackground()==> callback.onComplete(); ======== end");

            UploadUtils.log("UploadMediaHelperV2", "[UploadTask.doInBackground]: ==== done !!! success = " + success);
            return success;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // AsyncTask runs this on the UI thread. Only the first value is used, so at least one
            // must be published.
            reportProgress(values);
        }

        protected void reportProgress(Integer... progress) {
            // The listener is copied to a local so a concurrent setListener(null) between the
            // check and the call cannot cause a null dereference.
            ProgressListener current = listener;
            if (current != null) {
                current.onProgress(mediaType, progress[0].intValue());
            }
        }

        private void setListener(ProgressListener listener) {
            this.listener = listener;
        }
    }

    private UploadMediaHelper self() {
        return this;
    }

    private interface ProgressListener {
        public void onProgress(MediaType mediaType, int percent);

        public void onTaskFinished(UploadTask task, boolean success);
    }

    public enum MediaType {
        VOICE,
        VIDEO,
        BIG_IMG,
        SMALL_IMG,
        VIDEO_IMG
    }

    final Semaphore voiceSemaphore;
    final Semaphore videoSemaphore;
    final Semaphore smallImageSemaphore;

    Semaphore bigImageSemaphore, bigSemaphore, progressSemaphore;
    Semaphore bigConnSync;
    Semaphore bigImageCompleteSemaphore;

    private HttpURLConnection voiceConnection, videoConnection, smallImageConnection, bigImageConnection;
    private DataOutputStream voiceOutput, videoOutput, smallImageOutput, bigImageOutput;

    public static class MediaDescriptor {
        public String path;
        public String thumb;
        public String color;

        /**
         * getString throws when a key is missing or null. The fields are filled in order, so a
         * missing "thumb" leaves path set and thumb and color null, and the exception is only
         * printed.
         */
        public MediaDescriptor(JSONObject obj) {
            try {
                path = obj.getString("path");
                thumb = obj.getString("thumb");
                color = obj.getString("color");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns "" on a JSONException. A null field is left out of the output, because put with
         * a null value removes the key.
         */
        public String toJson() {
            String json = "";
            JSONObject obj = new JSONObject();
            try {
                obj.put("path", path);
                obj.put("thumb", thumb);
                obj.put("color", color);
                json = obj.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
    }

    private void reset() {

    }

    /**
     * Returns null for null input or when MD5 is unavailable. The elapsed time in milliseconds is
     * logged with the input length.
     */
    private String md5OfBytes(byte[] bytes) {
        if (bytes == null)
            return null;

        long a = System.currentTimeMillis();
        String md5Str = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(bytes);
            byte[] hash = md.digest();
            md5Str = toHexString(hash);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        long b = System.currentTimeMillis();
        UploadUtils.log("Upload Performance", "*******" + " getMD5(len=" + bytes.length + ") = " + (b - a) + " ms");
        return md5Str;
    }

    /**
     * Reads the file in 1024-byte chunks so it is never loaded whole. Any open or read failure
     * returns null, and the stream is closed in finally on every path.
     */
    private String md5OfFile(String path) {
        String md5String;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(path);
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[1024];

            int readSize = 0;
            while ((readSize = fis.read(buf)) != -1) {
                md.update(buf, 0, readSize);
            }
            byte[] hash = md.digest();
            md5String = toHexString(hash);
        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return md5String;
    }

    /**
     * Each byte is masked to 0..255 and padded to two lowercase hex digits. So 0x0A gives "0a", -1
     * gives "ff", and a 16-byte MD5 digest gives 32 characters.
     */
    private static String toHexString(byte[] b) {
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < b.length; ++i) {
            int h = b[i] & 0xff;
            String hex = Integer.toHexString(h);
            if (hex.length() == 1) {
                builder.append('0');
            }
            builder.append(hex);
        }

        return builder.toString();
    }

}
