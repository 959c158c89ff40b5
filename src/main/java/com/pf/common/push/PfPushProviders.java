/*
 * Lists the push clients as enum constants so PushManager can walk them with values(), and the
 * enum's own name() satisfies PushProvider. Both constants report unsupported for any argument, so
 * initialize starts neither.
 */
package com.pf.common.push;

import android.content.Context;

import android.support.annotation.Keep;

import cn.jpush.android.api.JPushInterface;

import com.pf.common.utility.Log;

@Keep
public enum PfPushProviders implements PushProvider {
    RuleBased {
        @Override
        public void start(Context context) {
        }

        @Override
        public boolean isSupported(boolean amazon) {
            return false;
        }
    },
    JPush {
        @Override
        public void start(Context context) {
            Log.d("PfPushProvider", "JPush start");
            // Debug mode is switched on before init.
            JPushInterface.setDebugMode(true);
            JPushInterface.init(context);
        }

        @Override
        public boolean isSupported(boolean amazon) {
            return false;
        }
    };
}
