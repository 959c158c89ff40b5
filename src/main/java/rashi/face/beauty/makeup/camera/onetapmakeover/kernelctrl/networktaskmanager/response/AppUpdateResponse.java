package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The answer of the init call: the service URLs of the content server (by API name), the launch
 * and server settings, the switch status, the test server's domain and the upgrade prompt.
 */
public class AppUpdateResponse extends BaseResponse {

    private final String result;
    private final Map<String, String> serviceUrls;
    private final String launchSetting;
    private final String serverConfig;
    private final String switchStatus;
    private final String testServerDomain;
    private final UpgradeInfo upgradeInfo;

    public AppUpdateResponse(String response) throws IOException, JSONException {
        super(response);
        JSONObject json = getJson();
        result = json.optString("result", "");
        Map<String, String> urls = new HashMap<>();
        JSONObject urlJson = json.optJSONObject("urls");
        if (urlJson != null) {
            for (Iterator<String> keys = urlJson.keys(); keys.hasNext(); ) {
                String key = keys.next();
                urls.put(key, urlJson.optString(key));
            }
        }
        serviceUrls = Collections.unmodifiableMap(urls);
        JSONObject launch = json.optJSONObject("launchSetting");
        launchSetting = launch != null ? launch.toString() : "";
        JSONObject config = json.optJSONObject("serverConfig");
        serverConfig = config != null ? config.toString() : "";
        switchStatus = json.optString("switchStatus", null);
        testServerDomain = json.optString("testServerDomain", null);
        JSONObject upgrade = json.optJSONObject("upgradeInfo");
        upgradeInfo = upgrade != null ? new UpgradeInfo(upgrade) : null;
    }

    /** The server's own text for the call, handed on to the init future. */
    public String getResult() {
        return result;
    }

    /** The URL of each service by its API name, e.g. "getSkuTree". */
    public Map<String, String> getServiceUrls() {
        return serviceUrls;
    }

    public String getLaunchSetting() {
        return launchSetting;
    }

    public String getServerConfig() {
        return serverConfig;
    }

    public String getSwitchStatus() {
        return switchStatus;
    }

    public String getTestServerDomain() {
        return testServerDomain;
    }

    public UpgradeInfo getUpgradeInfo() {
        return upgradeInfo;
    }

    public String getTestbedDomain() {
        return testServerDomain;
    }

    /** The response as the server sent it. */
    public String toJsonString() {
        return rawResponse;
    }

    /** The upgrade prompt: empty texts take the app's own. */
    public static final class UpgradeInfo {
        public final String title;
        public final String message;
        public final String buttonText;
        public final boolean forceUpgrade;
        public final String latestVersion;

        public UpgradeInfo(JSONObject json) {
            title = json.optString("title", "");
            message = json.optString("message", "");
            buttonText = json.optString("buttonText", "");
            forceUpgrade = json.optBoolean("forceUpgrade", false);
            latestVersion = json.optString("latestVersion", "");
        }
    }

    /** The store, in-app purchase and deep link addresses, each with its test bed one. */
    public static final class Info {
        public final String storeUrl;
        public final String storeTestbedUrl;
        public final String iapUrl;
        public final String iapTestbedUrl;
        public final String deeplinkUrl;
        public final String deeplinkTestbedUrl;

        public Info(JSONObject json) {
            JSONObject j = json != null ? json : new JSONObject();
            storeUrl = j.optString("storeUrl", "");
            storeTestbedUrl = j.optString("storeTestbedUrl", "");
            iapUrl = j.optString("iapUrl", "");
            iapTestbedUrl = j.optString("iapTestbedUrl", "");
            deeplinkUrl = j.optString("deeplinkUrl", "");
            deeplinkTestbedUrl = j.optString("deeplinkTestbedUrl", "");
        }
    }
}
