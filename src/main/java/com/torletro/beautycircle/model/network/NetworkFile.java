package com.torletro.beautycircle.model.network;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.torletro.beautycircle.model.Cloud;
import com.torletro.beautycircle.model.FileMetadata;
import com.torletro.beautycircle.utility.AccountManager;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.renvivel.model.Model;
import com.renvivel.utility.ImageUtils;
import com.pf.common.PfCommon;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import io.reactivex.Single;

/*
 * Collection of Network calls to BeautyCircle File API: direct uploads of a photo or look
 * effect, and upload targets (plain and multipart) for files that are PUT to storage.
 */
public class NetworkFile {

    /** What an uploaded file is for; the server takes the name. */
    public enum FileType {
        Photo,
        LookEffect
    }

    /** One file to upload: its bytes, name, type and the metadata sent along. */
    public static class FileAttachment {
        public String path;
        public String fileName;
        public String contentType;
        public byte[] data;
        public FileMetadata fileMetadata;
    }

    /** The server's answer to a direct upload. */
    public static class UploadFileResult extends Model {
        public Long fileId;
        public Uri originalUrl;
    }

    /** A local file for which an upload target is asked. */
    public static class UploadFileInfo extends Cloud.UploadFileInfo {
        public UploadFileInfo(File file) {
            super(file, Cloud.FileType.image);
        }
    }

    /** The upload target of one file: where to PUT it, with which headers, and its download URL. */
    public static class UploadUrlResult extends Cloud.UploadFileInfo {
    }

    public static class GetUploadUrlResults extends Model {
        public ArrayList<UploadUrlResult> results;
    }

    /** The files (or parts) that need upload targets, with their media type when there is one. */
    public abstract static class UploadFileList {
        public abstract List<Cloud.UploadFileInfo> getFiles();

        public String getMediaType() {
            return null;
        }
    }

    /** The large files whose multipart upload is started or completed. */
    public abstract static class MultipartFileList {
        public abstract List<Cloud.UploadFileInfo> getMultipartFiles();
    }

