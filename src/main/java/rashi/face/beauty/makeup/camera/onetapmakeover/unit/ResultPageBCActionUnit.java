/*
 * Fills article cards on a makeup result page or the launcher with posts fetched through
 * MakeupApi, and logs their impressions and clicks. The result-page constructor derives a target
 * action code and up to five feature-room action names from the makeup state and persists them;
 * the launcher constructor takes them as arguments. initCards builds the cards, and each card's
 * query result passes through selectUnseenItems, which picks up to three articles using a stored
 * offset and a per-type show history. CardBinder fills the views and forwards events to a
 * source-specific CardEventLogger, while onScroll, refreshCards and resetCards drive later
 * visibility logging.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.activity.MainActivity;
import com.torletro.beautycircle.controller.clflurry.RegisterEvent;
import com.torletro.beautycircle.utility.AccountManager;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.renvivel.model.Model;
import com.renvivel.utility.CacheStorage;
import com.renvivel.utility.DeepLinkParser;
import com.pf.common.PfCommon;
import com.pf.common.base.Preconditions2;
import com.pf.common.debug.NotAnError;
import com.pf.common.utility.ClickThrottler;
import com.pf.common.utility.Log;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.PreferencesWrapper;
import com.pf.common.utility.PromisedTask;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityLifecycleHost;
import rashi.face.beauty.makeup.camera.onetapmakeover.DisposableRegistry;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKDailyHoroscopeEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKResultPageEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelaccess.KernelAccess;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GetResultPagesResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.SkuTemplateUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.ActionTable;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi;

import w.PfImageView;
import w.ScrollView;

/**
 * Instances are built by one of two constructors, one per Source. The chosen source fixes which
 * event logger is used and whether a show history is kept on disk. It also decides whether
 * card-shown events fire as soon as data arrives or only after a scroll check.
 */
public final class ResultPageBCActionUnit {

    /**
     * Maps a page id (the style name on the result page) to a fixed target action code.
     * resolveTargetAction checks this map before any SKU-based lookup, so a matching page id
     * always wins. Several keys map to the same code.
     */
    private static final ImmutableMap<String, String> brandByThumbnail =
            new ImmutableMap.Builder<String, String>()
                    .put("151209_AmyAdams_thumb", "CL_Amy_Adams")
                    .put("160401_Mothers_day_01", "CL_Beyonce")
                    .put("160401_Mothers_day_01_usa", "CL_Beyonce")
                    .put("20151204_InStyle_Emma_Roberts", "CL_Emma_Roberts")
                    .put("160401_Mothers_day_02", "CL_Gwyneth_Paltrow")
                    .put("160401_Mothers_day_02_usa", "CL_Gwyneth_Paltrow")
                    .put("160401_Mothers_day_04", "CL_Jessica_Alba")
                    .put("160401_Mothers_day_04_usa", "CL_Jessica_Alba")
                    .put("160401_Mothers_day_03", "CL_Jennifer_Lopez")
                    .put("160401_Mothers_day_03_usa", "CL_Jennifer_Lopez")
                    .put("160323_Karrueche_Tran", "CL_Karrueche")
                    .put("160503_metgala_01", "CL_Kristen_Stewart")
                    .put("160503_metgala_us_01", "CL_Kristen_Stewart")
                    .put("160503_metgala_02", "CL_Kylie_Jenner")
                    .put("160503_metgala_us_02", "CL_Kylie_Jenner")
                    .put("160229_mod_01", "CL_Olivia_Holt")
                    .put("Rocky_Barnes_thumb_01", "CL_Rocky_Barnes")
                    .put("20151223_Serayah_McNeill", "CL_Serayah")
                    .put("160503_metgala_03", "CL_Taylor_Swift")
                    .put("160503_metgala_us_03", "CL_Taylor_Swift")
                    .put("zd_151021_01", "CL_Zendaya")
                    .build();

    /**
     * Action name sent for each beauty mode in the feature-room query. Its key set is also the
     * full candidate list in BeautyModeFilter.selectModesWithAction, so a mode missing here never
     * becomes a feature-room action, even if it is in one of the filter's sets. The EYE_LASHES
     * value is never used, because actionNameFor takes that name from eyelashActionNames instead.
     */
    private static final ImmutableMap<BeautyMode, String> beautyModeActionNames = new ImmutableMap
            .Builder<BeautyMode, String>()
            .put(BeautyMode.LIP_STICK, "Lipstick")
            .put(BeautyMode.SKIN_TONER, "Foundation")
            .put(BeautyMode.EYE_BROW, "Eyebrows")
            .put(BeautyMode.EYE_LASHES, "Eye_lashes")
            .put(BeautyMode.EYE_LINES, "Eye_Liner")
            .put(BeautyMode.FACE_RESHAPER, "Face_Reshape")
            .put(BeautyMode.BLUSH, "Blush")
            .put(BeautyMode.TEETH_WHITENER, "Teeth_Whitener")
            .put(BeautyMode.FACE_CONTOUR, "Face_Contour")
            .put(BeautyMode.CONTOUR_NOSE, "Nose_Enhance")
            .put(BeautyMode.SHINE_REMOVAL, "Shine_Removal")
            .put(BeautyMode.EYE_SHADOW, "Eye_Shadow")
            .put(BeautyMode.WIG, "Wig")
            .put(BeautyMode.EYE_ENLARGER, "Eye_Enlarger")
            .put(BeautyMode.HAIR_DYE, "Hair_Color")
            .put(BeautyMode.EYE_WEAR, "Eye_Wear")
            .put(BeautyMode.BLEMISH_REMOVAL, "Blemish_Removal")
            .put(BeautyMode.EYE_BAG_REMOVAL, "Eye_bag_Removal")
            .put(BeautyMode.SKIN_SMOOTHER, "Skin_Smoother")
            .build();

    /**
     * Refines the EYE_LASHES action by the subtype of the applied eyelash pattern; MASCARA and
     * NONE give the same name as the generic table.
     */
    private static final ImmutableMap<ItemSubType, String> eyelashActionNames = ImmutableMap.of(
            ItemSubType.EYELASHES, "Fake_Eyelash",
            ItemSubType.MASCARA, "Eye_lashes",
            ItemSubType.NONE, "Eye_lashes"
    );

