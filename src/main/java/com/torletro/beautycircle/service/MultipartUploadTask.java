/*
 * Second stage of a multipart upload. It takes the response that started multipart upload for the
 * large files and requests upload slots for the small files plus one entry per 5 MB part of each
 * large file. That upload-slot response is then handed to ResponseMergeTask. The chain is awaited
 * on this task's thread, so its result or error becomes this task's own.
 */
package com.torletro.beautycircle.service;

import com.torletro.beautycircle.model.Cloud;
import com.torletro.beautycircle.model.network.NetworkFile;
import com.pf.common.utility.Defaults;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.List;

class MultipartUploadTask
    extends PromisedTask<Cloud.UploadFileResponse, Void, Cloud.UploadFileResponse> {
    final UploadModeTask parent;
    final ArrayList<Cloud.UploadFileInfo> smallFiles;

    MultipartUploadTask(
        UploadModeTask parent, ArrayList<Cloud.UploadFileInfo> smallFiles) {
        this.parent = parent;
        this.smallFiles = smallFiles;
    }

    @Override
    protected Cloud.UploadFileResponse run(final Cloud.UploadFileResponse response)
        throws TaskError {
        // A response with no results list cannot yield any parts, so the chain fails here with
        // EMPTY_RESPONSE.
        if (response.results == null) {
            throw new TaskError().setErrorCode(NetTask.ErrorCode.EMPTY_RESPONSE.getCode());
        }
        return UploadModeTask.await(NetworkFile.requestUpload(new PartListProvider(MultipartUploadTask.this, response))
            .then(new ResponseMergeTask(MultipartUploadTask.this, response)));
    }

    List<Cloud.UploadFileInfo> buildPartList(List<Cloud.UploadFileInfo> multipartFiles,
                                                    ArrayList<Cloud.UploadFileInfo> results) {
        // The files passed in come first, whole, and the numbered parts are appended after them.
        List<Cloud.UploadFileInfo> partList = new ArrayList<>(multipartFiles);
        for (Cloud.UploadFileInfo info : results) {
            int partNumber = 0;
            // A null or zero size gives no parts. For 12,000,000 bytes, the remainders 12,000,000,
            // 6,757,120 and 1,514,240 are each above zero, giving parts 1 to 3, and the loop stops
            // at -3,728,640. Exactly 5,242,880 bytes gives one part.
            long remainSize = Defaults.orZero(info.fileSize);

            // One part per 5 MB chunk
            while (remainSize > 0) {
                Cloud.UploadFileInfo part = info.copy();
                // Part numbers start at 1 and restart for each file in results.
                part.partNumber = ++partNumber;
                remainSize -= 5242880L;
                partList.add(part);
            }
        }
        return partList;
    }
}
