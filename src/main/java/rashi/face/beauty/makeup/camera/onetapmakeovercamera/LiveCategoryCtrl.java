/*
 * Builds and runs the category strip of the live makeup camera. The constructor picks which
 * categories to offer from the launch intent, the consultation settings and the SKUs on hand. It
 * then sets up one of three layouts: a flat category list in consultation mode, a flat list with
 * remote-session checks during a video meeting, or a row of top-level tabs otherwise. Taps go
 * through the adapter's trigger into selectPosition, which updates the selection, scrolls, logs
 * and notifies the CategoryListener; the host then asks createPanel for the matching fragment. The
 * static video-mode and consultation flags are shared with the nested item classes, which read
 * them when choosing view types.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.pf.common.PfCommon;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.utility.ClickThrottler;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.Locales;
import com.pf.common.utility.Log;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.ViewAnimationUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Single;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.DisposableRegistry;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKLiveCamEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.LiveDemoConfigHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuFilterSetting;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SupportedMode;
import rashi.face.beauty.makeup.camera.onetapmakeover.setting.StoreProvider;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.RecyclerViewScrollUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.IntentExtras;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ShadeFinderUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VideoConsultationUtility;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPListingHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPWebStoreHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver.msg.MessageChannel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.BasePanelFragment;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.BlushMakeupPanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.CameraFaceContourPanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.CameraEyeBrowPanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.CameraEyeColorPanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.EyeLinerPanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.CameraEyeShadowPanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.CameraEyelashesPanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.SkinTonerPanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.CameraHairCategoryPanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.CameraHairPanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.HighlightPanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.CameraLipstickPanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.ColorEffectPanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.ConsultationLooksPanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.FavoriteLookEffectPanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.PanelCallback;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.SkinCarePanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.SkinCarePreviewPanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode.AiProductPanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode.BlushPanel2;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode.EyeShadowPanel3;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode.ConsultationLipstickPanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode.MultiBrandBlushPanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode.FaceContourLivePanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode.ConsultationEyebrowPanel2;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode.EyeColorLivePanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode.EyelinerConsultationPanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode.EyeShadowConsultationPanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode.EyelashesConsultationPanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode.SkinTonerConsultationPanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode.HairDyeConsultationPanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode.HighlightConsultationPanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode.LipstickConsultationPanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode.MascaraPanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode.BlushPanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode.LiveFaceContourPanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode.ConsultationEyebrowPanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode.LiveEyeColorPanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode.OneBrandEyeLinerPanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode.OneBrandEyeShadowPanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode.OneBrandEyelashesPanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode.OneBrandFoundationPanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode.OneBrandHairDyePanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode.OneBrandHighlightPanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode.ConsultationMascaraPanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode.ShadeFinderPanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.paging.BaseLookPanel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.paging.PremiumLookEffectPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BaseRecyclerAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveBaseFragment;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.ContourEffectPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.EyebrowPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.EyeContactLivePanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.EyeLinerLivePanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.NoSkuEyeShadowPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.EyelashesPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.FoundationPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.HairDyePanel2;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LipColorPanel;

import w.TintableImageView;
import ui.dialogs.AlertDialog;

/**
 * Lives alongside the camera controller for the camera screen's lifetime. It owns the strip's
 * adapter and the panels it has cached, but it does not own the camera controller.
 */
public class LiveCategoryCtrl
{
	private static final String TAG = "LiveCategoryCtrl";

	/**
	 * A fixed, read-only ordering of nine categories that other classes can read. ImmutableList
	 * throws on any attempt to change it, so a caller that needs a changed list must copy it
	 * first.
	 */
	public static final List<LiveCategory> supportedCategories = ImmutableList.of(
            LiveCategory.SKINCARE,
            LiveCategory.LOOKS,
            LiveCategory.LIP_COLOR,
            LiveCategory.BLUSH,
            LiveCategory.FOUNDATION,
            LiveCategory.EYE_LINER,
            LiveCategory.EYELASHES,
            LiveCategory.EYE_SHADOW,
            LiveCategory.EYE_BROW
    );

    /**
     * Read once, when the class is initialized. A later change to ConsultationModeUnit's mode is
     * not seen by createPanel or createEyeShadowPanel, which branch on this flag.
     */
    private static final boolean isConsultationMode = ConsultationModeUnit.isConsultationMode();

	/**
	 * Held weakly so this controller does not keep the camera controller alive. Every panel is
	 * attached to whatever hostRef.get() returns at the moment that panel is created.
	 */
	private final WeakReference<BaseCameraCtrl> hostRef;
	/**
	 * Taps on the bottom tabs share the activity's throttle when the activity is a ThrottleHolder.
	 * Otherwise they use a throttle private to this instance.
	 */
	private final ClickThrottler lifecycleHelper;
	/**
	 * Gives the order of items in the flat category list. It is built by the constructor and
	 * replaced with a new list by setCategories. getLastMakeupCategory checks membership against
	 * whichever list is current.
	 */
	private List<LiveCategory> selectedCategories = new LinkedList<>();
	private int displayRotation;
	
	/**
	 * Filled by initTabMode. It is cleared and refilled rather than replaced, so a list already
	 * returned by getTabCategories sees later refills.
	 */
	private final List<TabCategory> tabCategories = new LinkedList<>();

    /**
     * Static, so it is shared by every instance and read by the static nested item and holder
     * classes. It is set only in the constructor's meeting branch, from the session's
     * isRemoteReady(). It separates the consultant's side from the user's side in selectPosition,
     * bind, getViewType and createPanel.
     */
    private static boolean isConsultation;
    /**
     * Static and toggled by switchToVideoMode and switchToPhotoMode. CategoryItem.getViewType
     * reads it to choose between the photo and video layouts. initTabMode reads it to decide
     * whether PREMIUM is listed.
     */
    private static boolean videoMode;
	/**
	 * Stays -1 until a selection gets past every check in selectPosition. A later tap on the same
	 * index is then treated as a reselect: it re-shows or re-scrolls but does not notify the
	 * listener again.
	 */
	private int selectedPosition = -1;

	private RecyclerView categoryRecyclerView;
	private CategoryAdapter categoryAdapter;
	/**
	 * Always built, but each of the three layout branches in the constructor sets it to GONE.
	 * Red-dot updates and the video/photo switches are still applied to it.
	 */
	private final BottomTabs bottomTabs;

	/**
	 * Null until setListener is called. Until then selectPosition and the bottom-tab callback
	 * change the selection without notifying anyone.
	 */
	private CategoryListener categoryListener;

	/**
	 * Looks panel used only when consultation is enabled. It is created once and reused by
	 * createPanel.
	 */
	private ConsultationLooksPanel looksPanel;

	/**
	 * Looks panel returned when LOOKS is requested without a click, for example an initial or
	 * programmatic selection. It is cached separately from the clicked variant below.
	 */
	private BasePanelFragment pagedLooksPanel;
	
	/**
	 * Looks panel returned when LOOKS is requested by a click. It is cached separately from
	 * pagedLooksPanel, so both can exist at once.
	 */
	private BaseLookPanel pagingLooksPanel;

	private FavoriteLookEffectPanel favoriteLooksPanel;
	
	private PremiumLookEffectPanel premiumLooksPanel;

	private ColorEffectPanel effectsPanel;

	/**
	 * Created by createEyeShadowPanel on the first EYE_SHADOW request and then reused.
	 * getEyeShadowPanel returns null until then.
	 */
	private LiveBaseFragment eyeShadowPanel;

	private CameraHairCategoryPanel hairPanel;
	
	/**
	 * Skincare panel for the consultant's side of a meeting. The user's side gets
	 * skincarePhotoPanel instead.
	 */
	private SkinCarePanel skincareVideoPanel;

	private SkinCarePreviewPanel skincarePhotoPanel;
	
	/**
	 * Starts as MessageChannel.NOOP so the click trigger and selectPosition can call it without a
	 * null check. It is replaced only in the meeting branch, and only when the camera controller
	 * is itself a MessageChannel.
	 */
	private MessageChannel consultationSession = MessageChannel.NOOP;
	/**
	 * Set only in the meeting branch. When it is null, the downloaded-category subscription is
	 * created but not added to any registry.
	 */
	private DisposableRegistry disposableRegistry;
	/**
	 * Looked up from the activity rather than from the parent view. During a meeting
	 * selectPosition fades it out and back in around each category change.
	 */
	private View panelContainer;
	/**
	 * Created lazily by getEmptyPanel, which createPanel uses for LiveCategory.NONE.
	 */
	private LiveMakeupMenuPanel emptyPanel;

    /**
     * Top-level tabs. eventName is the key used by fromEventName, and textId is the label
     * resource. FAVORITE_LOOKS and NONE carry 0: the favorites tab is drawn as an icon in bind and
     * never reads its text id.
     */
    public enum TabCategory
    {
        EFFECTS("effects", R.string.bottomToolBarTab_EFFECTS),
        HAIR("hair", R.string.bottomToolBarTab_HAIR),
        FAVORITE_LOOKS("my_favorite", 0),
        LOOKS("looks", R.string.bottomToolBarTab_LOOKS),
        MAKEUP("makeup", R.string.bottomToolBarTab_MAKEUP),
        SKINCARE("skincare", R.string.beautifier_skincare),
        PREMIUM("premium", R.string.bottomToolBarTab_PREMIUM),
        ALL("all", R.string.beautifier_all),
        NONE("", 0)
        ;

        private final String eventName;
        private final int textId;

        TabCategory(final String eventName, final int textId)
        {
            this.eventName = eventName;
            this.textId = textId;
        }

        /**
         * Simple getter for eventName
         */
        public final String getEventName()
        {
            return eventName;
        }
        
        /**
         * Simple getter for textId
         */
        public final int getTextId()
        {
            return textId;
        }

        /**
         * Scans the values in declaration order and returns the first whose event name matches. An
         * unknown name or null matches nothing and yields NONE; an empty string matches NONE's own
         * empty event name.
         */
        public static TabCategory fromEventName(String eventName)
        {
            for ( TabCategory tabCategory : values() )
            {
                if (tabCategory.getEventName().equals(eventName))
                {
                    return tabCategory;
                }
            }
            return NONE;
        }
    }

    /**
     * Makeup categories. Each one carries a label, an analytics event name, the name returned by
     * toString, the tab it belongs to, and its SKU feature type. Several constants share a feature
     * type: EYELASHES and MASCARA share EYE_LASH, HIGHLIGHT and CONTOUR share
     * FACE_CONTOUR_PATTERN, and HAIR and HAIR_COLOR share HAIR_DYE. Any lookup by feature type can
     * therefore only return one of each pair.
     */
    public enum LiveCategory
	{
		EFFECTS(R.string.bottomToolBarTab_EFFECTS, "filters", "EFFECTS", TabCategory.EFFECTS, SkuBeautyMode.FeatureType.UNDEFINED),
		FAVORITE_LOOKS(0, "", "FAVORITE_LOOKS", TabCategory.FAVORITE_LOOKS, SkuBeautyMode.FeatureType.UNDEFINED),
		PREMIUM_LOOKS(R.string.bottomToolBarTab_PREMIUM, "", "PREMIUM_LOOKS", TabCategory.PREMIUM, SkuBeautyMode.FeatureType.UNDEFINED),
		LOOKS(R.string.makeup_mode_looks, "looks", "LOOKS", TabCategory.LOOKS, SkuBeautyMode.FeatureType.UNDEFINED),
		
