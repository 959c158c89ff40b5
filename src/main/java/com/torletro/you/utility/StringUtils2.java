package com.torletro.you.utility;

import java.util.List;
import android.view.inputmethod.InputMethodManager;
import android.view.View;
import android.content.pm.ResolveInfo;
import android.content.Intent;
import android.content.ComponentName;
import android.app.Dialog;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Pair;
import android.widget.Toast;

import com.torletro.you.pages.photoimport.ImageItem;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * File and picture helpers of the chat module.
 */
public class StringUtils2 {
    private static final int SMALL_IMAGE_SIDE = 320;
    private static final int BIG_IMAGE_SIDE = 1280;

    /**
     * Where the chat module keeps the media it sent and received.
     */
    public static String getMediaFolder(Context context) {
        File folder = new File(context.getFilesDir(), "u_media");
        folder.mkdirs();
        return folder.getPath();
    }

    /**
     * The file in the media folder that the media of this id is kept in.
     */
    public static String getMediaFilePath(Context context, String mediaId) {
        return getMediaFolder(context) + File.separator + mediaId;
    }

    /**
     * Where a video picked from the path is kept when its importer has no copy of it: the media
     * folder, under the video's file name.
     */
    public static String getDefaultCachePath(String videoPath) {
        return getMediaFolder(Globals.getAppContext()) + File.separator + new File(videoPath).getName();
    }

    /**
     * The picture the link names, copied into the media folder, as an item to send; null when it
     * cannot be read.
     */
    public static ImageItem imageItemFromUri(Context context, Uri uri) {
        String path = getMediaFilePath(context, String.valueOf(generateId()));
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            java.nio.file.Files.copy(in, new File(path).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
        return createImageItem(context, path);
    }

    /**
     * Copies the file, making the destination's folder when missing.
     */
    public static void copyFile(String from, String to) throws IOException {
        File target = new File(to);
        target.getParentFile().mkdirs();
        java.nio.file.Files.copy(new File(from).toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * The text made safe inside an XML attribute (&, <, >, " and '); null stays null.
     */
    public static String escape(String text) {
        return text == null ? null : org.jivesoftware.smack.util.StringUtils.escapeForXmlAttribute(text).toString();
    }

    /**
     * Shows the text in a dialog over the activity, with an OK button, on the activity's UI
     * thread (upload and server callers call from their worker threads).
     */
    public static void showMessage(Activity activity, String text) {
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity).setMessage(text)
                .setPositiveButton(android.R.string.ok, null).show());
    }

    /**
     * A new id for a picture or video made on this device: the time in milliseconds, never the
     * same twice in a run.
     */
    public static synchronized long generateId() {
        long id = System.currentTimeMillis();
        lastId = id > lastId ? id : lastId + 1;
        return lastId;
    }

    private static long lastId;

    /**
     * The picture file as an item to send or upload, under a new id.
     */
    public static ImageItem createImageItem(Context context, String path) {
        File file = new File(path);
        return new ImageItem("", generateId(), "", path, file.getName(), 0, file.length(), "image/jpeg");
    }

    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }

    /**
     * Width and height of the picture in the file, read from its header; (0, 0) when it is not one.
     */
    public static Pair<Integer, Integer> getImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return Pair.create(Math.max(options.outWidth, 0), Math.max(options.outHeight, 0));
    }

    /**
     * Makes the two JPEG files a picture is sent as: a small one and a big one (longer side at most
     * 320 and 1280 pixels), in the media folder under the import id. maxSide, when positive,
     * bounds the big one instead. Returns (small path, big path), or null when the picture cannot
     * be read or written.
     */
    public static Pair<String, String> obtainImages(String importId, String originPath, int maxSide, boolean keepOriginal) {
        Bitmap source = BitmapFactory.decodeFile(originPath);
        if (source == null) {
            return null;
        }
        String folder = getMediaFolder(Globals.getAppContext());
        String small = folder + File.separator + importId + "_small.jpg";
        String big = keepOriginal ? originPath : folder + File.separator + importId + "_big.jpg";
        try {
            writeScaled(source, SMALL_IMAGE_SIDE, small);
            if (!keepOriginal) {
                writeScaled(source, maxSide > 0 ? maxSide : BIG_IMAGE_SIDE, big);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return Pair.create(small, big);
    }

    private static void writeScaled(Bitmap source, int maxSide, String path) throws IOException {
        int longer = Math.max(source.getWidth(), source.getHeight());
        Bitmap scaled = source;
        if (longer > maxSide) {
            float scale = (float) maxSide / longer;
            scaled = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * scale)),
                    Math.max(1, Math.round(source.getHeight() * scale)), true);
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * A message time as the chat list shows it: the hour for today, the day otherwise.
     */
    public static String formatDate(Date date) {
        int flags = DateUtils.isToday(date.getTime()) ? DateUtils.FORMAT_SHOW_TIME : DateUtils.FORMAT_SHOW_DATE;
        return DateUtils.formatDateTime(Globals.getAppContext(), date.getTime(), flags);
    }

    /**
     * What is typed after the last token of a token field (the tokens end with a comma), without
     * the spaces around it.
     */
    public static String normalize(String text) {
        return text.substring(text.lastIndexOf(',') + 1).trim();
    }

    /**
     * Asks the user to confirm: a title, a message and two buttons, each running its listener (a
     * null one only closes the dialog).
     */
    public static AlertDialog showAlertDialog(Activity activity, int titleId, int messageId, int positiveId, int negativeId,
                                              DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
        return new AlertDialog.Builder(activity).setTitle(titleId).setMessage(messageId)
                .setPositiveButton(positiveId, positive).setNegativeButton(negativeId, negative).show();
    }

    /** Fits a dialog made by DialogHelper to the screen's width before it is shown. */
    public static void prepareDialog(Activity activity, Dialog dialog) {
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(activity.getResources().getDisplayMetrics().widthPixels,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /** A new file path in the media folder for a photo to be taken or cropped; null when none can be made. */
    public static String createPhotoFilePath() {
        File folder = new File(getMediaFolder(Globals.getAppContext()));
        return folder.isDirectory() ? new File(folder, "photo_" + generateId() + ".jpg").getPath() : null;
    }

    /** Shows or hides the soft keyboard of the activity's focused view. */
    public static void setSoftKeyboardVisible(Activity activity, boolean visible) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = activity.getCurrentFocus();
        if (imm == null || focus == null) {
            return;
        }
        if (visible) {
            imm.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /** A picked image's uri as a file uri when it names a stored file, else as it is. */
    public static Uri resolveImageUri(Context context, Uri uri) {
        ImageItem item = uri != null ? imageItemFromUri(context, uri) : null;
        return item != null && item.getPath() != null ? Uri.fromFile(new File(item.getPath())) : uri;
    }

    /**
     * An intent of the action and type aimed at the first app whose package names one of the
     * preferred words (else at the first app that takes it; no component when none does).
     */
    public static Intent findPreferredIntent(Activity activity, String action, String type, String... preferred) {
        Intent intent = new Intent(action).setType(type);
        List<ResolveInfo> apps = activity.getPackageManager().queryIntentActivities(intent, 0);
        ResolveInfo chosen = apps.isEmpty() ? null : apps.get(0);
        search:
        for (String word : preferred) {
            for (ResolveInfo app : apps) {
                if (app.activityInfo.packageName.contains(word)) {
                    chosen = app;
                    break search;
                }
            }
        }
        if (chosen != null) {
            intent.setComponent(new ComponentName(chosen.activityInfo.packageName, chosen.activityInfo.name));
        }
        return intent;
    }
}
