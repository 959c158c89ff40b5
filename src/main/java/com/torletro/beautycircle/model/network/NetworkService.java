package com.torletro.beautycircle.model.network;

import android.text.TextUtils;

import com.torletro.beautycircle.BeautyCircleLogger;
import com.torletro.beautycircle.controller.push.DeviceIdProvider;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.DaltaRexInitializer;
import com.torletro.beautycircle.utility.doserver.DoNetworkManager;
import com.renvivel.model.Model;
import com.pf.common.PfCommon;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

/**
 * Loads the BeautyCircle init response, whose groups hold the URL of every endpoint, and hands the
 * callers' request chains the service once it is there.
 */
public class NetworkService {
    private static final String TAG = "NetworkService";
    private static final NetworkService INSTANCE = new NetworkService();

    /**
     * The endpoint URLs of the current server; null until the init request has answered.
     */
    public static volatile Key.Init.Response initResponse;

    /**
     * A task that yields the service once the init response is loaded (loading it first if
     * needed); it fails with the init request's error.
     */
    public static PromisedTask<?, ?, NetworkService> ready() {
        return new PromisedTask<Void, Void, NetworkService>() {
            @Override
            protected NetworkService run(Void v) throws TaskError {
                loadInitResponse();
                return INSTANCE;
            }
        }.execute(null);
    }

    /** Work that waits for a sign-in; the sign-in page runs it when the user is signed in. */
    public static volatile Runnable pendingTask;
    /** Work that waits for messaging; it runs once initMessaging has made messaging ready. */
    public static volatile Runnable pendingMessagingTask;

    /** Messaging works once the server's endpoints are loaded and a user is signed in. */
    public static boolean isMessagingReady() {
        return isInitialized() && isSignedIn();
    }

    /**
     * Loads the server's endpoints, then runs the work that waits for messaging (if messaging is
     * ready by then; else it keeps waiting).
     */
    public static void initMessaging() {
        ready().then(new PromisedTask.ResultCallback<NetworkService>() {
            @Override
            protected void onDone(NetworkService service) {
                Runnable task = pendingMessagingTask;
                if (task != null && isMessagingReady()) {
                    pendingMessagingTask = null;
                    task.run();
                }
            }
        });
    }

    /** The push registration last sent to the server ("token|type"), kept across starts. */
    private static final String PREF_SYNCED_DEVICE = "BC_Synced_Device";

    private static String deviceState() {
        return DeviceIdProvider.getPushToken() + "|" + DeviceIdProvider.getPushType();
    }

    /**
     * The request that tells the server this device's push registration (updateDevice), for the
     * signed-in user's token; with disable set, the server stops sending to it. Null until the
     * server's endpoints are loaded.
     */
    public static HttpRequest createRegisterRequest(String token, boolean disable) {
        Key.Init.Response response = initResponse;
        if (response == null || response.user == null || response.user.updateDevice == null) {
            return null;
        }
        HttpRequest request = new HttpRequest(response.user.updateDevice);
        if (token != null) {
            request.addFormField("token", token);
        }
        request.addFormField("apnsToken", DeviceIdProvider.getPushToken());
        request.addFormField("apnsType", DeviceIdProvider.getPushType());
        request.addFormField("enable", !disable);
        return request;
    }

    /** Marks the push registration as sent (true: as it is now) or as to be sent again (false). */
    public static void setDeviceSynced(boolean synced) {
        BeautyCircleLogger.getInstance().putString(PREF_SYNCED_DEVICE, synced ? deviceState() : "");
    }

    /** Whether the push registration changed since it was last sent to the server. */
    public static boolean needsSync() {
        return !deviceState().equals(BeautyCircleLogger.getInstance().getString(PREF_SYNCED_DEVICE, ""));
    }

