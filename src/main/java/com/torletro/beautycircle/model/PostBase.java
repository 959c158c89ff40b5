/*
 * Shared fields and attachment logic for posts. Attachments arrive as PostAttachmentFile entries
 * whose metadata is a JSON string. getFileMetadata parses that string on demand, and the
 * post-level helpers walk the file list in order to pick a primary file, a media URI or a redirect
 * flag. The live helpers read tags.liveTag, and extractUserTags fills tags.userDefTags from
 * hashtags found in content using one shared Extractor.
 */
package com.torletro.beautycircle.model;

import android.net.Uri;

import com.torletro.beautycircle.utility.UriUtils;
import com.renvivel.model.Model;
import com.pf.common.utility.Log;
import com.twitter.Extractor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * hasMediaUrl and getMediaType call getMediaUri, so a subclass that overrides it, such as Post,
 * changes their results too.
 */
public abstract class PostBase extends Model {
    public String content;
    public Tags tags;
    public Long likeCount;
    public Long commentCount;
    public LookType lookType;
    public PostAttachments attachments;
    public Date lastModified;
    public Long lookDownloadCount;
    public Long subPostId;
    public Integer joinCount;
    public Long votedCount;
    public Long circleInCount;
    public String extLookUrl;
    public Long videoViewCount;
    public Boolean isLiked;
    public Boolean isCircled;

    /**
     * Gives null when either tags or its liveTag is absent; getLiveId follows the same rule.
     */
    public String getLiveStatus() {
        return (tags != null && tags.liveTag != null) ? tags.liveTag.status : null;
    }

    public Long getLiveId() {
        return (tags != null && tags.liveTag != null) ? tags.liveTag.liveId : null;
    }

    public boolean hasMediaUrl() {
        return UriUtils.isValid(this.getMediaUri());
    }

    /**
     * A file typed Photo that has metadata wins, then one typed PostCover that has metadata, then
     * any other file. Each pass overwrites its slot, so the last match of each kind is kept.
     * Example: files of types PostCover, Photo and Photo, all with metadata, return the second
     * Photo's metadata. Gives null when there are no attachments or the list is empty.
     */
    public FileMetadata getPrimaryFile() {
        if (attachments == null || attachments.files == null || attachments.files.size() <= 0) {
            return null;
        }
        FileMetadata cover = null;
        FileMetadata photo = null;
        FileMetadata video = null;
        for (PostAttachmentFile file : attachments.files) {
            if (file.fileType != null && file.fileType.equals("Photo") && file.metadata != null) {
                video = file.getFileMetadata();
            } else if (file.fileType != null && file.fileType.equals("PostCover") && file.metadata != null) {
                cover = file.getFileMetadata();
            } else {
                // Files with no type, another type, or a Photo or PostCover type with null
                // metadata all land in this fallback slot.
                photo = file.getFileMetadata();
            }
        }
        return video != null ? video : (cover != null ? cover : photo);
    }

    /** "video" when the post's media is a video, else "image" (the view events' media type). */
    public String getMediaType() {
        return UriUtils.isVideoUri(getMediaUri()) ? "video" : "image";
    }

    public Uri getMediaUri() {
        if (attachments == null || attachments.files == null) {
            return null;
        }
        for (PostAttachmentFile item : attachments.files) {
            if (item.metadata == null) {
                return null;
            }
            Uri url = item.getFileMetadata().redirectUrl;
            // If this URL has no scheme, add it to make it an absolute URL.
            if (UriUtils.isValid(url)) {
                if (url.getScheme() == null) {
                    Uri newUrl = Uri.parse("http://" + url);
                    if (newUrl != null) {
                        Log.d(String.format(Locale.US, "add Http scheme, original url: (%s), new url (%s)", url.toString(), newUrl.toString()));
                        url = newUrl;
                    }
                }
                // Checked after any scheme has been added; an empty URL text still gives null.
                if (url.toString().isEmpty()) {
                    return null;
                }
                return url;
            }
        }
        return null;
    }

