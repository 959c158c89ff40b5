package ycl.daltarex.model.network.downloader.task;

/**
 * Why a download failed: the HTTP status, when a server answered, and the cause.
 */
public class ResponseError extends Exception {

    public final Integer statusCode;

    public ResponseError(Integer statusCode, Throwable cause) {
        super(statusCode == null ? String.valueOf(cause) : statusCode + " " + cause, cause);
        this.statusCode = statusCode;
    }
}
