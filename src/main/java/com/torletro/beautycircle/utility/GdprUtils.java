/*
 * Blocks a signed-in user behind a full-screen consent dialog until an agreement flag is stored in
 * preferences. It also detects changes to the terms of service and privacy policy pages by
 * comparing each page's HTTP ETag header with the one saved last time. showWithCallbacks either
 * shows the dialog or, when no consent is needed, starts the ETag checks; pressing agree stores
 * the flag, sets UMA consent and starts the same checks. When a saved ETag later differs, the
 * agreement is revoked and a changed-content flag is set, so the next check needs consent again
 * and the dialog shows its changed-content title. The current dialog, the in-flight flags and the
 * preference keys are static and shared by every caller.
 */
package com.torletro.beautycircle.utility;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.torletro.beautycircle.BeautyCircleLogger;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.clflurry.GdprAgreeEvent;
import com.torletro.uma.UMA;
import com.pf.common.io.IO;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Locales;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.Toasts;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

public class GdprUtils {
    /**
     * Only one dialog is tracked at a time. showDialog hides any earlier one first, and the back
     * key, the agree button and hideDialog each clear this field.
     */
    private static GdprDialog dialog;
    private static GdprCallback callback;
    /**
     * These keep a second request for the same document from starting while one is in flight. Each
     * is cleared in the matching deliverResult.
     */
    private static boolean termsRequestRunning = false;
    private static boolean privacyRequestRunning = false;

    // minimum interval between two ETag requests of the same document
    private static final long activityFlag = TimeUnit.DAYS.toMillis(1);


    public interface GdprCallback {
        void onComplete();
    }

    public interface OnAgreeListener {
        void onAgreeBtnClick();
    }

    public interface OnNonBlockListener {
        void onNonBlock();
    }

    /**
     * The activity is held weakly, so the static dialog field does not by itself keep a finished
     * activity in memory.
     */
    private static class GdprDialog extends Dialog {
        private WeakReference<Activity> activityRef;

        private GdprDialog(Activity activity) {
            super(activity);
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void show() {
            // If the activity has been collected, the reference is null, and showing is still left
            // to HangupFilters to decide.
            if (!HangupFilters.forActivity(activityRef.get()).pass())
                return;

            super.show();
        }

        @Override
        public void onBackPressed() {
            Activity activity = activityRef.get();
            // Back does not simply close the dialog: it also finishes every activity in the task,
            // so the user can only stay in the app by agreeing.
            dismiss();
            // The field is cleared only when it still points at this dialog, so a newer dialog
            // created in the meantime is not lost.
            if (dialog == this) {
                dialog = null;
            }
            if (null != activity) {
                activity.finishAffinity();
            }
        }
    }


    /**
     * show Gdpr Dialog when needed
     */
    public static void showIfNeeded(Activity activity) {
        showWithCallbacks(activity, null, null);
    }

    /**
     * onNonBlock is called only when no dialog is needed. When the dialog is shown, the agree
     * listener is passed on and runs later, on the agree click.
     */
    public static void showWithCallbacks(Activity activity, OnAgreeListener onAgreeListener, OnNonBlockListener onNonBlockListener) {
        if (GdprUtils.needsConsent())
            GdprUtils.showDialog(activity, onAgreeListener);
        else {
            if (null != onNonBlockListener) {
                onNonBlockListener.onNonBlock();
            }
            GdprUtils.requestContentEtags();
        }
        // The completion callback, when one is set, runs after either branch, before the user has
        // answered any dialog that was shown.
        if (callback != null) {
            callback.onComplete();
        }
    }