    /**
     * Maps a lipstick SKU guid to a colour group. That group's code becomes the target action when
     * neither the page id nor any SKU brand action matched. A guid absent here gives
     * LipColorAction.NONE, whose code is empty.
     */
    private static final ImmutableMap<String, LipColorAction> lipColorByPalette =
            new ImmutableMap.Builder<String, LipColorAction>()
                    .put("EA_20151109_LS_01_01", LipColorAction.BROWN)
                    .put("EA_20151109_LS_01_02", LipColorAction.PINK)
                    .put("EA_20151109_LS_01_05", LipColorAction.NUDE)
                    .put("EA_20151109_LS_01_03", LipColorAction.RED)
                    .put("EA_20151109_LS_01_04", LipColorAction.ORANGE)
                    .put("EA_20151109_LS_01_06", LipColorAction.NUDE)
                    .put("EA_20151109_LS_01_07", LipColorAction.PINK)
                    .put("EA_20151109_LS_02_01", LipColorAction.RED)
                    .put("EA_20151109_LS_02_02", LipColorAction.ORANGE)
                    .put("EA_20151109_LS_02_03", LipColorAction.NUDE)
                    .put("EA_20151109_LS_02_04", LipColorAction.RED)
                    .put("EA_20151109_LS_02_05", LipColorAction.PINK)
                    .put("EA_20151109_LS_02_06", LipColorAction.RED)
                    .put("EA_20151109_LS_02_07", LipColorAction.BROWN)
                    .put("EA_20151224_LS_01_01", LipColorAction.RED)
                    .put("EA_8CR2_20151109_LS_01_01", LipColorAction.RED)
                    .put("EA_8CR2_20151109_LS_01_02", LipColorAction.PINK)
                    .put("EA_8CR2_20151109_LS_01_07", LipColorAction.NUDE)
                    .put("EA_8CR2_20151109_LS_01_03", LipColorAction.BROWN)
                    .put("EA_8CR2_20151109_LS_01_04", LipColorAction.RED)
                    .put("EA_8CR2_20151109_LS_01_05", LipColorAction.RED)
                    .put("EA_8CR2_20151109_LS_01_06", LipColorAction.PINK)
                    .put("EA_8CR2_20151109_LS_01_08", LipColorAction.PURPLE)
                    .put("EA_8CR2_20151109_LS_01_09", LipColorAction.NUDE)
                    .put("LAG_20160326_LS_01_01", LipColorAction.RED)
                    .put("LAG_20160326_LS_01_02", LipColorAction.RED)
                    .put("LAG_20160326_LS_01_03", LipColorAction.ORANGE)
                    .put("LAG_20160326_LS_01_04", LipColorAction.ORANGE)
                    .put("LAG_20160326_LS_01_05", LipColorAction.NUDE)
                    .put("LAG_20160326_LS_02_01", LipColorAction.ORANGE)
                    .put("LAG_20160326_LS_02_02", LipColorAction.RED)
                    .put("LAG_20160326_LS_02_03", LipColorAction.NUDE)
                    .put("lipstick_palette_02_01", LipColorAction.PINK)
                    .put("lipstick_palette_02_02", LipColorAction.NUDE)
                    .put("lipstick_palette_02_03", LipColorAction.PURPLE)
                    .put("lipstick_palette_02_04", LipColorAction.PURPLE)
                    .put("lipstick_palette_01_01", LipColorAction.PINK)
                    .put("lipstick_palette_01_02", LipColorAction.PINK)
                    .put("lipstick_palette_01_23_150903", LipColorAction.PINK)
                    .put("lipstick_palette_01_03", LipColorAction.RED)
                    .put("lipstick_palette_01_04", LipColorAction.RED)
                    .put("lipstick_palette_01_05", LipColorAction.RED)
                    .put("lipstick_palette_01_06", LipColorAction.PINK)
                    .put("lipstick_palette_01_07", LipColorAction.NUDE)
                    .put("lipstick_palette_01_08", LipColorAction.RED)
                    .put("lipstick_palette_01_09", LipColorAction.PINK)
                    .put("lipstick_palette_01_10", LipColorAction.PINK)
                    .put("lipstick_palette_01_19", LipColorAction.PINK)
                    .put("lipstick_palette_01_39", LipColorAction.PURPLE)
                    .put("lipstick_palette_01_11", LipColorAction.PURPLE)
                    .put("lipstick_palette_01_25", LipColorAction.PURPLE)
                    .put("lipstick_palette_01_36", LipColorAction.PURPLE)
                    .put("lipstick_palette_01_12", LipColorAction.PURPLE)
                    .put("lipstick_palette_01_33", LipColorAction.PURPLE)
                    .put("lipstick_palette_01_30", LipColorAction.PURPLE)
                    .put("lipstick_palette_01_35", LipColorAction.PINK)
                    .put("lipstick_palette_01_31", LipColorAction.RED)
                    .put("lipstick_palette_01_13", LipColorAction.RED)
                    .put("lipstick_palette_01_20", LipColorAction.RED)
                    .put("lipstick_palette_01_34", LipColorAction.ORANGE)
                    .put("lipstick_palette_01_38", LipColorAction.ORANGE)
                    .put("lipstick_palette_01_24_150903", LipColorAction.NUDE)
                    .put("lipstick_palette_01_18", LipColorAction.NUDE)
                    .put("lipstick_palette_01_32", LipColorAction.NUDE)
                    .put("lipstick_palette_01_37", LipColorAction.RED)
                    .put("lipstick_palette_01_27", LipColorAction.RED)
                    .put("lipstick_palette_01_40", LipColorAction.RED)
                    .put("lipstick_palette_01_21", LipColorAction.RED)
                    .put("lipstick_palette_01_29", LipColorAction.BROWN)
                    .put("lipstick_palette_01_15", LipColorAction.PURPLE)
                    .put("lipstick_palette_01_26", LipColorAction.PURPLE)
                    .put("lipstick_palette_01_28", LipColorAction.PURPLE)
                    .put("lipstick_palette_01_47", LipColorAction.ORANGE)
                    .build();

    /**
     * Used only to pick which feature-room action to query; pickBrandActionCode and toActionNames
     * use their own randomness.
     */
    private final Random random = new Random();
    /**
     * Holds the end offset of the article window for each ActionType constant name.
     * selectUnseenItems reads it and prefetchImages advances it. The key is the action type alone,
     * without the source.
     */
    private final PreferencesWrapper preferences = new PreferencesWrapper("ResultPageBCActionUnit");
    /**
     * Cards in the order initCards adds them: target, feature room, then trending when requested.
     * A non-empty list marks the unit as already initialised.
     */
    private final List<ActionCard> cards = new LinkedList<>();
    /**
     * Null for the launcher. Every method that reads it (resolveTargetAction, getLipActionCode,
     * buildFeatureRoomActions, actionNameFor) therefore runs only from the result-page
     * constructor.
     */
    private final MakeupState editCenter;
    /**
     * An empty string means no target action, and queryTargetAction then falls back to a
     * feature-room query. The value must not be null, since isEmpty is called on it.
     */
    private final String targetAction;
    /**
     * Consumed by queryFeatureRoomAction, which removes one entry per call. The list must
     * therefore be mutable, and each entry is queried at most once per unit.
     */
    private final List<String> featureRoomActions;
    private final String pageId;
    private final Source source;
    final CardEventLogger eventLogger;

    /**
     * Run by the first card whose data arrives, then cleared.
     */
    private Runnable onReadyCallback;
    /**
     * Stored by initCards so that launcher cards can run onScroll when their data arrives.
     */
    private ScrollView scrollView;
    /**
     * Each card's query subscription is added here so the host can dispose of it.
     */
    private final DisposableRegistry disposables;

    /**
     * The string in each constant is used in history file names and in the error log of
     * CardBinder.
     */
    public enum Source {
        LAUNCHER("launcher"),
        RESULT_PAGE("result_age");

        private final String name;

        Source(String name) {
            this.name = name;
        }
    }

    // for result page
    public ResultPageBCActionUnit(MakeupState state, DisposableRegistry holder) {
        // A null state is replaced by the edit data from KernelAccess.
        editCenter = (state == null ? KernelAccess.getEditData() : state);
        pageId = editCenter.getStyleName();
        // pageId must already be set here, because resolveTargetAction looks it up in
        // brandByThumbnail.
        targetAction = resolveTargetAction();
        featureRoomActions = buildFeatureRoomActions();
        source = Source.RESULT_PAGE;
        // targetAction must already be set here, because the result-page branch of
        // createEventLogger calls hasTargetAction.
        eventLogger = createEventLogger(source);
        disposables = holder;

        // Only this constructor persists the derived values; the launcher constructor takes its
        // values as arguments and persists nothing.
        PreferenceHelper.setBcTargetAction(targetAction);
        PreferenceHelper.setBcFeatureRoomActions(featureRoomActions);
        PreferenceHelper.setBcPageId(pageId);
    }

    // for Launcher
    public ResultPageBCActionUnit(String target, List<String> featureRoom, String pageId, ActivityLifecycleHost host) {
        // Nothing is derived without edit data. target and featureRoom must be non-null, because
        // the query methods call isEmpty on both. featureRoom must also be mutable, because
        // queryFeatureRoomAction removes from it.
        editCenter = null;

        targetAction = target;
        featureRoomActions = featureRoom;
        this.pageId = pageId;
        source = Source.LAUNCHER;
        eventLogger = createEventLogger(source);
        disposables = host;
    }

