package com.torletro.you.pages;

import android.os.AsyncTask;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadMediaHelper {
    final private static String TAG = "UploadMediaHelperV2";
    /**
     * Size of the read buffer, and the most bytes sent per write.
     */
    final private static int CHUNK_BUFFER_SIZE = 10 * 1024;// bytes

    /**
     * Two worker threads.
     */
    private Executor executor = Executors.newFixedThreadPool(2);

    private UploadUtils.UploadInfo voiceInfo = null;

    private String serverUrl = null;

    private Date videoTimeout = null;

    private String uploadId = null;

    final Semaphore voiceSemaphore;
    final Semaphore videoSemaphore;
    Semaphore bigSemaphore;

    Semaphore bigConnSync;
    Semaphore bigImageCompleteSemaphore;

    private interface ProgressListener {
        void onProgress(final MediaType type, final int iProgress);
        void onTaskFinished(final UploadTask task, final boolean success);
    }

    private class UploadTask extends AsyncTask {
        private MediaType mediaType = null;

        private String filePath = null;
        private long offset = 0;

        private HttpURLConnection connection = null;
        private DataOutputStream outputStream = null;
        private String eTag = null;

        private ProgressListener listener = null;

        private class UploadDataRunnable implements Runnable {
            private UploadUtils.UploadListener.UploadChunk chunk = null;

            public UploadDataRunnable(UploadUtils.UploadListener.UploadChunk i_chunk) {
                chunk = i_chunk;
            }

            public void run() {
                // treated as a failure unless the server answers otherwise
                int responseCode = 400;
                boolean success = false;
                UploadUtils.logDebug("Upload Performance", "U.2 upload data thread ======== start");

                // These early returns leave finished and success unset on the chunk.
                if (chunk == null) {
                    return;
                }
                UploadUtils.logDebug("Upload Performance", "Running task index = " + chunk.index);
                boolean build = buildSinglePartConnection(chunk.uploadUrl, chunk.index);
                if (chunk.outputStream == null || !build) {
                    UploadUtils.logDebug("Upload Performance", "Error!! buildSinglePartConnection failed");
                    return;
                }
                try {
                    UploadUtils.logDebug("Upload Performance", "U.2 upload data thread ======== start uploading");
                    // upload file
                    FileInputStream inputStream = new FileInputStream(filePath);
                    // Moves the file to this chunk's start so that only its own byte range is
                    // read.
                    inputStream.skip(chunk.offset);

                    long bufferSize = CHUNK_BUFFER_SIZE;
                    byte[] buffer = new byte[(int) bufferSize];
                    int bytesRead = 0;

                    // Each pass sends at most CHUNK_BUFFER_SIZE bytes until the chunk's recorded
                    // uploaded size reaches its length; a chunk of 25,600 bytes goes out as
                    // 10,240, 10,240 and 5,120.
                    while (chunk.getUploadedSize() < chunk.length) {
                        long readLength = chunk.getUploadedSize();
                        long writeLength = chunk.length - readLength;
                        // Clamps the last write so the chunk's length is not exceeded.
                        writeLength = writeLength > bufferSize ? bufferSize : writeLength;
                        bytesRead = inputStream.read(buffer);

                        if (bytesRead != -1) {{ // Read success

                            if (bytesRead != writeLength) {
                                Log.w(TAG, "write: " + bytesRead + " vs " + writeLength);
                            }
                            chunk.outputStream.write(buffer, 0, (int) writeLength);
                            // Cancellation is checked after each buffer and raised as a
                            // SocketException, so the finally block still closes the stream and
                            // disconnects.
                            if (isCancelled()) {
                                inputStream.close();
                                throw new SocketException("connection abort !!!");
                            } else {
                                readLength += writeLength;
                                chunk.setUploadedSize(readLength);
                            }
                            continue;
                        }}

                        // End of file before the chunk's length stops the loop; the stream is
                        // still flushed and the response is still read.
                        Log.e(TAG, "inputStream.read() read fail");
                        break;
                    } // while
                    inputStream.close();

                    chunk.outputStream.flush();

                } catch (SocketException e) {
                    e.printStackTrace();
                    UploadUtils.logError(TAG, "[UploadDataRunnable] SocketException =", e.getMessage());
                } catch (EOFException e) {
                    e.printStackTrace();
                    UploadUtils.logError(TAG, "[UploadDataRunnable] EOFException =", e.getMessage());
                } catch (SSLException e) { 
                    e.printStackTrace();
                    UploadUtils.logError(TAG, "[UploadDataRunnable] SSLException =", e.getMessage());
                } catch (IOException e) {
                    e.printStackTrace();
                    UploadUtils.logError(TAG, "[UploadDataRunnable] IOException =", e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    UploadUtils.logError(TAG, "[UploadDataRunnable] Exception =", e.getMessage());
                }
                finally {

                    UploadUtils.logDebug("Upload Performance", "U.2 upload data ======== finally: task(" + chunk.index + ")");

                    try {
                        // The body stream is closed before getResponseCode so that the request is
                        // complete when the server's reply is read.
                        if (chunk.outputStream != null) {
                            chunk.outputStream.close();
                        }
                        UploadUtils.logDebug("Upload Performance", "U.2 upload data ======== outputStream.close()");

                        if (chunk.connection != null) {
                            responseCode = chunk.connection.getResponseCode();
                        }
                        UploadUtils.logDebug("Upload Performance", "U.2 upload data ======== connection.getResponseCode()");

                    } catch (EOFException e) {
                        e.printStackTrace();
                        UploadUtils.logError(TAG, "[UploadDataRunnable] finally EOFException =", e.getMessage());
                    }  catch (IOException e) {
                        e.printStackTrace();
                        UploadUtils.logError(TAG, "[UploadDataRunnable] finally IOException =", e.getMessage());
                    }

                    if (chunk.connection != null) {
                        chunk.connection.disconnect();
                    }
                    UploadUtils.logDebug("Upload Performance", "U.2 upload data ======== connection.disconnect()");

                    // responseCode stays 400 unless a connection answered, so chunk.connection is
                    // non-null here.
                    if (responseCode == 200) {
                        // A 200 without an ETag header still counts as a failure.
                        List<String> partEtagList = chunk.connection.getHeaderFields().get("ETag");
                        if (partEtagList != null && partEtagList.size() >= 1)
                        {
                            // eTag belongs to the enclosing task, so every chunk runnable writes
                            // the same field.
                            eTag = partEtagList.get(0);
                            success = true;
                            UploadUtils.logDebug("UploadMediaHelperV2", "[UploadDataRunnable]: ==== done !!!! success: task(" + chunk.index + ")");
                        }
                    }
                    // The connection and stream are dropped so the chunk holds no finished
                    // connection afterwards.
                    chunk.connection = null;
                    chunk.outputStream = null;
                    UploadUtils.logDebug("UploadMediaHelperV2", "[UploadDataRunnable]: ==== done #### responseCode = " + responseCode);
                    UploadUtils.logDebug("Upload Performance", "U.2 upload data ======== end: task(" + chunk.index + ")");
                }

                // finished is set last, after the outcome has been recorded.
                chunk.success = success;
                chunk.finished = true;
            }
        }
    }

    public interface UploadListener {
        public void onStart(UploadMediaHelper helper);
        public void onStep2Complete(UploadMediaHelper helper);
        public void onStep3Complete(UploadMediaHelper helper);
        public void onProgress(UploadMediaHelper helper);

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

    public static class MediaDescriptor {
        public String path;
        public String thumb;
        public String color;

        /**
         * Keys are read in order, so a missing key leaves it and every later field null; a missing
         * "thumb" also leaves color null.
         */
        public MediaDescriptor(JSONObject descriptor) {
            try {
                path = descriptor.getString("path");
                thumb = descriptor.getString("thumb");
                color = descriptor.getString("color");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns an empty string if building the JSON fails.
         */
        public String toJson() {
            String json = "";
            JSONObject descriptor = new JSONObject();
            try {
                descriptor.put("path", path);
                descriptor.put("thumb", thumb);
                descriptor.put("color", color);
                json = descriptor.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
    }

}
