/*
 * Static helpers for the module. Push registration records the device ID, sends a registration
 * request and then starts a background sync check. Other helpers read a column count from
 * resources, validate input and mark an invalid field through its selected state, and build a URL
 * that nests device, user and source parameters into one encoded query value. The last opens a
 * social page in its app when that app is installed, or in a browser otherwise.
 */
package com.torletro.beautycircle;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.controller.push.DeviceIdProvider;
import com.torletro.beautycircle.model.network.NetworkService;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.uma.UMAUniqueID;
import com.renvivel.analytics.SessionInfo;
import com.pf.common.PfCommon;
import com.pf.common.android.PackageUtils;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;

public class BcUtils {
    /**
     * These constants are public and not final, so validateInput compares against whatever values
     * they hold at call time: 1 for email and 2 for phone.
     */
    public static int TYPE_EMAIL = 1;
    public static int TYPE_PHONE = 2;



    private static ResultListener listener;
    /**
     * Both arguments must be non-empty, or the method only logs and returns. Any exception from
     * the steps below is printed and swallowed, so the caller never sees a failure.
     */
    public static void registerPush(String registrationId, String type) {
        if (TextUtils.isEmpty(registrationId) || TextUtils.isEmpty(type)) {
            Log.e("Invalid registration ID (" + registrationId + "), Type (" + type + ")");
            return;
        }

        try {
            BcLib.getInstance().legacyInit();
            {
                DeviceIdProvider.register(registrationId, type);
                // A null request means nothing is sent; otherwise it is sent once on the no-retry
                // task.
                HttpRequest request = NetworkService.createRegisterRequest(AccountManager.getAccountToken(), false);
                if (request != null)
                    NetTask.getNoRetry().execute(request);
            }

            // The sync check runs inside a promised task started after the registration request
            // has been handed to the network task.
            new PromisedTask<Void, Void, Void>() {
                @Override
                protected Void run(Void param) {
                    if (NetworkService.needsSync())
                        NetworkService.sync(true);
                    return null;
                }
            }.execute(null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The value is parsed from a string resource and raised to at least two: a resource of "1"
     * gives 2, while "3" stays 3.
     */
    public static int getMultiColumnCount() {
        int cols = Integer.valueOf(PfCommon.getContext().getResources().getString(R.string.bc_multi_col));
        if (cols < 2) {
            cols = 2;
        }
        return cols;
    }

    public static void loadImage(ImageView imageView, String url) {

    }

    public static int getPhoneType() {
        return 2;
    }

    public static int getOtherType() {
        return 3;
    }

    public static int mode;

    /**
     * A null field is reported valid and left untouched. Non-empty email or phone text must fully
     * match the platform pattern, while any other type passes just by being non-empty. The field's
     * selected state is then set to the opposite of the result.
     */
    public static boolean validateInput(TextView inputField, int type, boolean allowEmpty) {
        boolean isValid = true;
        if (inputField != null) {
            String inputText = inputField.getText().toString();
            // An empty input is accepted only when allowEmpty is set
            if (!allowEmpty || !inputText.isEmpty()) {
                // Empty text reaches this branch only when allowEmpty is false, so it fails.
                if (inputText.isEmpty()) {
                    isValid = false;
                } else if (type == TYPE_EMAIL) {
                    if (Patterns.EMAIL_ADDRESS.matcher(inputText).matches() == false) {
                        isValid = false;
                    }
                } else if (type == TYPE_PHONE) {
                    if (Patterns.PHONE.matcher(inputText).matches() == false) {
                        isValid = false;
                    }
                }
            }
            inputField.setSelected(!isValid);
        }
        return isValid;
    }

    public interface ResultListener {
        void onComplete(SessionInfo session);
    }

    public static ResultListener getListener() {
        return listener;
    }

    /**
     * An explicit sourceType or affiliateType takes precedence; only a null one is filled from the
     * URI's query parameter of the same name.
     */
    public static String buildUrl(String url, Uri uri, String sourceType, String affiliateType) {
        // This first request has an empty URL and is used only to encode the device ID, user ID
        // and the two types into one query string.
        HttpRequest httpRequest = new HttpRequest("");
        httpRequest.addFormField("y_device", UMAUniqueID.getId(PfCommon.getContext()));
        httpRequest.addFormField("y_uid", AccountManager.getUserId());
        if (uri != null) {
            if (sourceType == null)
                sourceType = uri.getQueryParameter("sourceType");
            if (affiliateType == null)
                affiliateType = uri.getQueryParameter("affiliateType");
        }
        httpRequest.addFormField("sourceType", sourceType);
        httpRequest.addFormField("affiliateType", affiliateType);
        String param = httpRequest.toQueryString();
        // That whole query string becomes the single perfectAccId value on the target URL, so it
        // is encoded a second time inside the final link.
        httpRequest = new HttpRequest(url);
        httpRequest.addFormField("perfectAccId", param);
        return httpRequest.buildUrl();
    }

    /**
     * When the app is enabled, its version code picks the link form: at or above the threshold the
     * web URL is wrapped in an app link, and below it a profile link is built from the ID. When
     * the app is not enabled, the web URL opens directly.
     */
    public static void openFacebookPage(Context context) {
        String fb_url = context.getString(R.string.setting_follow_fb_url);
        Intent intent;
        if (PackageUtils.isPackageEnabled(context, "com.facebook.katana")) {
            String link;
            int versionCode = PackageUtils.getVersionCode(context, "com.facebook.katana");
            if (versionCode >= 3002850) {
                link = "fb://facewebmodal/f?href=" + fb_url;
            } else {
                link = "fb://profile/" + context.getString(R.string.setting_follow_fb_id);
            }
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fb_url));
        }
        // If the chosen intent cannot be started, the plain web URL is tried instead; that second
        // start is not guarded, so its exception reaches the caller.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fb_url)));
        }
    }

    public static String getAppName(Context context) {
        return context.getString(R.string.app_name);
    }
}
