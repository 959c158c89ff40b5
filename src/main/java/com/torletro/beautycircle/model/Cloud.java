/*
 * Data holders for the cloud album: local files described for upload, server upload and multipart
 * replies, listings, payloads for creating an album entry, and SKU catalogs. An UploadFileInfo is
 * built from a local File and sent out. The server's results come back in UploadFileResponse,
 * where attachFiles or attachFilesByName put the local File back onto each result.
 * CloudFileForCreate then turns those results, or a ListUploadFileResult, into one payload. Its
 * thumb, image, look, after and video fields are chosen by each entry's fileType string, which
 * comes from the FileType enum names. CloudFile ids come from a static map shared by all
 * instances.
 */
package com.torletro.beautycircle.model;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.renvivel.model.Model;
import com.renvivel.model.ModelX;
import com.pf.common.utility.DateUtils2;
import com.pf.common.utility.StringUtils2;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class Cloud extends Model {
    /**
     * Constant names are used both as the fileType strings and as field names looked up by
     * reflection in CloudFileForCreate, so renaming one side breaks the match.
     */
    public enum FileType {thumb, image, video, look, after}
    /**
     * Pattern for localTime strings: four-digit year through milliseconds with no separators, 17
     * characters in all.
     */
    public static final String LOCALTIME_FORMAT = "yyyyMMddHHmmssSSS";
    public static String sSavePhotoPath;

    /**
     * Maps the XML reply whose root element is InitiateMultipartUploadResult; only its UploadId
     * child is read, into uploadId.
     */
    @ModelX.XmlRoot(name = "InitiateMultipartUploadResult")
    public static class InitiateMultipartUploadResult extends ModelX {
        @ModelX.XmlElement(name = "UploadId")
        public String uploadId;
    }

    public static class Config extends Model {
        public Date lastModified;
        public long used;
        public long totalSize;
        public long version;
        public transient long userId;
    }

    public static class LogList extends Model {
        public ArrayList<CloudLog> results;
        public String seq;
    }

    public static class CloudLog extends Model {
        public Date createdTime;
        public String fileName;
    }

    public static class UploadFileResponse extends Model {
        public ArrayList<UploadFileInfo> results;
        /**
         * The fields marked transient here and below are skipped by Java serialization.
         */
        public transient String cachePrefix;
        public transient Date localTime;
        public transient String metadata;
        transient public ArrayList<Cloud.UploadFileInfo> multipartList = new ArrayList<>();
        transient public ArrayList<Cloud.UploadFileInfo> nonMultipartList = new ArrayList<>();


        /**
         * Pairs each server result with the first still-unclaimed local entry that
         * UploadFileInfo.equals accepts, then moves that entry's File onto the result. Matched
         * entries leave the working copy, so two equal results take two different local entries in
         * order. Example: local A1 and A2, results R1 and R2, all four equal: R1 gets A1's file
         * and R2 gets A2's. Results with no match keep their file, and a null results list leaves
         * everything unchanged.
         */
        public UploadFileResponse attachFiles(List<UploadFileInfo> originFileList) {
            // clone a list to avoid concurrent modifications to the original list
            List<UploadFileInfo> copyOrigin = new ArrayList<>(originFileList);
            if (results != null) {
                for (UploadFileInfo info : results) {
                    // indexOf calls info.equals on each local entry. A local entry with an empty
                    // fileName or fileType never matches, and neither does one where either side
                    // has a null createdTime.
                    int index = copyOrigin.indexOf(info);
                    if (index >= 0) {
                        UploadFileInfo origin = copyOrigin.get(index);
                        info.file = origin.file;
                        // Removing by value drops the entry just matched, so a later result cannot
                        // claim it again.
                        copyOrigin.remove(origin);
                    }
                }
            }
            return this;
        }

        /**
         * Pairs results with local entries by position instead of by equality: result i gets local
         * entry i's File only when both fileNames match exactly. A name mismatch at i is not
         * searched for elsewhere. Example: local [a, b] and results [a, c] give a file only to
         * result 0.
         */
        public UploadFileResponse attachFilesByName(List<UploadFileInfo> originFileList){

            for (int i = 0; i < originFileList.size(); i++) {
                if (results != null && i < results.size()) {
                    // Origin entries beyond the end of results stay unmatched.
                    UploadFileInfo info = results.get(i);
                    if (info.fileName != null && info.fileName.equals(originFileList.get(i).fileName)) {
                        info.file = originFileList.get(i).file;
                    }
                }
            }
            return this;
        }

        public UploadFileResponse setCachePrefix(String cachePrefix) {
            this.cachePrefix = cachePrefix;
            return this;
        }
    }


    public static class UploadFileInfo extends Model {
        public String uploadId;
        public String fileName;
        public String contentType = "application/octet-stream";
        public Long fileSize;
        public String upload;
        public String download;
        public transient String eTag;
        public Integer partNumber;
        public String filePath;
        public ArrayList<PartETag> partETags;
        public Date createdTime;
        public String fileType;
        public transient File file;
        public S3Request request;
        public Model.JSONMap<String> headers;

        public UploadFileInfo() {

        }

        /**
         * Describes an existing local file for upload. fileType is the enum constant's name, so
         * FileType.video gives "video". fileSize and createdTime come from the file's length and
         * last-modified time, and contentType is looked up from the extension of the file name.
         * Example: "x.jpg" gives extension "jpg" and the platform's MIME type for it. A name with
         * no known extension keeps application/octet-stream.
         */
        public UploadFileInfo(File file, Cloud.FileType fType) throws IllegalArgumentException {
            // A null or missing file is rejected up front, since every following step reads from
            // it.
            if (file == null || !file.exists()) {
                throw new IllegalArgumentException("File not exists: " + (file == null ? "null" : file.getAbsolutePath()));
            }
            this.file = file;
            fileName = file.getName();
            fileType = fType.name();
            fileSize = file.length();
            String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
            if(extension != null) {
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                if(!TextUtils.isEmpty(mimeType)) {
                    contentType = mimeType;
                }
            }
            // File.lastModified returns 0 when the time cannot be read, which gives the epoch
            // here.
            createdTime = new Date(file.lastModified());
        }

        /**
         * Field-by-field copy into a new instance. createdTime, file and headers are the same
         * objects as in this instance, while eTag, partETags and request are left at their
         * defaults.
         */
        public UploadFileInfo copy() {
            UploadFileInfo ret = new UploadFileInfo();
            ret.fileName = fileName;
            ret.contentType = contentType;
            ret.fileSize = fileSize;
            ret.upload = upload;
            ret.uploadId = uploadId;
            ret.filePath = filePath;
            ret.partNumber = partNumber;
            ret.createdTime = createdTime;
            ret.fileType = fileType;
            ret.file = file;
            ret.download = download;
            ret.headers = headers;
            return ret;
        }

        /**
         * Two infos are equal when fileName, fileType, createdTime in milliseconds and partNumber
         * all match. The argument's fileName and fileType must be non-empty and both createdTime
         * values non-null, so an info lacking these equals no UploadFileInfo. Other object types
         * fall back to super.equals.
         */
        @Override
        public boolean equals(Object o) {
            if(o instanceof UploadFileInfo) {
                UploadFileInfo info = (UploadFileInfo)o;
                if(StringUtils2.isEmpty(info.fileName) || !info.fileName.equals(fileName)) {
                    return false;
                }
                if(StringUtils2.isEmpty(info.fileType) || !info.fileType.equals(fileType)) {
                    return false;
                }
                if(info.createdTime == null || createdTime == null || info.createdTime.getTime() != createdTime.getTime()) {
                    return false;
                }
                // Objects.equals lets two null partNumbers match, while 1 and null differ.
                if(!Objects.equals(info.partNumber, partNumber)) {
                    return false;
                }
                return true;
            }
            return super.equals(o);
        }
    }

    public static class PartETag extends Model {
        public int pNum;
        public String eTag;

        public PartETag(int pNum, String eTag) {
            this.pNum = pNum;
            this.eTag = eTag;
        }
    }

    public static class S3Request extends Model {
        public String url;
        public String method;
        public JSONMap<String> headers;
        public String body;
    }

    public static class SystemDataResult extends Model {
        public String id;
        public String payload;
    }

    public static class GetIDSystemDataResponse extends Model {
        public String status;
        public ArrayList<SystemDataResult> result;
    }

    public static class GetCloudFileResult extends Model {
        public ImageInfo thumb;
        public ImageInfo image;
        public ImageInfo after;
        public ImageInfo look;
        public ImageInfo video;
        public String localTime;
        public String metadata;
    }

    public static class ListUploadFileResult extends Model {
        public ArrayList<UploadFile> results;
        public transient Date localTime;
        public transient String metadata;
    }

    public static class ImageInfo extends Model {
        public String downloadUrl;
        public Long createdTime;
    }

    public static class CloudFile extends Model {
        public static final String CLOUD_FILE_TYPE_PHOTO = "PHOTO";
        public static final String CLOUD_FILE_TYPE_VIDEO = "VIDEO";
        public Uri downloadUrl;
        public Date createdTime;
        public String fileName;
        public String localTime;
        public String cloudFileType;
        public transient int type;

        /**
         * Returns an id that stays the same for the life of the process. The key is the download
         * URL string, or localTime when there is no URL, and each new key takes the next counter
         * value. The first distinct key gets 0 and the next gets 1, and later calls with either
         * key return the same value. With neither a URL nor a localTime the result is 0.
         */
        @Override
        public Long getTimestamp() {
            String idString = downloadUrl != null ? downloadUrl.toString() : localTime;
            if (idString != null) {
                Long id = idByCacheKey.get(idString);
                if (id == null) {
                    id = idCounter.getAndIncrement();
                    // putIfAbsent settles a race between threads that see the same new key: the
                    // thread that loses adopts the id already stored, and the counter value it
                    // drew is never handed out.
                    Long existing = idByCacheKey.putIfAbsent(idString, id);
                    if (existing != null) {
                        id = existing;
                    }
                }
                return id;
            }
            return 0L;
        }

        /**
         * Static, so every CloudFile instance shares one counter and one map, and equal keys give
         * equal ids across instances.
         */
        private static final AtomicLong idCounter = new AtomicLong();
        private static final ConcurrentHashMap<String, Long> idByCacheKey = new ConcurrentHashMap<>();

        /**
         * Key of the form fileName-millis. Example: "a.jpg" created at 1500 ms gives "a.jpg-1500",
         * and a null createdTime gives "a.jpg-null".
         */
        public String buildCacheKey(){
            return fileName + "-" + (createdTime == null ? "null" : String.valueOf(createdTime.getTime()));
        }

    }

    public static class ListFilesResult extends Model {
        public ArrayList<CloudFile> results;
        public String seq;
    }

    public static class CloudFileForCreate extends Model {
        /**
         * Starts as PHOTO, and only the UploadFileResponse constructor switches it to VIDEO.
         */
        transient public String cloudFileType = CloudFile.CLOUD_FILE_TYPE_PHOTO;
        public UploadFile thumb;
        public UploadFile image;
        public String localTime;
        public String metadata;
        public UploadFile look;
        public UploadFile after;
        public UploadFile video;

        /**
         * Builds the payload from a listing. Each entry's uploadFileInfo.fileType, not the entry's
         * own fileType, names the public field to fill, so "thumb" sets thumb. Entries without
         * uploadFileInfo or fileType are skipped. A fileType that names no field throws inside the
         * try and that entry is dropped, as on any other failure. A later entry with the same
         * fileType overwrites an earlier one.
         */
        public CloudFileForCreate(ListUploadFileResult r, String metadata) {
            if (r.results != null) {
                for (UploadFile f : r.results) {
                    try {
                        if (f.uploadFileInfo == null || f.uploadFileInfo.fileType == null) {
                            continue;
                        }
                        CloudFileForCreate.class.getField(f.uploadFileInfo.fileType).set(this, copyUploadFile(f));
                    } catch (Exception e) {

                    }
                }
            }
            // Without a listing time, the payload is stamped with the moment of construction.
            this.localTime = DateUtils2.format(r.localTime != null ? r.localTime : new Date(System.currentTimeMillis()), Cloud.LOCALTIME_FORMAT);
            this.metadata = metadata;
        }

        /**
         * Same reflective field mapping for a fresh upload response, converting each result with
         * toUploadFile. Any result whose fileType is "video" marks the whole payload VIDEO. This
         * check runs before the field is set, so the mark holds even if that entry then fails to
         * convert.
         */
        public CloudFileForCreate(UploadFileResponse response, String metadata) {
            if (response.results != null) {
                for (UploadFileInfo info : response.results) {
                    try {
                        if("video".equals(info.fileType)) {
                            cloudFileType = CloudFile.CLOUD_FILE_TYPE_VIDEO;
                        }
                        if (info.fileType == null) {
                            continue;
                        }
                        CloudFileForCreate.class.getField(info.fileType).set(this, toUploadFile(info));
                    } catch (Exception e) {

                    }
                }
            }
            this.localTime = DateUtils2.format(response.localTime != null ? response.localTime : new Date(System.currentTimeMillis()), Cloud.LOCALTIME_FORMAT);
            this.metadata = metadata;
        }

        /**
         * fileSize is taken from the server info as is, and the download string is parsed into a
         * Uri; upload and fileType stay unset.
         */
        private UploadFile toUploadFile(UploadFileInfo fileInfo) {
            UploadFile uploadFile = new UploadFile();
            uploadFile.fileName = fileInfo.fileName;
            uploadFile.fileSize = fileInfo.fileSize;
            uploadFile.download = Uri.parse(fileInfo.download);
            uploadFile.createdTime = fileInfo.createdTime;
            uploadFile.contentType = fileInfo.contentType;
            return uploadFile;
        }

        /**
         * Unlike toUploadFile, the size is re-read from the attached local file's length and is 0
         * when no File is attached, so the source's own fileSize is ignored.
         */
        private UploadFile copyUploadFile(UploadFile uploadFile) {

            UploadFile targetUploadFile = new UploadFile();
            targetUploadFile.fileName = uploadFile.fileName;
            targetUploadFile.fileSize = uploadFile.uploadFileInfo != null && uploadFile.uploadFileInfo.file != null ? uploadFile.uploadFileInfo.file.length(): 0L;
            targetUploadFile.download = uploadFile.download;
            targetUploadFile.createdTime = uploadFile.createdTime;
            targetUploadFile.contentType = uploadFile.contentType;
            return targetUploadFile;

        }
    }

    public static class CreateDeleteResult extends Model{
        public long totalSize = 0L;
        public long fileSize = 0L;
        public long used = 0L;
        public Uri thumb;
    }

    public static class UploadFile extends Model {
        public String contentType = "application/octet-stream";
        public String fileName;
        public Long fileSize;
        public String fileType;
        public Uri download;
        public Uri upload;
        public Date createdTime;
        public transient UploadFileInfo uploadFileInfo;
    }

    public static class Sku extends Model {
        public Long skuId;
        public String skuGUID;
        public String skuName;
        public String skuLongName;
        public String info;
        public String type;
        public String subType;
        public Long startDate;
        public Long endDate;
        public String vendor;
        public ArrayList<SkuItem> items;
        public ArrayList<SkuSubItem> subItems;
        public Long customerId;
        public String content_zip;
        public String content_zip_md5;
        public String sku_images_dfp_zip;
        public String sku_images_dfp_zip_md5;
        public String sku_images_room_zip;
        public String sku_images_room_zip_md5;
        public Boolean hide;
        public Long lastModified;
        public Integer statusCode;
    }

    public static class SkuSubItem extends Model {
        public String subitemGUID;
        public String moreInfoURL;
    }

    public static class SkuItem extends Model {
        public String itemGUID;
        public String info;
        public String itemDescription;
        public String itemThumbnailURL;
        public String shoppingURL;
        public String moreInfoURL;
        public String roomActionURL;
        public String freeSampleURL;
        public Boolean hot;
    }

    public static class GetSkuResponse extends Model{
        public String status;
        public ArrayList<Cloud.Sku> skus;
    }
}