    public static String getContentType(String path) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        String mimeType = extension != null
                ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US)) : null;
        return TextUtils.isEmpty(mimeType) ? "application/octet-stream" : mimeType;
    }

    /** The file at path as an attachment; null when it cannot be read. */
    public static FileAttachment createAttachment(String path, FileMetadata metadata) {
        try {
            FileAttachment attachment = new FileAttachment();
            attachment.data = com.google.common.io.Files.toByteArray(new File(path));
            attachment.path = path;
            attachment.fileName = new File(path).getName();
            attachment.contentType = getContentType(path);
            attachment.fileMetadata = metadata != null ? metadata : new FileMetadata();
            return attachment;
        } catch (IOException e) {
            Log.w("NetworkFile", "createAttachment " + path, e);
            return null;
        }
    }

    /** The image behind uri, shrunk and encoded as the setting says; null when it cannot be decoded. */
    public static FileAttachment createAttachment(Uri uri, ImageUtils.CompressSetting setting) {
        Bitmap bitmap = ImageUtils.decodeBitmap(PfCommon.getContext(), uri);
        if (bitmap == null) {
            return null;
        }
        FileAttachment attachment = createBitmapAttachment(bitmap, setting, null, uri.getLastPathSegment());
        attachment.path = uri.getPath();
        return attachment;
    }

    /** The bitmap, shrunk and encoded as the setting says, as a JPEG attachment. */
    public static FileAttachment createBitmapAttachment(Bitmap bitmap, ImageUtils.CompressSetting setting, FileMetadata metadata, String fileName) {
        FileAttachment attachment = new FileAttachment();
        attachment.data = ImageUtils.compress(bitmap, setting);
        attachment.fileName = TextUtils.isEmpty(fileName) ? "image.jpg" : fileName;
        attachment.contentType = "image/jpeg";
        attachment.fileMetadata = metadata != null ? metadata : new FileMetadata();
        return attachment;
    }

    /**
     * Uploads the attachment as a file of the given type; the result holds the new file's id
     * and its URL, which also becomes the attachment's original URL.
     */
    public static PromisedTask<Void, Void, UploadFileResult> uploadFile(final String token, final FileType type, final FileAttachment attachment) {
        return new PromisedTask<Void, Void, UploadFileResult>() {
            @Override
            protected UploadFileResult run(Void v) throws TaskError {
                HttpRequest request = new HttpRequest(endpoint().uploadFile);
                request.addFormField("token", token);
                request.addFormField("fileType", type.name());
                if (attachment.fileMetadata != null) {
                    request.addFormField("metadata", attachment.fileMetadata.toString());
                }
                request.addFileParam("file", attachment.data, attachment.contentType, attachment.fileName);
                UploadFileResult result = Model.fromJson(UploadFileResult.class, post(request));
                if (result == null) {
                    throw new TaskError().setErrorCode(NetTask.ErrorCode.EMPTY_RESPONSE.getCode());
                }
                if (attachment.fileMetadata != null) {
                    attachment.fileMetadata.originalUrl = result.originalUrl;
                }
                return result;
            }
        }.execute(null);
    }

    /** Upload targets for the given files; each result carries its local file, matched by name. */
    public static Single<GetUploadUrlResults> getUploadUrls(final String token, final Collection<? extends Cloud.UploadFileInfo> files) {
        return Single.fromCallable(() -> {
            HttpRequest request = new HttpRequest(endpoint().getUploadUrl);
            request.addFormField("token", token);
            request.addFormField("files", toJson(files));
            GetUploadUrlResults results = Model.fromJson(GetUploadUrlResults.class, post(request));
            if (results == null) {
                throw new PromisedTask.TaskError().setErrorCode(NetTask.ErrorCode.EMPTY_RESPONSE.getCode());
            }
            if (results.results != null) {
                for (UploadUrlResult result : results.results) {
                    for (Cloud.UploadFileInfo file : files) {
                        if (file.fileName != null && file.fileName.equals(result.fileName)) {
                            result.file = file.file;
                        }
                    }
                }
            }
            return results;
        });
    }

    /** PUTs each file to its upload target; the future fails with the first failed upload. */
    public static ListenableFuture<List<NetTask.NetTaskResponse>> uploadFiles(List<? extends Cloud.UploadFileInfo> targets) {
        List<ListenableFuture<NetTask.NetTaskResponse>> uploads = new ArrayList<>();
        for (Cloud.UploadFileInfo target : targets) {
            uploads.add(put(target));
        }
        return Futures.allAsList(uploads);
    }

    private static ListenableFuture<NetTask.NetTaskResponse> put(Cloud.UploadFileInfo target) {
        final SettableFuture<NetTask.NetTaskResponse> future = SettableFuture.create();
        if (target.file == null || TextUtils.isEmpty(target.upload)) {
            future.setException(new IllegalArgumentException("no file or upload URL for " + target.fileName));
            return future;
        }
        HttpRequest request = new HttpRequest(target.upload);
        Map<String, String> headers = new HashMap<>();
        if (target.headers != null) {
            headers.putAll(target.headers);
        }
        headers.put("Content-Type", target.contentType);
        request.setHeaders(headers);
        new NetTask.FileUploadTask(target.file).execute(request).then(new PromisedTask.ResultCallback<Object>() {
            @Override
            protected void onDone(Object response) {
                NetTask.NetTaskResponse r = (NetTask.NetTaskResponse) response;
                if (r != null && r.statusCode / 100 == 2) {
                    future.set(r);
                } else {
                    future.setException(new PromisedTask.TaskError().setErrorCode(NetTask.ErrorCode.BAD_REQUEST.getCode()));
                }
            }

            @Override
            protected void onError(PromisedTask.TaskError error) {
                future.setException(error);
            }
        });
        return future;
    }

    /** Upload targets for the listed files or parts, with the local files attached. */
    public static PromisedTask<Void, Void, Cloud.UploadFileResponse> requestUpload(final UploadFileList list) {
        return fileListTask(new FileListCall() {
            @Override
            public String url(Key.Init.Response.File file) {
                return file.getReqUrl;
            }
        }, list.getFiles(), list.getMediaType());
    }

    /** Starts the multipart upload of each file; the results carry the upload ids. */
    public static PromisedTask<Void, Void, Cloud.UploadFileResponse> initMultipartUpload(final MultipartFileList list) {
        return fileListTask(new FileListCall() {
            @Override
            public String url(Key.Init.Response.File file) {
                return file.initMultipartUpload;
            }
        }, list.getMultipartFiles(), null);
    }

    /** Completes the multipart upload of each file from its parts' ETags; the results carry the download URLs. */
    public static PromisedTask<Void, Void, Cloud.UploadFileResponse> completeMultipartUpload(final MultipartFileList list) {
        return fileListTask(new FileListCall() {
            @Override
            public String url(Key.Init.Response.File file) {
                return file.endMultipartUpload;
            }
        }, list.getMultipartFiles(), null);
    }

    private interface FileListCall {
        String url(Key.Init.Response.File file);
    }

    private static PromisedTask<Void, Void, Cloud.UploadFileResponse> fileListTask(final FileListCall call,
            final List<Cloud.UploadFileInfo> files, final String mediaType) {
        return new PromisedTask<Void, Void, Cloud.UploadFileResponse>() {
            @Override
            protected Cloud.UploadFileResponse run(Void v) throws TaskError {
                HttpRequest request = new HttpRequest(call.url(endpoint()));
                request.addFormField("token", AccountManager.getAccountToken());
                request.addFormField("files", toJson(files));
                if (mediaType != null) {
                    request.addFormField("mediaType", mediaType);
                }
                Cloud.UploadFileResponse response = Model.fromJson(Cloud.UploadFileResponse.class, post(request));
                if (response == null) {
                    throw new TaskError().setErrorCode(NetTask.ErrorCode.EMPTY_RESPONSE.getCode());
                }
                return response.attachFiles(files);
            }
        }.execute(null);
    }

    private static String toJson(Collection<? extends Cloud.UploadFileInfo> files) {
        StringBuilder sb = new StringBuilder("[");
        for (Cloud.UploadFileInfo file : files) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append(file.toString());
        }
        return sb.append(']').toString();
    }

    /** The file endpoints of the init response; fails as NOT_INITIALIZED without them. */
    private static Key.Init.Response.File endpoint() throws PromisedTask.TaskError {
        try {
            NetworkService.ready().get();
        } catch (InterruptedException e) {
            throw new PromisedTask.TaskError(e).setErrorCode(NetTask.ErrorCode.CONNECT_CANCELLED.getCode());
        }
        Key.Init.Response response = NetworkService.initResponse;
        if (response == null || response.file == null) {
            throw new PromisedTask.TaskError().setErrorCode(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
        }
        return response.file;
    }

    private static String post(HttpRequest request) throws PromisedTask.TaskError {
        try {
            return NetTask.postWithRetry().execute(request).then(NetworkService.getExecutor()).get();
        } catch (InterruptedException e) {
            throw new PromisedTask.TaskError(e).setErrorCode(NetTask.ErrorCode.CONNECT_CANCELLED.getCode());
        }
    }
}