    /**
     * Sends the push registration to the server (force: even when it did not change) and
     * remembers it once the server took it.
     */
    public static void sync(boolean force) {
        if (!force && !needsSync()) {
            return;
        }
        final String state = deviceState();
        ready().then(new PromisedTask<NetworkService, Void, HttpRequest>() {
            @Override
            protected HttpRequest run(NetworkService service) {
                HttpRequest request = createRegisterRequest(AccountManager.getAccountToken(), false);
                if (request == null) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                }
                return request;
            }
        }).then(NetTask.postNoRetry()).then(getExecutor()).then(new PromisedTask.ResultCallback<String>() {
            @Override
            protected void onDone(String body) {
                BeautyCircleLogger.getInstance().putString(PREF_SYNCED_DEVICE, state);
            }
        });
    }

    /** Whether the init response (the server's endpoints) has been loaded. */
    public static boolean isInitialized() {
        return initResponse != null;
    }

    /** Whether the server offers search (its init response names the search endpoints). */
    public static boolean isSearchEnabled() {
        Key.Init.Response response = initResponse;
        return response != null && response.search != null;
    }

    /** Whether the server offers the shop (its init response names the store endpoints). */
    public static boolean isShopEnabled() {
        Key.Init.Response response = initResponse;
        return response != null && response.store != null;
    }

    /** Whether a user is signed in, so that requests can carry a token. */
    public static boolean isSignedIn() {
        return AccountManager.getAccountToken() != null;
    }

    /**
     * The step that turns a response into its body text, called after each request; a status
     * other than 2xx fails it with that status as the error code (e.g. 601: too few coins).
     */
    public static PromisedTask<NetTask.NetTaskResponse, ?, String> getExecutor() {
        return new NetTask.LoggingBodyTask() {
            @Override
            protected String run(NetTask.NetTaskResponse response) throws TaskError {
                String body = super.run(response);
                if (response != null && (response.statusCode < 200 || response.statusCode >= 300)) {
                    throw new TaskError().setErrorCode(response.statusCode).setErrorMessage(body);
                }
                return body;
            }
        };
    }

    private static synchronized void loadInitResponse() throws PromisedTask.TaskError {
        if (initResponse != null) {
            return;
        }
        Key.Init.create();
        Key.Init.Config config = Key.Init.instance;
        HttpRequest request = new HttpRequest(ServerList.getUrl(AccountManager.getLocale()));
        request.addFormField("version", config.version);
        request.addFormField("platform", config.platform);
        request.addFormField("product", config.packageName);
        request.addFormField("locale", AccountManager.getLocale());
        request.addFormField("uniqueId", config.uniqueId);
        String body;
        try {
            body = NetTask.postNoRetry().execute(request).then(getExecutor()).get();
        } catch (InterruptedException e) {
            throw new PromisedTask.TaskError(e).setErrorCode(NetTask.ErrorCode.CONNECT_CANCELLED.getCode());
        }
        Key.Init.Response response = Model.fromJson(Key.Init.Response.class, body);
        if (response == null) {
            throw new PromisedTask.TaskError().setErrorCode(NetTask.ErrorCode.EMPTY_RESPONSE.getCode());
        }
        setInitResponse(response);
    }

    /**
     * Keeps the init response; the consultation server it names (makeupChat.domainUrl) has its
     * endpoint list loaded before the callers go on, and the live service it names (live.domainUrl)
     * is handed to the live shows' library.
     */
    public static void setInitResponse(Key.Init.Response response) {
        initResponse = response;
        if (response.makeupChat != null && !TextUtils.isEmpty(response.makeupChat.domainUrl)) {
            DoNetworkManager.init(response.makeupChat.domainUrl);
        }
        if (response.live != null && !TextUtils.isEmpty(response.live.domainUrl)) {
            DaltaRexInitializer.setLiveDomain(response.live);
        }
    }

    /**
     * Logs a cached response's background refresh that the server refused.
     */
    public static class CacheSetting implements HttpRequest.ResponseCallback {
        @Override
        public void onResponse(NetTask.NetTaskResponse response) {
            if (response.statusCode != 200) {
                Log.w(TAG, "cache refresh failed: " + response.statusCode);
            }
        }
    }

    /**
     * The servers the app may talk to. Each one's init URL is a setting (res/values/social.xml),
     * pointed at this machine.
     */
    public static class ServerList {
        private static final String[] NAMES = {"PRODUCTION", "DEMO1"};
        private static final int[] URLS = {R.string.bc_server_production_init_url, R.string.bc_server_demo1_init_url};

        public static String[] getServerNames() {
            return NAMES.clone();
        }

        /**
         * The init URL of the stored server mode; an unknown mode uses the first server.
         */
        public static String getUrl(String locale) {
            String mode = BeautyCircleLogger.getInstance().getString("BC_Server_Mode", NAMES[0]);
            int index = java.util.Arrays.asList(NAMES).indexOf(mode);
            return PfCommon.getContext().getString(URLS[Math.max(index, 0)]);
        }
    }
}