    public static void hideDialog() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                try {
                    // If this dialog relies on an activity, it can be dismissed only when the activity is alive
                    Context root = ((ContextWrapper) dialog.getContext()).getBaseContext();
                    if(root instanceof Activity && HangupFilters.forActivity((Activity) root).pass()) dialog.dismiss();
                } catch (Exception e) {
                    Log.wtf("GDPRUtils", "hideGdprDialog", e);
                }
            }
            // The reference is dropped even when the dismiss was skipped or threw, so a later
            // showDialog always starts fresh.
            dialog = null;
        }
    }

    private static void showDialog(final Activity activity, final OnAgreeListener listener) {
        // An activity that is not alive leaves any existing dialog untouched.
        if(!HangupFilters.isActivityAlive(activity)) return;

        hideDialog();
        dialog = new GdprDialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.bc_dialog_gdpr);
        Window window = dialog.getWindow();
        if (null != window) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(R.color.bc_gdpr_black_background_alpha_40);
        }

        // The default title is replaced when either document was flagged as changed by a previous
        // ETag check.
        if (isContentChanged()) {
            TextView msg = (TextView)dialog.findViewById(R.id.privacy_term_title);

            msg.setText(R.string.bc_gdpr_change_content);
        }

        TextView termsButton = (TextView) dialog.findViewById(R.id.terms_of_use_btn);
        termsButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        termsButton.setOnClickListener(new View.OnClickListener() {

            // The title and URL are computed once, when the listener is created. The URL is the
            // string resource with the current locale tag formatted into it.
            String title = DisplayUtils.getString(R.string.bc_user_profile_terms);
            String url = String.format(DisplayUtils.getString(R.string.bc_url_terms_of_service), Locales.getDefaultLocaleTag());

            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(url))
                    Intents.openWebPage(activity, url, 0, 0L, title, false);
            }
        });

        TextView privacyButton = (TextView) dialog.findViewById(R.id.privacy_policy_btn);
        privacyButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        privacyButton.setOnClickListener(new View.OnClickListener() {

            String title = DisplayUtils.getString(R.string.bc_user_profile_privacy);
            String url = String.format(DisplayUtils.getString(R.string.bc_url_privacy_policy),Locales.getDefaultLocaleTag());

            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(url))
                    Intents.openWebPage(activity, url, 0, 0L, title, false);
            }
        });
        dialog.findViewById(R.id.agree_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored unless the activity passes HangupFilters, so no state changes
                // happen for a dead activity.
                if(!HangupFilters.forActivity(activity).pass()) return;

                Toasts.showDebug("agree and continue");
                if (null != listener) {
                    listener.onAgreeBtnClick();
                }
                // The caller's listener runs first; then consent is recorded, the ETag checks
                // start and the dialog is dismissed.
                UMA.setConsent(true);
                applyAgreement(true);
                GdprUtils.requestContentEtags();
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }

                new GdprAgreeEvent();
            }
        });

        dialog.show();
    }

    public static void requestContentEtags() {
        // Each document is fetched at most about once a day, and never while its own earlier
        // request is still in flight.
        if (GdprUtils.isRequestDue("TERMS_OF_SERVICE_LAST_REQUEST_TIME") && termsRequestRunning == false) {
            termsRequestRunning = true;
            PromisedTask<Void, Void, String> termsTask = new PromisedTask<Void, Void, String>() {
                @Override
                protected String run(Void v) throws TaskError {
                    HttpURLConnection mHttpConnection = null;
                    InputStream stream = null;

                    try {
                        String url = String.format(DisplayUtils.getString(R.string.bc_url_terms_of_service),Locales.getDefaultLocaleTag());
                        // Reading the input stream makes the request happen; only the ETag
                        // response header is used. On an IOException the method returns null.
                        mHttpConnection = (HttpURLConnection) new URL(url).openConnection();
                        stream = mHttpConnection.getInputStream();
                        return mHttpConnection.getHeaderField("ETag");

                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        IO.closeQuietly(stream);
                        if (mHttpConnection != null) {
                            mHttpConnection.disconnect();
                        }
                    }
                    return null;
                }

                @Override
                protected void deliverResult(String termsETag) {
                    super.deliverResult(termsETag);
                    // The request time is saved even when the fetch failed. A null ETag therefore
                    // also waits a full day before the next try.
                    saveRequestTime("TERMS_OF_SERVICE_LAST_REQUEST_TIME", System.currentTimeMillis());
                    String preTermsETag = BeautyCircleLogger.getInstance().getString("PREF_KEY_ETAG_TERMS", null);
                    // A missing ETag or an unchanged one clears the changed-content flag for the
                    // terms page.
                    if (termsETag == null || termsETag.equals(preTermsETag)) {
                        BeautyCircleLogger.getInstance().putBoolean("PREF_KEY_CONTENT_CHANGED_TERMS", false);
                    } else {
                        Log.d("preTermsETag: " + preTermsETag  + " termsETag: " + termsETag);
                        // The first ETag ever seen is only stored. After that, a different value
                        // revokes agreement and sets the flag: with "a" saved and "b" returned,
                        // agreement becomes false, changed becomes true and "b" is saved.
                        if (preTermsETag != null) {
                            applyAgreement(false);
                            BeautyCircleLogger.getInstance().putBoolean("PREF_KEY_CONTENT_CHANGED_TERMS", true);
                        }
                        BeautyCircleLogger.getInstance().putString("PREF_KEY_ETAG_TERMS", termsETag);
                    }
                    termsRequestRunning = false;
                }

            };
            termsTask.execute(null);
        }

        if (GdprUtils.isRequestDue("PRIVACY_POLICY_LAST_REQUEST_TIME") && privacyRequestRunning == false) {
            privacyRequestRunning = true;
            PromisedTask<Void, Void, String> privacyTask = new PromisedTask<Void, Void, String>() {
                @Override
                protected String run(Void v) throws TaskError {
                    HttpURLConnection mHttpConnection = null;
                    InputStream stream = null;

                    try {
                        String url = String.format(DisplayUtils.getString(R.string.bc_url_privacy_policy),Locales.getDefaultLocaleTag());
                        mHttpConnection = (HttpURLConnection) new URL(url).openConnection();
                        stream = mHttpConnection.getInputStream();
                        return mHttpConnection.getHeaderField("ETag");

                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        IO.closeQuietly(stream);
                        if (mHttpConnection != null) {
                            mHttpConnection.disconnect();
                        }
                    }
                    return null;
                }

                @Override
                protected void deliverResult(String privacyETag) {
                    super.deliverResult(privacyETag);
                    saveRequestTime("PRIVACY_POLICY_LAST_REQUEST_TIME", System.currentTimeMillis());
                    String preprivacyETag = BeautyCircleLogger.getInstance().getString("PREF_KEY_ETAG_PRIVACY", null);
                    // Follows the same rules as the terms check, but with the privacy preference
                    // keys.
                    if (privacyETag == null || privacyETag.equals(preprivacyETag)) {
                        BeautyCircleLogger.getInstance().putBoolean("PREF_KEY_CONTENT_CHANGED_PRIVACY", false);
                    } else {
                        Log.d("prePrivacyETag: " + preprivacyETag  + " privacyETag: " + privacyETag);
                        if (preprivacyETag != null) {
                            applyAgreement(false);
                            BeautyCircleLogger.getInstance().putBoolean("PREF_KEY_CONTENT_CHANGED_PRIVACY", true);
                        }
                        BeautyCircleLogger.getInstance().putString("PREF_KEY_ETAG_PRIVACY", privacyETag);
                    }
                    privacyRequestRunning = false;
                }

            };
            privacyTask.execute(null);
        }
    }

    public static boolean needsConsent() {
        // Consent is needed only when an account token exists and the agreement flag is false;
        // signed-out users never see the dialog.
        return AccountManager.getAccountToken() != null && !GdprUtils.hasAgreed();
    }

    private static void saveAgreement(boolean isAgree) {
        BeautyCircleLogger.getInstance().putBoolean("PREF_KEY_GDPR_AGREE", isAgree);
    }

    private static boolean hasAgreed() {
        return BeautyCircleLogger.getInstance().getBoolean("PREF_KEY_GDPR_AGREE", false);
    }

    /**
     * Does nothing for signed-out users or users who already agreed, so UMA consent is set only on
     * a real change.
     */
    public static void agree() {
        if (GdprUtils.needsConsent()) {
            saveAgreement(true);
            UMA.setConsent(true);
        }
    }

    /**
     * Package-visible; the ETag checks call it with false to revoke an earlier agreement.
     */
    static void applyAgreement(boolean isAgree){
        saveAgreement(isAgree);
    }

    private static boolean isRequestDue(String time) {
        if (TextUtils.isEmpty(time)) return false;

        long now = System.currentTimeMillis();
        long flag = BeautyCircleLogger.getInstance().getLong(time, 0);

        // A request is due when no time is saved, when the saved time is not in the past (for
        // example, after the clock was moved back), or when at least a day has passed. With
        // 1,000,000,000 saved and now 1,086,400,000, the gap is 86,400,000 ms, which is at least
        // activityFlag, so the request is due.
        return ((flag <= 0) || (now  <= flag)) || (now - flag >= GdprUtils.activityFlag);
    }

    private static void saveRequestTime(String time, long timeMs) {
        // Empty keys and negative times are dropped, which leaves the stored value unchanged.
        if (TextUtils.isEmpty(time) || timeMs < 0) return;

        BeautyCircleLogger.getInstance().putLong(time, timeMs);
    }

    private static boolean isContentChanged() {
        return BeautyCircleLogger.getInstance().getBoolean("PREF_KEY_CONTENT_CHANGED_TERMS", false)
                || BeautyCircleLogger.getInstance().getBoolean("PREF_KEY_CONTENT_CHANGED_PRIVACY", false);
    }
}
