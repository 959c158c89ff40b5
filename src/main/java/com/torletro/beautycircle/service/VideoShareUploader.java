/*
 * Uploads one video named by a content Uri and emits its download URL. Four chained tasks each
 * pass their output to the next. The Uri becomes a SyncParams, and UploadModeTask picks plain or
 * multipart slots. The files are then uploaded in parallel. For multipart uploads the upload is
 * completed before the first result's download link is read. The returned Single blocks an io
 * thread on the chain's result.
 */
package com.torletro.beautycircle.service;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.torletro.beautycircle.model.Cloud;
import com.torletro.beautycircle.model.network.CloudNetwork;
import com.torletro.beautycircle.model.network.NetworkFile;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class VideoShareUploader {

    public static Single<String> uploadFileAndGetUrl(Uri uri, Context context) {
        // Only the first task is executed here, inside this call and before anything subscribes.
        // Each later task receives the previous task's output.
        final PromisedTask<?, ?, String> task = resolveUriToUpload(uri, context)
            .then(chooseUploadMode())
            .then(uploadFiles())
            .then(extractDownloadUrl());
        // The result or error arrives through get on an io thread, and disposing the Single
        // cancels the chain.
        return Single.fromCallable(task::get).subscribeOn(Schedulers.io()).doOnDispose(task::cancel);
    }

    private static PromisedTask<Void, Void, CloudAlbumService.SyncParams> resolveUriToUpload(
        final Uri uri, final Context context) {
        return new PromisedTask<Void, Void, CloudAlbumService.SyncParams>() {
            @Override
            protected CloudAlbumService.SyncParams run(Void param) throws TaskError {
                Log.infoCode("Start share");
                String path = FileUtils2.getPath(context, uri);
                // A Uri that yields no file path fails with ILLEGAL_PARAMETER before any network
                // call.
                if (TextUtils.isEmpty(path)) {
                    throw new TaskError()
                        .setErrorCode(NetTask.ErrorCode.ILLEGAL_PARAMETER.getCode());
                }
                // requireNonNull cannot fail here, because TextUtils.isEmpty above is already true
                // for null.
                return buildUploadRequest(new File(Objects.requireNonNull(path)));
            }
        }.execute(null);
    }

    private static CloudAlbumService.SyncParams buildUploadRequest(File file) throws PromisedTask.TaskError {
        CloudAlbumService.SyncParams uploadItems = new CloudAlbumService.SyncParams();
        uploadItems.uploadFiles = new ArrayList<>();
        try {
            Cloud.UploadFileInfo uploadItem = new Cloud.UploadFileInfo(file, Cloud.FileType.video);
            uploadItems.localTime = CloudAlbumService.getExifDate(file.getPath());
            uploadItems.uploadFiles.add(uploadItem);
        } catch (IllegalArgumentException e) {
            Log.logException(e);
            throw new PromisedTask.TaskError(e);
        }
        return uploadItems;
    }

    /**
     * input: {@link Cloud.UploadFileResponse}
     * output: {@link Cloud.UploadFileResponse}
     */
    private static PromisedTask<Cloud.UploadFileResponse, Void, Cloud.UploadFileResponse>
    uploadFiles() {
        return new PromisedTask<Cloud.UploadFileResponse, Void, Cloud.UploadFileResponse>() {
            @Override
            protected Cloud.UploadFileResponse run(Cloud.UploadFileResponse fileResponse) throws TaskError {
                Log.d("Upload files");
                // The upload runs on CloudNetwork.parallelExecutor while this task blocks until it
                // finishes.
                return UploadModeTask.await(CloudNetwork.uploadFiles(fileResponse, CloudNetwork.parallelExecutor, null));
            }
        };
    }

    private static PromisedTask<CloudAlbumService.SyncParams, Void, Cloud.UploadFileResponse>
    chooseUploadMode() {
        return new UploadModeTask();
    }

    private static PromisedTask<Cloud.UploadFileResponse, Void, String> extractDownloadUrl() {
        return new PromisedTask<Cloud.UploadFileResponse, Void, String>() {

            @Override
            protected String run(Cloud.UploadFileResponse uploadResponse) throws TaskError {
                // With no multipart entries there is nothing to complete, so the first result's
                // download link is returned directly. If there are no results either, the task
                // fails with EMPTY_RESPONSE.
                if (CollectionUtils.isEmpty(uploadResponse.multipartList)) {
                    if (CollectionUtils.isEmpty(uploadResponse.results)) {
                        throw new TaskError().setErrorCode(NetTask.ErrorCode.EMPTY_RESPONSE.getCode());
                    } else {
                        return uploadResponse.results.get(0).download;
                    }
                }

                // Otherwise the multipart upload is completed for the large-file entries, and the
                // URL is read from the first result of that call. Only one file is ever queued by
                // this class, so the first result is that file.
                return UploadModeTask.await(NetworkFile.completeMultipartUpload(new NetworkFile.MultipartFileList() {
                    @Override
                    public List<Cloud.UploadFileInfo> getMultipartFiles() {
                        // A fresh copy is handed out on each call.
                        return new ArrayList<>(uploadResponse.multipartList);
                    }
                })
                    .then(new PromisedTask<Cloud.UploadFileResponse, Void, String>() {
                        @Override
                        protected String run(Cloud.UploadFileResponse param) throws
                            TaskError {
                            if (CollectionUtils.isEmpty(param.results)) {
                                throw new TaskError().setErrorCode(NetTask.ErrorCode.EMPTY_RESPONSE.getCode());
                            } else {
                                return param.results.get(0).download;
                            }
                        }
                    }));
            }
        };
    }
}
