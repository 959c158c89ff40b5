/*
 * Downloads a URI over HTTP GET into a local file and completes the inherited future with that
 * file. download checks for cancellation after opening the connection, after the response code and
 * before every read, and treats status codes 400 through 599 as failures. Bytes are streamed
 * through a buffer sized from the content length, with progress published after each write. End of
 * stream flushes the file, stops progress delivery and sets the result. Any exception deletes the
 * file and fails the future, and the finally block releases the streams and the connection.
 */
package ycl.daltarex.model.network.downloader.task;

import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.CancellationException;

import ycl.daltarex.model.network.downloader.DownloadingState;

public class FileDownloadTask extends DownloadTask<File> {
    private final URI uri;
    private final File file;
    private final int connectTimeout;
    private final int readTimeout;

    public FileDownloadTask(URI uri, File file) {
        this.uri = uri;
        this.file = file;
        // Default connect and read timeouts are 30000 ms each.
        this.connectTimeout = 30000;
        this.readTimeout = 30000;
    }

    public FileDownloadTask(URI uri, File file, int connectTimeoutMs, int readTimeout) {
        this.uri = uri;
        this.file = file;
        this.connectTimeout = connectTimeoutMs;
        this.readTimeout = readTimeout;
    }

    @Override
    public void download() {
        HttpURLConnection connection = null;
        BufferedOutputStream outputStreamBuffered = null;
        FileOutputStream outputStream = null;
        InputStream inputStream = null;
        try {
            this.setState(new DownloadingState(DownloadingState.State.Running, DownloadingState.INITIAL_PROGRESS));
            String inputURL = this.uri.toString();
            // An empty URL fails the future without opening a connection.
            if (TextUtils.isEmpty(inputURL)) {
                future.setException(new RuntimeException("Bad request url."));
            } else {
                connection = (HttpURLConnection) new URL(inputURL).openConnection();
                if (future.isCancelled()) {
                    future.setException(new CancellationException());
                } else {
                    connection.setRequestMethod("GET");
                    connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                    connection.setConnectTimeout(this.connectTimeout);
                    connection.setReadTimeout(this.readTimeout);
                    // getResponseCode sends the request and waits for the reply, so cancellation
                    // is checked again once it returns.
                    int errorCode = connection.getResponseCode();
                    if (future.isCancelled()) {
                        future.setException(new CancellationException());
                    } else if (errorCode >= 400 && errorCode < 600) {
                        // Client and server errors, e.g. 404, fail the future with the status code
                        // and the server's message.
                        future.setException(new RuntimeException(errorCode + " " + connection.getResponseMessage()));
                    } else {
                        inputStream = connection.getInputStream();
                        int length = connection.getContentLength();
                        // The buffer is a hundredth of the content length, clamped to 512..4096
                        // bytes: 100000 bytes gives 1000, 1000000 gives 4096, and an unknown
                        // length of -1 gives 0, which is raised to 512.
                        int bufferedLength = Math.min(4096, length / 100);
                        bufferedLength = Math.max(bufferedLength, 512);
                        byte[] buffer = new byte[bufferedLength];
                        outputStream = new FileOutputStream(this.file);
                        outputStreamBuffered = new BufferedOutputStream(outputStream);
                        int downloadedBytes = 0;

                        while (true) {
                            // Cancellation is checked before each read, so a cancelled download
                            // stops within one buffer.
                            if (future.isCancelled()) {
                                future.setException(new CancellationException());
                                break;
                            }

                            int bytesRead = inputStream.read(buffer);
                            // End of stream: buffered bytes are flushed before the result is set,
                            // and progress messages are stopped first so queued updates are not
                            // delivered after completion.
                            if (bytesRead < 0) {
                                outputStreamBuffered.flush();
                                this.cancelProgressMessages();
                                future.set(this.file);
                                break;
                            }

                            outputStreamBuffered.write(buffer, 0, bytesRead);
                            downloadedBytes += bytesRead;
                            // Progress is a fraction of the content length, e.g. 2048 of 8192
                            // bytes gives 0.25; 0 while the length is unknown (-1).
                            this.publishProgress(length > 0 ? (float) downloadedBytes / length : 0);
                            // an empty read also finishes the download
                            if (bytesRead <= 0) {
                                outputStreamBuffered.flush();
                                this.cancelProgressMessages();
                                future.set(this.file);
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A failure removes the partial file before failing the future.
            this.file.delete();
            future.setException(e);
        } finally {
            // Input and output are closed in separate try blocks and close failures are ignored,
            // so cleanup does not replace the download's outcome.
            try {
                if (null != inputStream) {
                    inputStream.close();
                }
            } catch (IOException ignored) {
            }

            try {
                if (null != outputStreamBuffered) {
                    outputStreamBuffered.close();
                }

                if (null != outputStream) {
                    outputStream.close();
                }
            } catch (IOException ignored) {
            }

            if (connection != null) {
                connection.disconnect();
            }

            // If the future was cancelled, a CancellationException is set at the end as well.
            if (future.isCancelled()) {
                future.setException(new CancellationException());
            }
        }
    }
}