		/**
		 * HAIR belongs to the HAIR tab and HAIR_COLOR to the MAKEUP tab, yet both carry the same
		 * label, event name and enumName "HAIR_COLOR".
		 */
		HAIR(R.string.makeup_mode_hair, "haircolor", "HAIR_COLOR", TabCategory.HAIR, SkuBeautyMode.FeatureType.HAIR_DYE),
		EYE_LINER(R.string.beautifier_eye_lines, "eyeliner", "EYE_LINER", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.EYE_LINE),
		EYELASHES(R.string.beautifier_eye_lashes, "eyelashes", "EYELASHES", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.EYE_LASH),
		MASCARA(R.string.eyelashes_category_mascara, "mascara", "MASCARA", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.EYE_LASH),
		EYE_SHADOW(R.string.beautifier_eye_shadow, "eyeshadow", "EYE_SHADOW", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.EYE_SHADOW),
		LIP_COLOR(R.string.beautifier_lip_stick, "lipcolor", "LIP_COLOR", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.LIPSTICK),
		BLUSH(R.string.beautifier_complexion, "blush", "BLUSH", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.BLUSH),
		EYE_BROW(R.string.beautifier_eye_brow, "eyebrows", "EYE_BROW", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.EYE_BROW),
        EYE_CONTACT(R.string.beautifier_eye_contact, "eyecolor", "EYE_CONTACT", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.EYE_CONTACT),
		FOUNDATION(R.string.beautifier_skin_whiten, "foundation", "FOUNDATION", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.SKIN_TONE),
		HAIR_COLOR(R.string.makeup_mode_hair, "haircolor", "HAIR_COLOR", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.HAIR_DYE),
        HIGHLIGHT(R.string.beautifier_face_highlight, "highlight", "HIGHLIGHT", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.FACE_CONTOUR_PATTERN),
        CONTOUR(R.string.beautifier_face_contour, "contour", "CONTOUR", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.FACE_CONTOUR_PATTERN),
		SKINCARE(R.string.beautifier_skincare, "skincare", "SKINCARE", TabCategory.SKINCARE, SkuBeautyMode.FeatureType.SKIN_CARE),
        ALL(R.string.beautifier_all, "all", "ALL", TabCategory.ALL, SkuBeautyMode.FeatureType.UNDEFINED),
		/**
		 * NONE belongs to the MAKEUP tab. A tab lookup for NONE therefore targets the makeup tab,
		 * and applyCategory(NONE) selects MAKEUP in tab mode.
		 */
		NONE(0, "", "", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.UNDEFINED);
	    
		/**
		 * Returned by mapToCategory for every BeautyMode it does not list, UNDEFINED included.
		 */
		private static final LiveCategory defaultCategory = LiveCategory.LOOKS;
		
		private final int textId;
		private final String eventName;
		private final String enumName;
		private final TabCategory tabCategory;
        private final SkuBeautyMode.FeatureType featureType;
		
		LiveCategory(final int textId, final String eventName, final String enumName, TabCategory tabCategory, final SkuBeautyMode.FeatureType featureType)
		{
			this.textId = textId;
			this.eventName = eventName;
			this.enumName = enumName;
			this.tabCategory = tabCategory;
            this.featureType = featureType;
		}
		
		/**
		 * Returns enumName, not name(). HAIR therefore prints as "HAIR_COLOR", so log lines and
		 * any lookup by this string cannot tell HAIR from HAIR_COLOR.
		 */
		@Override
		public String toString()
		{
			return enumName;
		}
		
		public TabCategory getTabCategory()
		{
			return tabCategory;
		}

		public int getTextId()
		{
			return textId;
		}

        public SkuBeautyMode.FeatureType getFeatureType()
        {
            return featureType;
        }

		/**
		 * A hair-tab intent wins outright. Otherwise the beauty mode is kept unless isNotHairMode
		 * rejects it, in which case the mode becomes UNDEFINED. For example, HAIR_DYE with no
		 * ShopCameraMode extra and no category filter becomes UNDEFINED and resolves to LOOKS. The
		 * same mode with ShopCameraMode true stays HAIR_DYE and resolves to HAIR_COLOR.
		 */
		public static LiveCategory fromIntent(@Nullable BeautyMode beautyMode, @Nullable Intent intent, String strCategory, String strSkuGuid)
        {
			if (CameraCtrl.isHairTabIntent(intent))
			{
				return LiveCategory.HAIR;
			}

            BeautyMode activityBeautyMode = isNotHairMode(beautyMode, intent) ? beautyMode : BeautyMode.UNDEFINED;
            return resolveCategory(activityBeautyMode, strCategory, strSkuGuid);
        }

        /**
         * Returns the first constant in declaration order whose feature type's string matches. So
         * "HAIR_DYE" gives HAIR, not HAIR_COLOR; the eye-lash feature gives EYELASHES, never
         * MASCARA; the face-contour feature gives HIGHLIGHT, never CONTOUR; UNDEFINED gives
         * EFFECTS. A name that matches nothing gives NONE.
         */
        public static LiveCategory fromFeatureName(@NonNull String featureName)
        {
            for(LiveCategory category : values())
            {
                if (category.getFeatureType().toString().equals(featureName))
                {
                    return category;
                }
            }
            return NONE;
        }

        /**
         * The explicit subtype string takes priority over the SKU guid. When both are empty the
         * subtype stays NONE, which mapToCategory turns into the default branch for each mode.
         */
        private static LiveCategory resolveCategory(@Nullable BeautyMode beautyMode, String strCategory, String strSkuGuid)
        {
            ItemSubType itemSubType = ItemSubType.NONE;
            if (!TextUtils.isEmpty(strCategory))
            {
                itemSubType = ItemSubType.findByQueryKey(beautyMode, strCategory);
            }
            else if (!TextUtils.isEmpty(strSkuGuid))
            {
                // With no subtype string, the subtype comes from the SKU's metadata, looked up by
                // guid in SkuManager.
                itemSubType = ItemSubType.findByQueryKey(beautyMode,
                        SkuManager.getInstance().getMetadata(strSkuGuid).getSubType());
            }

            return mapToCategory(beautyMode, itemSubType);
        }

        /**
         * The subtype matters only for EYE_LASHES while consultation is enabled, and for
         * FACE_CONTOUR. For example, FACE_CONTOUR with subtype HIGHLIGHT gives HIGHLIGHT, and
         * FACE_CONTOUR with subtype NONE gives CONTOUR. Outside consultation, EYE_LASHES gives
         * EYELASHES even for a MASCARA subtype.
         */
        private static LiveCategory mapToCategory(@Nullable BeautyMode beautyMode, @NonNull ItemSubType itemSubType)
        {
            switch (beautyMode)
            {
                case EYE_LINES:
                    return EYE_LINER;

                case EYE_LASHES:
                    if (!QuickLaunchPreferenceHelper.QuickLaunchState.isConsultationEnabled())
                    {
                        return EYELASHES;
                    }
                    else
                    {
                        switch (itemSubType)
                        {
                            case EYELASHES:
                                return EYELASHES;

                            case MASCARA:
                                return MASCARA;

                            default:
                                return EYELASHES;

                        }
                    }

                case EYE_SHADOW:
                    return EYE_SHADOW;

                case EYE_BROW:
                    return EYE_BROW;

                case EYE_CONTACT:
                    return EYE_CONTACT;

                case BLUSH:
                    return BLUSH;

                case LIP_STICK:
                    return LIP_COLOR;

                case SKIN_TONER:
                    return FOUNDATION;

                case HAIR_DYE:
                    return HAIR_COLOR;

                case FACE_CONTOUR:
                    switch (itemSubType)
                    {
                        case HIGHLIGHT:
                            return HIGHLIGHT;

                        case CONTOUR:
                            return CONTOUR;

                        default:
                            return CONTOUR;
                    }

                default:
                    return defaultCategory;
            }
        }

        /**
         * False only when the mode is HAIR_DYE and the intent has no ShopCameraMode flag and no
         * category filter is set. A null intent simply skips the flag check.
         */
        private static boolean isNotHairMode(@Nullable BeautyMode beautyMode, @Nullable Intent intent)
        {
            return (intent != null && intent.getBooleanExtra("ShopCameraMode", false))
                    || ConsultationModeUnit.hasCategoryFilter()
                    || beautyMode != BeautyMode.HAIR_DYE;
        }
    }

	/**
	 * The order of the steps matters. The category list is built first, then hidden categories are
	 * removed, then the AI recommendation and consultation filters are applied. Only after that is
	 * the adapter built from the final list and the first selection made, so any change to the
	 * list must happen before setupCategoryAdapter.
	 */
	public LiveCategoryCtrl(final View parent, final BaseCameraCtrl cameraCtrl, final Activity activity)
	{
		hostRef = new WeakReference<>(cameraCtrl);
        if (activity instanceof ClickThrottler.ThrottleHolder) {
            this.lifecycleHelper = ((ClickThrottler.ThrottleHolder) activity).getThrottle();
        } else {
            this.lifecycleHelper = new ClickThrottler();
        }

        // In demo mode the strip is still fully built; only the parent view is hidden.
        if (LiveDemoConfigHelper.getInstance().isDemoEnabled())
        {
            parent.setVisibility(View.INVISIBLE);
        }

		// A hair-color-only launch offers HAIR_COLOR alone and skips every other category.
		if (CameraCtrl.isHairColorOnly(activity.getIntent()))
		{
			selectedCategories.add(LiveCategory.HAIR_COLOR);
		}
        else
		{
            // In consultation, eyelashes are added only if eyelash SKUs exist or the category is
            // not restricted to SKU-only use. Outside consultation, shouldShowEyelashes is always
            // true, so eyelashes are always added.
            if (shouldShowEyelashes())
            {
                if (QuickLaunchPreferenceHelper.QuickLaunchState.isConsultationEnabled())
                {
                    if (hasReadySku(BeautyMode.EYE_LASHES, ItemSubType.EYELASHES) || !ConsultationModeUnit.getSkuOnlyCategories().contains(LiveCategory.EYELASHES))
                    {
                        selectedCategories.add(LiveCategory.EYELASHES);
                    }
                }
                else
                {
                    selectedCategories.add(LiveCategory.EYELASHES);
                }
            }
            // hasReadySku is false whenever consultation is disabled, so MASCARA can only be added
            // in consultation, and only when mascara SKUs exist.
            if (hasReadySku(BeautyMode.EYE_LASHES, ItemSubType.MASCARA))
            {
                selectedCategories.add(LiveCategory.MASCARA);
            }
            selectedCategories.add(LiveCategory.EYE_SHADOW);
            selectedCategories.add(LiveCategory.EYE_BROW);
            // Skincare is offered only while a video meeting is in progress.
            if (VideoConsultationUtility.isInMeeting())
            {
                selectedCategories.add(LiveCategory.SKINCARE);
            }
            selectedCategories.add(LiveCategory.EYE_LINER);
            selectedCategories.add(LiveCategory.LOOKS);
            selectedCategories.add(LiveCategory.LIP_COLOR);
            selectedCategories.add(LiveCategory.FOUNDATION);
            selectedCategories.add(LiveCategory.BLUSH);
            selectedCategories.add(LiveCategory.EYE_CONTACT);
            selectedCategories.add(LiveCategory.CONTOUR);
            selectedCategories.add(LiveCategory.HIGHLIGHT);
            // HAIR_COLOR enters the general list only when consultation is enabled. Otherwise hair
            // is reached through the HAIR tab.
            if (QuickLaunchPreferenceHelper.QuickLaunchState.isConsultationEnabled())
            {
				selectedCategories.add(LiveCategory.HAIR_COLOR);
            }
		}

		// Runs after the list is built, so hidden categories are taken out whichever branch added
		// them. removeAll drops every occurrence.
		if (hasConsultationRestrictions())
		{
		    selectedCategories.removeAll(ConsultationModeUnit.getHiddenCategories());
		}
		
		// With no extras the mode stays UNDEFINED and the guid stays empty. fromIntent then falls
		// back to the subtype extra or to LOOKS.
		final Bundle bundle = activity.getIntent().getExtras();
		BeautyMode beautyMode = BeautyMode.UNDEFINED;
		String strSkuGuid = "";
		
		if (null != bundle)
		{
			final String strEnterType = bundle.getString("SkuType", "");
			strSkuGuid = bundle.getString("SkuGuid", "");
			// The SkuType extra is a deep-link type name, turned into a BeautyMode by
			// valueOfDeepLinkType.
			beautyMode = BeautyMode.valueOfDeepLinkType(strEnterType);
		}
		
		final String aiRecommendSku = QuickLaunchPreferenceHelper.QuickLaunchState.getAiRecommendSku();
		if ( ! TextUtils.isEmpty(aiRecommendSku) )
		{
            // Rewrites selectedCategories in place before any adapter exists, so the
            // recommendation shapes the items that are shown.
            ConsultationModeUnit.AiRecommendHelper.applyRecommendSku(selectedCategories, aiRecommendSku);
        }
		
		if ( isConsultationMode )
		{
		    ConsultationModeUnit.AiRecommendHelper.applyConsultationCategories(selectedCategories);
		}

		// The listener forwards only the tab to categoryListener and drops the byClick flag.
		// Favorite checks are delegated to subscribePanelData.
		bottomTabs = new BottomTabs(
				lifecycleHelper,
				parent.findViewById(R.id.liveCameraMenuBottomTabs),
				new BottomTabs.TabListener() 
            {
                @Override
                public void onTabSelected(final TabCategory tabCategory, final boolean byClick)
                {
                	if ( categoryListener != null )
                	{
                		categoryListener.onTabSelected(tabCategory);
                	}
                }

                @Override
                public void onTabClick(final TabCategory tabCategory)
                {
                    if (tabCategory == TabCategory.FAVORITE_LOOKS)
                    {
                        // Only called by BottomTabs when the favorites check finds nothing or
                        // fails, so the dialog tells the user there are no favorite looks yet.
                        showNoFavoritesDialog();
                    }
                }

                private void showNoFavoritesDialog()
                {
                    // HangupFilters gates the dialog on the activity's current state, so the
                    // dialog may be skipped when the filter does not pass.
                    if (HangupFilters.forActivity(activity).pass())
                    {
                        new AlertDialog.StyledBuilder(activity).useDefaultStyle()
                                .setPositiveButton(R.string.dialog_Ok, null)
                                .setTitleRes(R.string.preset_no_favorite_looks_message)
                                .show();
                    }
                }
            }, new BottomTabs.FavoriteChecker()
            {

                @Override
                public void hasFavorite(
                        @NonNull final Consumer<? super Boolean> onFavorite,
                        @NonNull final Consumer<? super Throwable> onError)
                {
                    subscribePanelData(onFavorite, onError);
                }

            });
		
		panelContainer = activity.findViewById(R.id.cameraPanelContainer);
		
		// Consultation layout: a flat list of categories. For a hair-color-only launch the list is
		// hidden and its single item is selected with selectSingle directly. That bypasses
		// selectPosition, so no listener call or event is sent for it.
		if (QuickLaunchPreferenceHelper.QuickLaunchState.isConsultationEnabled())
		{
			setupCategoryAdapter(activity, selectedCategories);
    		bindRecyclerView(parent);
            if ( CameraCtrl.isHairColorOnly(activity.getIntent()) )
            {
                setRecyclerVisibility(View.INVISIBLE);
                bottomTabs.setVisibility(View.GONE);
                if ( selectedCategories.size() == 1 )
                {
                	categoryAdapter.selectSingle(0);
                }
            }
            else
            {
                setRecyclerVisibility(View.VISIBLE);
                bottomTabs.setVisibility(View.GONE);
            }
		}
		else if (VideoConsultationUtility.isInMeeting())
        {
            consultationSession = cameraCtrl instanceof MessageChannel ? (MessageChannel) cameraCtrl : MessageChannel.NOOP;
            isConsultation = consultationSession.isRemoteReady();
            setupCategoryAdapter(activity, selectedCategories);
            bindRecyclerView(parent);
            setRecyclerVisibility(View.VISIBLE);
            bottomTabs.setVisibility(View.GONE);
            disposableRegistry = activity instanceof DisposableRegistry ? (DisposableRegistry) activity : null;
            subscribeDownloadedCategories();
        }
		else
		{
			// Neither consultation nor a meeting: the top-level tab row is shown instead of
			// categories.
			initTabMode(activity, parent);
		}

		// The subtype string comes from the activity's "subType" extra, defaulting to empty.
		LiveCategory category = LiveCategory.fromIntent(
		        beautyMode,
                activity.getIntent(),
                IntentExtras.getActivityString(activity, "subType", ""),
                strSkuGuid);
		
		// In the list layouts every item's tabCategory is NONE, and no LiveCategory maps to
		// TabCategory NONE. The lookup therefore returns -1 there and selectPosition returns at
		// once, so only the tab layout gets an initial selection here. For example, an intent
		// resolving to LIP_COLOR maps to MAKEUP, which is index 4 after EFFECTS, HAIR,
		// FAVORITE_LOOKS and LOOKS.
		if (null != categoryAdapter)
		{
			selectPosition(categoryAdapter.indexOfTabCategory(category.getTabCategory()), false);
		}
	}