    /**
     * A single Extractor shared by all posts.
     */
    public static Extractor extractor = new Extractor();

    /**
     * Creates tags when absent, even if no hashtags are found. The list replaces userDefTags only
     * when it is an ArrayList, the field's type; any other List leaves the old value in place.
     */
    public void extractUserTags() {
        List<String> userDefinedTags = extractor.extractHashtags(content);
        if (tags == null) {
            tags = new Tags();
        }
        if (userDefinedTags instanceof ArrayList<?>) {
            tags.userDefTags = (ArrayList<String>) userDefinedTags;
        }
    }

    public static class PostAttachments extends Model {
        public ArrayList<PostAttachmentFile> files = null;
        public PostAttachmentContest contest = null;

        /** The contest the post was submitted to (null: not a contest post). */
        public PostAttachmentContest getContestAttachment() {
            return contest;
        }

        /**
         * True when either lookup finds a file whose type is Photo.
         */
        public boolean hasAnyPhoto() {
            return getFirstPhotoFile() != null || findPhotoFile() != null;
        }

        /**
         * Returns the first file whose type equals Photo, or null for a null list or no match.
         */
        public PostAttachmentFile getFirstPhotoFile() {
            if (files == null) return null;
            for (PostAttachmentFile item : files) {
                if (item.fileType != null && item.fileType.equals("Photo")) {
                    return item;
                }
            }
            return null;
        }

        /** The first of the files, whatever its type (null: none). */
        public PostAttachmentFile getFirstFile() {
            return files == null || files.isEmpty() ? null : files.get(0);
        }

        /**
         * For a list with no null entries this gives the same file as getFirstPhotoFile. Here null
         * entries and entries with no type are skipped, and once a Photo is found the rest are
         * passed over.
         */
        public PostAttachmentFile findPhotoFile() {
            if (files == null) {
                return null;
            }

            PostAttachmentFile photoFile = null;
            for (PostAttachmentFile attachmentFile : files) {
                if (attachmentFile == null) {
                    continue;
                }

                if (attachmentFile.fileType == null) {
                    continue;
                }

                if (photoFile != null) {
                    continue;
                }


                if (attachmentFile.fileType.equals("Photo")) {
                    photoFile = attachmentFile;
                }
            }

            return photoFile;
        }
    }

    /**
     * Returns the first non-null useRedirect in file order. As in getMediaUri, a file with null
     * metadata stops the scan and gives null.
     */
    public Integer getUseRedirect() {
        if (attachments == null || attachments.files == null) {
            return null;
        }
        for (PostAttachmentFile item : attachments.files) {
            if (item.metadata == null) {
                return null;
            }
            Integer useRedirect = item.getFileMetadata().useRedirect;
            if (useRedirect != null) {
                return useRedirect;
            }
        }
        return null;
    }

    public static class PostAttachmentFile extends Model {
        public String fileType = null;
        public Long fileId;
        public Long downloadCount = null;
        public Uri fileUri;
        public String metadata = null;
        /**
         * Holds the parsed metadata after the first parse that succeeds.
         */
        private FileMetadata cachedMetadata = null;

        /**
         * Parses metadata on the first call and reuses the result afterwards. When parsing gives
         * null, a new empty FileMetadata is returned and nothing is cached, so the next call
         * parses again and callers never get null.
         */
        public FileMetadata getFileMetadata() {
            if (cachedMetadata == null) {
                cachedMetadata = Model.fromJson(FileMetadata.class, metadata);
                if (cachedMetadata == null) {
                    return new FileMetadata();
                }
            }
            return cachedMetadata;
        }
    }

    public static class PostAttachmentLook extends Model {
        public Long lookId;
    }

    /** A contest post's attachment: the contest it belongs to. */
    public static class PostAttachmentContest extends Model {
        public ContestInfo contest;

        public ContestInfo getContest() {
            return contest;
        }
    }

    public static class ContestInfo extends Model {
        public Long contestId;
    }
}
