/*
 * Receives the JPush client's broadcasts and passes them to the app's push handler: a registration
 * intent reports a token whose id is read from JPushInterface on each request, and a message
 * intent wraps its extras Bundle in a PushMessage. The message's fields come from the Bundle's
 * keys and from a JSON string under the extra key, parsed again on each getter call. The
 * registration id lookup uses appContext, which PushManager.initialize sets.
 */
package com.pf.common.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import java.util.Map;

import org.json.JSONObject;

public class JPushReceiver extends BroadcastReceiver {
    /**
     * Application context stored by PushManager.initialize; the token reads it at each
     * getRegistrationId call.
     */
    static Context appContext;

    /**
     * The id is fetched anew on every call, not captured when the registration broadcast arrives.
     */
    static final PushManager.PushToken registrationToken = new PushManager.PushToken.PushTokenBase() {
        @Override
        public String getRegistrationId() {
            return JPushInterface.getRegistrationID(appContext);
        }
    };

    /**
     * The JPush client's broadcasts: the device's registration and a message pushed to it go to
     * the push handler.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored, and a message broadcast without extras is dropped.
        if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
            PushManager.getHandler().onRegistered(PfPushProviders.JPush, registrationToken);
        } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction()) && intent.getExtras() != null) {
            PushManager.getHandler().handleMessage(PfPushProviders.JPush, context, new JPushMessage(intent.getExtras()));
        }
    }
    private static class JPushMessage extends PushMessageBase {
        private final Bundle bundle;

        public JPushMessage(Bundle bundle) {
            this.bundle = bundle;
        }

        public String getRegistrationId() {
            return registrationToken.getRegistrationId();
        }

        /**
         * The fields of the extra (a JSON object string), as a chat push carries them; null when
         * there is none.
         */
        @Override
        public Map<String, String> getExtraMap() {
            try {
                // A missing or malformed extra throws here, is caught below and yields null. For
                // {"Nid":"7","IsSilent":true} the map holds Nid→"7" and IsSilent→"true", since
                // optString turns non-string values into text.
                JSONObject extra = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
                Map<String, String> fields = new java.util.HashMap<>();
                for (java.util.Iterator<String> names = extra.keys(); names.hasNext(); ) {
                    String name = names.next();
                    fields.put(name, extra.optString(name));
                }
                return fields;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public Object getRawData() {
            return this.bundle;
        }

        public String getBody() { return bundle.getString("cn.jpush.android.MESSAGE"); }
        public String getTitle() { return bundle.getString("cn.jpush.android.TITLE"); }
        @Override
        public String getNid() {
            // A missing, unparsable or keyless extra gives the empty string.
            return getExtraField(bundle.getString("cn.jpush.android.EXTRA"), "Nid", "");
        }
        @Override
        public String getIid() {
            return getExtraField(bundle.getString("cn.jpush.android.EXTRA"), "iid", "");
        }

        @Override
        public Uri getLink() {
            final String uri = getExtraField(bundle.getString("cn.jpush.android.EXTRA"), "Link", "");
            // An absent or empty Link yields null rather than an empty Uri.
            if(!TextUtils.isEmpty(uri))
                return Uri.parse(uri);
            return null;
        }
        @Override
        public String getTicker() {
            return getExtraField(bundle.getString("cn.jpush.android.EXTRA"), "TickerText", "");
        }

        @Override
        public String getExtra() {
            // A missing or empty extra is reported as a fixed placeholder text instead of null.
            return TextUtils.isEmpty(bundle.getString("cn.jpush.android.EXTRA")) ? "JPush is empty" : bundle.getString("cn.jpush.android.EXTRA");
        }

        public boolean isSilent() {
            try {
                // parseBoolean is true only for "true" in any letter case, so "yes", "1" or a
                // missing field count as not silent.
                return Boolean.parseBoolean(getExtraField(bundle.getString("cn.jpush.android.EXTRA"), "IsSilent", "false"));
            } catch (Throwable ignore) {
            }
            return false;
        }

        private String getExtraField(String data, String name, String defaultValue) {
            try {
                JSONObject extra = new JSONObject(data);
                // The default is returned both when the key is absent and, through the catch, when
                // the data is not a JSON object.
                return extra.optString(name, defaultValue);
            } catch (Exception e) {
                return defaultValue;
            }
        }
    }
}
