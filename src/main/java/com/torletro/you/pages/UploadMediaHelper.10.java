package com.torletro.you.pages;

import android.os.AsyncTask;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds per-type semaphores and an executor for media uploads; UploadTask does the actual
 * transfer, either as one stream or as parallel chunks.
 */
public class UploadMediaHelper {

    public enum MediaType {
        VOICE,
        VIDEO,
        BIG_IMG,
        SMALL_IMG,
        VIDEO_IMG;
    }

    public interface UploadListener {
        void onStart(UploadMediaHelper _this);

        void onProgress(UploadMediaHelper _this);

        void onStep2Complete(UploadMediaHelper _this);

        void onStep3Complete(UploadMediaHelper _this);
    }

    /**
     * At most two tasks run on this executor at once; further tasks wait in its queue.
     */
    private Executor executor = Executors.newFixedThreadPool(2);

    private UploadUtils.UploadItemInfo voiceInfo = null;

    private UploadUtils.UploadListener externalCallback = null;

    final Semaphore voiceSemaphore;

    final Semaphore videoSemaphore;

    final Semaphore smallImageSemaphore;

    Semaphore bigSemaphore = null;

    Semaphore bigConnSync = null;

    private static interface ProgressListener {
        void onProgress(MediaType type, int percent);
        void onTaskFinished(UploadTask task, boolean success);
    }

    Semaphore bigImageCompleteSemaphore;

    public static class MediaDescriptor {
        public String path;

        public String thumb;

        public String color;

