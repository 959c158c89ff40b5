/*
 * Uploads a local file in two steps. getUploadUrl asks the server for an upload target and yields
 * a GetUploadUrlResult holding upload and download URLs and the headers to send. uploadFile then
 * sends the file to that upload URL through NetTask.FileUploadTask. putFile turns the PromisedTask
 * callbacks into a Guava SettableFuture, so callers receive a ListenableFuture.
 */
package com.torletro.beautycircle.utility.doserver;

import com.torletro.beautycircle.model.network.NetworkFile;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.renvivel.model.Model;
import com.pf.common.json.TypeMarker;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;

public final class DoNetworkFile {
    /**
     * Default Gson, so, unlike DoNetworkBA and DoNetworkBrand, it keeps HTML escaping on when
     * serializing.
     */
    private static final Gson gson = new Gson();

    /**
     * Fails with a message when either argument is null or when no file exists at
     * fileAttachment.path. Otherwise it copies the x-amz-acl and Content-Type values from the
     * header object onto the request and returns putFile's future. ret is returned only on the
     * null-argument path.
     */
    public static ListenableFuture<NetTask.NetTaskResponse> uploadFile(final GetUploadUrlResult uploadUrl, final NetworkFile.FileAttachment fileAttachment) {
        SettableFuture<NetTask.NetTaskResponse> ret = SettableFuture.create();
        if (uploadUrl == null || fileAttachment == null) {
            ret.setException(new Throwable("invalid file to upload"));
        } else {
            HttpRequest request = new HttpRequest(uploadUrl.upload);
            Map<String, String> headers = new HashMap<>();
            headers.put("x-amz-acl", uploadUrl.getHeader().xAmzAcl);
            headers.put("Content-Type", uploadUrl.getHeader().contentType);
            request.setHeaders(headers);

            File file = new File(fileAttachment.path);
            if (file.exists()) {
                return putFile(file, request);
            } else {
                return Futures.immediateFailedFuture(new Throwable("no file to upload"));
            }
        }

        return ret;
    }

    /**
     * Maps the hyphenated JSON keys x-amz-acl and Content-Type, which cannot be Java names, onto
     * public fields.
     */
    @TypeMarker
    public static class Header extends Model {
        @SerializedName("x-amz-acl")
        public String xAmzAcl;
        @SerializedName("Content-Type")
        public String contentType;
    }

    @TypeMarker
    public static class GetUploadUrlResult extends Model {
        private String download;
        private String upload;
        private Header header;

        public String getDownload() {
            return download;
        }

        public String getUpload() {
            return upload;
        }

        public Header getHeader() {
            return header;
        }
    }

    /**
     * Here results is the primary key and result the alternate, the reverse of
     * DoNetworkBrand.Result; either one fills result when parsing.
     */
    @TypeMarker
    public static class Result<T> extends Model {
        @SerializedName(alternate = {"result"}, value = "results")
        private T result;
        public T getResult() {
            return result;
        }
    }

    /**
     * useAccessToken chooses whether loginToken is sent under accessToken or under token. Unlike
     * the other fetches, the raw reply is not logged.
     */
    public static PromisedTask<?, ?, Result<GetUploadUrlResult>> getUploadUrl(final boolean useAccessToken, final String loginToken, final String fileName, final String mimeType, final String fileExt) {
        return DoNetworkManager.getInstanceTask()
                .then(new PromisedTask<DoNetworkManager, Void, HttpRequest>() {
                    @Override
                    protected HttpRequest run(DoNetworkManager manager) {
                        HttpRequest request = new HttpRequest(manager.response.file.getUploadUrl);
                        request.addFormField(useAccessToken ? "accessToken" : "token", loginToken);
                        request.addFormField("type", fileName);
                        request.addFormField("mimeType", mimeType);
                        request.addFormField("filename", fileExt);
                        return request;
                    }
                })
                .then(NetTask.getWithRetry())
                .then(DoNetworkManager.<String>newResponseTask())
                .then(new PromisedTask<String, Void, Result<GetUploadUrlResult>>() {
                    @Override
                    protected Result<GetUploadUrlResult> run(String s) {
                        return gson.fromJson(s, new com.google.gson.reflect.TypeToken<Result<GetUploadUrlResult>>() {
                        }.getType());
                    }
                });
    }

    /**
     * The returned future is completed from the task callback: with the response on success, a
     * CancellationException on cancel, or the TaskError itself on error.
     */
    private static ListenableFuture<NetTask.NetTaskResponse> putFile(File source, HttpRequest httpRequest) {
        final SettableFuture<NetTask.NetTaskResponse> futureRet = SettableFuture.create();

        new NetTask.FileUploadTask(source).execute(httpRequest).then(new PromisedTask.ResultCallback() {
            @Override
            protected void onDone(Object result) {
                // The untyped result is cast to NetTaskResponse; onResponse is a local helper
                // here, not an override.
                onResponse((NetTask.NetTaskResponse) result);
            }

            protected void onResponse(NetTask.NetTaskResponse response) {
                futureRet.set(response);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                futureRet.setException(new CancellationException());
            }

            @Override
            protected void onError(PromisedTask.TaskError error) {
                futureRet.setException(error);
            }
        });

        return futureRet;
    }
}