	/**
	 * Central selection path for taps and for programmatic calls. It rejects invalid or blocked
	 * positions, treats a repeat of the current position as a reselect, and otherwise selects,
	 * scrolls, logs, notifies the listener, and records the new position. Rejected calls leave
	 * selectedPosition unchanged.
	 */
	private void selectPosition(int position, boolean byClick)
	{
		// A -1 from indexOfTabCategory or indexOfLiveCategory lands here, as does any call made
		// before the adapter and recycler exist.
		if (position < 0 || null == categoryRecyclerView || null == categoryAdapter)
		{
			return;
		}

		// An entry whose category and tab are both NONE stands for nothing selectable, so it is
		// ignored.
		if (categoryAdapter.getItem(position).category == LiveCategory.NONE &&
		    categoryAdapter.getItem(position).tabCategory == TabCategory.NONE)
		{
            return;
        }

        // On the consultant's side of a meeting, a category whose data has not arrived yet is
        // refused with a "please wait" toast.
        if (VideoConsultationUtility.isInMeeting() && (isConsultation && !VideoConsultationUtility.getCurrentInstance().getLiveCategories().contains(categoryAdapter.getItem(position).category)))
		{
			consultationSession.getUiControl().showToast(R.string.more_downloading_wait);
			return;
		}
        else if (VideoConsultationUtility.isInMeeting() &&
				 !VideoConsultationUtility.getCurrentInstance().isPreviewMode() &&
				 (isConsultation && !VideoConsultationUtility.getCurrentInstance().isFeatureEnabled(categoryAdapter.getItem(position).category.getFeatureType())))
		{
			new AlertDialog.StyledBuilder(categoryAdapter.getActivity()).useDefaultStyle()
					.setTitleRes(R.string.the_feature_not_support_in_user_side)
					.setPositiveButton(R.string.dialog_Ok, null)
					.show();
            return;
		}

		// Reselecting the current entry. On the consultant's side a panel hidden by a fade (alpha
		// at or below 0) slides back in; on the user's side the list only re-scrolls. The listener
		// is not notified again.
		if (position == selectedPosition)
		{
			if (VideoConsultationUtility.isInMeeting())
			{
				if (isConsultation)
				{
					if (null != panelContainer && panelContainer.getAlpha() <= 0)
					{
						panelContainer.clearAnimation();
						ViewAnimationUtils.showWithSlide(panelContainer);
					}
				}
				else
				{
                    RecyclerViewScrollUtils.scrollToPositionWhenLaidOut(categoryRecyclerView, position);
				}
			}

			// Restores the highlight if the adapter has lost its selection while selectedPosition
			// still points here.
			if (0 > categoryAdapter.getFirstSelectedPosition())
			{
				categoryAdapter.selectSingle(position);
			}

			return;
		}


        categoryAdapter.selectSingle(position);

		// The container is hidden before the listener swaps panels, so the fade-in at the end
		// starts from invisible.
		if (VideoConsultationUtility.isInMeeting() && null != panelContainer)
		{
			panelContainer.clearAnimation();
			panelContainer.setAlpha(0);
		}

        RecyclerViewScrollUtils.scrollToPositionWhenLaidOut(categoryRecyclerView, position);

		final LiveCategory category = categoryAdapter.getItem(position).category;        
        
        // Analytics are sent only in consultation. A tap is logged as FEATURE_CLICK and any other
        // call as FEATURE_SLIP, along with the host's mode and tab.
        if (QuickLaunchPreferenceHelper.QuickLaunchState.isConsultationEnabled())
		{
			YMKLiveCamEvent.setFeature(category.eventName);
			new YMKLiveCamEvent((byClick) ? YMKLiveCamEvent.Operation.FEATURE_CLICK : YMKLiveCamEvent.Operation.FEATURE_SLIP, hostRef.get().getMode(), hostRef.get().getTabCategory()).send();
			YMKLiveCamEvent.setChangeFeature(true);
		}

        final TabCategory newTabCategory = categoryAdapter.getItem(position).tabCategory;
        
		// In list layouts only onCategorySelected fires, because tabCategory is NONE. In the tab
		// layout only onTabSelected fires, because category is NONE.
		if (categoryListener != null)
		{
			if (category != LiveCategory.NONE)
			{
				categoryListener.onCategorySelected(category);
			}
			
			if (newTabCategory != TabCategory.NONE)
			{        
				categoryListener.onTabSelected(newTabCategory);
			}
		}

		// Recorded only after every earlier check has passed, so a refused or reselected tap never
		// moves it.
		selectedPosition = position;

		if (VideoConsultationUtility.isInMeeting() && null != panelContainer)
		{
			// The alpha of 0 set above outlasts the animation, so the end callback sets alpha back
			// to 1 to keep the container visible.
			Animation showAnim = ViewAnimationUtils.fadeIn();
			showAnim.setAnimationListener(new ViewAnimationUtils.NoOpAnimationListener()
            {
                @Override
				public void onAnimationEnd(Animation animation)
				{
					panelContainer.setAlpha(1);
				}
			});
			panelContainer.startAnimation(showAnim);
		}
	}

	/**
	 * Builds the flat category list adapter, using the accessibility variant when the luxury page
	 * is on.
	 */
	private void setupCategoryAdapter(final Activity activity, final List<LiveCategory> categories)
	{
		categoryAdapter = AdapterFactory.createAdapter(activity, categories, ConsultationModeUnit.hasLuxuryPage());
		// Returns true for every tap, so the tap is always treated as handled. When the session is
		// under advisor control and this is not the consultant's side, the tap only shows a toast
		// asking the user to contact the advisor.
		categoryAdapter.setAllClickListeners(new SelectableAdapter.Trigger()
		{
			@Override
			public boolean onTrigger(final SelectableAdapter.SelectableViewHolder holder)
			{
				if (consultationSession.isControlledByAdvisor() && !isConsultation)
				{
					if (consultationSession.getUiControl() != null)
					{
						consultationSession.getUiControl().showToast(R.string.ask_your_beauty_advisor_for_help);
					}
				}
				else
				{
					selectPosition(holder.getAdapterPosition(), true);
				}
				return true;
			}
		});
	}

	/**
	 * Builds the tab-row adapter. The activity is cast to BaseFragmentActivity to register
	 * subscriptions, so this path requires the activity to be one.
	 */
	private void setupTabAdapter(final Activity activity, final List<TabCategory> tabs)
	{
		categoryAdapter = AdapterFactory.createTabAdapter(activity, tabs);
		categoryAdapter.setAllClickListeners(new SelectableAdapter.Trigger()
		{
			@Override
			public boolean onTrigger(final SelectableAdapter.SelectableViewHolder holder)
			{
				YMKLiveCamEvent.setChangeFeature(true);
				final BaseCategoryHolder.CategoryEntry item = categoryAdapter.getItem(holder.getAdapterPosition());
				final DisposableRegistry registry = (BaseFragmentActivity) activity;
				// FAVORITE_LOOKS and PREMIUM are selected only after an asynchronous content
				// check; every other tab is selected at once.
				switch (item.tabCategory)
				{
					case FAVORITE_LOOKS:
						registry.addDisposable(PanelDataCenter.checkFavoriteLooks()
								.observeOn(AndroidSchedulers.mainThread())
								.subscribe((Consumer<Boolean>) hasFavorite -> onFavoriteLooksChecked(holder, hasFavorite),
										(Consumer<Throwable>) this::onFavoriteLooksError));
						break;

					case PREMIUM:
						// Non-premium users get the PREMIUM tab straight away. Marking it clicked
						// hides its red dot the next time the row is bound.
						if (!IAPInfo.getInstance().isPremium())
						{
							selectPosition(holder.getAdapterPosition(), true);
							PreferenceHelper.setPremiumTabClicked(true);
							break;
						}
						// Merges both premium sources before deciding whether the tab has content
						registry.addDisposable(Single.zip(IAPListingHelper.getPanelListings(),
								IAPListingHelper.getSupportedPanels(Arrays.asList(PanelDataCenter.SupportMode.ALL, PanelDataCenter.SupportMode.LIVE)),
								(collection, otherCollection) -> ImmutableList.builder().addAll(collection).addAll(otherCollection).build())
								.observeOn(AndroidSchedulers.mainThread())
								.subscribe((Consumer<List>) list -> onPremiumChecked(holder, list),
										(Consumer<Throwable>) this::onPremiumError));
						break;

					default:
						selectPosition(holder.getAdapterPosition(), true);
						break;
				}
				return true;
			}

			// The holder's position is read when the result arrives, not when the tap happened, so
			// it reflects any list change made in between.
			private void onFavoriteLooksChecked(final SelectableAdapter.SelectableViewHolder holder, final Boolean hasFavorite) throws Exception
			{
				if (hasFavorite)
				{
					selectPosition(holder.getAdapterPosition(), true);
				}
				else
				{
					showNoFavoritesDialog();
				}
			}

			private void onFavoriteLooksError(final Throwable throwable) throws Exception
			{
				Log.e(TAG, "mTabFavoriteLooks onClick error: ", throwable);
				showNoFavoritesDialog();
			}

			// Skips a result that arrives after PREMIUM is already selected. An empty combined
			// listing offers the web store instead of selecting an empty tab.
			private void onPremiumChecked(final SelectableAdapter.SelectableViewHolder holder, final List list) throws Exception
			{
				if (categoryAdapter.getFirstSelectedItem().tabCategory == TabCategory.PREMIUM)
				{
					return;
				}

				if (CollectionUtils.isEmpty(list))
				{
					showNoPremiumDialog();
				}
				else
				{
					selectPosition(holder.getAdapterPosition(), true);
					PreferenceHelper.setPremiumTabClicked(true);
				}
			}

			private void onPremiumError(final Throwable throwable) throws Exception
			{
				Log.e(TAG, "premium tab onClick error: ", throwable);
				showNoPremiumDialog();
			}

			private void showNoFavoritesDialog()
			{
				if (HangupFilters.forActivity(activity).pass())
				{
					new AlertDialog.StyledBuilder(activity).useDefaultStyle()
							.setPositiveButton(R.string.dialog_Ok, null)
							.setTitleRes(R.string.preset_no_favorite_looks_message)
							.show();
				}
			}

			// The positive button opens the web store entry page with "Live" as the source; the
			// negative button only dismisses.
			private void showNoPremiumDialog()
			{
				if (HangupFilters.forActivity(activity).pass())
				{
					new AlertDialog.StyledBuilder(activity).useDefaultStyle()
							.setPositiveButton(R.string.common_download,
									(dialog, which) -> ActivityHelper.openWebStore(activity, IAPWebStoreHelper.buildEntryUrl(null), "Live"))
							.setNegativeButton(R.string.location_promotion_setting_negative_text, null)
							.setTitleRes(R.string.no_makeup_collections_in_premium_message)
							.show();
				}
			}
		});
	}