        /**
         * A missing or non-string key throws JSONException, which is only printed. Fields read
         * before the failure keep their values and the rest stay null.
         */
        public MediaDescriptor(JSONObject json) {
            try {
                this.path = json.getString("path");
                this.thumb = json.getString("thumb");
                this.color = json.getString("color");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns an empty string if building the JSON throws.
         */
        public String toJson() {
            String serialized = "";
            JSONObject json = new JSONObject();
            try {
                json.put("path", this.path);
                json.put("thumb", this.thumb);
                json.put("color", this.color);
                serialized = json.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return serialized;
        }
    }

    private class UploadTask extends AsyncTask {

        private MediaType mediaType = null;

        private byte[] data = null;

        private String filePath = null;

        private long offset = 0;

        private HttpURLConnection connection = null;
        private DataOutputStream outputStream = null;

        private String eTag = null;

        private ProgressListener listener = null;

        /**
         * True only for VIDEO with a callback set and a multi-part upload.
         */
        private boolean isVideoReady() {
            if (mediaType == MediaType.VIDEO && UploadMediaHelper.this.externalCallback != null) {
                return UploadMediaHelper.this.externalCallback.isMultiPart;
            } else {
                return false;
            }
        }

        /**
         * Only VIDEO reports a computed percent; every other type reports 0. For example, chunks
         * of 100 and 300 bytes with 50 and 150 sent give 200 * 100 / 400 = 50. Integer division
         * rounds down.
         */
        private int computeProgress() {
            int percent = 0;
            switch (mediaType) {
                case VIDEO:
                    {
                        long total = 0;
                        long current = 0;
                        // Chunk positions are 1-based up to getChunkCount(), inclusive.
                        for (int pos=1; pos<=UploadMediaHelper.this.externalCallback.getChunkCount(); ++pos) {
                            UploadUtils.UploadListener.UploadChunk item = UploadMediaHelper.this.externalCallback.getChunk(pos);
                            if (item == null) {
                                continue;
                            }
                            current += item.getUploadedSize();
                            total += item.size;
                        }
                        // With no sized chunks the total stays 0 and the percent stays 0, which
                        // avoids dividing by zero.
                        if (total > 0) {
                            percent = (int) (current * 100 / total);
                        }
                    }
                    break;
                case BIG_IMG:
                case SMALL_IMG:
                case VOICE:
                case VIDEO_IMG:
                default:
                    break;
            }
            return percent;
        }

        /**
         * Succeeds only on HTTP 200 with at least one ETag value. The first value is kept in eTag.
         */
        private boolean doUpload() {
            UploadUtils.logDebug("Upload Performance", "U.2 do_upload(); ======== start");
            UploadUtils.logDebug("UploadMediaHelperV2", "[do_upload]: ==== start");
            boolean success = false;

            // Without an open output stream nothing is sent and the connection is left untouched.
            if (this.outputStream == null) {
                return success;
            }

            // Starts as a non-200 value so that failing to read the real code counts as failure.
            int responseCode = 400; //HttpURLConnection.HTTP_BAD_REQUEST
            try {
                UploadUtils.logDebug("Upload Performance", "U.2 upload data ======== start");
                // In-memory data goes out in 10 KiB slices. For 25 KiB, progress reports 40, 80,
                // then 100.
                if (this.data != null) {
                    long offset = 0;
                    long chunkSize = 10*1024;
                    long sizeLimit = this.data.length;
                    while (offset < sizeLimit) {
                        long remain = sizeLimit - offset;
                        if (remain > chunkSize) {
                            remain = chunkSize;
                        }

                        this.outputStream.write(this.data, (int)offset, (int)remain);

                        // Cancellation is raised as a SocketException so it goes through the same
                        // close and disconnect steps in finally.
                        if (isCancelled()) {
                            throw new SocketException("connection abort !!!");
                        }

                        offset += remain;
                        // The 100L keeps offset * 100 in long arithmetic.
                        publishProgress(new Integer[]{(int)(offset*100L/sizeLimit)});
                    }
                } else {
                    FileInputStream inputStream = null;
                    long offset = 0;
                    int buffSize = 10 * 1024;
                    // In the file branch, this.offset is the number of bytes to send from the
                    // start of the file, not a position to skip to.
                    long sizeLimit = this.offset;
                    inputStream = new FileInputStream(this.filePath);
                    byte[] buff = new byte[buffSize];
                    while (offset < sizeLimit) {
                        long remain = sizeLimit - offset;
                        if (remain > buffSize) {
                            remain = buffSize;
                        }
                        int read = inputStream.read(buff);
                        // If the file ends before sizeLimit, the loop stops and the bytes already
                        // written stand.
                        if (read == -1) {
                            Log.e("UploadMediaHelperV2", "inputStream.read() read fail");
                            break;
                        }
                        // A mismatch is only logged. Exactly remain bytes are written either way,
                        // and progress follows remain.
                        if (read != remain) {
                            Log.w("UploadMediaHelperV2",
                                    "write: " + read + " vs " + remain);
                        }
                        this.outputStream.write(buff, 0, (int)remain);

                        if (isCancelled()) {
                            inputStream.close();
                            inputStream = null;
                            throw new SocketException("connection abort !!!");
                        }

                        offset += remain;
                        publishProgress(new Integer[]{(int)(offset*100/sizeLimit)});
                    }
                    if (inputStream != null) {
                        inputStream.close();
                        inputStream = null;
                    }
                }

                this.outputStream.flush();
            } catch (SocketException e) {
                e.printStackTrace();
                UploadUtils.logError("UploadMediaHelperV2", "[do_upload] SocketException =", e.getMessage());
            } catch (EOFException e) {
                e.printStackTrace();
                UploadUtils.logError("UploadMediaHelperV2", "[do_upload] EOFException =", e.getMessage());
            } catch (SSLException e) {
                e.printStackTrace();
                UploadUtils.logError("UploadMediaHelperV2", "[do_upload] SSLException =", e.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
                UploadUtils.logError("UploadMediaHelperV2", "[do_upload] IOException =", e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                UploadUtils.logError("UploadMediaHelperV2", "[do_upload] Exception =", e.getMessage());
            } finally {
                UploadUtils.logDebug("UploadMediaHelperV2", "[do_upload] ======== finally");
                // The body stream is closed before getResponseCode(), so the request is complete
                // when the response is read. This happens even when writing failed.
                try {
                    if (this.outputStream != null) {
                        this.outputStream.close();
                    }
                    UploadUtils.logDebug("UploadMediaHelperV2", "[do_upload] ======== mOut.close()");
                    if (this.connection != null) {
                        responseCode = this.connection.getResponseCode();
                    }
                    UploadUtils.logDebug("UploadMediaHelperV2", "[do_upload] ======== mConn.getResponseCode()");
                } catch (EOFException e) {
                    e.printStackTrace();
                    UploadUtils.logError("UploadMediaHelperV2", "[do_upload] finally EOFException =", e.getMessage());
                } catch (IOException e) {
                    e.printStackTrace();
                    UploadUtils.logError("UploadMediaHelperV2", "[do_upload] finally IOException =", e.getMessage());
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    UploadUtils.logError("UploadMediaHelperV2", "[do_upload] finally IllegalStateException =", e.getMessage());
                }

                if (this.connection != null) {
                    this.connection.disconnect();
                }
                UploadUtils.logDebug("UploadMediaHelperV2", "[do_upload] ======== mConn.disconnect()");
                // A 200 without an ETag header still returns false.
                if (responseCode == 200) { //HttpURLConnection.HTTP_OK
                    Map<String, List<String>> headerMap = this.connection.getHeaderFields();
                    List<String> eTagList = headerMap.get("ETag");
                    if (eTagList != null && !(eTagList.size() < 1)) {
                        this.eTag = eTagList.get(0);
                        success = true;
                        UploadUtils.logDebug("UploadMediaHelperV2", "[do_upload]: ==== done !!!! success");
                    }
                }

                // Both fields are cleared, so a second call returns false at the null check until
                // a new stream is set.
                this.connection = null;
                this.outputStream = null;
                UploadUtils.logDebug("UploadMediaHelperV2", "[do_upload]: ==== done #### responseCode = " + responseCode);
                UploadUtils.logDebug("Upload Performance", "U.2 upload data ======== end");
            }

            UploadUtils.logDebug("Upload Performance", "U.2 do_upload(); ======== end");
            return success;
        }

        /**
         * Starts one thread for each chunk that has not yet succeeded, then waits for all of them.
         * Returns the callback's overall success flag.
         */
        private boolean doUploadMultiPart() {
            UploadUtils.logDebug("Upload Performance", "U.2 do_uploadMultiPart(); ======== start");
            UploadUtils.logDebug("UploadMediaHelperV2", "[do_uploadMultiPart]: ==== start");
            for (int start = 1; start <= UploadMediaHelper.this.externalCallback.getChunkCount(); start++) {
                UploadUtils.UploadListener.UploadChunk item = UploadMediaHelper.this.externalCallback.getChunk(start);
                // The do/while(false) lets break skip to the next chunk.
                do {
                    if (item == null) {
                        break;
                    }
                    if (item.succeeded) {
                        UploadUtils.logDebug("UploadMediaHelperV2", String.format("[do_uploadMultiPart]: task(%d) is already successfully", start));
                        break;
                    }
                    // Flags and the size counter are reset so a retried chunk starts over from
                    // zero.
                    item.finished = false;
                    item.setUploadedSize(0L);
                    Thread thread = new Thread(new UploadDataRunnable(item));
                    thread.start();
                } while (false);
            }

            // Poll until every chunk has finished, reporting progress meanwhile
            publishProgress(new Integer[]{computeProgress()});
            // Polls every 100 ms until all chunks report done. An interrupt is printed and polling
            // goes on.
            while (!UploadMediaHelper.this.externalCallback.isAllDone()) {
                try {
                    Thread.sleep(100);
                    publishProgress(new Integer[]{computeProgress()});
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            boolean allSuccess = UploadMediaHelper.this.externalCallback.isAllSuccess();
            UploadUtils.logDebug("Upload Performance", "U.2 do_uploadMultiPart(); result = " + allSuccess);
            UploadUtils.logDebug("Upload Performance", "U.2 do_uploadMultiPart(); ======== end");
            return allSuccess;
        }
    }
}
