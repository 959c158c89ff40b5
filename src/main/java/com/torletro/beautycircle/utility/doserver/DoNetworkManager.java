/*
 * Fetches a server configuration of endpoint URLs and keeps it in one shared DoNetworkManager
 * instance that other request helpers build on. init stores the config URL and blocks while the
 * list loads. getInstanceTask first waits, if needed, for NetworkService to be ready and hold a
 * makeupChat domain. It then runs prepareInstance on the shared executor, which loads the list
 * once under a lock. The load sends the device, app and account parameters from InitParams, checks
 * the HTTP status in ApiTask, fills in domain placeholders and parses the JSON into Response. The
 * volatile initialized flag and the public response field form the state shared across threads.
 */
package com.torletro.beautycircle.utility.doserver;

import android.os.Build;
import android.text.TextUtils;

import com.torletro.beautycircle.BcLib;
import com.torletro.beautycircle.BeautyCircleLogger;
import com.torletro.beautycircle.controller.push.DeviceIdProvider;
import com.torletro.beautycircle.model.network.NetworkService;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.uma.UMAUniqueID;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvivel.model.Model;
import com.pf.common.PfCommon;
import com.pf.common.android.DeviceUtils;
import com.pf.common.android.PackageUtils;
import com.pf.common.cache.CachePolicies;
import com.pf.common.concurrent.NamedThreadFactory;
import com.pf.common.json.TypeMarker;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.NetworkErrorUtils;
import com.pf.common.utility.PromisedTask;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DoNetworkManager {

    /**
     * Set only by init. While it is null or empty, isConfigured is false and prepareInstance fails
     * with E_NOT_INITIALIZED (-3).
     */
    private static String serverDomain;
    /**
     * Starts false, so every instance task fails with E_VIDEO_CONSULTATION_NOT_ENABLE (-6) until
     * setConsultationEnabled(true) is called.
     */
    private static boolean consultationEnabled;
    /**
     * Written by parseInitResponse on each load, even when parsing yields null. Callers read
     * nested endpoint fields from it after an instance task succeeds.
     */
    public Response response;
    /**
     * Read outside the lock in prepareInstance. Being volatile, a value set on one executor thread
     * is seen by the others.
     */
    volatile boolean initialized;

    // An empty or "firebase" push type is reported as "gcm"
    private static String normalizePushType(String pushType) {
        // For example, null or "" gives "gcm", "FIREBASE" also gives "gcm", and any other value is
        // passed through unchanged.
        if (TextUtils.isEmpty(pushType)) {
            return "gcm";
        } else if ("firebase".equalsIgnoreCase(pushType)) {
            return "gcm";
        }
        return pushType;
    }

    /**
     * Static and shared by all helpers in this package; setLogger replaces it for every later log
     * call.
     */
    private static PairEventListener logger = Logger.DEFAULT;

    public static void setLogger(PairEventListener fileLogger) {
        Log.d("DoNetworkManager", "[enableFileLogger] logger enabled.");
        logger = fileLogger;
    }

    public static void setConsultationEnabled(boolean isEnabled) {
        consultationEnabled = isEnabled;
    }

    public static PairEventListener getLogger() {
        return logger;
    }

    public static String getAppChannel() {
        // For the YMK flavor, only the exact listed package name reports "ymk"; any other package
        // reports "ymkbeta". Every other flavor is returned as is.
        if (PackageUtils.getAppFlavor().equals("YMK")) {
            return !"rashi.face.beauty.makeup.camera.onetapmakeover".equals(PfCommon.getContext().getPackageName())
                    ? "ymkbeta" : "ymk";
        }

        return PackageUtils.getAppFlavor();
    }

    /**
     * Each field is read when the object is built, so a new instance reflects the current account,
     * push token and network type.
     */
    private static class InitParams {
        public final String app = getAppChannel();
        public final String version = BcLib.readVersionName();
        public final String versionType = "Android";
        public final String buildNumber = rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.Value.getBuildNumber(com.pf.common.PfCommon.getContext());
        public final String locale = AccountManager.getLocale();
        public final String uuid = UMAUniqueID.getId(PfCommon.getContext());
        public final String model = Build.MODEL;
        public final String vendor = Build.MANUFACTURER;
        public final String resolution = DeviceUtils.getScreenResolution();
        public final String osName = "Android";
        public final String apiVersion = "1.5";
        public final String apnsType = normalizePushType(DeviceIdProvider.getPushType());
        public final String apnsToken = DeviceIdProvider.getPushToken();
        public final String aid;
        public final String userId;
        public final String network;
        public final String brandChannelId;

        InitParams() {
            String userId;
            String aid;
            // A signed-in user id of 123 sets both aid and userId to "123". With no user, both are
            // "" and toMap leaves them out.
            if (AccountManager.getUserId() != null) {
                aid = Long.toString(AccountManager.getUserId());
                userId = aid;
            } else {
                aid = userId = "";
            }
            this.aid = aid;
            this.userId = userId;
            network = NetworkErrorUtils.getNetworkType(PfCommon.getContext());
            brandChannelId = BeautyCircleLogger.getInstance().getString("PREF_KEY_SET_BRAND_CHANNEL_ID", "");
        }

        Map<String, String> toMap() {
            final Map<String, String> params = new HashMap<>();
            params.put("app", app);
            params.put("version", version);
            // The same version string is sent under both "version" and "appVersion".
            params.put("appVersion", version);
            params.put("versionType", versionType);
            params.put("buildNumber", buildNumber);
            params.put("locale", locale);
            params.put("uuid", uuid);
            params.put("model", model);
            params.put("vender", vendor);
            params.put("resolution", resolution);
            params.put("apiVersion", apiVersion);
            params.put("apnsToken", apnsToken);
            params.put("apnsType", apnsType);
            // Empty ids are omitted rather than sent as blank fields.
            if (!TextUtils.isEmpty(this.aid)) {
                params.put("aid", this.aid);
            }
            if (!TextUtils.isEmpty(userId)) {
                params.put("userId", userId);
            }
            params.put("network", network);
            params.put("brandChannelId", brandChannelId);

            return params;
        }

    }

    /**
     * Deserialized from the config JSON after replaceDomainPlaceholders has run, so the endpoint
     * strings below already have "{read}"/"{write}" filled in.
     */
    @TypeMarker
    public static class Response extends Model {

        public static final Gson GSON = new GsonBuilder().create();

        public boolean enableConsult;
        public Domain domain;
        public BA ba;
        public Brand brand;
        public Misc misc;
        public File file;
        public User user;
        public Call call;
        public Notify notify;
        @SuppressWarnings("unused")
        public MServs mservs;
        public String defMServ;

        /**
         * Its public non-static String fields are found by reflection, and each supplies the text
         * for a placeholder of the same name.
         */
        @TypeMarker
        public static class Domain extends Model {
            public String read;
            public String write;
        }

        @TypeMarker
        public static class BA extends Model {
            public String isBA;
            public String online;
            public String offline;
            public String ready;
        }

        @TypeMarker
        public static class Brand extends Model {
            public String listBrand;
            public String getBrand;
            public String getServiceHours;
            public String getFormProds;
            public String listProds;
        }

        @TypeMarker
        @SuppressWarnings("unused")
        public static class MServs extends Model {
            public String MC_DEMO_0001;
        }

        @TypeMarker
        public static class Misc extends Model {
            public String getServerTime;
            public String getServerText;
            public AppVer appVer;
            public String introVideo;
            public String introCover;
            public int minAge;
        }

        @TypeMarker
        public static class AppVer extends Model {
            public String current;
            public String minimum;
        }

        @TypeMarker
        public static class File extends Model {
            public String getUploadUrl;
        }
        @TypeMarker
        public static class User extends Model {
            public String listReview;
            public String updateDevice;
            public String getStats;
            public String listGiftGroup;
            public String getGiftDetail;
            public String claimGift;
            public String listCalledUser;
        }
        @TypeMarker
        public static class Call extends Model {
            public String confirmJoin;
            public String leave;
            public String preJoin;
            public String reJoin;
            public String create;
            public String sendMsg;
            public String startStreaming;
            public String updateMedia;
            public String rate;
            public String getCallStatus;
            public String getCallInfo;
            public String listCallHistory;
            public String bindHistory;
            public String getCallId;
            public String isClientExist;
            public String reportIssue;
        }
        @TypeMarker
        public static class Notify extends Model {
            public String setReminder;
        }
    }

    /**
     * Resets initialized so the next prepareInstance reloads, then blocks the calling thread until
     * the load ends. Failures are only logged, and initialized stays false, so a later
     * getInstanceTask attempts the load again.
     */
    public static void init(String INIT_URL) {
        serverDomain = INIT_URL;
        try {
            instance.initialized = false;
            prepareInstance(instance, executor).get();
        } catch (Throwable t) {
            getLogger().logDebug("DoNetworkManager", "[init] error, catch exception: " + t);
            Log.d("DoNetworkManager", "[init] error", t);
        }
    }

    /**
     * True only when NetworkService has an init response with a non-empty makeupChat domainUrl and
     * init has set serverDomain.
     */
    private static boolean isConfigured() {
        return NetworkService.isInitialized() && NetworkService.initResponse != null
                && NetworkService.initResponse.makeupChat != null
                && !TextUtils.isEmpty(NetworkService.initResponse.makeupChat.domainUrl)
                && !TextUtils.isEmpty(serverDomain);
    }

    public static PromisedTask<?, ?, DoNetworkManager> getInstanceTask() {
        // Already configured: the list is loaded or reused directly, without waiting on
        // NetworkService.
        if (isConfigured()) {
            return prepareInstance(instance, executor);
        }
        // Otherwise the check runs again once NetworkService is ready. If the configuration is
        // still incomplete, the task fails with -6, and any error from the load is wrapped in a
        // TaskError.
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, DoNetworkManager>() {
            @Override
            protected DoNetworkManager run(NetworkService result) throws TaskError {
                try {
                    if (!isConfigured()) {
                        fail(NetworkErrorCode.E_VIDEO_CONSULTATION_NOT_ENABLE.getValue());
                        return null;
                    }
                    return prepareInstance(instance, executor).get();
                } catch (Throwable e) {
                    fail(new TaskError(e));
                }
                return null;
            }
        });
    }

    /**
     * The checks run in this order: consultation enabled (-6), then server domain set (-3), then
     * the loaded flag. Only after these does it attempt the load.
     */
    private static PromisedTask<?, ?, DoNetworkManager> prepareInstance(final DoNetworkManager instance, ExecutorService executor) {
        return new PromisedTask<Void, Void, DoNetworkManager>() {
            @Override
            protected DoNetworkManager run(Void v) {
                if (!consultationEnabled) {
                    fail(NetworkErrorCode.E_VIDEO_CONSULTATION_NOT_ENABLE.getValue());
                    return null;
                }

                if (TextUtils.isEmpty(serverDomain)) {
                    fail(NetworkErrorCode.E_NOT_INITIALIZED.getValue());
                    return null;
                }

                //noinspection SimplifiableIfStatement
                if (instance.isInitialized()) {
                    return instance;
                }

                // The second check under the lock means concurrent callers trigger a single load;
                // the others wait here and then see the result.
                synchronized (instance) {
                    if (!instance.isInitialized()) {
                        instance.loadApiList(false);
                    }
                }

                // Both load attempts may have failed, in which case callers get -3 instead of an
                // instance with no response.
                if (!instance.isInitialized()) {
                    fail(NetworkErrorCode.E_NOT_INITIALIZED.getValue());
                    return null;
                }

                return instance;
            }
        }.executeOn(executor, null);
    }

    /**
     * The one instance that every static method and every prepareInstance call works on.
     */
    private static final DoNetworkManager instance = new DoNetworkManager();   // singleton

    /**
     * Builds a new InitParams per request so that values such as the user id and the push token
     * are current.
     */
    private static void addCommonParams(final HttpRequest httpRequest) {
        final InitParams params = new InitParams();
        final Map<String, String> paramsMap = params.toMap();
        for (String key : paramsMap.keySet()) {
            httpRequest.addFormField(key, paramsMap.get(key));
        }
    }

    /**
     * Produces the config URL with the common parameters in its query string, minus "network".
     */
    private static String buildRequestUrl() {
        final HttpRequest httpRequest = new HttpRequest(serverDomain);
        addCommonParams(httpRequest);
        httpRequest.removeFormField("network");
        return httpRequest.buildUrl();
    }

    /**
     * With an unbounded queue, a ThreadPoolExecutor does not grow beyond its five core threads;
     * further tasks wait in the queue.
     */
    private static final ExecutorService executor = new ThreadPoolExecutor(
            5, 100,
            5000L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(),
            NamedThreadFactory.withPrefix("doserver::DoNetworkManager")
    );

    /**
     * Runs on an executor thread and blocks there on .get() until the request, the status check
     * and the parse finish. Success is recorded only by setting initialized.
     */
    private void loadApiList(boolean forceRetry) {
        final HttpRequest request = new HttpRequest.HttpRequestBuilder(serverDomain)
                .withTag("application/x-www-form-urlencoded")
                .withAsync(true)
                .withSuccessHandler(new CachePolicies.TimeGapPolicy(TimeUnit.DAYS.toMillis(1)))
                .withUrlOverride(buildRequestUrl())
                .build();
        // The same parameters are also sent as form fields, including "network", which the
        // override URL leaves out.
        addCommonParams(request);

        try {
            // No-retry at this level; the retry is the single recursive call below.
            NetTask.getNoRetry().execute(request)
                    .then(newResponseTask())
                    .then(new PromisedTask<String, Void, Void>() {
                        @Override
                        protected Void run(String json) {
                            initialized = parseInitResponse(json);
                            return null;
                        }

                        @Override
                        protected void onError(TaskError error) {
                            logger.logDebug("DoNetworkManager", "[onError]initApiList:" + error);
                        }
                    })
                    .get();
        } catch (NullPointerException npe) {
            Log.e("DoNetworkManager", "DoNetworkManager is not ready");
            logger.logDebug("DoNetworkManager", "[Error] DoNetworkManager is not ready");
        } catch (Throwable t) {
            Log.e("DoNetworkManager", "", t);
            logger.logDebug("DoNetworkManager", "[Error] Throwable:" + t);
        }

        // The forceRetry flag limits each call to two attempts: the first call passes false, and
        // the retry passes true.
        if (!isInitialized() && !forceRetry) {
            loadApiList(true);
        }
    }

    private boolean isInitialized() {
        return initialized;
    }

    /**
     * Returns false when Gson yields no object, which leaves initialized false and makes
     * prepareInstance fail with -3.
     */
    private boolean parseInitResponse(String json) {
        json = replaceDomainPlaceholders(json);
        final Response initResponse = Response.GSON.fromJson(json, Response.class);
        this.response = initResponse;

        if (initResponse == null) {
            return false;
        }

        Log.d("DoNetworkManager", "initResponse = " + initResponse);
        logger.logError("DoNetworkManager", "parseInitResponse:" + initResponse);
        return true;
    }

    // Replaces "{read}", "{write}" etc. with the values of the response's domain fields
    private static String replaceDomainPlaceholders(String json) {
        // The JSON is parsed once just to read its domain values; parseInitResponse parses the
        // substituted text a second time.
        final Response prepare = Model.fromJson(Response.class, json);
        final Field[] fields = Response.Domain.class.getDeclaredFields();

        String replaced = json;
        for (Field field : fields) {
            try {
                //noinspection PointlessBooleanExpression
                if (!Modifier.isPublic(field.getModifiers()) || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                // A missing response or domain object throws NullPointerException, which these
                // catches do not handle, so it leaves this method.
                String value = (String)field.get(Objects.requireNonNull(prepare).domain);
                if (TextUtils.isEmpty(value)) {
                    continue;
                }
                // With domain.read set to "api-r", the text "{read}/call/create" becomes
                // "api-r/call/create". An empty value leaves its placeholder unchanged.
                replaced = replaced.replace("{" + field.getName() + "}", value);
            } catch (IllegalAccessException | ClassCastException e) {
                Log.d("DoNetworkManager", "", e);
            }
        }

        return replaced;
    }

    /**
     * Each call returns a new ApiTask, so the per-task request field is never shared between
     * chains.
     */
    public static PromisedTask<NetTask.NetTaskResponse, Void, String> newResponseTask() {
        return new ApiTask();
    }

    /**
     * Turns an HTTP response into its body string, or fails the chain with the status code as the
     * error.
     */
    public static class ApiTask extends NetTask.BodyExtractTask {
        NetTask.NetTaskResponse request;

        @Override
        protected String run(NetTask.NetTaskResponse result) throws TaskError {
            // Kept so onError can log the response message. Each newResponseTask call creates
            // a new ApiTask, so this is not shared.
            request = result;
            if (result == null)
                return super.run((NetTask.NetTaskResponse) null);
            // 420: the stored account is cleared before failing
            if (result.statusCode == 420) {
                AccountManager.signOut();
                fail(result.statusCode);
                return null;
            }
            // A 404 fails here with code 404; statuses below 400 go on to body extraction.
            if (result.statusCode >= 400) {
                fail(result.statusCode);
                return null;
            }
            return super.run(result);
        }

        @Override
        protected void onError(int errorCode) {
            // Logs only when a response with a URI was seen; a null response gives no log here.
            if (request != null && request.uri != null) {
                Log.e("DoNetworkManager", "Network Fail: " + errorCode
                        + " " + (request.message != null ? request.message : "null"));
            }
        }
    }

    /**
     * Negative values keep these codes apart from the positive HTTP status codes that ApiTask also
     * passes to fail.
     */
    public enum NetworkErrorCode {
        E_CONNECT_FAIL(-1),
        E_BAD_REQUEST(-2),
        E_NOT_INITIALIZED(-3),
        E_EMPTY_RESPONSE(-4),
        E_CONNECT_CANCELLED(-5),
        E_VIDEO_CONSULTATION_NOT_ENABLE(-6);

        private final int value;

        NetworkErrorCode(int newValue) {
            value = newValue;
        }

        public int getValue() { return value; }
    }

    public enum UserRole {
        BA("BA"),
        USER("USER");

        private final String name;

        UserRole(String roleName) {
            name = roleName;
        }

        public String getName() { return name; }
    }

    /**
     * Each constant pairs a type acronym with the event it applies to.
     */
    public enum GiftType {
        POU_ENTER_CONSULTATION("POU", "ENTER_CONSULTATION"),
        TCL_END_CALL("TCL", "END_CALL");

        private final String type;
        private final String on;

        GiftType(String acronym, String value) {
            type = acronym;
            on = value;
        }

        public String getType() { return type; }
        public String getOn() { return on; }
    }
}