	/**
	 * Holder for category and tab entries in every list layout. Some layouts omit the text or
	 * red-dot views, so those fields are checked for null before use.
	 */
	private static class CategoryViewHolder extends BaseCategoryHolder
	{
		protected final TextView categoryText;
		protected final ImageView categoryImage;
		protected final View redDot;

		CategoryViewHolder(final View view)
		{
			super(view);

			categoryText = (TextView) view.findViewById(R.id.category);
			if (null != categoryText)
			{
                categoryText.setTypeface(Typeface.SANS_SERIF);
			}
			categoryImage = (ImageView) view.findViewById(R.id.categoryImage);
			redDot = view.findViewById(R.id.redDot);
		}

		/**
		 * A category entry shows its label in upper case, in the default locale. On the
		 * consultant's side of a meeting, in the BA_FLATTEN layout, the label is dimmed until the
		 * category has arrived from the user's side. A tab entry shows its label, except
		 * FAVORITE_LOOKS, which shows the icon instead.
		 */
		@Override
		public void bind(CategoryEntry item)
		{
			if (null != categoryText)
            {
            	if (item.category != LiveCategory.NONE)
            	{
		            categoryText.setText(Globals.getInstance().getString(item.category.textId).toUpperCase(Locales.getDefaultLocale()));
		            
		            if (VideoConsultationUtility.isInMeeting() &&
                            isConsultation &&
			            item.getViewType() == CategoryAdapter.ViewType.BA_FLATTEN.ordinal())
		            {	
		            	if (VideoConsultationUtility.getCurrentInstance().getLiveCategories().contains(item.category))
		            	{
                            // If the colour selector cannot be loaded, plain white is used so the
                            // label stays readable.
                            try 
                            {
    		            	    categoryText.setTextColor(ContextCompat.getColorStateList(PfCommon.getContext(), 
                                                                                              R.color.color_selector_live_cam_menu_tab_text_video_consultation_ba));
                            } 
		            		catch (Throwable e) 
		            		{
		            		    Log.e(TAG, "getColorStateList fail", e);
		            		    categoryText.setTextColor(DisplayUtils.getColor(R.color.white));
                            }
		            	} 
		            	else
		            	{
		            		categoryText.setTextColor(DisplayUtils.getColor(R.color.text_highlight_alpha));
		            	}
		            }
            	}
            	else if (item.tabCategory != TabCategory.NONE)
            	{
            		if (item.tabCategory != TabCategory.FAVORITE_LOOKS)
            		{
			            categoryText.setText(Globals.getInstance().getString(item.tabCategory.getTextId()).toUpperCase(Locales.getDefaultLocale()));
			            categoryText.setVisibility(View.VISIBLE);
            			categoryImage.setVisibility(View.GONE);
            		}
            		else
            		{
	            		categoryText.setVisibility(View.GONE);
                        categoryImage.setVisibility(View.VISIBLE);
            		}
            	}
            }
            
            // Only tab entries manage the red dot. It is shown for PREMIUM until the premium tab
            // has been clicked once, and otherwise set to INVISIBLE so the item keeps its size.
            if (null != redDot && item.tabCategory != TabCategory.NONE)
            {
                boolean showRedDot = item.tabCategory == TabCategory.PREMIUM && !PreferenceHelper.isPremiumTabClicked();
                redDot.setVisibility(showRedDot ? View.VISIBLE : View.INVISIBLE);
            }
		}
	}

	/**
	 * Holder for the accessibility layout. It reads only item.category, which holds because
	 * toAccessibilityItems builds category entries only.
	 */
	private static class AccessibilityCategoryHolder extends CategoryViewHolder
	{
		AccessibilityCategoryHolder(final View view)
		{
			super(view);
		}

		@Override
		public void bind(CategoryEntry item)
		{
			if (null != categoryText)
			{
                // Bold while the item is activated, so the selected entry stands out without
                // relying on colour alone.
                categoryText.setTypeface(categoryText.isActivated() ? Typeface.DEFAULT_BOLD : Typeface.SANS_SERIF);
				categoryText.setText(Globals.getInstance().getString(item.category.textId).toUpperCase(Locales.getDefaultLocale()));
				// The spoken description adds the accessibility button string after the label, in
				// its original case.
				categoryText.setContentDescription(Globals.getInstance().getString(item.category.textId) + Globals.getInstance().getString(R.string.accessibility_button));
			}
		}
	}

    /**
     * Binds nothing; it only takes up the width given by its factory.
     */
    private static class PaddingViewHolder extends BaseCategoryHolder
    {
        PaddingViewHolder(final View view)
        {
            super(view);
        }

        @Override
        public void bind(CategoryEntry item)
        {
        }
    }

	/**
	 * Base for every holder in these adapters. It also contains the entry types the adapters hold.
	 */
	private static abstract class BaseCategoryHolder extends SelectableAdapter.SelectableViewHolder
	{		
		protected BaseCategoryHolder(final View view)
		{
			super(view);
		}

		public abstract void bind(CategoryEntry item);

		private static class CategoryItem extends CategoryEntry
        {
            private boolean hasPremium;

            CategoryItem(final LiveCategory category)
            {
                super(category);

            }

            CategoryItem(final TabCategory tabCategory, final boolean hasPremium)
            {
                super(tabCategory);

                this.hasPremium = hasPremium;

            }

            /**
             * The view type is worked out on each call, in this order: meeting first, then
             * consultation, then whether PREMIUM is listed, then photo or video mode. For example,
             * the tab row in video mode with PREMIUM present gives SMALLER_PADDING_VIDEO_MODE.
             * Without PREMIUM it gives VIDEO_MODE.
             */
            @Override
            public int getViewType()
            {
                if (VideoConsultationUtility.isInMeeting())
                {
                    return (isConsultation ? CategoryAdapter.ViewType.BA_FLATTEN : CategoryAdapter.ViewType.USER_FLATTEN).ordinal();
                }
                if (QuickLaunchPreferenceHelper.QuickLaunchState.isConsultationEnabled())
                {
                    return CategoryAdapter.ViewType.DEFAULT.ordinal();
                }

                if(hasPremium)
                {
                    return (videoMode) ? CategoryAdapter.ViewType.SMALLER_PADDING_VIDEO_MODE.ordinal() : CategoryAdapter.ViewType.SMALLER_PADDING_PHOTO_MODE.ordinal();
                }
                return (videoMode) ? CategoryAdapter.ViewType.VIDEO_MODE.ordinal() : CategoryAdapter.ViewType.PHOTO_MODE.ordinal();
            }
        }

		/**
		 * Always uses the accessibility adapter's DEFAULT layout, whatever the meeting or video
		 * state.
		 */
		private static class AccessibilityCategoryItem extends CategoryEntry
        {
            AccessibilityCategoryItem(final LiveCategory category)
            {
                super(category);
            }

            @Override
            public int getViewType()
            {
                return AccessibilityCategoryAdapter.ViewType.DEFAULT.ordinal();
            }
        }

		/**
		 * Each constructor sets one of the two fields and leaves the other at NONE. This lets
		 * selectPosition and bind tell category entries from tab entries.
		 */
		static abstract class CategoryEntry implements BaseRecyclerAdapter.ListItem
        {
            private LiveCategory category = LiveCategory.NONE;
            private TabCategory tabCategory = TabCategory.NONE;

            CategoryEntry(final LiveCategory category)
            {
                this.category = category;
            }

            CategoryEntry(final TabCategory tabCategory)
            {
                this.tabCategory = tabCategory;
            }

            public abstract int getViewType();
        }
    }

    /**
     * Moves accessibility focus to the selected item. Nothing happens when nothing is selected or
     * when that row's holder is not currently laid out.
     */
    public void sendAccessibilityFocus()
	{
	    if(categoryRecyclerView == null || categoryAdapter == null)
	    {
			return;
		}

		final int position = categoryAdapter.getFirstSelectedPosition();
		final RecyclerView.ViewHolder viewHolder = categoryRecyclerView.findViewHolderForAdapterPosition(position);

		if(viewHolder != null && viewHolder.itemView != null)
        {
			viewHolder.itemView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
		}
	}

	/**
	 * Looks the list up in the given parent. If the view is missing the field stays null, and the
	 * methods that check it become no-ops.
	 */
	private void bindRecyclerView(View parent)
	{
		categoryRecyclerView = (RecyclerView) parent.findViewById(R.id.categoryRecyclerView);
		if ( categoryRecyclerView != null )
		{
			categoryRecyclerView.setAdapter(categoryAdapter);
		}
	}

	/**
	 * Does nothing until both the list view and the adapter exist, so it can be called during
	 * construction in any order.
	 */
	public void setRecyclerVisibility(final int visibility)
	{
		if (null == categoryRecyclerView || null == categoryAdapter)
		{
			return;
		}

		categoryRecyclerView.setVisibility(visibility);
	}
	
