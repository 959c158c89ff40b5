/*
 * Supplies requestUpload with the list that MultipartUploadTask builds: the small files followed
 * by the numbered parts of each entry in the multipart-init response.
 */
package com.torletro.beautycircle.service;

import com.torletro.beautycircle.model.Cloud;
import com.torletro.beautycircle.model.network.NetworkFile;

import java.util.List;

class PartListProvider extends NetworkFile.UploadFileList {
    final MultipartUploadTask parent;
    final Cloud.UploadFileResponse response;

    PartListProvider(
        MultipartUploadTask parent, Cloud.UploadFileResponse response) {
        this.parent = parent;
        this.response = response;
    }

    @Override
    public List<Cloud.UploadFileInfo> getFiles() {
        return parent.buildPartList(parent.smallFiles, response.results);
    }
}
