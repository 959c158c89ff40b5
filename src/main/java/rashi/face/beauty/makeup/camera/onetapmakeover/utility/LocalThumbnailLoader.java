/*
 * Shows the most recently added local photos and videos as thumbnails in a horizontal container,
 * limited to folders from the cloud album configuration. It queries the media store for image and
 * video rows whose path starts with one of the allowed prefixes, newest first. It walks the
 * cursor, skipping excluded paths and rows with no thumbnail, inflates one item view per row that
 * passes, and stops after six.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torletro.beautycircle.BcLib;
import com.torletro.beautycircle.service.CloudAlbumService;
import com.torletro.beautycircle.utility.UriUtils;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.pf.common.io.IO;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.utility.HangupFilters;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

/** Adds up to six local image and video thumbnails to the container. */
public final class LocalThumbnailLoader {
    /**
     * Does nothing unless the folder prefix list exists, the activity passes its hang-up filter
     * and storage write permission is granted. Any failure in the query or in one row is
     * swallowed, so the container may end up with fewer items or none.
     */
    public void addLocalThumbnails(final Activity activity, final LinearLayout container) {
        List<String> allowPrefixes = BcLib.getInstance().getCloudAlbumConfig().getFolderPrefixes();

        if (allowPrefixes == null || !HangupFilters.forActivity(activity).pass() || !PermissionRequest.isGranted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return;
        }

        ContentResolver contentResolver = activity.getContentResolver();

        String[] projection = {
                MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA};
        // With two prefixes the clause reads (media_type=image OR media_type=video) AND (_data
        // LIKE ? OR _data LIKE ?), with one placeholder per prefix so the pattern list below binds
        // in the same order.
        String selection = "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                + " OR "
                + MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                + ")" + " AND " + "(" + TextUtils.join(" OR ", Collections.nCopies(allowPrefixes.size(), MediaStore.Files.FileColumns.DATA + " LIKE ?")) + ")";
        // Lists.transform gives a lazy view, so each pattern is built when toArray copies it. A
        // prefix such as /sdcard/DCIM/ becomes /sdcard/DCIM/% and matches every path under it; an
        // empty prefix maps to null.
        List<String> likePatterns = Lists.transform(allowPrefixes, new Function<String, String>() {
            @Override
            public String apply(final String prefix) {
                return TextUtils.isEmpty(prefix) ? null : prefix + '%';
            }
        });
        Uri queryTable = MediaStore.Files.getContentUri("external");
        Cursor cursor = null;

        try {
            // Newest first, so the six items shown are the six most recently added rows that also
            // pass the checks below.
            cursor = contentResolver
                    .query(queryTable, projection, selection,
                            likePatterns.toArray(new String[likePatterns.size()]),
                            MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
        } catch (Exception e) {
            // a failed query leaves the cursor null
        }

        if (cursor != null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int thumbnailCount = 0;
            while (cursor.moveToNext()) {
                try {
                    final String fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                    final File imageFile = new File(fileName);
                    // Excluded files are skipped before inflating and do not count toward the
                    // limit of six.
                    if (CloudAlbumService.isExcludedPath(imageFile.getAbsolutePath()) || CloudAlbumService.isExcludedName(imageFile.getName())) {
                        continue;
                    }
                    ImageView imageView;
                    ImageView videoIconView;

                    // attachToRoot is false so the item is added only after a thumbnail is found;
                    // a row without one leaves no empty item behind.
                    View rootView = Objects.requireNonNull(inflater).inflate(R.layout.share_page_cloud_album_empty_imageview, container, false);
                    imageView = rootView.findViewById(R.id.cloud_album_more_image);
                    videoIconView = rootView.findViewById(R.id.cloud_album_more_image_video_icon);

                    // The video branch is chosen from the file's URI, not from the media type
                    // column, and it decides both which thumbnail table is read and whether the
                    // play icon shows.
                    boolean isVideo = UriUtils.isVideoUri(Uri.fromFile(imageFile));
                    long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                    Bitmap thumbnail = isVideo ? MediaStore.Video.Thumbnails.getThumbnail(contentResolver, id, MediaStore.Video.Thumbnails.MINI_KIND, null)
                            : MediaStore.Images.Thumbnails.getThumbnail(contentResolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
                    if (thumbnail == null) {
                        continue;
                    }

                    videoIconView.setVisibility(isVideo ? View.VISIBLE : View.GONE);
                    imageView.setImageBitmap(thumbnail);
                    container.addView(rootView);
                    thumbnailCount++;
                    // Counts only items actually added, so skipped rows do not shorten the list.
                    if (thumbnailCount >= 6) {
                        break;
                    }
                } catch (Exception e) {
                    // One unreadable row does not end the loop; the next row is tried.
                    continue;
                }
            }
            // Reached after the loop ends or hits the limit, so the cursor is closed in both
            // cases.
            IO.closeQuietly(cursor);
        }
    }
}
