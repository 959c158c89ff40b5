/*
 * Wraps each cloud-storage endpoint in a PromisedTask chain. Each chain waits on
 * NetworkService.ready(), builds an HttpRequest from a URL in the shared static
 * NetworkService.initResponse, sends it as a no-retry POST or GET, switches to NetworkService's
 * executor and parses the body into a Cloud model. The calls that read initResponse fail with
 * NOT_INITIALIZED when their URL is absent; getSkus and getIdSystemData take their URLs from
 * ApiUrls instead. The config, create and delete calls also set CloudAlbumService's running flag
 * to used >= totalSize from the parsed reply. uploadFiles starts one upload task per file or file
 * part, waits for all of them, then copies the part eTags back into the response object it was
 * given.
 */
package com.torletro.beautycircle.model.network;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.torletro.beautycircle.model.Cloud;
import com.torletro.beautycircle.service.CloudAlbumService;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.renvivel.model.Cache;
import com.renvivel.model.Model;
import com.pf.common.cache.CachePolicies;
import com.pf.common.database.CacheDatabase;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * Collection of Network calls to BeautyCircle Cloud API.
 */
public class CloudNetwork {
    /**
     * Pool with a single worker thread, so upload tasks handed to it run one after another; it is
     * an ExecutorService a caller can pass as uploadFiles' executorService.
     */
    public static ExecutorService serialExecutor = Executors.newFixedThreadPool(1);
    /**
     * Pool with four worker threads, so up to four tasks given to it run at the same time.
     */
    public static ExecutorService parallelExecutor = Executors.newFixedThreadPool(4);

