package com.pf.common.utility;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File and folder helpers: copy, delete, measure, unzip.
 */
public final class FileUtils2 {

    private static final int BUFFER_SIZE = 8192;

    private FileUtils2() {
    }

    /**
     * Deletes a file, or a folder with all it holds.
     *
     * @return true when nothing is left at the path
     */
    public static boolean deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        if (file.isDirectory()) {
            deleteContents(file);
        }
        return file.delete() || !file.exists();
    }

    /**
     * Deletes what a folder holds and keeps the folder.
     *
     * @return true when the folder is empty afterwards
     */
    public static boolean deleteContents(File dir) {
        if (dir == null) {
            return true;
        }
        File[] children = dir.listFiles();
        boolean ok = true;
        if (children != null) {
            for (File child : children) {
                ok &= deleteRecursively(child);
            }
        }
        return ok;
    }

    /** Deletes what each folder holds (a null folder is skipped); true when all are empty afterwards. */
    public static boolean deleteDirectories(File[] dirs) {
        boolean ok = true;
        for (File dir : dirs) {
            ok &= deleteContents(dir);
        }
        return ok;
    }

    /**
     * Copies a file, or a folder with all it holds, to the destination (made as needed).
     */
    public static void copyFile(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            if (!dst.isDirectory() && !dst.mkdirs()) {
                throw new IOException("Can't create folder " + dst);
            }
            File[] children = src.listFiles();
            if (children != null) {
                for (File child : children) {
                    copyFile(child, new File(dst, child.getName()));
                }
            }
            return;
        }
        File parent = dst.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Can't create folder " + parent);
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            copyStream(in, out);
        }
    }

    /**
     * Copies the stream to its end; neither stream is closed.
     *
     * @return bytes copied
     */
    public static long copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long total = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            total += n;
        }
        out.flush();
        return total;
    }

    /**
     * Bytes of all files in the folder and below (or of the file).
     */
    public static long getDirectorySize(File dir) {
        if (dir == null || !dir.exists()) {
            return 0;
        }
        if (!dir.isDirectory()) {
            return dir.length();
        }
        long size = 0;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getDirectorySize(child);
            }
        }
        return size;
    }

    /**
     * The MD5 of the file's bytes as lower-case hex.
     */
    public static String getFileMd5(String path) throws IOException {
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        try (InputStream in = new FileInputStream(path)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int n;
            while ((n = in.read(buffer)) != -1) {
                md5.update(buffer, 0, n);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : md5.digest()) {
            hex.append(String.format(Locale.US, "%02x", b));
        }
        return hex.toString();
    }

    /**
     * Puts an empty ".nomedia" file in the folder, so the media scanner skips it.
     */
    public static boolean createNoMediaFile(File dir) {
        File noMedia = new File(dir, ".nomedia");
        try {
            return noMedia.exists() || ((dir.isDirectory() || dir.mkdirs()) && noMedia.createNewFile());
        } catch (IOException e) {
            Log.e("FileUtils2", "createNoMediaFile", e);
            return false;
        }
    }

    /**
     * Unpacks the zip file into the folder.
     *
     * @return the folder
     */
    public static File unzip(File destDir, File zipFile) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File out = new File(destDir, entry.getName());
                String destPath = destDir.getCanonicalPath();
                String outPath = out.getCanonicalPath();
                if (!outPath.equals(destPath) && !outPath.startsWith(destPath + File.separator)) {
                    throw new IOException("Entry outside target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    if (!out.isDirectory() && !out.mkdirs()) {
                        throw new IOException("Can't create folder " + out);
                    }
                    continue;
                }
                File parent = out.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("Can't create folder " + parent);
                }
                try (OutputStream os = new FileOutputStream(out)) {
                    copyStream(zip, os);
                }
            }
        }
        return destDir;
    }

    /**
     * "photo.jpg" gives "photo".
     */
    public static String getFileNameWithoutExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * "photo.jpg" gives "jpg"; no dot gives "".
     */
    public static String getFileExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1) : "";
    }

    /**
     * The file path behind a file: or media content: uri; null when it has none.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            String[] projection = {MediaStore.MediaColumns.DATA};
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            } catch (RuntimeException e) {
                Log.e("FileUtils2", "getPath", e);
            }
        }
        return null;
    }
}
