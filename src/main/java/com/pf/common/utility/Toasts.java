/*
 * Shows toasts on the main thread while keeping at most one plain toast and one custom toast
 * handle; each show cancels the previous one first. showToast handles default-positioned text,
 * showAlignedText centered text, and showCustomView an inflated layout. Builder picks between the
 * first two by gravity and can suppress debug toasts outside developer mode, and a shared
 * background color applies to all of them.
 */
package com.pf.common.utility;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pf.common.PfCommon;
import com.pf.common.android.DeveloperUtils;

public final class Toasts {

    /**
     * White serves as "leave the default background"; any other value is painted onto the toast
     * view.
     */
    private static int backgroundColor = Color.WHITE;
    private static float textSize = 12f; //DP

    /**
     * The most recently shown plain toast, kept so the next one can cancel it.
     */
    private static Toast toast;
    private static Toast customToast;

    static void dismissToast() {
        cancelToast();
    }

    static void dismissCustomToast() {
        cancelCustomToast();
    }
	
	/**
     * Call this before we want to show the toast
     */
    public static void setBackgroundColor(int argb) {
        // The color is static and applies to every toast shown afterwards until changed again.
        backgroundColor = argb;
    }

    public static void showToast(final Context context, final CharSequence text, final int duration) {
        // Null or empty text is dropped before anything is posted, and the previous toast is left
        // showing.
        if (TextUtils.isEmpty(text)) {
            return;
        }

        PfCommon.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                dismissToast();

                toast = Toast.makeText(context, text, duration);
                if (backgroundColor != Color.WHITE) {
                    toast.getView().setBackgroundColor(backgroundColor);
                }
                // Assumes the default toast view is a ViewGroup whose first child is the TextView;
                // if not, the failure is logged and the toast keeps its default text size.
                try {
                    ((TextView) ((ViewGroup) toast.getView()).getChildAt(0)).setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                            textSize);
                } catch (final Throwable e) {
                    Log.d("ToastUtils", "Cannot set text size for toast!", e);
                }
                toast.show();
            }
        });
    }

    private static void cancelToast() {
        if (toast != null) {
            toast.cancel();
        }
    }

    private static void cancelCustomToast() {
        if (customToast != null) {
            customToast.cancel();
        }
    }

    public static void showCentered(final String text) {
        new Builder().setGravity(Gravity.CENTER).setText(text).show();
    }

    /**
     * text must be non-null, since its length sets the span range; empty text still shows an empty
     * toast here.
     */
    public static void showAlignedText(final CharSequence text, final int duration) {
        PfCommon.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                dismissCustomToast();

                final Spannable centeredText = new SpannableString(text);
                centeredText.setSpan(
                        new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                        0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                customToast = Toast.makeText(PfCommon.getContext(), centeredText, duration);

                customToast.setGravity(Gravity.CENTER, 0, 0);
                if (backgroundColor != Color.WHITE) {
                    customToast.getView().setBackgroundColor(backgroundColor);
                }
                customToast.show();
            }
        });
    }

    public static void showCustomView(final Activity activity, final int viewResId) {
        PfCommon.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                dismissCustomToast();

                final LayoutInflater inflater = activity.getLayoutInflater();
                // Inflated with a null root, so the layout's root parameters are not applied.
                final View v = inflater.inflate(viewResId, null);
                if (v != null) {
                    // The application context is used so the toast does not hold the activity.
                    customToast = new Toast(activity.getApplicationContext());
                    customToast.setGravity(Gravity.CENTER, 0, 0);
                    customToast.setView(v);
                    // Custom-view toasts are always short, whatever duration other toasts use.
                    customToast.setDuration(Toast.LENGTH_SHORT);
                    if (backgroundColor != Color.WHITE) {
                        customToast.getView().setBackgroundColor(backgroundColor);
                    }
                    customToast.show();
                }
            }
        });
    }

    public static void showCenteredResource(int resId) {
        new Builder().setGravity(Gravity.CENTER).setText(PfCommon.getContext().getResources().getText(resId)).show();
    }

    public static void showResource(int resId) {
        new Builder().setText(PfCommon.getContext().getResources().getText(resId)).show();
    }

    public static void showText(CharSequence text) {
        new Builder().setText(text).show();
    }

    public static void showDebug(CharSequence text) {
        showDebug(text, Toast.LENGTH_LONG);
    }

    public static void showDebug(CharSequence text, int duration) {
        // The prefix marks the text, and the visible flag hides the toast outside developer mode.
        Builder builder = new Builder().setText("[DEBUG] " + text).requireVisibleFlag();
        // Only LENGTH_SHORT changes the builder's default; any other value leaves the toast long.
        if (duration == Toast.LENGTH_SHORT) {
            builder.setShortDuration();
        }
        builder.show();
    }

    /**
     * Collects duration, text, gravity and the developer-mode flag, then routes to showToast or
     * showAlignedText; defaults are long duration, empty text and gravity 0.
     */
    public static class Builder {
        private int duration;
        private CharSequence text;
        private int gravity;
        private boolean requireVisible;

        public Builder() {
            duration = Toast.LENGTH_LONG;
            text = "";
            gravity = 0;
        }

        public Builder longDuration() {
            this.duration = Toast.LENGTH_LONG;
            return this;
        }

        public Builder setShortDuration() {
            this.duration = Toast.LENGTH_SHORT;
            return this;
        }

        public Builder setText(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder requireVisibleFlag() {
            requireVisible = true;
            return this;
        }

        public void show() {
            // Both kinds are cancelled before the developer-mode check, so a suppressed debug
            // toast still dismisses whatever is on screen.
            dismissToast();
            dismissCustomToast();

            if (requireVisible && !DeveloperUtils.isDeveloperMode()) {
                return;
            }

            // Only exactly Gravity.CENTER goes to the centered path; any other gravity value is
            // ignored and the toast shows at its default position.
            if (gravity != Gravity.CENTER) {
                showToast(PfCommon.getContext(), text, duration);
            } else {
                showAlignedText(text, duration);
            }
        }
    }
}
