/*
 * Reads entries straight out of the app's own installed package file, which is opened as a ZipFile
 * from ApplicationInfo.sourceDir, and maps asset names under the "assets/" prefix. copyEntryToFile
 * extracts one entry to a file and always closes the zip. openEntryStream closes the zip only when
 * opening the stream fails, so on success the zip stays open alongside the returned stream.
 */
package com.pf.common.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.pf.common.zip.ZipEntryExtractor;
import com.pf.common.zip.ZipEntryInputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipFile;

public final class ApkAssets {

    public static void extractAsset(final Context context, final String assetName, final File destination) throws IOException {
        copyEntryToFile(context, "assets/" + assetName, destination);
    }

    public static void copyEntryToFile(final Context context, final String entryName, final File destination) throws IOException {
        final ZipFile zipFile = openApkZip(context);
        try {
            ZipEntryExtractor.extract(zipFile, entryName, destination);
        } finally {
            // Close failures are swallowed so they cannot replace the extraction result or its
            // exception.
            try {
                zipFile.close();
            } catch (Throwable t) {
                //ignored
            }
        }
    }

    public static InputStream openAsset(final Context context, final String assetName) throws IOException {
        return openEntryStream(context, "assets/" + assetName);
    }

    public static InputStream openEntryStream(final Context context, final String entryName) throws IOException {
        final ZipFile zipFile = openApkZip(context);
        try {
            return ZipEntryInputStream.open(zipFile, entryName, true);
        } catch (Throwable t) {
            try {
                zipFile.close();
            } catch (Throwable t2) {
                //ignored
            }
            // Rethrowing the caught Throwable compiles because the try block can only throw
            // IOException or unchecked exceptions.
            throw t;
        }

    }

    public static ZipFile openApkZip(final Context context) throws IOException {
        return new ZipFile(getApkFile(context));
    }

    public static File getApkFile(final Context context) {
        final ApplicationInfo applicationInfo = context.getApplicationInfo();
        return new File(applicationInfo.sourceDir);
    }

}