	/**
	 * Delivers the favorite-looks check to the given callbacks on the main thread. BottomTabs uses
	 * it both at construction, for the red dot, and on taps.
	 */
	private static void subscribePanelData(final Consumer<? super Boolean> onFavorite, final Consumer<? super Throwable> onError)
    {
        PanelDataCenter.checkFavoriteLooks()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onFavorite, onError);
    }

	/**
	 * Rebuilds the tab row from scratch, replacing any previous adapter. The order of the adds
	 * fixes the tab positions: EFFECTS 0, HAIR 1, FAVORITE_LOOKS 2, LOOKS 3, MAKEUP 4, PREMIUM 5.
	 */
	public void initTabMode(final Activity activity, final View container)
	{
		tabCategories.clear();

        tabCategories.add(TabCategory.EFFECTS);
        tabCategories.add(TabCategory.HAIR);
        tabCategories.add(TabCategory.FAVORITE_LOOKS);
        tabCategories.add(TabCategory.LOOKS);
        tabCategories.add(TabCategory.MAKEUP);
        // PREMIUM is listed in photo mode, or in video mode for premium users, and never for the
        // China store. So photo mode outside China gives six tabs, and video mode for a
        // non-premium user gives five.
        if ( (!videoMode || IAPInfo.getInstance().isPremium()) && !StoreProvider.CURRENT.isChina() ) {
            tabCategories.add(TabCategory.PREMIUM);
        }
        setupTabAdapter(activity, tabCategories);
        bindRecyclerView(container);
        setRecyclerVisibility(View.VISIBLE);
        bottomTabs.setVisibility(View.GONE);
	}

	/**
	 * False only when mascara SKUs exist and eyelash SKUs do not. Outside consultation both checks
	 * are false, so the result is true.
	 */
	private static boolean shouldShowEyelashes()
	{
		return !hasReadySku(BeautyMode.EYE_LASHES, ItemSubType.MASCARA) || hasReadySku(BeautyMode.EYE_LASHES, ItemSubType.EYELASHES);
	}
	
	/**
	 * In the tab layout it moves only when the category belongs to a different tab from the
	 * current one. In the list layouts it selects the category's own entry. In both cases the
	 * category is saved as the last live category.
	 */
	public void selectLiveCategory(LiveCategory liveCategory)
	{
		if (!QuickLaunchPreferenceHelper.QuickLaunchState.isConsultationEnabled() && !VideoConsultationUtility.isInMeeting())
		{
            TabCategory newTabCategory = TabCategory.NONE;

            int position = categoryAdapter.getFirstSelectedPosition();
            if (position > 0)
            {
                newTabCategory = categoryAdapter.getItem(position).tabCategory;
            }
			if (liveCategory.getTabCategory() != newTabCategory)
			{
				selectPosition(categoryAdapter.indexOfTabCategory(liveCategory.getTabCategory()), false);
			}
		}
		else
		{
			selectPosition(categoryAdapter.indexOfLiveCategory(liveCategory), false);
		}
		PreferenceHelper.setLastLiveCategory(liveCategory);
	}
	
	/**
	 * Only the consultant's side listens for categories arriving from the user. The EnumSet is
	 * captured by the callback, so duplicates are filtered for as long as the subscription lives.
	 */
	private void subscribeDownloadedCategories()
	{
	    final Collection<LiveCategory> downloadedLiveCategories = EnumSet.noneOf(LiveCategory.class);
	    
		if (isConsultation)
		{
			final Disposable disposable = VideoConsultationUtility.getCurrentInstance().liveCategorySubject
					.observeOn(AndroidSchedulers.mainThread())
					.subscribeOn(Schedulers.io())
					.subscribe((Consumer<LiveCategory>) category -> markCategoryDownloaded(downloadedLiveCategories, category),
                            LogErrorConsumer.INSTANCE);
			if (disposableRegistry != null)
			{
				disposableRegistry.addDisposable(disposable);
			}
		}
	}
	
	/**
	 * Refreshes one row so bind can recolor it as available. Categories not in the list, NONE
	 * entries and repeats are skipped with a debug log.
	 */
	private void markCategoryDownloaded(final Collection<LiveCategory> downloadedCategories, final LiveCategory category) 
		throws Exception
	{
		if (null == categoryAdapter || null == categoryRecyclerView)
		{
			Log.d(TAG, "categoryAdapter == null || categoryRecyclerView == null");
			return;
		}
		int position = categoryAdapter.indexOfLiveCategory(category);

		if (position < 0 || categoryAdapter.getItem(position).category == LiveCategory.NONE)
		{
			Log.d(TAG, "position < 0 || (categoryAdapter.getItem(position).category == LiveCategory.NONE)");
			return;
		}

		if (downloadedCategories.contains(category))
		{
			Log.d(TAG, "This category is already added");
			return;
		}
		downloadedCategories.add(category);

		Log.d(TAG, "This category " + category + " add into downloadedLiveCategories");

        categoryAdapter.notifyItemChanged(position);
	}
	
	/**
	 * Selects a tab by value. In the list layouts no entry carries a real tab, so the lookup
	 * returns -1 and nothing happens.
	 */
	public void selectTab(final TabCategory tabCategory)
	{
		if (categoryAdapter != null)
		{
			selectPosition(categoryAdapter.indexOfTabCategory(tabCategory), false);
		}
	}
	
	/**
	 * Runs a tab lookup and then a category lookup. In tab mode the entries carry category NONE,
	 * so the second lookup, skipped for NONE, returns -1. In the list modes the entries carry tabCategory NONE, so
	 * the first returns -1. Either way exactly one of the two calls changes the selection. The
	 * category is saved as the last live category even when the adapter is null.
	 */
	public void applyCategory(final LiveCategory category)
	{
		if (categoryAdapter != null)
		{
			selectPosition(categoryAdapter.indexOfTabCategory(category.getTabCategory()), false);
			if (category != LiveCategory.NONE)
			{
				selectPosition(categoryAdapter.indexOfLiveCategory(category), false);
			}
		}
		PreferenceHelper.setLastLiveCategory(category);
	}
	
	/** The display's rotation (Surface.ROTATION_*) the camera screen is shown at. */
	public void setDisplayRotation(int rotation)
	{
		displayRotation = rotation;
	}

	/**
	 * Returns the live list, not a copy. setCategories installs a new list, so a list returned
	 * earlier stops tracking changes after that.
	 */
	public List<LiveCategory> getSelectedCategories()
	{
		return selectedCategories;
	}
	
	/**
	 * The makeup tab's category that was last selected (selectLiveCategory, applyCategory), while
	 * this bar still lists it; NONE (the makeup menu) otherwise.
	 */
	public LiveCategory getLastMakeupCategory()
	{
		final LiveCategory last = PreferenceHelper.getLastLiveCategory();
		return last.getTabCategory() == TabCategory.MAKEUP && selectedCategories.contains(last) ? last : LiveCategory.NONE;
	}

	public List<TabCategory> getTabCategories()
	{
		return tabCategories;
	}
	
	/**
	 * A null or empty list is ignored. Otherwise the list is stored, and the adapter's items are
	 * rebuilt in the form the current adapter expects: accessibility entries or plain category
	 * entries.
	 */
	public void setCategories(final List<LiveCategory> categories)
	{
		if (CollectionUtils.isEmpty(categories))
		{
			return;
		}

		selectedCategories = new LinkedList<>();
		selectedCategories.addAll(categories);

		if (null == categoryAdapter)
		{
			return;
		}

        categoryAdapter.replaceItems(categoryAdapter instanceof AccessibilityCategoryAdapter ?
                AccessibilityCategoryAdapter.toAccessibilityItems(categories) : CategoryAdapter.toCategoryItems(categories));
        categoryAdapter.notifyDataSetChanged();
	}

	public void setContainerVisibility(int state)
	{
		// view states 1 and 3 hide the category bar
		if (state == 1 || state == 3)
		{
			setRecyclerVisibility(View.GONE);
		}
		else
		{
			setRecyclerVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Categories are removed only in consultation, and only when hiding is switched on or the
	 * hidden set is non-empty.
	 */
	private boolean hasConsultationRestrictions()
	{
	    return QuickLaunchPreferenceHelper.QuickLaunchState.isConsultationEnabled() && 
            (ConsultationModeUnit.isHideCategoriesEnabled() || 
                (!CollectionUtils.isEmpty(ConsultationModeUnit.getHiddenCategories()))
            );
	}
	
	/**
	 * Collects only the consultation looks panel, the paged looks panel and the effects panel,
	 * leaving out any not yet created. The result is a set, so the same panel appears at most
	 * once.
	 */
	public Set<? extends PanelCallback> getActivePanels() 
	{
		return FluentIterable.of(looksPanel, pagedLooksPanel, effectsPanel).filter(Predicates.notNull()).toSet();
	}

	/**
	 * Panels kept in fields are created once, attached, and returned early. Every other panel is
	 * created fresh and reaches the shared attach and log at the end. Categories that leave panel
	 * null reach Objects.requireNonNull, which throws NullPointerException; SKINCARE outside a
	 * meeting and ALL outside consultation mode are among them.
	 */
	public LiveBaseFragment createPanel(LiveCategory category, final boolean byClick)
	{
		LiveBaseFragment panel = null;
		
		switch (category) {

			// Most cases follow the same ladder. With ready SKUs the choice is one brand versus
			// several; in consultation with no SKUs it is the panel that needs none; otherwise it
			// is the camera panel. In consultation the first two tests are exact opposites, so the
			// last branch is reached only when consultation is disabled.
			case BLUSH:
			    if ( isConsultationMode )
			    {
			        panel = new BlushPanel2();
                }
                else if (hasReadySku(BeautyMode.BLUSH))
                {
                    panel = hasOneBrand(BeautyMode.BLUSH) ? new BlushPanel() : new MultiBrandBlushPanel();
			    }
                else if (isFeatureUnavailable(BeautyMode.BLUSH))
                {
			        panel = new rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.BlushPanel();
                }
                else
                {
			        panel = new BlushMakeupPanel();
			    }
				break;

			// Mascara-only SKUs still get an eyelash panel class, chosen by how many brands sell
			// mascara.
			case EYELASHES:
			    if (hasReadySku(BeautyMode.EYE_LASHES, ItemSubType.EYELASHES))
                {
                    panel = hasOneBrand(BeautyMode.EYE_LASHES, ItemSubType.EYELASHES) ? new OneBrandEyelashesPanel() : new EyelashesConsultationPanel();
				}
                else if (hasReadySku(BeautyMode.EYE_LASHES, ItemSubType.MASCARA))
                {
                    panel = hasOneBrand(BeautyMode.EYE_LASHES, ItemSubType.MASCARA) ? new OneBrandEyelashesPanel() : new EyelashesConsultationPanel();
                }
                else if (isFeatureUnavailable(BeautyMode.EYE_LASHES))
                {
                    panel = new EyelashesPanel();
                }
                else
                {
			        panel = new CameraEyelashesPanel();
			    }
				break;

            // MASCARA always gets a panel; the only choice is single brand versus several.
            case MASCARA:
                panel = hasOneBrand(BeautyMode.EYE_LASHES, ItemSubType.MASCARA) ? new ConsultationMascaraPanel() : new MascaraPanel();
                break;
			case EYE_LINER:
                if (hasReadySku(BeautyMode.EYE_LINES))
                {
                    panel = hasOneBrand(BeautyMode.EYE_LINES) ? new OneBrandEyeLinerPanel() : new EyelinerConsultationPanel();
                }
                else if (isFeatureUnavailable(BeautyMode.EYE_LINES))
                {
				    panel = new EyeLinerLivePanel();
			    }
				else
				{
					panel = new EyeLinerPanel();
				}
				break;

			// Built and attached only once. Later calls return the same instance even if SKU
			// availability has changed since.
			case EYE_SHADOW:
				if (eyeShadowPanel == null)
				{
					eyeShadowPanel = createEyeShadowPanel();
					eyeShadowPanel.attachCamera(hostRef.get());
				}
				return eyeShadowPanel;

			case LIP_COLOR:
    			if ( isConsultationMode )
    			{
                    panel = new ConsultationLipstickPanel();
                }
                else if (hasReadySku(BeautyMode.LIP_STICK))
                {
                    panel = hasOneBrand(BeautyMode.LIP_STICK) ?
                            new ConsultationLipstickPanel() : new LipstickConsultationPanel();
			    }
                else if (isFeatureUnavailable(BeautyMode.LIP_STICK))
                {
			        panel = new LipColorPanel();
                }
			    else
			    {
                    panel = new CameraLipstickPanel();
                }
				break;

			// Eyebrow, hair color, highlight and contour judge vendors over the live modes. With
			// no vendor in consultation, the no-SKU panel is used. With ready SKUs and at least
			// one vendor, the choice is one vendor versus several. In every other case, including
			// consultation being off, the camera panel is used.
			case EYE_BROW:
                if (!hasReadySku(BeautyMode.EYE_BROW) || hasNoSkuVendor(BeautyMode.EYE_BROW, SupportedMode.LIVE_MODES))
                {
                    if (hasNoSkuVendor(BeautyMode.EYE_BROW, SupportedMode.LIVE_MODES))
                    {
                        panel = new EyebrowPanel();
                    }
                    else
                    {
                        panel = new CameraEyeBrowPanel();
                    }
                }
                else
                {
				    panel = hasOnlyOneSkuVendor(BeautyMode.EYE_BROW, SupportedMode.LIVE_MODES) ? new ConsultationEyebrowPanel() : new ConsultationEyebrowPanel2();
				}
				break;
                
			case EYE_CONTACT:
                if (hasReadySku(BeautyMode.EYE_CONTACT))
                {
				    panel = hasOneBrand(BeautyMode.EYE_CONTACT) ? new LiveEyeColorPanel() : new EyeColorLivePanel();
                }
                else if (isFeatureUnavailable(BeautyMode.EYE_CONTACT))
                {
			        panel = new EyeContactLivePanel();
                }
                else
                {
			        panel = new CameraEyeColorPanel();
			    }
				break;

			case FOUNDATION:
                if (hasReadySku(BeautyMode.SKIN_TONER))
                {
                    // Computed once so the same brand count is used by both branches below.
                    boolean hasOneBrand = hasOneBrand(BeautyMode.SKIN_TONER);

                    if (!ConsultationModeUnit.isShadeFinderEnabled())
                    {
                        panel = hasOneBrand ? new OneBrandFoundationPanel() : new SkinTonerConsultationPanel();
                        break;
                    }
                    // With ready SKUs and shade finder enabled, only one brand plus shade data
                    // gives the shade finder panel. For example, shade finder on with two brands
                    // falls through, finds the SKU list non-empty, and ends at
                    // SkinTonerPanel.
                    if (shouldShowShadeFinder() && hasOneBrand)
                    {
                        panel = new ShadeFinderPanel();
                        break;
                    }
			    }
                // otherwise falls back to the panels without brand selection
                if (isFeatureUnavailable(BeautyMode.SKIN_TONER))
                {
			        panel = new FoundationPanel();
                }
                else
                {
			        panel = new SkinTonerPanel();
                }
				break;

			case HAIR_COLOR:
                if (!hasReadySku(BeautyMode.HAIR_DYE) || hasNoSkuVendor(BeautyMode.HAIR_DYE, SupportedMode.LIVE_MODES))
                {
                    if (hasNoSkuVendor(BeautyMode.HAIR_DYE, SupportedMode.LIVE_MODES))
                    {
                        panel = new HairDyePanel2();
                    }
                    else
                    {
                        panel = new CameraHairPanel();
                    }
                }
                else
                {
				    panel = hasOnlyOneSkuVendor(BeautyMode.HAIR_DYE, SupportedMode.LIVE_MODES) ? new OneBrandHairDyePanel() : new HairDyeConsultationPanel();
				}
				break;
						
			case HIGHLIGHT:
                if (!hasReadySku(BeautyMode.FACE_CONTOUR) || hasNoSkuVendor(BeautyMode.FACE_CONTOUR, SupportedMode.LIVE_MODES))
                {
                    if (hasNoSkuVendor(BeautyMode.FACE_CONTOUR, SupportedMode.LIVE_MODES))
                    {
                        panel = new rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.HighlightPanel();
                    }
                    else
                    {
                        panel = new HighlightPanel();
                    }
                }
                else
                {
				    // Counts vendors across both HIGHLIGHT and HIGHLIGHT_CONTOUR subtypes, so a
				    // vendor with only combined products still counts as one brand for highlight.
				    panel = (hasOnlyOneSkuVendor(BeautyMode.FACE_CONTOUR, SupportedMode.LIVE_MODES, ItemSubType.HIGHLIGHT, ItemSubType.HIGHLIGHT_CONTOUR)) ?
				            new OneBrandHighlightPanel() : new HighlightConsultationPanel();
                }
				break;
						
			case CONTOUR:
                if (!hasReadySku(BeautyMode.FACE_CONTOUR) || hasNoSkuVendor(BeautyMode.FACE_CONTOUR, SupportedMode.LIVE_MODES))
                {
                    if (hasNoSkuVendor(BeautyMode.FACE_CONTOUR, SupportedMode.LIVE_MODES))
                    {
                        panel = new ContourEffectPanel();
                    }
                    else
                    {
                        panel = new CameraFaceContourPanel();
                    }
                }
                else
                {
                    // Counts vendors across CONTOUR and HIGHLIGHT_CONTOUR subtypes, mirroring the
                    // highlight case above.
                    panel = (hasOnlyOneSkuVendor(BeautyMode.FACE_CONTOUR, SupportedMode.LIVE_MODES, ItemSubType.CONTOUR, ItemSubType.HIGHLIGHT_CONTOUR)) ?
                      new LiveFaceContourPanel() : new FaceContourLivePanel();
                }
				break;

			// Consultation has a single looks panel. Otherwise a click gets the paging panel and
			// any other request gets the paged one; each is cached on its own.
			case LOOKS:
				if (QuickLaunchPreferenceHelper.QuickLaunchState.isConsultationEnabled())
				{
	                if (looksPanel == null)
	                {
	                    looksPanel = new ConsultationLooksPanel();
	                    looksPanel.attachCamera(hostRef.get());
	                }
	
	                return looksPanel;
				}
                if (byClick)
                {
                    if (pagingLooksPanel == null)
                    {
                        pagingLooksPanel = new BaseLookPanel();
                        pagingLooksPanel.attachCamera(hostRef.get());
                    }
                    
                    return pagingLooksPanel;
                }
                else
                {
                    if (pagedLooksPanel == null) {
                        pagedLooksPanel = new BasePanelFragment();
                        pagedLooksPanel.attachCamera(hostRef.get());
                    }

                    return pagedLooksPanel;
                }

            case FAVORITE_LOOKS:
                if (favoriteLooksPanel == null)
                {
                    favoriteLooksPanel = new FavoriteLookEffectPanel();
                    favoriteLooksPanel.attachCamera(hostRef.get());
                }

                return favoriteLooksPanel;

            case PREMIUM_LOOKS:
                if (premiumLooksPanel == null)
                {
                    premiumLooksPanel = new PremiumLookEffectPanel();
                    premiumLooksPanel.attachCamera(hostRef.get());
                }

                return premiumLooksPanel;

            case EFFECTS:
                if (effectsPanel == null)
                {
                    effectsPanel = new ColorEffectPanel();
                    effectsPanel.attachCamera(hostRef.get());
                }
                
                return effectsPanel;
                
            case HAIR:
                if (hairPanel == null)
                {
                    Log.d(TAG, "create new cameraHairCategoryPanel");
                    hairPanel = new CameraHairCategoryPanel();
                    hairPanel.attachCamera(hostRef.get());
                }
                
                Log.d(TAG, "return cameraHairCategoryPanel");                
                return hairPanel;
                
            // Inside a meeting the consultant gets the skincare panel and the user gets the
            // preview panel, each cached. Outside a meeting the switch breaks with panel still
            // null.
            case SKINCARE:
                if (VideoConsultationUtility.isInMeeting())
                {
                    if (isConsultation)
                    {
                        if (skincareVideoPanel == null)
                        {
                            skincareVideoPanel = new SkinCarePanel();
                            skincareVideoPanel.attachCamera(hostRef.get());
                        }
                        return skincareVideoPanel;
                    } 
                    else
                    {
                        if (skincarePhotoPanel == null)
                        {
                            skincarePhotoPanel = new SkinCarePreviewPanel();
                            skincarePhotoPanel.attachCamera(hostRef.get());
                        }
                        return skincarePhotoPanel;
                    }
                }
                break;

            case ALL:
                if (isConsultationMode)
                {
                    panel = new AiProductPanel();
                }
                break;

			// NONE shows the shared makeup menu panel rather than a category panel.
			case NONE:
                return getEmptyPanel();

            default:
                panel = null;
				break;
		}

        Objects.requireNonNull(panel).attachCamera(hostRef.get());
        ConsultationModeUnit.logTestMessage(TAG, "camera panel fragment is " + panel);
		return panel;
	}

    /**
     * Consultation mode wins first; after that the choice follows the same SKU ladder as the other
     * makeup categories.
     */
    private static LiveBaseFragment createEyeShadowPanel()
    {
	    if ( isConsultationMode )
        {
            return new EyeShadowPanel3();
        }
        if (hasReadySku(BeautyMode.EYE_SHADOW))
        {
            return hasOneBrand(BeautyMode.EYE_SHADOW) ? new OneBrandEyeShadowPanel() : new EyeShadowConsultationPanel();
		}
        else if (isFeatureUnavailable(BeautyMode.EYE_SHADOW))
        {
		    return new NoSkuEyeShadowPanel();
        }
        else
        {
		    return new CameraEyeShadowPanel();
		}
	}
    
    public LiveBaseFragment getEyeShadowPanel()
    {
        return eyeShadowPanel;
    }
	
	/**
	 * Needs both the shade finder setting and shade data present on the device.
	 */
	private static boolean shouldShowShadeFinder()
	{
		return ConsultationModeUnit.isShadeFinderEnabled() && ShadeFinderUtils.isShadeDataPresent();
	}

    /**
     * The SKU query runs even when consultation is off, so its result can be logged. The method
     * returns true only in consultation with at least one SKU. With no subtypes passed, the
     * varargs array is empty.
     */
    private static boolean hasReadySku(final BeautyMode beautyMode, ItemSubType... itemSubType)
    {
        boolean isConsMode = QuickLaunchPreferenceHelper.QuickLaunchState.isConsultationEnabled();

        boolean hasReadySku = !SkuManager.getInstance().getSkusByType(beautyMode.getFeatureType().toString(), itemSubType).isEmpty();

        ConsultationModeUnit.logTestMessage(TAG, "Consultation enabled " + isConsMode + " hasReadySku " + hasReadySku + " for BeautyMode " + beautyMode + " and for ItemSubType " + Lists.newArrayList(itemSubType));
        return isConsMode && hasReadySku;
    }

    /**
     * In consultation this is exactly the opposite of hasReadySku for the same arguments. Outside
     * consultation both are false.
     */
    private static boolean isFeatureUnavailable(final BeautyMode beautyMode, ItemSubType... itemSubType)
    {
        return QuickLaunchPreferenceHelper.QuickLaunchState.isConsultationEnabled()
                && SkuManager.getInstance().getSkusByType(beautyMode.getFeatureType().toString(), itemSubType).isEmpty();
    }

    /**
     * The vendor query is built from the mode's feature type, the subtypes, the supported modes
     * and SkuUnit2's filters. The method returns true only in consultation when no vendor matches.
     */
    private static boolean hasNoSkuVendor(final BeautyMode beautyMode, Set<SupportedMode> supportedModes,
                                          ItemSubType... itemSubType)
    {
        boolean isConsMode = QuickLaunchPreferenceHelper.QuickLaunchState.isConsultationEnabled();
        boolean hasNoVendor = SkuManager.getInstance().getSkuVendors(
                new SkuFilterSetting.Builder()
                        .setType(beautyMode.getFeatureType().toString())
                        .setSubTypes(Arrays.asList(itemSubType))
                        .setSkuSupportedModes(supportedModes)
                        .setWhiteList(SkuUnit2.getSkuWhiteList())
                        .setIncludeNonDeletedSkus(SkuUnit2.isNeedShowNonDeletedSku())
                        .setWhiteList(SkuUnit2.getExtraSkuFilter())
                        .build())
                .isEmpty();

        ConsultationModeUnit.logTestMessage(TAG, "[isShowOldSchoolPanel] SkuUnit.getSkuWhiteList() " + SkuUnit2.getSkuWhiteList() +
                " SkuUnit.isNeedShowNonDeletedSku() " + SkuUnit2.isNeedShowNonDeletedSku());
        ConsultationModeUnit.logTestMessage(TAG, "[isShowOldSchoolPanel] Consultation enabled " + isConsMode + " hasNoSkuVendor " + hasNoVendor + " for BeautyMode " + beautyMode + " and for ItemSubType " + Lists.newArrayList(itemSubType) + " and for supportedModes " + supportedModes);
        return isConsMode && hasNoVendor;
    }

    /**
     * Counts vendors over the default modes, whereas the eyebrow, hair and contour cases count
     * over the live modes.
     */
    private static boolean hasOneBrand(final BeautyMode beautyMode, ItemSubType... itemSubType)
    {
        return hasOnlyOneSkuVendor(beautyMode, SupportedMode.DEFAULT_MODES, itemSubType);
    }

    /**
     * True only in consultation, with exactly one vendor, and with no perfect page. For example,
     * two vendors give false and so the multi-brand panel. One vendor with the perfect page on
     * also gives false, so the brand wall is still shown.
     */
    private static boolean hasOnlyOneSkuVendor(final BeautyMode beautyMode, Set<SupportedMode> supportedModes,
                                               ItemSubType... itemSubType)
    {
        boolean isConsMode = QuickLaunchPreferenceHelper.QuickLaunchState.isConsultationEnabled();
        boolean hasOnlyOneSku = SkuManager.getInstance().getSkuVendors(
                new SkuFilterSetting.Builder()
                        .setType(beautyMode.getFeatureType().toString())
                        .setSubTypes(Arrays.asList(itemSubType))
                        .setSkuSupportedModes(supportedModes)
                        .setWhiteList(SkuUnit2.getSkuWhiteList())
                        .setIncludeNonDeletedSkus(SkuUnit2.isNeedShowNonDeletedSku())
                        .setWhiteList(SkuUnit2.getExtraSkuFilter())
                        .build())
                .size() == 1;

        boolean isAlwaysShowBrandWall = ConsultationModeUnit.hasPerfectPage();

        ConsultationModeUnit.logTestMessage(TAG, "[isShowOneBrandConsultationUI] SkuUnit.getSkuWhiteList() " + SkuUnit2.getSkuWhiteList() +
                " SkuUnit.isNeedShowNonDeletedSku() " + SkuUnit2.isNeedShowNonDeletedSku());
        ConsultationModeUnit.logTestMessage(TAG, "[isShowOneBrandConsultationUI] Consultation enabled " + isConsMode + " hasOnlyOneSkuVendor " + hasOnlyOneSku + " isAlwaysShowBrandWall " + isAlwaysShowBrandWall + " for BeautyMode " + beautyMode + " and for ItemSubType " + Lists.newArrayList(itemSubType) + " and for supportedModes " + supportedModes);
        return isConsMode && hasOnlyOneSku && !isAlwaysShowBrandWall;
    }
	
	/**
	 * Created on first use with the current video mode. The mode switch methods keep it in step
	 * after that.
	 */
	public LiveMakeupMenuPanel getEmptyPanel()
	{
	    if (null == emptyPanel)
	    {
	    	emptyPanel = new LiveMakeupMenuPanel();
            emptyPanel.attachCamera(hostRef.get());
	    	emptyPanel.setVideoMode(videoMode);
	    }
	    return emptyPanel;
	}

	public void setListener(final CategoryListener listener)
	{
		categoryListener = listener;
	}

	void showFavoriteLooksRedDot()
	{
		bottomTabs.showRedDot();
	}

	void hideFavoriteLooksRedDot()
	{
		bottomTabs.hideRedDot();
	}

	/**
	 * videoMode is static, so every instance's items switch to video layouts. The layout request
	 * makes the list measure again.
	 */
	void switchToVideoMode()
	{
		videoMode = true;
		if (emptyPanel != null)
		{
			emptyPanel.setVideoMode(true);
		}
		bottomTabs.applyVideoTabs();
		if (categoryRecyclerView != null)
		{
			categoryRecyclerView.requestLayout();
		}
	}

	void switchToPhotoMode()
	{
		videoMode = false;
		if (emptyPanel != null)
		{
			emptyPanel.setVideoMode(false);
		}
		bottomTabs.applyPhotoTabs();
		if (categoryRecyclerView != null)
		{
			categoryRecyclerView.requestLayout();
		}
	}

	/**
	 * Changes only the empty panel. The static videoMode and the list layouts are left as they
	 * are.
	 */
	public void setEmptyPanelVideoMode(final boolean isVideoMode)
	{
		if (emptyPanel != null)
		{
			emptyPanel.setVideoMode(isVideoMode);
		}
	}

    /**
     * Receives each accepted selection from selectPosition and each tab chosen from the bottom tab
     * row.
     */
    public interface CategoryListener
    {
		void onCategorySelected(final LiveCategory category);
		void onTabSelected(final TabCategory tabCategory);
    }

	/**
	 * Bottom tab row. Each tab has a photo and a video form of its label, and applyPhotoTabs and
	 * applyVideoTabs swap which form is visible. Clicks are throttled and end in updateSelection,
	 * which reports the chosen tab to TabListener.
	 */
	private static class BottomTabs
	{
		private final TabListener tabListener;
		private final FavoriteChecker favoriteChecker;
        private final ClickThrottler lifecycle;
		private final View tabsRoot;
		private final View effectsTab;
		private final View hairTab;
		private final View favoritesTab;
		private final View looksTab;
		private final View makeupTab;
        private final TextView effectsText;
        private final TextView hairText;
        private final TintableImageView favoritesImage;
		private final TextView looksText;
		private final TextView makeupText;
		private final View effectsTextVideo;
        private final View hairTextVideo;
		private final View favoritesImageVideo;
		private final View favoritesRedDot;
        private final View looksTextVideo;
		private final View makeupTextVideo;

		BottomTabs(ClickThrottler lifecycleHelper, final View bottomTabs, final TabListener tabListener, final FavoriteChecker favoriteChecker)
		{
            lifecycle = lifecycleHelper;
			tabsRoot = bottomTabs;
			effectsTab = bottomTabs.findViewById(R.id.liveCameraMenuBottomTabEffects);
			hairTab = bottomTabs.findViewById(R.id.liveCameraMenuBottomTabHair);
			favoritesTab = bottomTabs.findViewById(R.id.liveCameraMenuBottomTabFavoriteLooks);
			looksTab = bottomTabs.findViewById(R.id.liveCameraMenuBottomTabLooks);
			makeupTab = bottomTabs.findViewById(R.id.liveCameraMenuBottomTabMakeup);
			effectsText = ((TextView) bottomTabs.findViewById(R.id.liveCameraMenuBottomTabEffectsText));
            hairText = ((TextView) bottomTabs.findViewById(R.id.liveCameraMenuBottomTabHairText));
			favoritesImage = ((TintableImageView) bottomTabs.findViewById(R.id.liveCameraMenuBottomTabFavoriteLooksImage));
			looksText = ((TextView) bottomTabs.findViewById(R.id.liveCameraMenuBottomTabLooksText));
			makeupText = ((TextView) bottomTabs.findViewById(R.id.liveCameraMenuBottomTabMakeupText));
			effectsTextVideo = bottomTabs.findViewById(R.id.liveCameraMenuBottomTabEffectsText_video);
			hairTextVideo = bottomTabs.findViewById(R.id.liveCameraMenuBottomTabHairText_video);
			favoritesImageVideo = bottomTabs.findViewById(R.id.liveCameraMenuBottomTabFavoriteLooksImage_video);
			favoritesRedDot = bottomTabs.findViewById(R.id.liveCameraMenuBottomTabFavoriteLooksRedDot);
			looksTextVideo = bottomTabs.findViewById(R.id.liveCameraMenuBottomTabLooksText_video);            
			makeupTextVideo = bottomTabs.findViewById(R.id.liveCameraMenuBottomTabMakeupText_video);
			this.tabListener = tabListener;
			this.favoriteChecker = favoriteChecker;
			
            // The effects tab is hidden in consultation. The hair tab appears only on API levels
            // above KITKAT.
            effectsTab.setVisibility(QuickLaunchPreferenceHelper.QuickLaunchState.isConsultationEnabled() ? View.GONE : View.VISIBLE);
            hairTab.setVisibility(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT ? View.VISIBLE : View.GONE);
            subscribeFavorites();
			
			bindClickListeners();
		}

        /**
         * Shows the favorites red dot once the check confirms favorites exist and the preference
         * still allows the dot. A failed check is only logged.
         */
        void subscribeFavorites()
        {   
			favoriteChecker.hasFavorite(
            		hasFavorite ->            			
                    {
                        Log.d(TAG, "initFavoriteLooksRedDot hasFavorite: " + hasFavorite);
                        if (hasFavorite && PreferenceHelper.isShowFavoriteLooksRedDot())
                        {
                            showRedDot();
                        }
                    }, 
                    throwable -> Log.e(TAG, "initFavoriteLooksRedDot error: ", throwable));
		}

		void setVisibility(final int visibility)
		{
			tabsRoot.setVisibility(visibility);
		}

		void applyVideoTabs()
		{
			effectsText.setVisibility(View.GONE);
            hairText.setVisibility(View.GONE);
			favoritesImage.setVisibility(View.GONE);
			looksText.setVisibility(View.GONE);
			makeupText.setVisibility(View.GONE);
			effectsTextVideo.setVisibility(View.VISIBLE);
			hairTextVideo.setVisibility(View.VISIBLE);
			favoritesImageVideo.setVisibility(View.VISIBLE);
			looksTextVideo.setVisibility(View.VISIBLE);
			makeupTextVideo.setVisibility(View.VISIBLE);
		}

		void applyPhotoTabs()
		{
			effectsText.setVisibility(View.VISIBLE);
            hairText.setVisibility(View.VISIBLE);
			favoritesImage.setVisibility(View.VISIBLE);
			looksText.setVisibility(View.VISIBLE);
			makeupText.setVisibility(View.VISIBLE);
			effectsTextVideo.setVisibility(View.GONE);
            hairTextVideo.setVisibility(View.GONE);
			favoritesImageVideo.setVisibility(View.GONE);
			looksTextVideo.setVisibility(View.GONE);
			makeupTextVideo.setVisibility(View.GONE);
		}

        void showRedDot() {
            favoritesRedDot.setVisibility(View.VISIBLE);
        }

        void hideRedDot()
        {
            favoritesRedDot.setVisibility(View.INVISIBLE);
        }

        /**
         * Returns early when the tab's currently visible form is already selected, so repeated
         * taps do not notify again. LOOKS checks only its photo text. Otherwise it marks both
         * forms of every tab, bolds the photo label, and tints the favorites icon. Selecting
         * favorites clears its red dot and both favorites preferences before the listener runs.
         */
        private void updateSelection(final TabCategory selectedTab, final boolean byClick)
		{
            boolean isSelectedTab = false;
            // PREMIUM, ALL and NONE have no bottom tab, so they keep isSelectedTab false and
            // always fall through to the update.
            switch (selectedTab)
			{
				case EFFECTS:
					isSelectedTab = (effectsText.getVisibility() == View.VISIBLE
									 ? effectsText : effectsTextVideo).isSelected();
					break;
                case HAIR:
                    isSelectedTab = (hairText.getVisibility() == View.VISIBLE
                                     ? hairText : hairTextVideo).isSelected();
                    break;
				case FAVORITE_LOOKS:
					isSelectedTab = (favoritesImage.getVisibility() == View.VISIBLE
									 ? favoritesImage : favoritesImageVideo).isSelected();
					break;
				case LOOKS:
					isSelectedTab = looksText.isSelected();
					break;
				case MAKEUP:
					isSelectedTab = (makeupText.getVisibility() == View.VISIBLE
									 ? makeupText : makeupTextVideo).isSelected();
					break;
            }

            if (isSelectedTab)
            {
                return;
            }
            
            effectsText.setSelected(selectedTab == TabCategory.EFFECTS);
            effectsText.setTypeface(null, (selectedTab == TabCategory.EFFECTS) ? Typeface.BOLD : Typeface.NORMAL);
            hairText.setSelected(selectedTab == TabCategory.HAIR);
            hairText.setTypeface(null, (selectedTab == TabCategory.HAIR) ? Typeface.BOLD : Typeface.NORMAL);
			favoritesImage.setSelected(selectedTab == TabCategory.FAVORITE_LOOKS);
			favoritesImage.setImageTintList(selectedTab == TabCategory.FAVORITE_LOOKS
										  ? ContextCompat.getColorStateList(PfCommon.getContext(), R.color.live_cam_menu_tab_text_highlight)
										  : null);
			if (selectedTab == TabCategory.FAVORITE_LOOKS && favoritesRedDot.getVisibility() == View.VISIBLE)
			{
				hideRedDot();
				PreferenceHelper.setShowFavoriteLooksRedDot(false);
                PreferenceHelper.setHasNewFavoriteLooks(false);
			}
			looksText.setSelected(selectedTab == TabCategory.LOOKS);
			looksText.setTypeface(null, (selectedTab == TabCategory.LOOKS) ? Typeface.BOLD : Typeface.NORMAL);
			makeupText.setSelected(selectedTab == TabCategory.MAKEUP);
			makeupText.setTypeface(null, (selectedTab == TabCategory.MAKEUP) ? Typeface.BOLD : Typeface.NORMAL);
			effectsTextVideo.setSelected(selectedTab == TabCategory.EFFECTS);
            hairTextVideo.setSelected(selectedTab == TabCategory.HAIR);
			favoritesImageVideo.setSelected(selectedTab == TabCategory.FAVORITE_LOOKS);
			looksTextVideo.setSelected(selectedTab == TabCategory.LOOKS);
			makeupTextVideo.setSelected(selectedTab == TabCategory.MAKEUP);

            tabListener.onTabSelected(selectedTab, byClick);
		}

		/**
		 * Every listener is wrapped by the shared ClickThrottler, so closely spaced taps are
		 * dropped by the throttle.
		 */
		private void bindClickListeners()
		{
			effectsTab.setOnClickListener(lifecycle.throttleClick(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					updateSelection(TabCategory.EFFECTS, true);
				}
			}));

            hairTab.setOnClickListener(lifecycle.throttleClick(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    updateSelection(TabCategory.HAIR, true);
                }
            }));
			favoritesTab.setOnClickListener(lifecycle.throttleClick(this::onFavoriteClick));

			looksTab.setOnClickListener(lifecycle.throttleClick(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					updateSelection(TabCategory.LOOKS, true);
				}
			}));

			makeupTab.setOnClickListener(lifecycle.throttleClick(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					updateSelection(TabCategory.MAKEUP, true);
				}
			}));
		}

		/**
		 * Selection waits for the asynchronous check. With no favorites, or on error, onTabClick
		 * is called so the host can show the empty-favorites dialog instead.
		 */
		private void onFavoriteClick(final View view)
        {
            favoriteChecker.hasFavorite(
                    this::onFavoriteChecked,
                    this::onFavoriteError
            );
        }

        private void onFavoriteChecked(final Boolean hasFavorite) throws Exception
        {
            Log.d(TAG, "mTabFavoriteLooks onClick hasFavorite: " + hasFavorite);
            if (hasFavorite)
            {
                updateSelection(TabCategory.FAVORITE_LOOKS, true);
            }
            else
            {
                tabListener.onTabClick(TabCategory.FAVORITE_LOOKS);
            }
        }

        private void onFavoriteError(final Throwable throwable) throws Exception
        {
            Log.e(TAG, "mTabFavoriteLooks onClick error: ", throwable);
            tabListener.onTabClick(TabCategory.FAVORITE_LOOKS);
        }

        /**
         * Lets the row ask whether favorite looks exist without knowing where they come from.
         * Answers arrive through the two callbacks.
         */
        interface FavoriteChecker
        {
            void hasFavorite(
                    @NonNull final Consumer<? super Boolean> onFavorite,
                    @NonNull final Consumer<? super Throwable> onError);
        }

        /**
         * onTabClick is used only for the favorites tab when it has nothing to show; onTabSelected
         * reports a changed selection.
         */
        interface TabListener
        {
            void onTabClick(final TabCategory category);
            void onTabSelected(final TabCategory category, final boolean byClick);
        }
	}

	private static class CategoryAdapter extends BaseRecyclerAdapter<BaseCategoryHolder.CategoryEntry, BaseCategoryHolder>
	{
		/**
		 * Each constant is a holder factory, and an item's view type is its constant's ordinal.
		 * The two-argument constructor passes values() in declaration order as the factory list.
		 */
		enum ViewType implements SelectableAdapter.ViewHolderFactory<BaseCategoryHolder>
		{
			DEFAULT(R.layout.item_makeup_category)
            {
                @Override
                public BaseCategoryHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                {
                    return inflateHolder(inflater, parent);
                }

                public CategoryViewHolder inflateHolder(final LayoutInflater inflater, final ViewGroup parent)
                {
                    final View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
                    return new CategoryViewHolder(view);
                }
            },
            PHOTO_MODE(R.layout.item_makeup_category_photo)
            {
                @Override
                public BaseCategoryHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                {
                    return inflateHolder(inflater, parent);
                }

                public CategoryViewHolder inflateHolder(final LayoutInflater inflater, final ViewGroup parent)
                {
                    final View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
                    return new CategoryViewHolder(view);
                }
            },
            VIDEO_MODE(R.layout.item_makeup_category_video)
            {
                @Override
                public BaseCategoryHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                {
                    return inflateHolder(inflater, parent);
                }

                public CategoryViewHolder inflateHolder(final LayoutInflater inflater, final ViewGroup parent)
                {
                    final View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
                    return new CategoryViewHolder(view);
                }
            },
            SMALLER_PADDING_PHOTO_MODE(R.layout.item_makeup_category_photo_smaller_padding)
            {
                @Override
                public BaseCategoryHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                {
                    return inflateHolder(inflater, parent);
                }

                public CategoryViewHolder inflateHolder(final LayoutInflater inflater, final ViewGroup parent)
                {
                    final View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
                    return new CategoryViewHolder(view);
                }
            },
            SMALLER_PADDING_VIDEO_MODE(R.layout.item_makeup_category_video_smaller_padding)
            {
                @Override
                public BaseCategoryHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                {
                    return inflateHolder(inflater, parent);
                }

                public CategoryViewHolder inflateHolder(final LayoutInflater inflater, final ViewGroup parent)
                {
                    final View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
                    return new CategoryViewHolder(view);
                }
            },
            BA_FLATTEN(R.layout.unit_live_makeup_menu_flatten_item_ba)
            {
				@Override
				public BaseCategoryHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
				{
					return inflateHolder(inflater, parent);
				}

				public CategoryViewHolder inflateHolder(final LayoutInflater inflater, final ViewGroup parent)
				{
					final View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
					return new CategoryViewHolder(view);
				}
			},
			USER_FLATTEN(R.layout.unit_live_makeup_menu_flatten_item)
            {
				@Override
				public BaseCategoryHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
				{
					return inflateHolder(inflater, parent);
				}

				public CategoryViewHolder inflateHolder(final LayoutInflater inflater, final ViewGroup parent)
				{
					final View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
					return new CategoryViewHolder(view);
				}
			},
            /**
             * Has no layout. It builds a blank view whose width comes from paddingWidth.
             */
            PADDING(-1)
            {
                @Override
                public BaseCategoryHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                {
                    return inflateHolder(inflater, parent);
                }

                public PaddingViewHolder inflateHolder(final LayoutInflater inflater, final ViewGroup parent)
                {
                    final View view = new View(parent.getContext());
                    view.setLayoutParams(new ViewGroup.LayoutParams(paddingWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
                    return new PaddingViewHolder(view);
                }
            };

			final int layoutId;

			ViewType(final int layoutId)
			{
				this.layoutId = layoutId;
			}

			/**
			 * Half of the screen width left after one category's width. For example, with a
			 * 1080-pixel screen and the dimension resolving to 300 pixels, (1080 - 300) * 0.5
			 * rounds to 390.
			 */
			private static int paddingWidth()
			{
				final int screenWidth = Globals.getInstance().getResources().getDisplayMetrics().widthPixels;
				final int categoryWidth = DisplayUtils.getDimensionPixelSize(R.dimen.t100dp);
				final int displayWidth = screenWidth - categoryWidth;
				return Math.round(displayWidth * 0.5f);
			}
        }

		CategoryAdapter(final Activity activity, final List<BaseCategoryHolder.CategoryEntry> items)
        {
            this(activity, items, Arrays.asList(ViewType.values()));
        }

        CategoryAdapter(
                final Activity activity,
                final List<BaseCategoryHolder.CategoryEntry> items,
                final List<? extends SelectableAdapter.ViewHolderFactory<BaseCategoryHolder>> factories)
        {
            // Items are loaded through replaceItems right after the base class has the factories,
            // so the adapter is usable as soon as it is built.
            super(activity, factories);
            replaceItems(items);
        }

		@Override
		public int getItemViewType(int position)
        {
			return getItem(position).getViewType();
		}

		@Override
		public void onBindViewHolder(BaseCategoryHolder holder, int position)
		{
			super.onBindViewHolder(holder, position);
			// Runs after the base class's binding, then fills in labels, colours and the red dot
			// for the entry.
			holder.bind(getItem(position));
		}
		
		/**
		 * Returns the first matching index, or -1 when the list is empty or nothing matches. Every
		 * tab entry carries category NONE, so a lookup for NONE in the tab layout returns 0;
		 * applyCategory and markCategoryDownloaded avoid acting on NONE for that reason.
		 */
		int indexOfLiveCategory(final LiveCategory liveCategory)
		{
			if (getListItemCount() <= 0)
			{
				return -1;
			}
			for (int idx = 0; idx < getListItemCount(); ++idx)
			{
				if (getItem(idx).category == liveCategory)
				{
					return idx;
				}
			}
			return -1;
		}
		
		/**
		 * Returns the first matching index, or -1. In the list layouts every entry carries tab
		 * NONE, so a lookup for NONE there returns 0.
		 */
		int indexOfTabCategory(final TabCategory tabCategory)
		{
			if (getListItemCount() <= 0)
			{
				return -1;
			}
			for (int idx = 0; idx < getListItemCount(); ++idx)
			{
                if (getItem(idx).tabCategory == tabCategory)
				{
					return idx;
				}
			}
			return -1;
		}

        static List<BaseCategoryHolder.CategoryEntry> toCategoryItems(List<LiveCategory> categories)
        {
            List<BaseCategoryHolder.CategoryEntry> items = new ArrayList<>();

            for (LiveCategory category : categories)
            {
                items.add(new BaseCategoryHolder.CategoryItem(category));
            }
            return items;
        }

        /**
         * hasPremium is worked out once for the whole list, so every tab gets the same padding
         * layout. Adding PREMIUM narrows all tabs, not just the new one.
         */
        static List<BaseCategoryHolder.CategoryEntry> toTabItems(List<TabCategory> categories)
        {
            List<BaseCategoryHolder.CategoryEntry> items = new ArrayList<>();
            boolean hasPremium = categories.contains(TabCategory.PREMIUM);

            for (TabCategory category : categories)
            {
                items.add(new BaseCategoryHolder.CategoryItem(category, hasPremium));
            }
            return items;
        }
	}

    /**
     * Accessibility variant of the list. It has its own two-constant factory enum and item type;
     * its items always use the DEFAULT layout, whatever the meeting or video state.
     */
    private static class AccessibilityCategoryAdapter extends CategoryAdapter
    {
		enum ViewType implements SelectableAdapter.ViewHolderFactory<BaseCategoryHolder>
		{
			DEFAULT
            {
				@Override
				public BaseCategoryHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
				{
					return inflateHolder(inflater, parent);
				}

				public AccessibilityCategoryHolder inflateHolder(final LayoutInflater inflater, final ViewGroup parent)
				{
					final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_makeup_category_accessibility, parent, false);
					return new AccessibilityCategoryHolder(view);
				}
			},
			PADDING
            {
				@Override
				public BaseCategoryHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
				{
					return inflateHolder(inflater, parent);
				}

				public PaddingViewHolder inflateHolder(final LayoutInflater inflater, final ViewGroup parent)
				{
					final View view = new View(parent.getContext());
					view.setLayoutParams(new ViewGroup.LayoutParams(paddingWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
					// The spacer is excluded from accessibility so screen readers skip it.
					view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
					return new PaddingViewHolder(view);
				}
			};

			/**
			 * Same arithmetic as CategoryAdapter.ViewType.paddingWidth: half of the screen width
			 * minus one category's width.
			 */
			private static int paddingWidth()
			{
				final int screenWidth = Globals.getInstance().getResources().getDisplayMetrics().widthPixels;
				final int categoryWidth = DisplayUtils.getDimensionPixelSize(R.dimen.t100dp);
				final int displayWidth = screenWidth - categoryWidth;
				return Math.round(displayWidth * 0.5f);
			}
		}

        AccessibilityCategoryAdapter(final Activity activity, final List<BaseCategoryHolder.CategoryEntry> items)
        {
			super(activity, items, Arrays.asList(ViewType.values()));
		}
	    
        static List<BaseCategoryHolder.CategoryEntry> toAccessibilityItems(List<LiveCategory> categories)
	    {
	        List<BaseCategoryHolder.CategoryEntry> items = new ArrayList<>();

	        for (LiveCategory category : categories)
	        {
	        	items.add(new BaseCategoryHolder.AccessibilityCategoryItem(category));
	        }
	        return items;
	    }
    }

	/**
	 * Chooses the adapter type. Category lists get the accessibility or plain adapter depending on
	 * the flag, while tab lists always get the plain adapter with tab entries.
	 */
	private static class AdapterFactory
    {
		static CategoryAdapter createAdapter(
		        final Activity activity,
                final List<LiveCategory> categories,
                final boolean useAccessibility)
		{
			return useAccessibility ?
                    new AccessibilityCategoryAdapter(activity, AccessibilityCategoryAdapter.toAccessibilityItems(categories)) :
                    new CategoryAdapter(activity, CategoryAdapter.toCategoryItems(categories));
		}

        static CategoryAdapter createTabAdapter(
                final Activity activity,
                final List<TabCategory> tabCategories)
        {
            return new CategoryAdapter(activity, CategoryAdapter.toTabItems(tabCategories));
        }
    }
}
