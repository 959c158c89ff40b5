package ycl.daltarex.model.network;

import android.text.TextUtils;

import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.NamedThreadFactory;
import com.pf.common.utility.HttpLogEntry;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;
import com.torletro.beautycircle.model.network.NetworkService;
import com.renvivel.model.Model;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import daltarex.DaltaRex;
import ycl.daltarex.model.network.downloader.task.BaseFutureTask;
import ycl.daltarex.model.network.downloader.task.DownloadRunner;

/**
 * The live service: loads the endpoints (Key.Init.Response) from the init URL that
 * DaltaRex.setUserToken gives, before the first call that needs them, and runs the message
 * downloads.
 */
public final class NetworkManager {

    private static final String TAG = "NetworkManager";

    /**
     * The task type of every live call: the calls run on the shared call executor.
     */
    public static final int DEFAULT_TYPE = 0;

    public static final NetworkManager INSTANCE = new NetworkManager();

    /**
     * The endpoints of the last init response, under the three names the callers read. All three
     * are set together and stay null until an init response has been read.
     */
    public static volatile Key.Init.Response initResponse;
    public static volatile Key.Init.Response keys;
    public static volatile Key.Init.Response config;

    /**
     * Downloads and fetches of the HI and ME messages, and those of the LO messages.
     */
    public static final ExecutorService highPriorityExecutor =
            Executors.newFixedThreadPool(4, NamedThreadFactory.withPrefix("DaltaRex::high"));
    public static final ExecutorService lowPriorityExecutor =
            Executors.newFixedThreadPool(2, NamedThreadFactory.withPrefix("DaltaRex::low"));

    private static final ExecutorService callExecutor =
            Executors.newCachedThreadPool(NamedThreadFactory.withPrefix("DaltaRex::call"));

    /**
     * A download that was not started because the device has no network.
     */
    public static class NoConnectionException extends java.io.IOException {
        public NoConnectionException() {
            super("No network connection");
        }
    }

    private boolean initialized;
    private final Set<BaseFutureTask<?>> downloads = Collections.newSetFromMap(new IdentityHashMap<BaseFutureTask<?>, Boolean>());

    private NetworkManager() {
    }

    /**
     * A new init URL: the endpoints are loaded again before the next call. The old ones serve
     * until then.
     */
    public static void onUserTokenChanged() {
        synchronized (INSTANCE) {
            INSTANCE.initialized = false;
        }
        // As the consultation's endpoints are when the app's init names its server, the live
        // service's are loaded as its URL is given, so that readers of its init (the live
        // notifications' brand list) have it once the app's init is in; on the main thread they
        // are loaded with the first call instead.
        if (DaltaRex.getUserToken() != null && android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) {
            try {
                getTaskRunner(DEFAULT_TYPE).get();
            } catch (Throwable t) {
                Log.d("NetworkManager", "live init", t);
            }
        }
    }

    /**
     * The first step of every live call: hands on INSTANCE once the endpoints are loaded, or fails
     * with NOT_INITIALIZED when there is no init URL (once the app's init is in) or its response
     * can't be read.
     */
    public static PromisedTask<?, ?, NetworkManager> getTaskRunner(int type) {
        return new PromisedTask<Void, Void, NetworkManager>() {
            @Override
            protected NetworkManager run(Void v) {
                // a call made before the app's init waits for it: the init names the live service
                if (DaltaRex.getUserToken() == null) {
                    try {
                        NetworkService.ready().get();
                    } catch (Throwable t) {
                        Log.d(TAG, "app init", t);
                    }
                }
                synchronized (INSTANCE) {
                    if (!INSTANCE.initialized) {
                        INSTANCE.initialized = INSTANCE.loadInit();
                    }
                }
                if (!INSTANCE.initialized) {
                    fail(NetTask.ErrorCode.NOT_INITIALIZED.getCode());
                    return null;
                }
                return INSTANCE;
            }
        }.executeOn(callExecutor, null);
    }

    /**
     * The step that takes the body out of a response; a 4xx or 5xx status is reported as a network
     * error and its body still handed on.
     */
    public static PromisedTask<NetTask.NetTaskResponse, Void, String> getResponseStep() {
        return new NetTask.LoggingBodyTask();
    }

    /**
     * Where downloaded messages and captions are kept.
     */
    public static String getDownloadDir() {
        DaltaRex.getAppContext();
        return DaltaRex.getCacheDirectory("download");
    }

    public static ArrayList<HttpLogEntry> getHttpLogs() {
        return new ArrayList<>(NetTask.getStatsMap().values());
    }

    /**
     * Runs the download on the LO executor; the future ends with its result.
     */
    public <T> ListenableFuture<T> download(BaseFutureTask<T> task) {
        return start(task, lowPriorityExecutor);
    }

    /**
     * Runs the download on the HI executor, apart from the queue of the others.
     */
    public <T> ListenableFuture<T> downloadUrgent(BaseFutureTask<T> task) {
        return start(task, highPriorityExecutor);
    }

    /**
     * Cancels every download that has not ended.
     */
    public void cancelDownloads() {
        for (BaseFutureTask<?> task : snapshot()) {
            task.cancel();
        }
    }

    /**
     * Forgets the downloads started so far.
     */
    public void clearDownloads() {
        synchronized (downloads) {
            downloads.clear();
        }
    }

    private <T> ListenableFuture<T> start(final BaseFutureTask<T> task, ExecutorService executor) {
        synchronized (downloads) {
            downloads.add(task);
        }
        task.getFuture().addListener(new Runnable() {
            @Override
            public void run() {
                synchronized (downloads) {
                    downloads.remove(task);
                }
            }
        }, callExecutor);
        new DownloadRunner(task).executeOnExecutor(executor);
        return task.getFuture();
    }

    private ArrayList<BaseFutureTask<?>> snapshot() {
        synchronized (downloads) {
            return new ArrayList<>(downloads);
        }
    }

    /**
     * Posts to the init URL and keeps the endpoints it answers, with "{write}" in them replaced by
     * the response's domain.write.
     */
    private boolean loadInit() {
        String initUrl = DaltaRex.getUserToken();
        if (TextUtils.isEmpty(initUrl)) {
            return false;
        }
        try {
            String json = NetTask.postNoRetry()
                    .execute(new HttpRequest(initUrl))
                    .then(getResponseStep())
                    .get();
            Key.Init.Response response = parseInit(json);
            if (response == null) {
                return false;
            }
            initResponse = response;
            keys = response;
            config = response;
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "init failed: " + initUrl, t);
            return false;
        }
    }

    static Key.Init.Response parseInit(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        Key.Init.Response response = Model.fromJson(Key.Init.Response.class, json);
        if (response != null && response.domain != null && !TextUtils.isEmpty(response.domain.write)) {
            response = Model.fromJson(Key.Init.Response.class, json.replace("{write}", response.domain.write));
        }
        return response;
    }
}