    /**
     * Read by CardBinder through its owner reference.
     */
    private Source getSource() {
        return source;
    }

    /**
     * Chooses the target action in priority order: a page id found in brandByThumbnail, then a
     * random brand action from the applied SKUs, then the lip colour group code. For example, a
     * page id absent from the map, no SKU with a brand action and an unknown lipstick guid
     * together yield an empty string, meaning no target action.
     */
    private String resolveTargetAction() {
        if (isKnownThumbnail(pageId)) {
            // isKnownThumbnail has already confirmed the key, so this lookup returns a value.
            return Preconditions2.checkNotNull(brandByThumbnail.get(pageId));
        }

        String sku = pickBrandActionCode(editCenter);
        if (!TextUtils.isEmpty(sku)) {
            return sku;
        } else {
            return getLipActionCode();
        }
    }

    /**
     * Collects the brand action of every applied SKU in modes that have a defined feature type and
     * are not excluded. It returns the code of one of them at random, or an empty string when none
     * match. A brand action reached from two modes is added twice, which doubles its odds: with
     * entries A, A, B the chance of A is two in three.
     */
    private static String pickBrandActionCode(MakeupState editData) {
        String code = "";
        List<ActionTable.BrandAction> brandActions = new ArrayList<>();

        for (BeautyMode mode : BeautyMode.values()) {
            if (mode.getFeatureType() != SkuBeautyMode.FeatureType.UNDEFINED
                    && !SkuTemplateUtils.isExcludedMode(mode)) {
                MakeupState.MakeupItem item = editData.getSettingFor(mode);
                // A mode with no setting, or a setting without a SKU guid, cannot map to a brand
                // action.
                if (item == null || item.getSkuGuid() == null) {
                    continue;
                }
                ActionTable.BrandAction brandAction = ActionTable.skuBrandMap.get(item.getSkuGuid());

                if (brandAction != null) {
                    brandActions.add(brandAction);
                }
            }
        }

        if (!brandActions.isEmpty()) {
            // A new Random is used because the method is static and cannot reach the instance
            // field.
            code = brandActions.get(new Random().nextInt(brandActions.size())).mActionCode;
        }
        return code;
    }

    /**
     * Each colour group carries the action code sent as the target; NONE's empty code means no
     * target action.
     */
    private enum LipColorAction {
        NONE(""),
        RED("ARL"),
        PINK("APIL"),
        PURPLE("APUL"),
        BROWN("ABL"),
        NUDE("ANL"),
        ORANGE("AOL"),;

        private final String mActionCode;

        LipColorAction(String actionCode) {
            mActionCode = actionCode;
        }
    }

    /**
     * Returns the code for the applied lipstick's SKU guid. It returns NONE's empty code when no
     * lip colour is set, when the guid is empty, or when the guid is not in lipColorByPalette.
     */
    private String getLipActionCode() {
        if (editCenter.getLipColor() == null ||
                TextUtils.isEmpty(editCenter.getLipColor().getSkuGuid())) {
            return LipColorAction.NONE.mActionCode;
        }
        String sku = editCenter.getLipColor().getSkuGuid();
        // containsKey is checked first, so the checkNotNull after get cannot fail.
        return lipColorByPalette.containsKey(sku) ?
                Preconditions2.checkNotNull(lipColorByPalette.get(sku)).mActionCode :
                LipColorAction.NONE.mActionCode;
    }

    /**
     * Yields at most five feature-room action names, in random order.
     */
    private List<String> buildFeatureRoomActions() {
        return toActionNames(BeautyModeFilter.selectModesWithAction(editCenter));
    }

    /**
     * Groups modes by the kind of setting that marks them as applied: a boolean flag, a float
     * strength, or any setting. A mode counts only if it is in a group and the edit data has the
     * matching kind of setting; a mode in none of the three sets is never eligible.
     */
    private static final class BeautyModeFilter {
        private static final ImmutableSet<BeautyMode> redEyeModes = ImmutableSet.of(
                BeautyMode.BLEMISH_REMOVAL, BeautyMode.RED_EYE_REMOVAL);

        private static final ImmutableSet<BeautyMode> skinModes = ImmutableSet.of(
                BeautyMode.EYE_ENLARGER, BeautyMode.EYE_BAG_REMOVAL, BeautyMode.SHINE_REMOVAL,
                BeautyMode.SKIN_SMOOTHER, BeautyMode.CONTOUR_NOSE, BeautyMode.FACE_RESHAPER,
                BeautyMode.TEETH_WHITENER, BeautyMode.EYE_SPARKLE);

        private static final ImmutableSet<BeautyMode> makeupModes = ImmutableSet.of(
                BeautyMode.EYE_SHADOW, BeautyMode.EYE_BROW, BeautyMode.EYE_CONTACT,
                BeautyMode.DOUBLE_EYELID, BeautyMode.WIG, BeautyMode.EYE_WEAR, BeautyMode.HAIR_BAND,
                BeautyMode.NECKLACE, BeautyMode.EARRINGS, BeautyMode.HAT, BeautyMode.EYE_LINES,
                BeautyMode.EYE_LASHES, BeautyMode.BLUSH, BeautyMode.SKIN_TONER, BeautyMode.LIP_STICK,
                BeautyMode.FACE_CONTOUR, BeautyMode.HAIR_DYE, BeautyMode.FACE_ART,
                BeautyMode.MUSTACHE);

        /**
         * Walks the keys of beautyModeActionNames in their insertion order and keeps the eligible
         * ones. Set members that are not among those keys, such as RED_EYE_REMOVAL or EYE_SPARKLE,
         * never appear in the result.
         */
        private static List<BeautyMode> selectModesWithAction(MakeupState editData) {
            Iterable<BeautyMode> allModes = beautyModeActionNames.keySet();
            List<BeautyMode> modesWithAction = new ArrayList<>();

            for (BeautyMode mode : allModes) {
                if (isModeEligible(editData, mode)) {
                    modesWithAction.add(mode);
                }
            }

            return modesWithAction;
        }

        private static boolean isModeEligible(MakeupState editData, BeautyMode mode) {
            return (redEyeModes.contains(mode) && editData.hasBooleanSetting(mode)) ||
                    (skinModes.contains(mode) && editData.hasFloatSetting(mode)) ||
                    (makeupModes.contains(mode) && editData.hasSetting(mode));
        }
    }

    /**
     * Shuffles the given list in place, then maps at most its first five modes to action names.
     * With eight eligible modes the result holds five names from a random subset; with three it
     * holds all three in random order.
     */
    private List<String> toActionNames(List<BeautyMode> beautyModes) {
        Collections.shuffle(beautyModes);

        List<String> actionNames = new ArrayList<>();
        for (int i = 0, ii = Math.min(beautyModes.size(), 5); i < ii; i++) {
            actionNames.add(actionNameFor(beautyModes.get(i)));
        }
        return actionNames;
    }

    /**
     * The name string is the prefix of history file names; for GENERAL_ACTION_TRENDING it is also
     * the action parameter sent by queryTrendingAction. The constant name itself, through
     * toString, keys the window offset in preferences.
     */
    enum ActionType {
        TARGET_ACTION("TargetAction"),
        FEATURE_ROOM_ACTION("FeatureRoomAction"),
        GENERAL_ACTION_TRENDING("TD");

        private final String name;

        ActionType(String name) {
            this.name = name;
        }

