package com.torletro.beautycircle.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.Intents;

/**
 * Messages of the Beauty Circle screens: the text of a list's empty (or failed) state, and short
 * messages with an icon.
 */
public final class DialogUtils {
    private DialogUtils() {
    }

    /**
     * Shows the text in the empty layout; with showRetry, a tap on the layout runs retry, otherwise
     * the layout takes no taps.
     */
    public static void setupEmptyLayout(View emptyLayout, int textResId, boolean showRetry, View.OnClickListener retry) {
        if (emptyLayout == null) {
            return;
        }
        setEmptyLayoutMessage(emptyLayout, textResId);
        emptyLayout.setOnClickListener(showRetry ? retry : null);
        emptyLayout.setClickable(showRetry && retry != null);
    }

    /** Puts the text (0: that the list has nothing) in the empty layout, or in its first text view. */
    public static void setEmptyLayoutMessage(View emptyLayout, int textResId) {
        TextView text = findText(emptyLayout);
        if (text != null) {
            text.setText(textResId != 0 ? textResId : R.string.bc_list_empty);
        }
    }

    /**
     * Asks where a photo comes from: the gallery (its pick comes back under galleryRequest) or the
     * camera, which saves the shot at capturePath (its result comes back under cameraRequest).
     */
    public static void showPhotoPicker(final Activity activity, final int galleryRequest, final int cameraRequest, final String capturePath) {
        String[] choices = {activity.getString(R.string.bc_photo_picker_from_gallery), activity.getString(R.string.bc_photo_picker_from_camera)};
        new AlertDialog.Builder(activity)
                .setItems(choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            if (which == 0) {
                                activity.startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), galleryRequest);
                            } else {
                                activity.startActivityForResult(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
                                        .putExtra(android.provider.MediaStore.EXTRA_OUTPUT, android.net.Uri.fromFile(new java.io.File(capturePath))), cameraRequest);
                            }
                        } catch (android.content.ActivityNotFoundException e) {
                            Toast.makeText(activity, R.string.bc_write_post_message_open_photo_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .show();
    }

    private static TextView findText(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView text = findText(group.getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    /** Shows a toast view of the screen's own layout for two seconds, then hides it again. */
    public static void show(final View toastView) {
        if (toastView == null) {
            return;
        }
        toastView.setVisibility(View.VISIBLE);
        toastView.postDelayed(new Runnable() {
            @Override
            public void run() {
                toastView.setVisibility(View.GONE);
            }
        }, 2000);
    }

    /** A short message with an icon before it (no icon when iconResId is 0). */
    public static void showMessage(Context context, String message, int iconResId) {
        if (context == null) {
            return;
        }
        TextView text = new TextView(context);
        text.setText(message);
        text.setGravity(Gravity.CENTER_VERTICAL);
        if (iconResId != 0) {
            text.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
            text.setCompoundDrawablePadding(16);
        }
        LinearLayout box = new LinearLayout(context);
        box.setBackgroundColor(0xCC000000);
        box.setPadding(32, 24, 32, 24);
        text.setTextColor(0xFFFFFFFF);
        box.addView(text);
        Toast toast = new Toast(context.getApplicationContext());
        toast.setView(box);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /** The services besides e-mail that the sign-up screen signs in through, by account source. */
    private static final int[] LOGIN_SOURCES = {1, 2, 5};
    private static final int[] LOGIN_NAMES = {R.string.bc_register_fb, R.string.bc_register_weibo, R.string.bc_register_wechat};

    /**
     * Lets the user pick another service to sign in through; the account screen opens on it.
     */
    public static void showMoreLoginOptions(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        String[] names = new String[LOGIN_NAMES.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = activity.getString(LOGIN_NAMES[i]);
        }
        new AlertDialog.Builder(activity)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intents.startLogin(activity, 2, LOGIN_SOURCES[which], 0, null, false);
                    }
                })
                .show();
    }
}
