/*
 * Static entry point for push: initialize stores the app's handler and application context, then
 * starts each provider that reports itself supported. Provider receivers fetch the handler through
 * getHandler to pass on registrations and incoming messages. Also declares the message, token and
 * handler contracts, with a handler that fans out to several others and a no-op default.
 */
package com.pf.common.push;

import android.content.Context;
import android.net.Uri;

import java.util.Map;

public final class PushManager {

    /**
     * The no-op handler until initialize gives the app's.
     */
    private static PushHandler handler = PushHandler.NONE;

    /**
     * Keeps the app's handler, which the push clients' receivers hand registrations and messages
     * to, and starts the push clients this device supports.
     */
    public static void initialize(Context context, PushHandler handler) {
        // Stored before any provider starts, so broadcasts that arrive after start reach the app's
        // handler instead of NONE.
        PushManager.handler = handler;
        // The application context lives as long as the process, so keeping it in a static field
        // does not hold on to the caller.
        JPushReceiver.appContext = context.getApplicationContext();
        for (PfPushProviders provider : PfPushProviders.values()) {
            // Every provider is asked with false as its argument.
            if (provider.isSupported(false)) {
                provider.start(context);
            }
        }
    }

    static PushHandler getHandler() {
        return handler;
    }

    public static void setEnabled(boolean pushDisabled) {
    }

    public interface PushMessage {
        String getTitle();

        String getBody();

        String getTicker();

        Uri getLink();

        String getNid();

        String getIid();

        String getSubtitle();

        Object getRawData();

        Map<String, String> getExtraMap();

        String getExtra();

        boolean isSilent();
    }

    public interface PushToken {
        String getRegistrationId();

        abstract class PushTokenBase implements PushToken {
        }
    }

    public interface PushHandler {
        /**
         * Shared instance that ignores registrations and reports every message as unhandled.
         */
        PushHandler NONE = new NoOpPushHandler();

        void onRegistered(PushProvider provider, PushToken id);

        boolean handleMessage(PushProvider provider, Context context, PushMessage message);

        class CompositePushHandler implements PushHandler {
            private final Iterable<PushHandler> handlers;

            public CompositePushHandler(Iterable<PushHandler> handlers) {
                this.handlers = handlers;
            }

            @Override
            public boolean handleMessage(PushProvider provider, Context context, PushMessage message) {
                for (PushHandler handler : this.handlers) {
                    // The first handler that returns true stops the loop, so later handlers never
                    // see that message; an empty list gives false.
                    if (handler.handleMessage(provider, context, message)) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onRegistered(PushProvider provider, PushToken id) {
                for (PushHandler handler : this.handlers) {
                    // Unlike messages, a registration goes to every handler regardless of earlier
                    // ones.
                    handler.onRegistered(provider, id);
                }

            }

        }

        class NoOpPushHandler implements PushHandler {
            @Override
            public void onRegistered(PushProvider provider, PushToken id) {
                //no-op
            }

            @Override
            public boolean handleMessage(PushProvider provider, Context context, PushMessage message) {
                //no-op
                return false;
            }
        }
    }
}
