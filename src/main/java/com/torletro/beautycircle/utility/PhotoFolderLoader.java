/*
 * Builds a map of media folders from MediaStore. It queries JPEG and PNG images and MP4 videos,
 * newest first, files each row under its parent directory's absolute path, and also adds every
 * item to a folder keyed "All". After both cursors are read, each folder's list is sorted again,
 * newest first. The result is null when either query returns no cursor. Both cursors are closed on
 * every path.
 */
package com.torletro.beautycircle.utility;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.torletro.beautycircle.controller.beans.Photo;
import com.torletro.beautycircle.controller.beans.PhotoFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * Data loader to fetch the folder list of photos.
 */

public class PhotoFolderLoader {

    public static Map<String, PhotoFolder> loadPhotoFolders(Context context) {
        Map<String, PhotoFolder> folders = new HashMap<String, PhotoFolder>();
        PhotoFolder folder;

        // All Photos
        folder = new PhotoFolder();
        // The "All" entry is created first so collectPhotos can always append to it. Real folders
        // are keyed by absolute paths, which begin with a separator and so never equal "All".
        folder.setName("All");
        folder.setPath("All");
        folder.setPhotos(new ArrayList<Photo>());
        folders.put("All", folder);

        ContentResolver cr = context.getContentResolver();
        Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Uri videorUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        String selection_image = MediaStore.Images.ImageColumns.MIME_TYPE + " in(?, ?)";
        String[] selectionArgs_image = new String[]{"image/jpeg", "image/png"};
        // The same ordering string is also passed to the video query.
        String sortOrder = MediaStore.Images.ImageColumns.DATE_MODIFIED + " desc";

        String selection_video = MediaStore.Video.VideoColumns.MIME_TYPE + " in(?)";
        String[] selectionArgs_video = new String[]{"video/mp4"};

        Cursor cursor_image = cr.query(imageUri, null, selection_image, selectionArgs_image, sortOrder);
        Cursor cursor_video = cr.query(videorUri, null, selection_video, selectionArgs_video, sortOrder);

        // Both cursors must be present. If only one is, it is closed below and null is returned
        // instead of a partial map.
        if(cursor_image != null && cursor_video != null) {
            try {
            collectPhotos(cursor_image, folders);
            collectPhotos(cursor_video, folders);

            // A second sort is needed because images and videos are appended in two separate runs,
            // each sorted on its own. Without it, a folder would list all its images before any
            // video.
            for (Map.Entry<String, PhotoFolder> entry : folders.entrySet()) {

                // sort photos in each folder
                Collections.sort(entry.getValue().getPhotos(), new Comparator() {

                    public int compare(Object o1, Object o2) {
                        return compareDates((Photo) o1, (Photo) o2);
                    }

                    // Comparing photo2 to photo1 puts the newest first: items dated 5 and 9 come
                    // out with 9 ahead.
                    public int compareDates(Photo photo1, Photo photo2) {
                        // do NOT reverse the parameters order, since it's descent order
                        return photo2.getDate().compareTo(photo1.getDate());
                    }
                });
            }

            } finally {
            cursor_image.close();
            cursor_video.close();
            }

            return folders;
        }

        if (cursor_image != null) {
            cursor_image.close();
        }
        if (cursor_video != null) {
            cursor_video.close();
        }
        return null;
    }

    private static boolean isVideo(String mimittype){
        // Only the exact MIME string video/mp4 counts as video.
        if (mimittype.equals("video/mp4")) {
            return true;
        } else {
            return false;
        }
    }

    private static void collectPhotos(Cursor cursor, Map<String, PhotoFolder> folders) {
        PhotoFolder folder;
        int pathColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        int dateColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_MODIFIED);
        int mimittypecolum = cursor.getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE);

        // An empty cursor adds nothing to the map.
        if (cursor.moveToFirst()) {
            do {
                String picPath = cursor.getString(pathColumn);
                Long times = cursor.getLong(dateColumn);
                String mimittype = cursor.getString((mimittypecolum));

                if (picPath != null) {
                    File parentFile = new File(picPath).getParentFile();
                    // A path with no parent directory is skipped. Inside a do-while, continue
                    // still reaches moveToNext, so the loop advances.
                    if (parentFile == null) {
                        continue;
                    }
                    String parentPath = parentFile.getAbsolutePath();

                    // For a known folder, the new Photo is added to that folder and, as the same
                    // object, to All.
                    if (folders.containsKey(parentPath)) {
                        // add photo
                        Photo photo = new Photo(picPath);
                        photo.setDate(times);
                        photo.setVideo(isVideo(mimittype));
                        folder = folders.get(parentPath);

                        if (folder != null) {
                            folder.getPhotos().add(photo);
                            // add to "All Photos"
                            folder = folders.get("All");
                            if (folder != null) {
                                folder.getPhotos().add(photo);
                            }
                        }


                    } else {
                        // create folder
                        folder = new PhotoFolder();
                        // The first row from a directory creates its folder, already holding that
                        // photo.
                        List<Photo> photos = new ArrayList<Photo>();
                        Photo photo = new Photo(picPath);
                        photo.setDate(times);
                        photo.setVideo(isVideo(mimittype));
                        photos.add(photo);
                        folder.setPhotos(photos);
                        folder.setPath(parentPath);
                        // The display name is the last path segment. A parent path ending in
                        // /DCIM/Camera gives Camera.
                        folder.setName(parentPath.substring(parentPath.lastIndexOf(File.separator) + 1, parentPath.length()));
                        // Registering the folder here sends later rows from the same directory
                        // down the branch above.
                        folders.put(parentPath, folder);

                        // add to "All Photos"
                        folder = folders.get("All");
                        if (folder != null) {
                            folder.getPhotos().add(photo);
                        }
                    }
                }
            } while (cursor.moveToNext());
        }
    }
}