        /**
         * Returns null for the launcher, which makes ActionHistory a no-op there. For
         * TARGET_ACTION on the result page the file name is TargetAction-result_age.history.
         */
        private String historyFileName(Source source) {
            if (Source.LAUNCHER == source) {
                return null;
            }

            return this.name + "-" + source.name + ".history";
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Picks up to three articles from the first result list and rewrites item.items to hold only
     * them. Articles already shown twice or more under this type are removed first; the stored
     * offset then marks the end of a window three wide. With 10 remaining articles and offset 6
     * the window is articles 3 to 5. With offset 12 the offset is clamped to 3, giving 0 to 2.
     * With 2 articles and offset 3 the window becomes 0 to 1.
     */
    private GetResultPagesResponse.ResultListItem selectUnseenItems(
            GetResultPagesResponse response, ActionType actionType) {
        // The hasItems filter ran upstream, so the first result list exists and holds articles.
        GetResultPagesResponse.ResultListItem item = response.getResultList().get(0);
        List<GetResultPagesResponse.ArticleItem> articles = item.items;
        ActionHistory history = new ActionHistory(actionType.historyFileName(source));
        // Removes in place, so item.items shrinks before the window is taken.
        history.removeOverShown(articles);
        int offset = preferences.getInt(actionType.toString(), 3);

        // The prefetch gets a copy because item.items is replaced below. It reads the same offset
        // key, so the images it caches are the ones the next call's window is expected to show.
        // For example, offset 3 prefetches 3 to 5 and stores 6, and the next window ending at 6 is
        // again 3 to 5.
        prefetchImages(new ArrayList<>(item.items), actionType.toString());
        if (offset > articles.size()) {
            offset = Math.min(3, articles.size());
        }
        // Copying detaches the window from the filtered list, which subList would otherwise only
        // view.
        item.items = new ArrayList<>(articles.subList(Math.max(0, offset - 3), offset));

        // Each shown article's count rises by one and is written back at once. This runs on the
        // main thread, because the map step follows observeOn.
        history.recordShown(item.items);
        history.save();

        return item;
    }

    /**
     * Downloads up to three article images starting at the stored offset and, once three have been
     * cached, stores start + 3 as the new offset. When offset + 3 exceeds the list size the window
     * restarts at 0; for example, offset 9 with 10 articles gives start 0 and images 0 to 2. A
     * window of fewer than three images never reaches a count of three, so the offset is left
     * unchanged.
     */
    private void prefetchImages(final List<GetResultPagesResponse.ArticleItem> articles,
                                final String key) {
        int offset = preferences.getInt(key, 3);

        if (offset + 3 > articles.size()) {
            offset = 0;
        }

        final int start = offset;

        new PromisedTask<Void, Void, Void>() {
            private RequestListener<File> imageListener =
                    new RequestListener<File>() {
                        // Counts successful loads for this prefetch only; failed loads are not
                        // counted.
                        int loadedCount;

                        @Override
                        public boolean onLoadFailed(
                                GlideException exception, Object model,
                                Target<File> target, boolean isFirstResource) {
                            // Returning false lets Glide continue its normal failure handling.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(
                                File resource, Object model,
                                Target<File> target, DataSource dataSource,
                                boolean isFirstResource) {
                            loadedCount++;

                            // advance the stored offset once all three images are cached
                            if (loadedCount == 3) {
                                preferences.putIntAndCommit(key, start + 3);
                            }

                            // Returning false lets the target receive the resource as usual.
                            return false;
                        }
                    };

            @Override
            protected Void run(Void parameter) throws TaskError {
                // The window is cut at the list size when fewer than three articles exist.
                for (GetResultPagesResponse.ArticleItem article : articles.subList(start, Math.min(start + 3, articles.size()))) {
                    // Each request downloads the image file only, and the shared listener sees its
                    // result.
                    Glide.with(PfCommon.getContext()).download(article.url).listener(imageListener).submit();
                }

                return null;
            }
        }.execute(null);
    }

    /**
     * Accepts a response only if its first result list exists and holds at least one article. The
     * query chains use this as a filter, so a rejected response completes the Maybe empty and the
     * card is never bound.
     */
    private boolean hasItems(GetResultPagesResponse response) {
        if (response == null) {
            return false;
        }

        List<GetResultPagesResponse.ResultListItem> items = response.getResultList();
        if (items == null || items.isEmpty()) {
            return false;
        }

        final GetResultPagesResponse.ResultListItem item = items.get(0);
        return item != null && item.items != null && !item.items.isEmpty();
    }

    /**
     * False only when resolution produced the empty code.
     */
    private boolean hasTargetAction() {
        return !targetAction.isEmpty();
    }

    /**
     * Queries result pages for the target action and maps the response through selectUnseenItems
     * on the main thread. With no target action it returns the feature-room query instead, which
     * consumes one feature-room action. Because initCards loads the target card first, the
     * feature-room card then draws from the remaining actions.
     */
    private io.reactivex.Maybe<GetResultPagesResponse.ResultListItem> queryTargetAction() {
        if (targetAction.isEmpty()) {
            return queryFeatureRoomAction();
        }

        final Collection<String> params = new ArrayList<>();
        params.add(targetAction);
        Log.v("ResultPageBCActionUnit", "QueryBC TargetAction=" + targetAction);

        MakeupApi.FetchResultPages fetchResultPages =
                new MakeupApi.FetchResultPages(params);
        return fetchResultPages.toObservable()
                .filter(new Predicate<GetResultPagesResponse>() {
                    @Override
                    public boolean test(GetResultPagesResponse response) throws Exception {
                        return hasItems(response);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Function<GetResultPagesResponse, GetResultPagesResponse.ResultListItem>() {
                    @Override
                    public GetResultPagesResponse.ResultListItem apply(GetResultPagesResponse response)
                            throws Exception {
                        return selectUnseenItems(response, ActionType.TARGET_ACTION);
                    }
                });
    }

    /**
     * Picks one feature-room action at random, removes it from the list so later calls pick
     * another, and queries it. An empty list gives an empty Maybe, so the card's binder never
     * runs. With actions Blush and Wig and nextInt returning 1, Wig is queried and only Blush
     * remains.
     */
    private io.reactivex.Maybe<GetResultPagesResponse.ResultListItem> queryFeatureRoomAction() {
        if (featureRoomActions.isEmpty()) {
            return io.reactivex.Maybe.empty();
        }

        final Collection<String> params = new ArrayList<>();
        String action = featureRoomActions.remove(random.nextInt(featureRoomActions.size()));
        params.add(action);
        Log.v("ResultPageBCActionUnit", "QueryBC FeatureRoomAction=" + action);

        MakeupApi.FetchResultPages fetchResultPages =
                new MakeupApi.FetchResultPages(params);
        return fetchResultPages.toObservable()
                .filter(new Predicate<GetResultPagesResponse>() {
                    @Override
                    public boolean test(GetResultPagesResponse response) throws Exception {
                        return hasItems(response);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Function<GetResultPagesResponse, GetResultPagesResponse.ResultListItem>() {
                    @Override
                    public GetResultPagesResponse.ResultListItem apply(GetResultPagesResponse response)
                            throws Exception {
                        return selectUnseenItems(response, ActionType.FEATURE_ROOM_ACTION);
                    }
                });
    }

    /**
     * Queries with the fixed name of GENERAL_ACTION_TRENDING as the action, so the result does not
     * depend on the makeup state.
     */
    private io.reactivex.Maybe<GetResultPagesResponse.ResultListItem> queryTrendingAction() {
        final Collection<String> params = new ArrayList<>();
        params.add(ActionType.GENERAL_ACTION_TRENDING.getName());
        Log.v("ResultPageBCActionUnit", "QueryBC Trending TD");

        MakeupApi.FetchResultPages fetchResultPages =
                new MakeupApi.FetchResultPages(params);
        return fetchResultPages.toObservable()
                .filter(new Predicate<GetResultPagesResponse>() {
                    @Override
                    public boolean test(GetResultPagesResponse response) throws Exception {
                        return hasItems(response);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Function<GetResultPagesResponse, GetResultPagesResponse.ResultListItem>() {
                    @Override
                    public GetResultPagesResponse.ResultListItem apply(GetResultPagesResponse response)
                            throws Exception {
                        return selectUnseenItems(response, ActionType.GENERAL_ACTION_TRENDING);
                    }
                });
    }

    /**
     * After a click, sets the article's count to 100 in the history file for this type and source.
     * That is well over the threshold of two in removeOverShown, so the clicked article is
     * filtered out of later windows. The work runs on the serial executor of AsyncTask rather than
     * on the caller's thread. For the launcher the history is a no-op.
     */
    private void recordHistory(final String deeplink, final ActionType actionType) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                ActionHistory history = new ActionHistory(actionType.historyFileName(source));
                history.putCount(deeplink, 100);
                history.save();
            }
        });
    }

    /**
     * Null or empty ids never match.
     */
    private static boolean isKnownThumbnail(String thumbnail) {
        return !TextUtils.isEmpty(thumbnail) && brandByThumbnail.containsKey(thumbnail);
    }

    /**
     * For EYE_LASHES the name comes from the eyelash pattern's subtype, so a subtype of EYELASHES
     * gives Fake_Eyelash. Every other mode uses beautyModeActionNames. This needs editCenter, so
     * it runs on the result page only.
     */
    private String actionNameFor(BeautyMode mode) {
        if (mode == BeautyMode.EYE_LASHES) {
            String eyelash = editCenter.getEyelashes().getPattern().getSubTypeKey();
            ItemSubType type = ItemSubType.findByQueryKey(BeautyMode.EYE_LASHES, eyelash);

            return eyelashActionNames.get(type);
        }

        return beautyModeActionNames.get(mode);
    }

    /**
     * Must be set before the first card's data arrives, since onDataReady runs the callback once
     * and then clears it.
     */
    public void setOnReadyCallback(Runnable onReadyCallback) {
        this.onReadyCallback = onReadyCallback;
    }

    /**
     * Builds the target and feature-room cards, plus the trending card when showingTrending is
     * true, then starts each card's query. A second call is logged and ignored, so cards and their
     * subscriptions are created once per unit. The activity must implement
     * ClickThrottler.ThrottleHolder, or CardBinder throws when a card loads.
     */
    public void initCards(Activity activity, View root, ScrollView scrollView, boolean showingTrending) {
        if (!cards.isEmpty()) {
            Log.wtf("ResultPageBCActionUnit", "cards already initialized.", new NotAnError());
            return;
        }

        // Stored before any load, so launcher cards can use it in onDataReady.
        this.scrollView = scrollView;

        // Each anonymous card forwards its events to the matching group of eventLogger methods.
        cards.add(new TargetActionCard(activity, root, ActionType.TARGET_ACTION) {
            @Override
            void onCardShown() {
                eventLogger.logTargetShown();
            }

            @Override
            void onCardHidden() {
                eventLogger.logTargetHidden();
            }

            @Override
            void onItemClicked(GetResultPagesResponse.ArticleItem item) {
                eventLogger.logTargetClicked(item);
            }

            @Override
            void onItemShown(GetResultPagesResponse.ArticleItem item) {
                eventLogger.logTargetItemShown(item);
            }
        });

        cards.add(new FeatureRoomCard(activity, root, ActionType.FEATURE_ROOM_ACTION) {
            @Override
            void onCardShown() {
                eventLogger.logFeatureRoomShown();
            }

            @Override
            void onCardHidden() {
                eventLogger.logFeatureRoomHidden();
            }

            @Override
            void onItemClicked(GetResultPagesResponse.ArticleItem item) {
                eventLogger.logFeatureRoomClicked(item);
            }

            @Override
            void onItemShown(GetResultPagesResponse.ArticleItem item) {
                eventLogger.logFeatureRoomItemShown(item);
            }
        });

        if (showingTrending) {
            cards.add(new TrendingCard(activity, root, ActionType.GENERAL_ACTION_TRENDING) {
                @Override
                void onCardShown() {
                    eventLogger.logTrendingShown();
                }

                @Override
                void onCardHidden() {
                    eventLogger.logTrendingHidden();
                }

                @Override
                void onItemClicked(GetResultPagesResponse.ArticleItem item) {
                    eventLogger.logTrendingClicked(item);
                }

                @Override
                void onItemShown(GetResultPagesResponse.ArticleItem item) {
                    eventLogger.logTrendingItemShown(item);
                }

                // Called when the trending button is clicked, through
                // CardBinder.onRefreshRequested.
                @Override
                void onTrendingDismissed() {
                    eventLogger.logFindInspiration();
                }
            });
        }

        // Cards load in list order. queryFeatureRoomAction removes its action when called, not on
        // subscribe, so a fallback in the target card takes its feature-room action before the
        // feature-room card does.
        for (ActionCard card : cards) {
            card.loadCard();
        }
    }

    /**
     * Sends the shown event and per-item impressions again for every visible card, regardless of
     * the prepared and reported flags.
     */
    public void refreshCards() {
        for (ActionCard card : cards) {
            if (card.isCardVisible()) {
                card.onCardShown();
                card.logImpressions();
            }
        }
    }

    /**
     * The first time any part of a visible card is inside the scroll view, its shown and item
     * events are logged and the card is marked prepared. The first time it is on screen,
     * onCardHidden is called and the card is marked reported. Both flags stay set until
     * resetCards, so each event fires once per reset.
     */
    public void onScroll(ScrollView scrollView) {
        // The launcher path passes the stored field, which initCards may have set to null.
        if (scrollView == null) {
            return;
        }

        for (ActionCard card : cards) {
            if (!card.isCardVisible()) {
                continue;
            }

            boolean isVisible = scrollView.isViewVisible(card.getView());
            // isViewOnScreen is checked only when the view is visible, so a card is never reported
            // before it is prepared.
            boolean isOnScreen = isVisible
                    && scrollView.isViewOnScreen(card.getView());

            if (isVisible && !card.isPrepared()) {
                card.onCardShown();
                card.logImpressions();
                card.setPrepared(true);
            }

            if (isOnScreen && !card.isReported()) {
                card.onCardHidden();
                card.setReported(true);
            }
        }
    }

    /**
     * Clears both flags so the next onScroll logs the visible cards again.
     */
    public void resetCards() {
        for (ActionCard card : cards) {
            card.reset();
        }
    }

    /**
     * Keeps a map from deep link string to the number of times that link was shown. The map is
     * read from CacheStorage on construction and written back only by save. A null key, as for the
     * launcher, leaves counts null and turns every method into a no-op.
     */
    private static class ActionHistory {
        private final Model.JSONMap<Integer> counts;
        private final String historyKey;

        ActionHistory(String key) {
            if (key == null) {
                counts = null;
                historyKey = null;
            } else {
                counts = Model.mapFromJson(Integer.class,
                        CacheStorage.read(false, key));
                historyKey = key;
            }
        }

        /**
         * Overwrites the stored file with the whole map; changes are lost unless this is called.
         */
        public void save() {
            if (counts == null) {
                return;
            }

            CacheStorage.write(false,
                    Model.mapToJson(counts).toString(), historyKey);
        }

        // drops null articles and those already shown twice or more
        void removeOverShown(List<GetResultPagesResponse.ArticleItem> articles) {
            if (articles == null || counts == null) {
                return;
            }

            Iterator<GetResultPagesResponse.ArticleItem> it = articles.iterator();
            while (it.hasNext()) {
                GetResultPagesResponse.ArticleItem item = it.next();
                if (item == null) {
                    it.remove();
                    continue;
                }

                // After two windows without a click an article reaches 2 and is removed. A click's
                // count of 100 removes it at once.
                Integer count = counts.get(item.deeplink.toString());
                if (count != null && count >= 2) {
                    it.remove();
                }
            }
        }

        /**
         * Adds one to the count of each article, starting from 1 for links not yet in the map. A
         * link seen once moves from 1 to 2 and is dropped from the next window.
         */
        void recordShown(List<GetResultPagesResponse.ArticleItem> articles) {
            if (articles == null || counts == null) {
                return;
            }

            for (GetResultPagesResponse.ArticleItem item : articles) {
                Integer count = counts.get(item.deeplink.toString());
                counts.put(item.deeplink.toString(), count == null ? 1 : count + 1);
            }
        }

        /**
         * Overwrites the count and returns the previous one. It returns null when there was none,
         * or when no history file is used.
         */
        public Integer putCount(String deeplink, Integer number) {
            if (counts == null) {
                return null;
            }

            return counts.put(deeplink, number);
        }
    }

    /**
     * An inner class, so each card can read the unit's onReadyCallback, source and scrollView.
     * Subclasses fix the view id and the query, and the anonymous subclasses in initCards supply
     * the four logging hooks. prepared and reported gate the once-per-reset events in onScroll.
     */
    abstract class ActionCard {
        final Activity activity;
        final ActionType actionType;
        final View cardView;
        List<GetResultPagesResponse.ArticleItem> articles;

        private boolean prepared;
        private boolean reported;

        abstract void loadCard();
        abstract void onCardShown();
        abstract void onItemClicked(GetResultPagesResponse.ArticleItem item);
        abstract void onCardHidden();
        abstract void onItemShown(GetResultPagesResponse.ArticleItem item);

        ActionCard(Activity activity, View root, int resId, ActionType type) {
            this.activity = activity;
            this.actionType = type;
            // cardView is null when root has no view with resId, and isCardVisible then reports
            // false.
            this.cardView = root.findViewById(resId);
        }

        public View getView() {
            return cardView;
        }

        /**
         * The first card to get data runs the ready callback and clears it, so the callback fires
         * once per unit. Result-page cards log as shown right away. Launcher cards go through
         * onScroll instead, which logs only if the card is inside the scroll view.
         */
        void onDataReady() {
            if (onReadyCallback != null) {
                onReadyCallback.run();
                onReadyCallback = null;
            }

            switch (source) {
                case RESULT_PAGE:
                    onCardShown();
                    logImpressions();
                    break;
                case LAUNCHER:
                    onScroll(scrollView);
                    break;
                default:
                    break;
            }
        }

        /**
         * A missing view counts as not visible.
         */
        boolean isCardVisible() {
            return (cardView != null)
                    && (cardView.getVisibility() == View.VISIBLE);
        }

        /**
         * Keeps the binder's list by reference; logImpressions iterates over it later.
         */
        void setArticles(List<GetResultPagesResponse.ArticleItem> data) {
            this.articles = data;
        }

        /**
         * Sends one item-shown event per stored article, and nothing before data arrives.
         */
        void logImpressions() {
            if (articles != null && !articles.isEmpty()) {
                for (GetResultPagesResponse.ArticleItem item : articles) {
                    onItemShown(item);
                }
            }
        }

        void setPrepared(boolean value) {
            this.prepared = value;
        }

        boolean isPrepared() {
            return this.prepared;
        }

        void setReported(boolean value) {
            this.reported = value;
        }

        boolean isReported() {
            return this.reported;
        }

        void reset() {
            setPrepared(false);
            setReported(false);
        }
    }

    /**
     * Shows the target query's result in R.id.bcCardTarget; that query may fall back to a
     * feature-room action.
     */
    abstract class TargetActionCard extends ActionCard {
        TargetActionCard(Activity activity, View root, ActionType type) {
            super(activity, root, R.id.bcCardTarget, type);
        }

        @Override
        public void loadCard() {
            final CardBinder binder = new CardBinder(activity, cardView, actionType, ResultPageBCActionUnit.this) {
                @Override
                void onItemsLoaded(List<GetResultPagesResponse.ArticleItem> items) {
                    // The binder makes the card visible before calling onItemsLoaded, so this
                    // check passes once the card has data.
                    if (TargetActionCard.this.isCardVisible()) {
                        TargetActionCard.this.setArticles(items);
                        TargetActionCard.this.onDataReady();
                    }
                }

                @Override
                void onItemClicked(GetResultPagesResponse.ArticleItem item) {
                    TargetActionCard.this.onItemClicked(item);
                }
            };

            // The subscription is registered with the host's registry so it can be disposed of
            // with the host. Errors reach only the binder's log handler.
            disposables.addDisposable(queryTargetAction()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(binder.createItemBinder(), binder.createErrorHandler()));
        }
    }

    /**
     * Shows the result for one randomly chosen feature-room action in R.id.bcCardFeatureRoom.
     */
    abstract class FeatureRoomCard extends ActionCard {
        FeatureRoomCard(Activity activity, View root, ActionType type) {
            super(activity, root, R.id.bcCardFeatureRoom, type);
        }

        @Override
        public void loadCard() {
            final CardBinder binder = new CardBinder(activity, cardView, actionType, ResultPageBCActionUnit.this) {
                @Override
                void onItemsLoaded(List<GetResultPagesResponse.ArticleItem> items) {
                    if (FeatureRoomCard.this.isCardVisible()) {
                        FeatureRoomCard.this.setArticles(items);
                        FeatureRoomCard.this.onDataReady();
                    }
                }

                @Override
                void onItemClicked(GetResultPagesResponse.ArticleItem item) {
                    FeatureRoomCard.this.onItemClicked(item);
                }
            };

            disposables.addDisposable(queryFeatureRoomAction()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(binder.createItemBinder(), binder.createErrorHandler()));
        }
    }

    /**
     * Shows the trending query's result in R.id.bcCardTrending. It adds the onTrendingDismissed
     * hook, which the binder calls when its trending button is clicked.
     */
    abstract class TrendingCard extends ActionCard {
        TrendingCard(Activity activity, View root, ActionType type) {
            super(activity, root, R.id.bcCardTrending, type);
        }

        @Override
        public void loadCard() {
            final CardBinder binder = new CardBinder(activity, cardView, actionType, ResultPageBCActionUnit.this) {
                @Override
                void onItemsLoaded(List<GetResultPagesResponse.ArticleItem> items) {
                    if (TrendingCard.this.isCardVisible()) {
                        TrendingCard.this.setArticles(items);
                        TrendingCard.this.onDataReady();
                    }
                }

                @Override
                void onItemClicked(GetResultPagesResponse.ArticleItem item) {
                    TrendingCard.this.onItemClicked(item);
                }

                // Only this card overrides the hook, so only trending reports the button click
                // before the main activity opens.
                @Override
                protected void onRefreshRequested() {
                    onTrendingDismissed();
                }
            };

            disposables.addDisposable(queryTrendingAction()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(binder.createItemBinder(), binder.createErrorHandler()));
        }

        abstract void onTrendingDismissed();
    }

    /**
     * Fills one card view from a query result and wires its clicks. The class is static, so it
     * reaches the unit only through owner. A new binder is made for each loadCard; it collects the
     * bound articles in loadedItems, which becomes the card's article list through onItemsLoaded.
     */
    private static abstract class CardBinder {
        private final Source source;
        private final ResultPageBCActionUnit owner;
        private final ActionType actionType;
        private final View cardView;
        private final Activity hostActivity;
        private final ClickThrottler throttle;
        private final List<GetResultPagesResponse.ArticleItem> loadedItems = new LinkedList<>();

        CardBinder(Activity activity, View cardView, ActionType actionType, ResultPageBCActionUnit owner) {
            this.hostActivity = activity;
            this.cardView = cardView;
            this.actionType = actionType;
            this.owner = owner;

            // Clicks go through the activity's throttle; an activity without one makes
            // construction throw IllegalArgumentException.
            if (activity instanceof ClickThrottler.ThrottleHolder) {
                throttle = ((ClickThrottler.ThrottleHolder) activity).getThrottle();
            } else {
                throw new IllegalArgumentException("activity should implement throttle");
            }

            source = owner.getSource();
        }

        /**
         * Same test as hasItems, applied to the mapped item.
         */
        private static boolean isNonEmpty(GetResultPagesResponse.ResultListItem item) {
            return item != null && item.items != null && !item.items.isEmpty();
        }

        Consumer<GetResultPagesResponse.ResultListItem> createItemBinder() {
            return new Consumer<GetResultPagesResponse.ResultListItem>() {
                @Override
                public void accept(final GetResultPagesResponse.ResultListItem item)
                        throws Exception {
                    // Empty results, and activities that fail HangupFilters, are skipped and leave
                    // the card's visibility unchanged.
                    if (!isNonEmpty(item) || !HangupFilters.forActivity(hostActivity).pass()) {
                        return;
                    }

                    List<GetResultPagesResponse.ArticleItem> articles = item.items;
                    // The card is shown only once there is content to bind.
                    cardView.setVisibility(View.VISIBLE);

                    TextView title = (TextView) cardView.findViewById(R.id.sharePageBCRTitle);
                    if (title != null) {
                        String actionTip = item.actionTip;
                        // An empty action tip falls back to the trending title string.
                        title.setText(TextUtils.isEmpty(actionTip) ?
                                Globals.getInstance().getString(R.string.card_bc_trending_title) :
                                actionTip);
                    }

                    View trending = cardView.findViewById(R.id.sharePageBCRTrendingBtn);
                    if (trending != null) {
                        trending.setOnClickListener(throttle.throttleClick(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // When the user is signed out, the result page clears both
                                // RegisterEvent source fields before navigating; the launcher
                                // leaves them unchanged.
                                if (AccountManager.getAccountToken() == null) {
                                    switch (source) {
                                        case RESULT_PAGE:
                                            RegisterEvent.sources = "null";
                                            RegisterEvent.source = "null";
                                            break;
                                        case LAUNCHER:
                                            break;
                                        default:
                                            break;
                                    }
                                }

                                // The hook runs before navigation, so the trending card logs its
                                // event first.
                                onRefreshRequested();

                                Intents.startMainActivity(hostActivity, MainActivity.TabPage.DISCOVERY);
                            }
                        }));
                    }

                    // There are at most three post slots. A missing slot ends binding, so the
                    // slots after it stay untouched.
                    final View[] postViews = new View[] {
                            cardView.findViewById(R.id.post1),
                            cardView.findViewById(R.id.post2),
                            cardView.findViewById(R.id.post3)
                    };

                    for (int i = 0; i < postViews.length; i++) {
                        final View postView = postViews[i];
                        if (postView == null) {
                            break;
                        }

                        // Slots past the article count are hidden; with two articles, post3 is
                        // hidden.
                        if (i >= articles.size()) {
                            postView.setVisibility(View.GONE);
                            continue;
                        }

                        final GetResultPagesResponse.ArticleItem article = articles.get(i);
                        // Only bound articles are collected, so loadedItems never holds more items
                        // than there are slots.
                        loadedItems.add(article);

                        ((PfImageView) postView.findViewById(R.id.bcrPostImage))
                                .setImageURI(article.url);
                        ((TextView) postView.findViewById(R.id.bcrPostTitle))
                                .setText(article.title);

                        View outter = postView.findViewById(R.id.post_author_outter);

                        PfImageView avatar = (PfImageView) postView.findViewById(R.id.post_avatar);
                        TextView author = (TextView) postView.findViewById(R.id.post_author);
                        // The author row is filled only when there is an avatar and a non-empty
                        // user name; otherwise the row, when present, is hidden.
                        if (article.avatar != null && !TextUtils.isEmpty(article.userName)) {
                            if (avatar != null) {
                                avatar.setImageURI(article.avatar);
                            }
                            if (author != null) {
                                author.setText(article.userName);
                            }
                        } else if (outter != null) {
                            outter.setVisibility(View.GONE);
                        }

                        postView.setOnClickListener(throttle.throttleClick(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                final String clickSource;

                                // An article without a deep link does nothing on click, so nothing
                                // is logged or recorded.
                                if (article.deeplink == null) {
                                    return;
                                }

                                // Unlike the trending button, this clears the fields for both
                                // sources.
                                if (AccountManager.getAccountToken() == null) {
                                    RegisterEvent.sources = "null";
                                    RegisterEvent.source = "null";
                                }
                                onItemClicked(article);

                                // The click source label depends only on the unit's source.
                                switch (source) {
                                    case RESULT_PAGE:
                                        clickSource = "Result_Page";
                                        break;
                                    case LAUNCHER:
                                        clickSource = "YMK_Launcher_Card";
                                        break;
                                    default:
                                        clickSource = "Result_Page";
                                        break;
                                }
                                // Recorded before the link opens, so the clicked article is
                                // excluded from later windows of this type.
                                owner.recordHistory(article.deeplink.toString(), actionType);

                                Intents.openDeepLink(
                                        hostActivity,
                                        article.deeplink,
                                        clickSource,
                                        null);
                            }
                        }));
                    }

                    // Also called when no slot was bound, with an empty list.
                    onItemsLoaded(loadedItems);
                }
            };
        }

