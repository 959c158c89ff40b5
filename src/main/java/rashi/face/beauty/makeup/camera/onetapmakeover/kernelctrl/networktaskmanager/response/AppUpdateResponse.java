package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response;

import android.content.Context;

import com.pf.common.PfCommon;
import com.renvivel.rulenotification.RuleUtils;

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
    private final BusinessInfo businessInfo;
    private final ConsultationInfo consultationInfo;
    private final String quickLaunchInfo;
    private final String serverTime;
    private final String cloudSetting;
    private final String aiServerDomain;
    private final int allowNotifyBeginHour;
    private final int allowNotifyEndHour;
    private final String adDomain;
    private final String adTestbedDomain;
    private final String feedbackDomain;
    private final String feedbackTestbedDomain;
    private final String productionDomain;
    private final String appVersion;
    private final String sendFeedback;
    private final String heServerDomain;
    private final String amazonCdnDomain;
    private final String renvivelDomain;
    private final String renvivelTestbedDomain;
    private final int adHours;
    private final int pollMins;
    private final Info info;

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
        JSONObject business = json.optJSONObject("businessInfo");
        businessInfo = business != null ? new BusinessInfo(business) : null;
        consultationInfo = new ConsultationInfo(json.optJSONObject("consultationInfo"));
        JSONObject quickLaunch = json.optJSONObject("quickLaunchInfo");
        quickLaunchInfo = quickLaunch != null ? quickLaunch.toString() : "";
        serverTime = json.optString("serverTime", "");
        JSONObject cloud = json.optJSONObject("cloudSetting");
        cloudSetting = cloud != null ? cloud.toString() : "";
        aiServerDomain = json.optString("aiServerDomain", "");
        // Hours the server leaves out are -1, which RuleNotificationManager.setAllowNotifyHours
        // ignores, so the stored window stays.
        allowNotifyBeginHour = json.optInt("allowNotifyBeginHour", -1);
        allowNotifyEndHour = json.optInt("allowNotifyEndHour", -1);
        // The domains, versions and hours under the keys IAPStruct.InitObject reads from the stored copy.
        adDomain = json.optString("adDomain", "");
        adTestbedDomain = json.optString("adTestbedDomain", "");
        feedbackDomain = json.optString("feedbackdomain", "");
        feedbackTestbedDomain = json.optString("feedbacktestbeddomain", "");
        productionDomain = json.optString("productiondomain", "");
        appVersion = json.optString("appVersion", "");
        sendFeedback = json.optString("sendFeedback", "");
        heServerDomain = json.optString("heServerDomain", "");
        amazonCdnDomain = json.optString("amazonCDNDomain", "");
        renvivelDomain = json.optString("perfectcorpdomain", "");
        renvivelTestbedDomain = json.optString("perfectcorptestbeddomain", "");
        adHours = json.optInt("adHours");
        pollMins = json.optInt("pollMins");
        info = new Info(json.optJSONObject("info"));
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

    /** The business contact, or null when the server names none. */
    public BusinessInfo getBusinessInfo() {
        return businessInfo;
    }

    public ConsultationInfo getConsultationInfo() {
        return consultationInfo;
    }

    /** The quick launch settings as JSON text; empty when the server sends none. */
    public String getQuickLaunchInfo() {
        return quickLaunchInfo;
    }

    /** The server's time, in ConsultationModeUnit's date format. */
    public String getServerTime() {
        return serverTime;
    }

    /** The cloud settings as JSON text; empty when the server sends none. */
    public String getCloudSetting() {
        return cloudSetting;
    }

    public String getAiServerDomain() {
        return aiServerDomain;
    }

    public int getAllowNotifyBeginHour() {
        return allowNotifyBeginHour;
    }

    public int getAllowNotifyEndHour() {
        return allowNotifyEndHour;
    }

    public String getAdDomain() {
        return adDomain;
    }

    public String getAdTestbedDomain() {
        return adTestbedDomain;
    }

    public String getFeedbackDomain() {
        return feedbackDomain;
    }

    public String getFeedbackTestbedDomain() {
        return feedbackTestbedDomain;
    }

    public String getProductionDomain() {
        return productionDomain;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getSendFeedback() {
        return sendFeedback;
    }

    public String getHeServerDomain() {
        return heServerDomain;
    }

    public String getAmazonCdnDomain() {
        return amazonCdnDomain;
    }

    public String getRenvivelDomain() {
        return renvivelDomain;
    }

    public String getRenvivelTestbedDomain() {
        return renvivelTestbedDomain;
    }

    public int getAdHours() {
        return adHours;
    }

    public int getPollMins() {
        return pollMins;
    }

    /** The store, in-app purchase and deep link addresses. */
    public Info getInfo() {
        return info;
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

        /** The server's latest version is newer than the installed one. */
        public boolean isUpgradeAvailable() {
            if (latestVersion.isEmpty()) {
                return false;
            }
            try {
                Context context = PfCommon.getContext();
                String installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                return RuleUtils.compareVersion(latestVersion, installed) > 0;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /** Where businesses get in touch. */
    public static final class BusinessInfo {
        public final String contactUrl;

        public BusinessInfo(JSONObject json) {
            contactUrl = json.optString("contactUrl", "");
        }
    }

    /** The consultation period: its start, in ConsultationModeUnit's date format. */
    public static final class ConsultationInfo {
        public final String startTime;

        public ConsultationInfo(JSONObject json) {
            startTime = json != null ? json.optString("startTime", "") : "";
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
