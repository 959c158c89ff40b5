/*
 * Singleton for developer test settings, each named by a Config constant that carries its default
 * as a string. Typed getters pass that default, parsed to boolean or int or used as raw text, to
 * the inherited getValue, and setters hand strings or booleans to setValue. BaseConfigHelper reads
 * test_beta.config on beta builds and test.config otherwise. Some setters validate their input:
 * camera orientations outside 0/90/180/270 are replaced, unknown store categories are refused, and
 * the camera config is stored as a Gson JSON string.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl;

import com.pf.common.android.PackageUtils;
import com.pf.common.json.JsonUtils;
import com.pf.common.json.TypeMarker;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.pfcamera.PfCameraFactory;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.types.CategoryType;

public final class TestConfigHelper extends BaseConfigHelper<TestConfigHelper.Config> {
    /**
     * Read once when the singleton is built, so the chosen file name stays fixed for the life of
     * the process.
     */
    private final boolean isBetaBuild = PackageUtils.isBetaBuild(Globals.getInstance());

    public static TestConfigHelper getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    String getConfigFileName() {
        // Beta and regular builds read different files, so one build's test settings are not
        // picked up by the other.
        return isBetaBuild ? "test_beta.config" : "test.config";
    }

    public boolean isBetaBuild() {
        return isBetaBuild;
    }

    /** The test config is in use when its file has been put in the config folder. */
    public boolean isEnabled() {
        // isFile is false both when the file is missing and when the name belongs to a directory.
        return new java.io.File(CONFIG_FOLDER, getConfigFileName()).isFile();
    }

    @Override
    Class<Config> getConfigClass() {
        return Config.class;
    }

    @Override
    String getDefaultValue(Config config) {
        // Gives the base class each entry's fallback string.
        return config.defaultValue;
    }

    private boolean getBoolean(Config config) {
        // Boolean.parseBoolean returns true only for "true" in any letter case, so parsing a
        // default never throws here.
        return getValue(config, Boolean.parseBoolean(config.defaultValue));
    }

    private String getString(Config config) {
        return getValue(config, config.defaultValue);
    }

    private int getInt(Config config) {
        // Integer.parseInt would throw on a non-numeric default; every entry read through getInt
        // (orientation, mirror, preview width and height, camera library) has a numeric one.
        return getValue(config, Integer.parseInt(config.defaultValue));
    }

    public boolean isUseTestServer() {
        return getBoolean(Config.IsUseTestServer);
    }

    public String getCountry() {
        return getString(Config.Country);
    }

    public String getForceIpCountry() {
        return getString(Config.FORCE_IP_COUNTRY);
    }

    public String getBannerAdUnitItemId() {
        return getString(Config.BannerAdUnitItemId);
    }

    public void setBannerAdUnitItemId(String value) {
        setValue(Config.BannerAdUnitItemId, value);
    }

    /**
     * Returned as a raw string even though the default is "60"; callers do the parsing.
     */
    public String getDeviceStatusCheckingInterval() {
        return getString(Config.DEVICE_STATUS_CHECKING_INTERVAL);
    }

    public void setDeviceStatusCheckingInterval(String value) {
        setValue(Config.DEVICE_STATUS_CHECKING_INTERVAL, value);
    }

    public String getDeviceStatusChangingDialogIdleTime() {
        return getString(Config.DEVICE_STATUS_CHANGING_DIALOG_IDLE_TIME);
    }

    public void setDeviceStatusChangingDialogIdleTime(String value) {
        setValue(Config.DEVICE_STATUS_CHANGING_DIALOG_IDLE_TIME, value);
    }

    public boolean isSkuBypassDateCheck() {
        return getBoolean(Config.SkuBypassDateCheck);
    }

    public boolean isTestUpgradeFailed() {
        return getBoolean(Config.testUpgradeFailed);
    }

    public boolean isDebugLiveFps() {
        return getBoolean(Config.DebugLiveFps);
    }

    public boolean isPassConsultationLimitation() {
        return getBoolean(Config.passConsultationLimitation);
    }

    public boolean isForceSendConsultationCountlyEvent() {
        return getBoolean(Config.FORCE_SEND_CONSULTATION_COUNTLY_EVENT);
    }

    public void setIsUseTestServer(boolean value) {
        setValue(Config.IsUseTestServer, value);
    }

    public void setCountry(String value) {
        setValue(Config.Country, value);
    }

    public void setForceIpCountry(String value) {
        setValue(Config.FORCE_IP_COUNTRY, value);
    }

    public void setSkuBypassDateCheck(boolean value) {
        setValue(Config.SkuBypassDateCheck, value);
    }

    public void setTestUpgradeFailed(boolean value) {
        setValue(Config.testUpgradeFailed, value);
    }

    public void setForceADType(String value) {
        setValue(Config.forceADType, value);
    }

    public void setGoogleAdvertisingId(String value) {
        setValue(Config.GoogleAdvertisingId, value);
    }

    public String getForceADType() {
        return getString(Config.forceADType);
    }

    public void setForceAdmobMediationSource(String value) {
        setValue(Config.FORCE_ADMOB_MEDIATION_SOURCE, value);
    }

    public String getForceAdmobMediationSource() {
        return getString(Config.FORCE_ADMOB_MEDIATION_SOURCE);
    }

    public void setForceBannerMediationSource(String value) {
        setValue(Config.FORCE_BANNER_MEDIATION_SOURCE, value);
    }

    public String getForceBannerMediationSource() {
        return getString(Config.FORCE_BANNER_MEDIATION_SOURCE);
    }

    public void setDebugLiveFps(boolean value) {
        setValue(Config.DebugLiveFps, value);
    }

    public void setPassConsultationLimitation(boolean value) {
        setValue(Config.passConsultationLimitation, value);
    }

    public void setForceSendConsultationCountlyEvent(boolean value) {
        setValue(Config.FORCE_SEND_CONSULTATION_COUNTLY_EVENT, value);
    }

    public int getCameraOrientation() {
        return getInt(Config.CameraOrientation);
    }

    public void setCameraOrientation(int orientation) {
        // Anything other than the four right angles is stored as -1, which is also the entry's
        // default: 45 becomes "-1", while 90 stays "90".
        if (orientation != 0 &&
            orientation != 90 &&
            orientation != 180 &&
            orientation != 270) {
            orientation = -1; // default
        }
        setValue(Config.CameraOrientation, String.valueOf(orientation));
    }

    public int getCameraMirror() {
        return getInt(Config.CameraMirror);
    }

    public void setCameraMirror(int mirror) {
        // Stored exactly as given; unlike orientation, there is no range check.
        setValue(Config.CameraMirror, String.valueOf(mirror));
    }

    public void setEnableMemoryWatcher(boolean value) {
        setValue(Config.enableMemoryWatcher, value);
    }

    public boolean isEnableMemoryWatcher() {
        return getBoolean(Config.enableMemoryWatcher);
    }

    public void setEnableRetrieveSkincare(boolean value) {
        setValue(Config.enableRetrieveSkincare, value);
    }

    public boolean isEnableRetrieveSkincare() {
        return getBoolean(Config.enableRetrieveSkincare);
    }

    public void setEnableSkinCareScoreInputDialog(boolean value) {
        setValue(Config.ENABLE_SKIN_CARE_SCORE_INPUT_DIALOG, value);
    }

    public boolean isEnableSkinCareScoreInputDialog() {
        return getBoolean(Config.ENABLE_SKIN_CARE_SCORE_INPUT_DIALOG);
    }

    public void setEnableForceOpeningTutorial(boolean value) {
        setValue(Config.enableForceOpeningTutorial, value);
    }

    public boolean isEnableForceOpeningTutorial() {
        return getBoolean(Config.enableForceOpeningTutorial);
    }

    public void setShowSkuDownloadToast(boolean value) {
        setValue(Config.showSkuDownloadToast, value);
    }

    public boolean isShowSkuDownloadToast() {
        return getBoolean(Config.showSkuDownloadToast);
    }

    public void setShowSkuDebugInfo(boolean value) {
        setValue(Config.showSkuDebugInfo, value);
    }

    public boolean isShowSkuDebugInfo() {
        return getBoolean(Config.showSkuDebugInfo);
    }

    /** The live eye-contact panel's colour and size seek bars (LIVE_EYE_CONTACT_INTENSITY). */
    public boolean isSeekBarTestEnabled() {
        return getBoolean(Config.LIVE_EYE_CONTACT_INTENSITY);
    }

    public int getCameraPreviewWidth() {
        return getInt(Config.CAMERA_PREVIEW_WIDTH);
    }

    public int getCameraPreviewHeight() {
        return getInt(Config.CAMERA_PREVIEW_HEIGHT);
    }

    public void setCameraPreviewSize(int width, int height) {
        // Width and height are separate entries, written one after the other.
        setValue(Config.CAMERA_PREVIEW_WIDTH, Integer.toString(width));
        setValue(Config.CAMERA_PREVIEW_HEIGHT, Integer.toString(height));
    }

    public boolean isEnableGcButton() {
        return getBoolean(Config.ENABLE_GC_BUTTON);
    }

    public void setEnableGcButton(boolean enable) {
        setValue(Config.ENABLE_GC_BUTTON, enable);
    }

    public boolean isVideoConsultationFreeMode() {
        return getBoolean(Config.VIDEO_CONSULTATION_IS_FREE_MODE);
    }

    public void setVideoConsultationFreeMode(boolean enable) {
        setValue(Config.VIDEO_CONSULTATION_IS_FREE_MODE, enable);
    }

    public boolean isEnableVideoConsultFrameDumper() {
        return getBoolean(Config.ENABLE_VIDEO_CONSULT_FRAME_DUMPER);
    }
    public boolean isEnableVideoConsultFrameDumperDecode() {
        return getBoolean(Config.ENABLE_VIDEO_CONSULT_FRAME_DUMPER_DECODE);
    }

    public void setEnableVideoConsultFrameDumper(boolean enable) {
        setValue(Config.ENABLE_VIDEO_CONSULT_FRAME_DUMPER, enable);
    }

    public void setEnableVideoConsultFrameDumperDecode(boolean enable) {
        setValue(Config.ENABLE_VIDEO_CONSULT_FRAME_DUMPER_DECODE, enable);
    }

    public boolean isEnableAdaptiveCameraFpsByQvi() {
        return getBoolean(Config.ENABLE_ADAPTIVE_CAMERA_FPS_BY_QVI);
    }

    public void setEnableAdaptiveCameraFpsByQvi(boolean enable) {
        setValue(Config.ENABLE_ADAPTIVE_CAMERA_FPS_BY_QVI, enable);
    }

    public boolean isEnableIapFakeSubscribe() {
        return getBoolean(Config.ENABLE_IAP_FAKE_SUBSCRIBE);
    }

    public boolean isEnableIapTestMode() {
        return getBoolean(Config.ENABLE_IAP_TEST_MODE);
    }

    public boolean isWebContentDebug() {
        return getBoolean(Config.WEB_CONTENT_DEBUG);
    }

    public void setWebContentDebug(boolean value) {
        setValue(Config.WEB_CONTENT_DEBUG, value);
    }

    public boolean isMakeupCamSaveOriginalPhoto() {
        return getBoolean(Config.MAKEUP_CAM_SAVE_ORIGINAL_PHOTO);
    }

    public void setMakeupCamSaveOriginalPhoto(boolean value) {
        setValue(Config.MAKEUP_CAM_SAVE_ORIGINAL_PHOTO, value);
    }

    public boolean isAcneSaveOriginalPhoto() {
        return getBoolean(Config.ACNE_SAVE_ORIGINAL_PHOTO);
    }

    public void setAcneSaveOriginalPhoto(boolean value) {
        setValue(Config.ACNE_SAVE_ORIGINAL_PHOTO, value);
    }

    public boolean isVideoConsultProvideHd() {
        return getBoolean(Config.VIDEO_CONSULT_PROVIDE_HD);
    }

    public void setVideoConsultProvideHd(boolean value) {
        setValue(Config.VIDEO_CONSULT_PROVIDE_HD, value);
    }

    public boolean isVideoConsultRequestHd() {
        return getBoolean(Config.VIDEO_CONSULT_REQUEST_HD);
    }

    public void setVideoConsultRequestHd(boolean value) {
        setValue(Config.VIDEO_CONSULT_REQUEST_HD, value);
    }

    public boolean isVideoConsultForceCbr() {
        return getBoolean(Config.VIDEO_CONSULT_FORCE_CBR);
    }

    public void setVideoConsultForceCbr(boolean value) {
        setValue(Config.VIDEO_CONSULT_FORCE_CBR, value);
    }

    public boolean isForceGpuBenchmark() {
        return getBoolean(Config.FORCE_GPU_BENCHMARK);
    }

    public void setForceGpuBenchmark(boolean value) {
        setValue(Config.FORCE_GPU_BENCHMARK, value);
    }

    public String getStoreDownloadCategory() {
        // Same result as getString would give; the default is NATURAL_LOOKS in text form.
        return getValue(Config.STORE_DOWNLOAD_CATEGORY, Config.STORE_DOWNLOAD_CATEGORY.defaultValue);
    }

    public void setStoreDownloadCategory(String category) {
        try {
            // valueOf serves only as a check: it throws IllegalArgumentException for an unknown
            // name and NullPointerException for null. Both are caught, so a bad value is logged
            // and the stored category stays as it was, e.g. "FOO" only logs a warning.
            CategoryType.valueOf(category);
            setValue(Config.STORE_DOWNLOAD_CATEGORY, category);
        } catch (Throwable e) {
            Log.w(TAG, "no such category: " + category);
        }
    }

    public CameraConfig getCameraConfig() {
        // Gson returns null for the empty default, so callers get null until setCameraConfig has
        // run, and again after resetCameraConfig.
        return JsonUtils.GSON.fromJson(getString(Config.CAMERA_CONFIG), CameraConfig.class);
    }

    public void setCameraConfig(boolean isFront, int orientation) {
        if (orientation != 0 &&
            orientation != 90 &&
            orientation != 180 &&
            orientation != 270) {
            // Unlike setCameraOrientation, an invalid angle falls back to 0 here, not -1.
            orientation = 0; // default
        }
        CameraConfig cfg = new CameraConfig(isFront, orientation);
        // Stored as JSON of the two fields, so a front camera at 90 becomes
        // {"isFront":true,"orientation":90}.
        setValue(Config.CAMERA_CONFIG, JsonUtils.GSON.toJson(cfg));
    }

    public void resetCameraConfig() {
        setValue(Config.CAMERA_CONFIG, "");
        // The only method in this class that saves and reloads straight away, so the cleared value
        // reaches the file immediately.
        save();
        reload();
    }

    public DBIntegrity getTestDbIntegrity() {
        try {
            // valueOf needs the exact constant name; a bad or null string falls back to NOP.
            // fromString is the looser parser.
            return DBIntegrity.valueOf(getString(Config.TEST_DB_INTEGRITY));
        } catch (Throwable e) {
            return DBIntegrity.NOP;
        }
    }

    public void setTestDbIntegrity(DBIntegrity testDbIntegrity) {
        // Stores name(), not displayName, so getTestDbIntegrity's valueOf can read it back.
        setValue(Config.TEST_DB_INTEGRITY, testDbIntegrity.name());
    }

    public boolean isFilterLayoutByConsole() {
        return getBoolean(Config.FILTER_LAYOUT_BY_CONSOLE);
    }

    public void setFilterLayoutByConsole(boolean value) {
        setValue(Config.FILTER_LAYOUT_BY_CONSOLE, value);
    }

    public int getCameraLibrary() {
        // The stored number is a PfCameraFactory.CameraLibrary ordinal; the default is CAMERA_1's
        // ordinal.
        return getInt(Config.CAMERA_LIBRARY);
    }

    public void setCameraLibrary(int value) {
        setValue(Config.CAMERA_LIBRARY, Integer.toString(value));
    }

    public boolean isPrintNetworkRequest() {
        return getBoolean(Config.PRINT_NETWORK_REQUEST);
    }

    public void setPrintNetworkRequest(boolean value) {
        setValue(Config.PRINT_NETWORK_REQUEST, value);
    }

    public void setSkuDebugInfoVisible(boolean value) {
        // Alias over the showSkuDebugInfo entry; both method pairs read and write the same value.
        setShowSkuDebugInfo(value);
    }

    public boolean isSkuDebugInfoVisible() {
        return isShowSkuDebugInfo();
    }

    /**
     * Each constant holds only its default as text, and the getters above do the parsing, so a new
     * entry needs a default that fits how it is read, e.g. a numeric string for anything read
     * through getInt.
     */
    enum Config {
        IsUseTestServer(Boolean.toString(false)),
        Country(""),
        FORCE_IP_COUNTRY(""),
        SkuBypassDateCheck(Boolean.toString(false)),
        testUpgradeFailed(Boolean.toString(false)),
        forceADType("Auto"),
        FORCE_ADMOB_MEDIATION_SOURCE("Auto"),
        FORCE_BANNER_MEDIATION_SOURCE("Auto"),
        GoogleAdvertisingId(""),
        DebugLiveFps(Boolean.toString(false)),
        CameraOrientation(Integer.toString(-1)),
        CameraMirror(Integer.toString(0)),
        passConsultationLimitation(Boolean.toString(false)),
        enableMemoryWatcher(Boolean.toString(false)),
        BannerAdUnitItemId(""),
        FORCE_SEND_CONSULTATION_COUNTLY_EVENT(Boolean.toString(false)),
        enableRetrieveSkincare(Boolean.toString(false)),
        ENABLE_SKIN_CARE_SCORE_INPUT_DIALOG(Boolean.toString(false)),
        enableForceOpeningTutorial(Boolean.toString(false)),
        showSkuDownloadToast(Boolean.toString(false)),
        showSkuDebugInfo(Boolean.toString(false)),
        CAMERA_PREVIEW_WIDTH(Integer.toString(0)),
        CAMERA_PREVIEW_HEIGHT(Integer.toString(0)),
        ENABLE_GC_BUTTON(Boolean.toString(false)),
        FORCE_ENABLE_VIDEO_CONSULTATION_BUTTON(Boolean.toString(true)),
        VIDEO_CONSULTATION_IS_FREE_MODE(Boolean.toString(false)),
        ENABLE_VIDEO_CONSULT_FRAME_DUMPER(Boolean.toString(false)),
        ENABLE_VIDEO_CONSULT_FRAME_DUMPER_DECODE(Boolean.toString(false)),
        ENABLE_ADAPTIVE_CAMERA_FPS_BY_QVI(Boolean.toString(false)),
        ENABLE_IAP_FAKE_PRO(Boolean.toString(false)),
        ENABLE_IAP_FAKE_SUBSCRIBE(Boolean.toString(false)),
        ENABLE_IAP_TEST_MODE(Boolean.toString(false)),
        WEB_CONTENT_DEBUG(Boolean.toString(false)),
        DISABLE_I2W_AD(Boolean.toString(false)),
        I2W_TEST_MODE(Boolean.toString(false)),
        MAKEUP_CAM_SAVE_ORIGINAL_PHOTO(Boolean.toString(false)),
        ACNE_SAVE_ORIGINAL_PHOTO(Boolean.toString(false)),
        VIDEO_CONSULT_PROVIDE_HD(Boolean.toString(true)),
        VIDEO_CONSULT_REQUEST_HD(Boolean.toString(false)),
        CAMERA_CONFIG(""),
        VIDEO_CONSULT_FORCE_CBR(Boolean.toString(false)),
        DEVICE_STATUS_CHANGING_DIALOG_IDLE_TIME(Integer.toString(60)),
        DEVICE_STATUS_CHECKING_INTERVAL(Integer.toString(60)),
        HIGHLIGHT_CONTOUR(Boolean.toString(false)),
        STORE_DOWNLOAD_CATEGORY(CategoryType.NATURAL_LOOKS.toString()),
        TEST_DB_INTEGRITY(DBIntegrity.NOP.name()),
        FILTER_LAYOUT_BY_CONSOLE(Boolean.toString(false)),
        FORCE_GPU_BENCHMARK(Boolean.toString(false)),
        CAMERA_LIBRARY(Integer.toString(PfCameraFactory.CameraLibrary.CAMERA_1.ordinal())),
        PRINT_NETWORK_REQUEST(Boolean.toString(false)),
        LIVE_EYE_CONTACT_INTENSITY(Boolean.toString(false)),
        ;

        final String defaultValue;

        Config(String defaultValue) {
            this.defaultValue = defaultValue;
        }
    }

    public enum DBIntegrity {
        /**
         * NOP is the fallback that both getTestDbIntegrity and fromString return.
         */
        NOP("—"),
        BUILT_IN("Built-in"),
        LIVE("Live"),
        ;
        public final String displayName;

        DBIntegrity(String displayName) {
            this.displayName = displayName;
        }

        public static DBIntegrity fromString(String s) {
            for (DBIntegrity e : DBIntegrity.values()) {
                // Matches either the constant name or the display name, ignoring case: "live"
                // gives LIVE and "Built-in" gives BUILT_IN. Null or any other text gives NOP,
                // because equalsIgnoreCase(null) is false.
                if (e.name().equalsIgnoreCase(s) || e.displayName.equalsIgnoreCase(s)) {
                    return e;
                }
            }
            return NOP;
        }
    }

    /**
     * Immutable pair that Gson serializes for the CAMERA_CONFIG entry; its field names become the
     * JSON keys.
     */
    @TypeMarker
    public static final class CameraConfig {
        public final boolean isFront;
        public final int orientation;

        public CameraConfig(boolean isFront, int orientation) {
            this.isFront = isFront;
            this.orientation = orientation;
        }

        public LiveMakeupCtrl.CameraParams toLiveMakeupParams() {
            // Passes both fields unchanged into the live-makeup camera parameters.
            return new LiveMakeupCtrl.CameraParams(isFront, orientation);
        }
    }

    /**
     * Holder idiom: the JVM builds INSTANCE once, on the first getInstance call, under
     * class-initialization locking.
     */
    private static class InstanceHolder {
        private static final TestConfigHelper INSTANCE = new TestConfigHelper();
    }
}
