/*
 * Builds YMK_Tryout events on top of the parameters YMKApplyBaseEvent prepares. It adds the shared
 * currentSource and a page, and through the public constructor also favorite-use, barcode and
 * quick-launch details. The package-private constructor adds the source unless it is BARCODE_SCAN,
 * then lets the Page constant write its page key and possibly the source once more. setFlags
 * stores two static flags that each later public-constructor event reads through resetFavoriteUse.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pf.ymk.model.YMKFeatures;

import java.util.Map;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.ExclusiveModeUnit;

public class YMKTryoutEvent extends YMKApplyBaseEvent {

    public enum Page {
        /**
         * After the page key, the source param is written only for AI_TRANSFER and
         * SHADE_FINDER_CAM.
         */
        LIVE_CAM("livecam") {
            @Override
            void putPage(@NonNull Map<String, String> params) {
                super.putPage(params);
                if ((currentSource == Source.AI_TRANSFER) || (currentSource == Source.SHADE_FINDER_CAM)) {
                    YMKApplyBaseEvent.currentSource.addSourceParam(params);
                }
            }
        },
        /**
         * After the page key, the source param is written for every source except BARCODE_SCAN.
         */
        FEATURE_ROOM("featureroom"){
            @Override
            void putPage(@NonNull Map<String, String> params) {
                super.putPage(params);
                if (currentSource != Source.BARCODE_SCAN) {
                    YMKApplyBaseEvent.currentSource.addSourceParam(params);
                }
            }
        },
        HAIR_CAM("haircam"),
        /**
         * Writes no page key at all, not even an empty one.
         */
        NONE("") {
            @Override
            void putPage(@NonNull Map<String, String> params) {
            }
        };


        private final String name;
        Page(@NonNull String name) {
            this.name = name;
        }
        void putPage(@NonNull Map<String, String> params) {
            params.put("page", name);
        }
    }

    public YMKTryoutEvent(@NonNull YMKFeatures.EventFeature eventFeature,
                          @NonNull Page page) {
        this("YMK_Tryout", eventFeature, page);
        putFavoriteUse();
        params.put("is_user_selected", resetFavoriteUse());
        if (!TextUtils.isEmpty(ExclusiveModeUnit.getBarcode())) {
            params.put("barcode_id", ExclusiveModeUnit.getBarcode());
        }
        // Under quick launch, any source other than the three listed is replaced with CM_GENERIC.
        // This assigns the shared static, so later events keep CM_GENERIC until something else
        // changes currentSource.
        if (QuickLaunchPreferenceHelper.QuickLaunchState.isEnabled()) {
            switch (currentSource) {
                case AI_TRANSFER:
                case BARCODE_SCAN:
                case SHADE_FINDER_CAM:
                    break;
                default:
                    currentSource = Source.CM_GENERIC;
            }
            currentSource.addSourceParam(params);
        }
    }

    @NonNull
    private static String resetFavoriteUse() {
        // Reads the flags without changing them: the result is "kiss" only when quick launch is on
        // and kissEnabled is set, otherwise yesNo(defaultSelected).
        if (QuickLaunchPreferenceHelper.QuickLaunchState.isEnabled()) {
            return (kissEnabled) ?
                    "kiss" :
                    yesNo(defaultSelected) ;
        }
        return yesNo(defaultSelected);
    }

    @Override
    void putVersion() {
        // Every YMK_Tryout event reports version "19"; ensureParams is called before params is
        // written to.
        ensureParams();
        params.put("ver", "19");
    }

    YMKTryoutEvent(@NonNull String eventName,
                   @NonNull YMKFeatures.EventFeature eventFeature,
                   @NonNull Page page) {
        super(eventName, eventFeature);
        if (currentSource != Source.BARCODE_SCAN) {
            currentSource.addSourceParam(params);
        }
        page.putPage(params);
    }

    public static void setFlags(boolean defaultSelected, boolean kissEnabled) {
        YMKTryoutEvent.defaultSelected = defaultSelected;
        YMKTryoutEvent.kissEnabled = kissEnabled;
    }

    public static void applyFeature(@NonNull YMKFeatures.EventFeature eventFeature,
                                    @NonNull MakeupState.MakeupItem changedMakeup,
                                    @NonNull YMKTryoutEvent baseEvent) {
        // The feature is set on baseEvent only for the duration of the parent applyFeature call
        // and is cleared to null afterwards.
        baseEvent.setFeature(eventFeature);
        YMKApplyBaseEvent.applyFeature(eventFeature, changedMakeup, baseEvent);
        baseEvent.setFeature(null);
    }

    private static boolean defaultSelected;
    private static boolean kissEnabled;
}