        /**
         * Errors are logged with the source and action type names and are otherwise swallowed, so
         * a failed query leaves the card as it was.
         */
        Consumer<Throwable> createErrorHandler() {
            return new Consumer<Throwable>() {
                @Override
                public void accept(Throwable e)
                        throws Exception {
                    Log.e("ResultPageBCActionUnit",  "get action card failed with source=" +
                            source.name + " type=" + actionType.name, e);
                }
            };
        }

        abstract void onItemsLoaded(List<GetResultPagesResponse.ArticleItem> items);

        abstract void onItemClicked(GetResultPagesResponse.ArticleItem item);

        /**
         * Empty by default; only the trending card overrides it.
         */
        protected void onRefreshRequested() {
        }
    }

    /**
     * Returns the logger for the given source. On the result page, card events carry an operation
     * that depends on whether a target action exists. With one, the target card reports
     * BC_TARGET_ACTION and the feature-room card BC_FEATURE_ACTION_1. Without one, the target
     * card, which then shows a feature-room result, reports BC_FEATURE_ACTION_1 and the
     * feature-room card BC_FEATURE_ACTION_2.
     */
    private CardEventLogger createEventLogger(Source source) {
        switch (source) {
            case RESULT_PAGE:
                final YMKResultPageEvent.Operation targetOp =
                        hasTargetAction() ?
                                YMKResultPageEvent.Operation.BC_TARGET_ACTION :
                                YMKResultPageEvent.Operation.BC_FEATURE_ACTION_1;
                final YMKResultPageEvent.Operation featureOp =
                        hasTargetAction() ?
                                YMKResultPageEvent.Operation.BC_FEATURE_ACTION_1 :
                                YMKResultPageEvent.Operation.BC_FEATURE_ACTION_2;

                return new CardEventLogger() {
                    @Override
                    public void logTargetShown() {
                        new YMKResultPageEvent(targetOp).send();
                    }

                    @Override
                    public void logTargetClicked(GetResultPagesResponse.ArticleItem item) {
                        // A click sends two events: one for the card, and one for the post, whose
                        // id is parsed from the article's deep link.
                        new YMKResultPageEvent(targetOp, false).send();
                        new YMKResultPageEvent(targetOp, YMKResultPageEvent.Operation.POST_CLICK,
                                DeepLinkParser.parse(item.deeplink).postId).send();
                    }

                    // Hidden events are not reported on the result page.
                    @Override
                    public void logTargetHidden() {
                    }

                    @Override
                    public void logTargetItemShown(GetResultPagesResponse.ArticleItem item) {
                        // Each shown article is reported with its post id, parsed from its deep
                        // link.
                        new YMKResultPageEvent(targetOp, YMKResultPageEvent.Operation.POST_SHOW,
                                DeepLinkParser.parse(item.deeplink).postId).send();
                    }

                    @Override
                    public void logFeatureRoomShown() {
                        new YMKResultPageEvent(featureOp).send();
                    }

                    @Override
                    public void logFeatureRoomHidden() {
                    }

                    @Override
                    public void logFeatureRoomClicked(GetResultPagesResponse.ArticleItem item) {
                        new YMKResultPageEvent(featureOp, false).send();
                        new YMKResultPageEvent(featureOp, YMKResultPageEvent.Operation.POST_CLICK,
                                DeepLinkParser.parse(item.deeplink).postId).send();
                    }

                    @Override
                    public void logFeatureRoomItemShown(GetResultPagesResponse.ArticleItem item) {
                        new YMKResultPageEvent(featureOp, YMKResultPageEvent.Operation.POST_SHOW,
                                DeepLinkParser.parse(item.deeplink).postId).send();
                    }

                    @Override
                    public void logTrendingShown() {
                        new YMKResultPageEvent(YMKResultPageEvent.Operation.BC_TRENDING).send();
                    }

                    @Override
                    public void logTrendingHidden() {
                    }

                    @Override
                    public void logTrendingClicked(GetResultPagesResponse.ArticleItem item) {
                        new YMKResultPageEvent(YMKResultPageEvent.Operation.BC_TRENDING, false).send();
                        new YMKResultPageEvent(YMKResultPageEvent.Operation.BC_TRENDING,
                                YMKResultPageEvent.Operation.POST_CLICK,
                                DeepLinkParser.parse(item.deeplink).postId).send();
                    }

                    @Override
                    public void logTrendingItemShown(GetResultPagesResponse.ArticleItem item) {
                        new YMKResultPageEvent(YMKResultPageEvent.Operation.BC_TRENDING,
                                YMKResultPageEvent.Operation.POST_SHOW,
                                DeepLinkParser.parse(item.deeplink).postId).send();
                    }

                    @Override
                    public void logFindInspiration() {
                        // Reports the trending button click with the same card-level event that a
                        // trending post click sends first.
                        new YMKResultPageEvent(YMKResultPageEvent.Operation.BC_TRENDING, false).send();
                    }
                };
            case LAUNCHER:
                // Launcher events name the card on a builder. Item impressions are left empty, and
                // clicks carry no post id.
                return new CardEventLogger() {
                    @Override
                    public void logTargetShown() {
                        new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.NONE)
                                .setCardShow(YMKDailyHoroscopeEvent.Card.TARGET_ACTION)
                                .send();
                    }

                    @Override
                    public void logTargetHidden() {
                        // Sent from onCardHidden, which onScroll calls the first time the card is
                        // on screen.
                        new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.NONE)
                                .setCardShowEnd(YMKDailyHoroscopeEvent.Card.TARGET_ACTION)
                                .send();
                    }

                    @Override
                    public void logTargetClicked(GetResultPagesResponse.ArticleItem item) {
                        new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.CLICK_POST)
                                .setCard(YMKDailyHoroscopeEvent.Card.TARGET_ACTION)
                                .send();
                    }