    /**
     * Fetches the cloud config for token. The request is async, uses NetworkService.CacheSetting
     * as its callback and a one-hour TimeGapPolicy as its success handler. After parsing,
     * CloudAlbumService's running flag becomes used >= totalSize. For example, used 500 and
     * totalSize 500 gives true, and used 499 gives false.
     */
    public static PromisedTask<?, Float, Cloud.Config> getCloudConfig(final String token) {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) {
                // initResponse is read only inside the task that follows ready(), never when
                // getCloudConfig is called. If the cloud section or its URL is null, fail reports
                // NOT_INITIALIZED and null is returned in place of a request.
                if (NetworkService.initResponse == null || NetworkService.initResponse.cloud == null
                        || NetworkService.initResponse.cloud.getConfig == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                HttpRequest httpRequest = new HttpRequest.HttpRequestBuilder(NetworkService.initResponse.cloud.getConfig)
                        .build();

                httpRequest.addFormField("token", token);

                httpRequest.setAsync(true);
                // 60 minutes
                httpRequest.setSuccessHandler(new CachePolicies.TimeGapPolicy(DateUtils.HOUR_IN_MILLIS));
                httpRequest.setCallback(new NetworkService.CacheSetting());
                return httpRequest;
            }
        }).then(NetTask.<Float>postNoRetry())
                .then(NetworkService.getExecutor())
                .then(new PromisedTask<String, Float, Cloud.Config>() {
                    @Override
                    protected Cloud.Config run(String data) {
                        final Cloud.Config config = Model.fromJson(Cloud.Config.class, data);
                        // The null check sets the flag to false when fromJson returns no config,
                        // instead of dereferencing it.
                        CloudAlbumService.setServiceRunning(config != null && config.used >= config.totalSize);
                        return config;
                    }
                });
    }

    /**
     * Posts userId, version and seq to the log-list endpoint and parses the reply as
     * Cloud.LogList. It sets no cache callback and no success policy.
     */
    public static PromisedTask<?, Float, Cloud.LogList> listLogs(final long userId,
                                                                 final long version,
                                                                 final String seq) {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) {
                if (NetworkService.initResponse == null || NetworkService.initResponse.cloud == null
                        || NetworkService.initResponse.cloud.listLog == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                HttpRequest httpRequest = new HttpRequest(NetworkService.initResponse.cloud.listLog);
                httpRequest.addFormField("userId", userId);
                httpRequest.addFormField("version", version);
                httpRequest.addFormField("seq", seq);
                return httpRequest;
            }
        }).then(NetTask.<Float>postNoRetry())
                .then(NetworkService.getExecutor())
                .then(new PromisedTask<String, Float, Cloud.LogList>() {
                    @Override
                    protected Cloud.LogList run(String data) {
                        return Model.fromJson(Cloud.LogList.class, data);
                    }
                });
    }

    /**
     * Uploads every entry of response.results through the tasks built by createUploadTasks, which
     * run on executorService and call callback once per accepted upload. The outer task waits in
     * get() until the whole batch is done. It returns the same response object it was given, with
     * each multipart entry's partETags rebuilt from the per-part eTags.
     */
    public static PromisedTask<?, Float, Cloud.UploadFileResponse> uploadFiles(
            final Cloud.UploadFileResponse response,
            final ExecutorService executorService,
            final UploadCallback callback
    ) {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Float, Cloud.UploadFileResponse>() {
            @Override
            protected Cloud.UploadFileResponse run(NetworkService httpRequestService) throws TaskError {
                // All upload tasks start together; this task's result is the merged response.
                try {
                    // all() bundles the upload tasks and execute(null) starts them; each upload
                    // task ignores the null and sends its own request. get() waits for the merged
                    // result, which is why InterruptedException is caught here.
                    return PromisedTask.all(createUploadTasks(response, executorService, callback)).execute(null)
                        .then(new PromisedTask<List<NetTask.NetTaskResponse>, Void, Cloud.UploadFileResponse>() {
                    @Override
                    protected Cloud.UploadFileResponse run(List<NetTask.NetTaskResponse> uploadResults) throws TaskError {
                        // Any status other than 200 fails the whole batch with the server-side
                        // error code. This includes 5xx replies, which onComplete passes through;
                        // 4xx replies have already failed inside their own task.
                        for (NetTask.NetTaskResponse httpResponse : uploadResults) {
                            if (httpResponse.statusCode != HttpURLConnection.HTTP_OK) {
                                throw new TaskError().setErrorCode(-2147418112)
                                        .setErrorMessage("Server Side Error, Retry later: " + httpResponse.statusCode + " " + httpResponse.message);
                            }
                        }
                        // Each multipart entry gets a new partETags list, so running this merge
                        // again never stacks duplicate pairs.
                        if (!CollectionUtils.isEmpty(response.multipartList)) {
                            for (Cloud.UploadFileInfo multipartFileInfo : response.multipartList) {
                                multipartFileInfo.partETags = new ArrayList<>();
                                // Every result whose uploadId equals the file's adds (partNumber,
                                // eTag), in results order. The upload tasks wrote those eTags onto
                                // these same info objects. Example: a file with uploadId "u1" and
                                // results for parts 1 and 2 under "u1" plus one under "u2" ends
                                // with [(1,e1),(2,e2)]. A file with a null uploadId gets an empty
                                // list, and a matching result with a null partNumber throws from
                                // requireNonNull.
                                for (Cloud.UploadFileInfo multipartInfo : Objects.requireNonNull(response.results)) {
                                    if (multipartFileInfo.uploadId != null && multipartFileInfo.uploadId.equals(multipartInfo.uploadId)) {
                                        multipartFileInfo.partETags.add(new Cloud.PartETag(Objects.requireNonNull(multipartInfo.partNumber), multipartInfo.eTag));
                                    }
                                }
                            }
                        }
                        return response;
                    }
                }).get();
                } catch (InterruptedException e) {
                    // An interrupt during the wait becomes a TaskError, so this task fails instead
                    // of raising the checked exception.
                    throw new TaskError(e);
                }
            }
        });
    }

    /**
     * Maps each UploadFileInfo in response.results to one FileUploadTask, or returns null when
     * results is null. The ArrayList copy forces Guava's lazy transform view to call apply exactly
     * once per entry, so each info gets a single task.
     */
    private static List<PromisedTask<HttpRequest, Float, NetTask.NetTaskResponse>> createUploadTasks(final Cloud.UploadFileResponse response, final ExecutorService executorService, final UploadCallback callback) {
        if (response.results == null) return null;
        return new ArrayList<PromisedTask<HttpRequest, Float, NetTask.NetTaskResponse>>(Lists.transform(
                response.results,
                new Function<Cloud.UploadFileInfo, PromisedTask<HttpRequest, Float, NetTask.NetTaskResponse>>() {
                    @Override
                    public PromisedTask<HttpRequest, Float, NetTask.NetTaskResponse> apply(final Cloud.UploadFileInfo info) {
                        // Async is on only when cachePrefix is non-empty. The URL override places
                        // cachePrefix and "uploadFile/" before info.upload, and the request
                        // ignores the cache.
                        final HttpRequest uploadRequest = new HttpRequest.HttpRequestBuilder(info.upload)
                                .withAsync(!TextUtils.isEmpty(response.cachePrefix))
                                .withUrlOverride(response.cachePrefix + "uploadFile/" + info.upload)
                                .withIgnoreCache(true)
                                .build();
                        final Model.JSONMap<String> headers = new Model.JSONMap<>();
                        // Headers supplied with the info are copied as given; without them, a
                        // public-read ACL header and the info's contentType are sent.
                        if (info.headers != null && !info.headers.isEmpty()) {
                            for (Map.Entry<String, String> entry : info.headers.entrySet()) {
                                headers.put(entry.getKey(), entry.getValue());
                            }
                        } else {
                            headers.put("x-amz-acl", "public-read");
                            headers.put("Content-Type", info.contentType);
                        }
                        uploadRequest.setHeaders(headers);
                        long contentOffset = 0;
                        long contentSize = 0;
                        // Each part number covers a fixed slice of 5 × 1024 × 1024 = 5,242,880
                        // bytes.
                        final long PART_SIZE = 5*1024l*1024l;
                        // Only a multipart piece, with uploadId, partNumber and fileSize all set,
                        // gets a byte range; other files pass offset 0 and size 0. Example: part 3
                        // of a 12,582,912-byte file starts at 2 × 5,242,880 = 10,485,760 and takes
                        // min(5,242,880, 2,097,152) = 2,097,152 bytes, the tail of the file.
                        if (info.uploadId != null && info.partNumber != null && info.fileSize != null) {
                            contentOffset = (long)(info.partNumber - 1) * PART_SIZE;
                            contentSize = Math.min(PART_SIZE, info.fileSize - contentOffset);
                        }
                        return new NetTask.FileUploadTask(info.file, contentOffset, contentSize) {
                            @Override
                            protected void deliverResult(Object result) {
                                // Every result this task delivers goes through the onComplete
                                // below, so the 4xx check and the eTag body apply to it.
                                onComplete((NetTask.NetTaskResponse) result);
                            }

                            // Splits execute into a first call that schedules the task and a later
                            // call that really runs it.
                            private boolean queued;

                            @Override
                            public PromisedTask execute(Object ignored) {
                                // Once queued, execute goes straight to the base implementation
                                // with uploadRequest.
                                if (queued) {
                                    return super.execute(uploadRequest);
                                }
                                // A task cancelled before its first execute returns itself without
                                // being queued.
                                if (isCancelled()) {
                                    return this;
                                }
                                queued = true;
                                setOptions(new NetTask.RequestOptions.RequestOptionsBuilder().setWriteTimeout(0).build());
                                // Runs on the executorService given to uploadFiles rather than
                                // the task's own executor, and sends uploadRequest in place of
                                // the ignored one.
                                return executeOn(executorService, uploadRequest);
                            }

                            @Override
                            protected Object run(Object request) throws TaskError {
                                // The cache database is keyed by uploadRequest's full URL. A hit
                                // is treated as an earlier finished upload, so no network call is
                                // made and a 200 response carrying the cached data is returned.
                                // For a part, that data is also restored as its eTag for the merge
                                // in uploadFiles.
                                final Cache cache = CacheDatabase.getCacheDao().getCache(uploadRequest.getFullUrl());
                                if (cache != null) {
                                    Log.infoCode("[", taskId, "] Already Uploaded: ", info.file, info.partNumber != null ? "#" + info.partNumber : "");
                                    if (info.partNumber != null) {
                                        info.eTag = cache.data;
                                    }
                                    return new NetTask.NetTaskResponse(200, cache.data);
                                }
                                Log.infoCode("[", taskId, "] Queue: ", info.file, info.partNumber != null ? "#" + info.partNumber : "");
                                // No cache entry, so this logs the queueing and lets the base
                                // FileUploadTask send the file or slice.
                                return super.run(request);
                            }

                            @Override
                            protected void onConnected(HttpURLConnection connection) {
                                // A part stores the eTag response header on its shared info
                                // object; uploadFiles later reads it to build partETags.
                                if (info.partNumber != null) {
                                    info.eTag = connection.getHeaderField("eTag");
                                }
                            }

                            @Override
                            protected synchronized void onComplete(NetTask.NetTaskResponse httpResponse) {
                                // A 4xx reply fails this task with the client-side error code, and
                                // the callback is not called.
                                if (400 <= httpResponse.statusCode && httpResponse.statusCode < 500) {
                                    Log.infoCode("[", taskId, "] Error: ", info.file, info.partNumber != null ? "#" + info.partNumber : "", "; ", httpResponse.statusCode, " ", httpResponse.message);
                                    fail(new TaskError().setErrorCode(-2147418111)
                                            .setErrorMessage("Client Side Error, Restart: " + httpResponse.statusCode + " " + httpResponse.message));
                                } else {
                                    // Every other status is accepted here. The body becomes the
                                    // part's eTag when one was recorded, otherwise "OK". The
                                    // callback fires after super.onComplete, including for 5xx
                                    // replies that uploadFiles rejects afterwards.
                                    httpResponse.body = !(info.partNumber != null && !TextUtils.isEmpty(info.eTag)) ? "OK" : info.eTag;
                                    super.onComplete(httpResponse);
                                    if (callback != null) {
                                        callback.onComplete();
                                    }
                                }
                            }
                        };
                    }
                }));
    }

    /**
     * Called once for each upload task whose onComplete takes the non-4xx branch; it carries no
     * result or progress.
     */
    public interface UploadCallback {
        void onComplete();
    }

    /**
     * Posts token, version, the file model, timeStamp, signature and cloudFileType to the create
     * endpoint. Like getCloudConfig, it sets CloudAlbumService's running flag to used >= totalSize
     * from the reply, or to false if nothing parses.
     */
    public static PromisedTask<?, Float, Cloud.CreateDeleteResult> createFile(
            final String token,
            final long version,
            final Cloud.CloudFileForCreate file,
            final long timeStamp,
            final String cloudFileType,
            final String signature) {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) {
                if (NetworkService.initResponse == null || NetworkService.initResponse.cloud == null
                        || NetworkService.initResponse.cloud.createFile == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                HttpRequest httpRequest = new HttpRequest(NetworkService.initResponse.cloud.createFile);
                httpRequest.addFormField("token", token);
                httpRequest.addFormField("version", version);
                httpRequest.addFormField("file", file);
                httpRequest.addFormField("timeStamp", timeStamp);
                httpRequest.addFormField("signature", signature);
                httpRequest.addFormField("cloudFileType", cloudFileType);
                return httpRequest;
            }
        }).then(NetTask.<Float>postNoRetry())
                .then(NetworkService.getExecutor())
                .then(new PromisedTask<String, Float, Cloud.CreateDeleteResult>() {
                    @Override
                    protected Cloud.CreateDeleteResult run(String data) {
                        final Cloud.CreateDeleteResult createResult = Model.fromJson(Cloud.CreateDeleteResult.class, data);
                        CloudAlbumService.setServiceRunning(createResult != null && createResult.used >= createResult.totalSize);
                        return createResult;
                    }
                });
    }

    /**
     * Delegates to the five-argument listFiles with a null limit, so no limit field is sent.
     */
    public static PromisedTask<?, Float, Cloud.ListFilesResult> listFiles(
            final long userId,
            final long version,
            final String seq,
            final boolean forceExpired) {
        return listFiles(userId, version, seq, null, forceExpired);
    }

    /**
     * Unlike the other cloud calls, which POST, this one is sent with a no-retry GET. seq and
     * limit are added only when they are non-null. The request is async and uses
     * NetworkService.CacheSetting as its callback.
     */
    public static PromisedTask<?, Float, Cloud.ListFilesResult> listFiles(
            final long userId,
            final long version,
            final String seq,
            final Integer limit,
            final boolean forceExpired) {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) {
                if (NetworkService.initResponse == null || NetworkService.initResponse.cloud == null
                        || NetworkService.initResponse.cloud.listFiles == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                HttpRequest httpRequest = new HttpRequest(NetworkService.initResponse.cloud.listFiles);
                httpRequest.addFormField("userId", userId);
                httpRequest.addFormField("version", version);
                if (seq != null) {
                    httpRequest.addFormField("seq", seq);
                }
                if (limit != null) {
                    httpRequest.addFormField("limit", limit);
                }
                httpRequest.setAsync(true);
                httpRequest.setCallback(new NetworkService.CacheSetting());
                // forceExpired swaps the usual one-hour TimeGapPolicy for ForceExpiredPolicy as
                // the success handler.
                if (forceExpired) {
                    httpRequest.setSuccessHandler(new CachePolicies.ForceExpiredPolicy());
                } else {
                    // 60 minutes
                    httpRequest.setSuccessHandler(new CachePolicies.TimeGapPolicy(DateUtils.HOUR_IN_MILLIS));
                }
                return httpRequest;
            }
        }).then(NetTask.<Float>getNoRetry())
                .then(NetworkService.getExecutor())
                .then(new PromisedTask<String, Float, Cloud.ListFilesResult>() {
                    @Override
                    protected Cloud.ListFilesResult run(String data) {
                        return Model.fromJson(Cloud.ListFilesResult.class, data);
                    }
                });
    }

    /**
     * Posts userId, version, fileName and createdTime and parses the reply as
     * Cloud.GetCloudFileResult. Its progress type is Void rather than Float.
     */
    public static PromisedTask<?, Void, Cloud.GetCloudFileResult> getFileDetail(
            final long userId,
            final long version,
            final String fileName,
            final long createdTime) {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) {
                if (NetworkService.initResponse == null || NetworkService.initResponse.cloud == null
                        || NetworkService.initResponse.cloud.getFileDetail == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                HttpRequest httpRequest = new HttpRequest(NetworkService.initResponse.cloud.getFileDetail);
                httpRequest.addFormField("userId", userId);
                httpRequest.addFormField("version", version);
                httpRequest.addFormField("fileName", fileName);
                httpRequest.addFormField("createdTime", createdTime);
                return httpRequest;
            }
        }).then(NetTask.<Void>postNoRetry())
                .then(NetworkService.getExecutor())
                .then(new PromisedTask<String, Void, Cloud.GetCloudFileResult>() {
                    @Override
                    protected Cloud.GetCloudFileResult run(String data) {
                        return Model.fromJson(Cloud.GetCloudFileResult.class, data);
                    }
                });
    }

    /**
     * Posts token, version, fileName and createdTime to the delete endpoint. Like createFile, it
     * sets CloudAlbumService's running flag to used >= totalSize from the parsed reply.
     */
    public static PromisedTask<?, Void, Cloud.CreateDeleteResult> deleteFile(
            final String token,
            final long version,
            final String fileName,
            final long createdTime)
    {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) {
                if (NetworkService.initResponse == null || NetworkService.initResponse.cloud == null
                        || NetworkService.initResponse.cloud.deleteFile == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                HttpRequest httpRequest = new HttpRequest(NetworkService.initResponse.cloud.deleteFile);
                httpRequest.addFormField("token", token);
                httpRequest.addFormField("version", version);
                httpRequest.addFormField("fileName", fileName);
                httpRequest.addFormField("createdTime", createdTime);
                return httpRequest;
            }
        }).then(NetTask.<Void>postNoRetry())
                .then(NetworkService.getExecutor())
                .then(new PromisedTask<String, Void, Cloud.CreateDeleteResult>() {
                    @Override
                    protected Cloud.CreateDeleteResult run(String data) {
                        final Cloud.CreateDeleteResult deleteResult = Model.fromJson(Cloud.CreateDeleteResult.class, data);
                        CloudAlbumService.setServiceRunning(deleteResult != null && deleteResult.used >= deleteResult.totalSize);
                        return deleteResult;
                    }
                });
    }

    /**
     * Does not read initResponse, so it never fails with NOT_INITIALIZED. The URL and the
     * platform, product and version fields all come from static ApiUrls values, with mainBody
     * always true.
     */
    public static PromisedTask<?, ?, Cloud.GetSkuResponse> getSkus(final Iterable<String> guids) {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) {
                HttpRequest httpRequest = new HttpRequest(ApiUrls.getSkuUrl());
                httpRequest.addFormField("platform", ApiUrls.platform);
                httpRequest.addFormField("product", ApiUrls.product);
                httpRequest.addFormField("version", ApiUrls.version);
                httpRequest.addFormField("versiontype", ApiUrls.versionType);
                httpRequest.addFormField("makeupVer", ApiUrls.makeupVer);
                httpRequest.addFormField("skuFormatVer", ApiUrls.skuFormatVer);
                httpRequest.addFormField("mainBody", true);
                // The guids are joined with commas, so "g1" and "g2" become "g1,g2"; a null
                // element makes Guava's Joiner throw NullPointerException.
                httpRequest.addFormField("guids", Joiner.on(",").join(guids));
                return httpRequest;
            }
        }).then(NetTask.<Void>postNoRetry())
                .then(NetworkService.getExecutor())
                .then(new PromisedTask<String, Void, Cloud.GetSkuResponse>() {
                    @Override
                    protected Cloud.GetSkuResponse run(String data) {
                        return Model.fromJson(Cloud.GetSkuResponse.class, data);
                    }
                });
    }

    /**
     * Also built from ApiUrls without an initResponse check. The reply is parsed as
     * Cloud.GetIDSystemDataResponse.
     */
    public static PromisedTask<?, ?, Cloud.GetIDSystemDataResponse> getIdSystemData(final String... ids) {
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService networkService) {
                HttpRequest httpRequest = new HttpRequest(ApiUrls.getIdSystemDataUrl());
                // Each id is added under the same "ids" key, so ("a","b") adds two ids fields
                // rather than one joined value.
                for (String id : ids) {
                    httpRequest.addFormField("ids", id);
                }
                // Async with NetworkService.CacheSetting but no success handler, unlike
                // getCloudConfig and listFiles.
                httpRequest.setAsync(true);
                httpRequest.setCallback(new NetworkService.CacheSetting());
                return httpRequest;
            }
        }).then(NetTask.<Void>postNoRetry())
                .then(NetworkService.getExecutor())
                .then(new PromisedTask<String, Void, Cloud.GetIDSystemDataResponse>() {
                    @Override
                    protected Cloud.GetIDSystemDataResponse run(String data) {
                        return Model.fromJson(Cloud.GetIDSystemDataResponse.class, data);
                    }
                });
    }
}
