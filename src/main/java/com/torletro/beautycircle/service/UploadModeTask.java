/*
 * Decides how the files in a SyncParams get upload slots. Files over 5 MB go to multipart upload
 * and the rest to a plain upload request. With no large file it returns the plain response;
 * otherwise it starts multipart upload and chains MultipartUploadTask, which requests slots for
 * both groups. await lets each step block on a nested task and take its result as its own.
 */
package com.torletro.beautycircle.service;

import com.torletro.beautycircle.model.Cloud;
import com.torletro.beautycircle.model.network.NetworkFile;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Defaults;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.List;

final class UploadModeTask
    extends PromisedTask<CloudAlbumService.SyncParams, Void, Cloud.UploadFileResponse> {

    @Override
    protected Cloud.UploadFileResponse run(CloudAlbumService.SyncParams uploadItems) throws TaskError {
        final ArrayList<Cloud.UploadFileInfo> smallFiles = new ArrayList<>();
        final ArrayList<Cloud.UploadFileInfo> largeFiles = new ArrayList<>();

        // Files above 5 MB go through multipart upload
        for (Cloud.UploadFileInfo upload : uploadItems.uploadFiles) {
            // The limit is strict: a file of exactly 5,242,880 bytes, or one with no size, counts
            // as small.
            if (Defaults.orZero(upload.fileSize) > 5242880L) {
                largeFiles.add(upload);
            } else {
                smallFiles.add(upload);
            }
        }

        // When every file is small, and also when the upload list is empty, no multipart init is
        // sent.
        if (CollectionUtils.isEmpty(largeFiles)) {
            return await(NetworkFile.requestUpload(new NetworkFile.UploadFileList() {
                @Override
                public List<Cloud.UploadFileInfo> getFiles() {
                    return smallFiles;
                }
            }));
        }

        return await(NetworkFile.initMultipartUpload(new NetworkFile.MultipartFileList() {
            @Override
            public List<Cloud.UploadFileInfo> getMultipartFiles() {
                return largeFiles;
            }
        })
            .then(new MultipartUploadTask(this, smallFiles)));
    }

    /**
     * The result of a chained task, waited for on this task's thread, so that it becomes this
     * task's result (and its error this task's error).
     */
    static <R> R await(PromisedTask<?, ?, R> task) throws TaskError {
        try {
            // An interrupt while waiting becomes a TaskError with CONNECT_CANCELLED.
            return task.get();
        } catch (InterruptedException e) {
            throw new TaskError(e).setErrorCode(NetTask.ErrorCode.CONNECT_CANCELLED.getCode());
        }
    }
}
