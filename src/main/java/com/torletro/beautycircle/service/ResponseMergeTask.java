/*
 * Final step of the multipart path. It tags the upload-slot response with the large-file entries
 * from the multipart-init response and with the small files, so a later step can see what still
 * needs completing.
 */
package com.torletro.beautycircle.service;

import com.torletro.beautycircle.model.Cloud;
import com.pf.common.utility.PromisedTask;

class ResponseMergeTask
    extends PromisedTask<Cloud.UploadFileResponse, Void, Cloud.UploadFileResponse> {

    final MultipartUploadTask parent;
    final Cloud.UploadFileResponse sourceResponse;

    ResponseMergeTask(MultipartUploadTask parent, Cloud.UploadFileResponse response) {
        this.parent = parent;
        sourceResponse = response;
    }

    @Override
    protected Cloud.UploadFileResponse run(Cloud.UploadFileResponse param) {
        // param is changed in place and returned as the same object.
        param.multipartList = sourceResponse.results;
        param.nonMultipartList = parent.smallFiles;
        return param;
    }
}