                    @Override
                    public void logTargetItemShown(GetResultPagesResponse.ArticleItem item) {

                    }

                    @Override
                    public void logFeatureRoomShown() {
                        new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.NONE)
                                .setCardShow(YMKDailyHoroscopeEvent.Card.FEATURE_ROOM_ACTION)
                                .send();
                    }

                    @Override
                    public void logFeatureRoomHidden() {
                        new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.NONE)
                                .setCardShowEnd(YMKDailyHoroscopeEvent.Card.FEATURE_ROOM_ACTION)
                                .send();
                    }

                    @Override
                    public void logFeatureRoomClicked(GetResultPagesResponse.ArticleItem item) {
                        new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.CLICK_POST)
                                .setCard(YMKDailyHoroscopeEvent.Card.FEATURE_ROOM_ACTION)
                                .send();
                    }

                    @Override
                    public void logFeatureRoomItemShown(GetResultPagesResponse.ArticleItem item) {

                    }

                    @Override
                    public void logTrendingShown() {
                        new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.NONE)
                                .setCardShow(YMKDailyHoroscopeEvent.Card.TRENDING)
                                .send();
                    }

                    @Override
                    public void logTrendingHidden() {
                        new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.NONE)
                                .setCardShowEnd(YMKDailyHoroscopeEvent.Card.TRENDING)
                                .send();
                    }

                    @Override
                    public void logTrendingClicked(GetResultPagesResponse.ArticleItem item) {
                        new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.CLICK_POST)
                                .setCard(YMKDailyHoroscopeEvent.Card.TRENDING)
                                .send();
                    }

                    @Override
                    public void logTrendingItemShown(GetResultPagesResponse.ArticleItem item) {

                    }

                    @Override
                    public void logFindInspiration() {
                        new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.FIND_INSPIRATION)
                                .setCard(YMKDailyHoroscopeEvent.Card.TRENDING)
                                .send();
                    }
                };
            // Source has two constants and both are handled above, so this branch runs only if a
            // constant is added. It logs and returns a logger that sends nothing.
            default:
                Log.wtf("ResultPageBCActionUnit", new Throwable("invalid source"));
                return new CardEventLogger() {
                    @Override
                    public void logTargetShown() {
                    }

                    @Override
                    public void logTargetClicked(GetResultPagesResponse.ArticleItem item) {
                    }

                    @Override
                    public void logTargetHidden() {
                    }

                    @Override
                    public void logTargetItemShown(GetResultPagesResponse.ArticleItem item) {
                    }

                    @Override
                    public void logFeatureRoomShown() {
                    }

                    @Override
                    public void logFeatureRoomClicked(GetResultPagesResponse.ArticleItem item) {
                    }

                    @Override
                    public void logFeatureRoomHidden() {
                    }

                    @Override
                    public void logFeatureRoomItemShown(GetResultPagesResponse.ArticleItem item) {
                    }

                    @Override
                    public void logTrendingShown() {
                    }

                    @Override
                    public void logTrendingClicked(GetResultPagesResponse.ArticleItem item) {
                    }

                    @Override
                    public void logTrendingHidden() {
                    }

                    @Override
                    public void logTrendingItemShown(GetResultPagesResponse.ArticleItem item) {
                    }

                    @Override
                    public void logFindInspiration() {
                    }
                };
        }
    }

    /**
     * Holds a group of four callbacks for each card type, plus logFindInspiration for the trending
     * button. createEventLogger chooses one implementation per unit.
     */
    interface CardEventLogger {
        void logTargetShown();
        void logTargetClicked(GetResultPagesResponse.ArticleItem item);
        void logTargetHidden();
        void logTargetItemShown(GetResultPagesResponse.ArticleItem item);

        void logFeatureRoomShown();
        void logFeatureRoomClicked(GetResultPagesResponse.ArticleItem item);
        void logFeatureRoomHidden();
        void logFeatureRoomItemShown(GetResultPagesResponse.ArticleItem item);

        void logTrendingShown();
        void logTrendingClicked(GetResultPagesResponse.ArticleItem item);
        void logTrendingHidden();
        void logTrendingItemShown(GetResultPagesResponse.ArticleItem item);

        void logFindInspiration();
    }
}
