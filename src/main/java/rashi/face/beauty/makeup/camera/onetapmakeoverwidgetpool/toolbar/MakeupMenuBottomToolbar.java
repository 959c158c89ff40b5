/*
 * Builds and drives the horizontal makeup menu of the edit screen: a looks entry, five expandable
 * groups of feature sub items and, unless promotions are hidden, a divider, all bound to a
 * flexible adapter in a RecyclerView. Every SubItemClickListener registers itself in one of two
 * enum maps when it is constructed, and the menu items and later lookups read those maps, so
 * listeners must exist before items are built. A sub item tap goes through handleClick, waits for
 * SKU data and the current panel's pending task, then enterFeatureRoom swaps in the matching
 * editing panel and updates StatusManager. enterPanel picks the first room from launch data or
 * falls back to lipstick. The parts share StatusManager's legacy flag, menuScrollable,
 * scrollPosition and firstEntry.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.internal.functions.Functions;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.torletro.beautycircle.Intents;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.android.PackageUtils;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.ChainableFuture;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.debug.NotAnError;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ConsultationKeyProvider;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.Exceptions;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Log;
import com.pf.common.utility.UriUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.MakeupMode;
import com.pf.ymk.model.YMKFeatures;

import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.Meri_Add_Wali_Class;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.CrossType;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.FeatureRoomPageView;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.EyeClicksEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.FaceClicksEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.FeatureRoomPageView;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKAllFeaturesClicksEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKFeatureRoomOperationEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKSavingPageEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelaccess.KernelAccess;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BeautifierTaskInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.ImageStateInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.ViewEngine;
import rashi.face.beauty.makeup.camera.onetapmakeover.masteraccess.Exporter;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.SkuTemplateUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.RecyclerViewScrollUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.SessionProvider;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.DownloadUseUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.EventLogger;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ImageSettings;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPWebStoreHelper;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.EditViewActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LauncherActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs.FreeTrialPromotionDialog;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.EditingSessionPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.PanelController;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ReadyCheckablePanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.accessory.EarringsPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.accessory.EyeWearPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.accessory.HairBandPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.accessory.HatPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.accessory.NecklacePanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.beautifier.NoseContourPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.beautifier.EyeBagRemovalPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.beautifier.EyeEnlargerPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.beautifier.EyeSparklePanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.beautifier.FaceReshaperPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.beautifier.ShineRemovalPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.beautifier.SkinSmoothPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.beautifier.TeethWhitenPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.toggle.BlemishPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.toggle.RedEyePanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.blush.BlushPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorPickerUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.doubleeyelid.DoubleEyelidPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyebrows.EyebrowsPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyecolor.EyeColorPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyelashes.EyelashesPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyeliner.EyelinerPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyeshadow.EyeShadowPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.facecontour.FaceContourHighlightPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.facecontour.FaceContourPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.facepaint.FacePaintPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.foundation.FoundationPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.hairdye.HairDyePanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.lipstick.LipstickPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.wig.WigPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar.makeupmenu.DividerItem;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar.makeupmenu.ExpandableGroupItem;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar.makeupmenu.MainMenuItem;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar.makeupmenu.MenuAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar.makeupmenu.MenuItem2;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar.makeupmenu.MenuItemAnimator;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar.makeupmenu.SubItem;

import ui.dialogs.BusyIndicatorDialog;

/**
 * Fragment that also acts as the adapter's item click listener: onItemClick receives taps on
 * top-level entries, while each sub item carries its own SubItemClickListener as its click
 * handler.
 */
public class MakeupMenuBottomToolbar extends ToolbarFragment implements eu.davidea.flexibleadapter.FlexibleAdapter.OnItemClickListener
{
    private static final String TAG = "MakeupMenuBottomToolbar";
    /**
     * Separate log tag used by the enterPanel, enterMode and enterBeautyMode paths, so their
     * traces can be filtered apart from the click-handling logs under TAG.
     */
    private static final String PANEL_TAG = "MakeupMenuBottomToolbar_#141656";

    /**
     * Shared by logFeatureRoomEvent and enterLooks: whichever of the two runs first after
     * construction clears the flag and sends no click event, and every later entry into a feature
     * room or looks does send one.
     */
    private boolean firstEntry = true;

    /**
     * Created in scheduleListenerNotify; SubItemClickListener.onClick passes each tapped view to
     * it and notifyListeners refreshes all icons, so both fail while it is still null before
     * onActivityCreated.
     */
    private NewIconCtrl iconCtrl;
    private RecyclerView menuRecyclerView;
    private MenuAdapter menuAdapter;
    /**
     * Adapter position of the group last scrolled to through scrollToPosition; enterLooks
     * collapses and then re-expands this position. It starts at 0, the looks entry.
     */
    private int scrollPosition = 0;
    /**
     * Filled once in the constructor and wrapped read-only; the adapter is built from it in
     * scheduleListenerNotify and highlightMenu walks it to find the group for a beauty mode.
     */
    private final List<eu.davidea.flexibleadapter.items.AbstractFlexibleItem<? extends eu.davidea.viewholders.FlexibleViewHolder>> menuItems;
    /**
     * Read by the layout manager's canScrollHorizontally, so clearing it stops the user scrolling
     * the menu; collapseThenClick clears it and clickHolder and onAnimationsFinished set it again.
     */
    private boolean menuScrollable = true;
    /**
     * Holds only listeners built with a subtype (the face contour and highlight entries); as an
     * EnumMap it keeps one listener per key, so a second registration for a key would replace the
     * first.
     */
    private final Map<ItemSubType, SubItemClickListener> subItemListenersBySubType = new EnumMap<>(ItemSubType.class);
    /**
     * Holds every listener built without a subtype, keyed by its beauty mode; menu item
     * construction and findSubItemListener read it and get null for a mode nobody registered.
     */
    private final Map<BeautyMode, SubItemClickListener> subItemListenersByMode = new EnumMap<>(BeautyMode.class);
    private ExpandableGroupItem.GroupItemClickListener menuItemClickListener;
    /**
     * Created in onActivityCreated; every SubItemClickListener.onClick calls ADD_Chalao_Counter3
     * on it, so a tap before that point would hit a null field.
     */
    Meri_Add_Wali_Class meraAD;
    /**
     * The order inside the constructor matters: all listeners are built first so their
     * self-registration fills the maps, then the menu items look them up; building an item before
     * its listener would hand it a null click handler.
     */
    public MakeupMenuBottomToolbar()
    {
        // The listener objects are not stored in locals: each SubItemClickListener constructor
        // puts itself into subItemListenersByMode, and the SubItem built below fetches it back
        // from there. onFeatureRoomReady is called from logFeatureRoomEvent once the panel is
        // shown, except on the first entry.
        new SubItemClickListener(BeautyMode.BLUSH) {
            @Override
            void onFeatureRoomReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(mode.getEventFeature()).send();
                new FaceClicksEvent(YMKFeatures.EventFeature.Blush).sendEvent();
            }
        };

        new SubItemClickListener(BeautyMode.SKIN_TONER) {
            @Override
            void onFeatureRoomReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(mode.getEventFeature()).send();
                new FaceClicksEvent(YMKFeatures.EventFeature.Foundation).sendEvent();
            }
        };

        new SubItemClickListener(BeautyMode.SHINE_REMOVAL) {
            @Override
            void onFeatureRoomReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(mode.getEventFeature()).send();
                new FaceClicksEvent(YMKFeatures.EventFeature.ShineRemoval).sendEvent();
            }
        };
        new SubItemClickListener(BeautyMode.SKIN_SMOOTHER) {
            @Override
            void onFeatureRoomReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(mode.getEventFeature()).send();
                new FaceClicksEvent(YMKFeatures.EventFeature.SkinSmoothener).sendEvent();
            }
        };
        new SubItemClickListener(BeautyMode.BLEMISH_REMOVAL) {
            @Override
            void onFeatureRoomReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(mode.getEventFeature()).send();
                new FaceClicksEvent(YMKFeatures.EventFeature.BlemishRemoval).sendEvent();
            }
        };

        new SubItemClickListener(BeautyMode.CONTOUR_NOSE) {
            @Override
            void onFeatureRoomReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(mode.getEventFeature()).send();
                new FaceClicksEvent(YMKFeatures.EventFeature.NoseEnhance).sendEvent();
            }
        };
        // The two face contour entries share BeautyMode.FACE_CONTOUR, so they use the subtype
        // constructor and land in subItemListenersBySubType; their events name a fixed feature
        // instead of mode.getEventFeature(), which is the same for both.
        new SubItemClickListener(BeautyMode.FACE_CONTOUR, ItemSubType.HIGHLIGHT) {
            @Override
            void onFeatureRoomReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.FaceHighlight).send();
                new FaceClicksEvent(YMKFeatures.EventFeature.FaceHighlight).sendEvent();
            }
        };
        new SubItemClickListener(BeautyMode.FACE_CONTOUR, ItemSubType.CONTOUR) {
            @Override
            void onFeatureRoomReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.FaceContourPattern).send();
                new FaceClicksEvent(YMKFeatures.EventFeature.FaceContourPattern).sendEvent();
            }
        };
        new SubItemClickListener(BeautyMode.FACE_RESHAPER) {
            @Override
            void onFeatureRoomReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(mode.getEventFeature()).send();
                new FaceClicksEvent(YMKFeatures.EventFeature.FaceReshaper).sendEvent();
            }
        };
        new SubItemClickListener(BeautyMode.FACE_ART) {
            @Override
            void onFeatureRoomReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(mode.getEventFeature()).send();
                new FaceClicksEvent(YMKFeatures.EventFeature.FaceArt).sendEvent();
            }
        };
        new SubItemClickListener(BeautyMode.MUSTACHE) {
            @Override
            void onFeatureRoomReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(mode.getEventFeature()).send();
                new FaceClicksEvent(YMKFeatures.EventFeature.Mustache).sendEvent();
                // Among these listeners only this one also sends a feature room page view next to
                // the click events.
                new FeatureRoomPageView(YMKFeatures.EventFeature.Mustache).send();
            }
        };
        new SubItemClickListener(BeautyMode.EYE_LINES) {
            @Override
            void onFeatureRoomReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(mode.getEventFeature()).send();
                new EyeClicksEvent(YMKFeatures.EventFeature.EyeLiner).sendEvent();
            }
        };
        new SubItemClickListener(BeautyMode.EYE_LASHES)
        {
            @Override
            void onFeatureRoomReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(mode.getEventFeature()).send();
                new EyeClicksEvent(YMKFeatures.EventFeature.Eyelashes).sendEvent();
            }
        };
        new SubItemClickListener(BeautyMode.EYE_SHADOW)
        {
            @Override
            void onFeatureRoomReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(mode.getEventFeature()).send();
                new EyeClicksEvent(YMKFeatures.EventFeature.EyeShadow).sendEvent();
            }
        };
        new SubItemClickListener(BeautyMode.EYE_ENLARGER)
        {
            @Override
            void onFeatureRoomReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(mode.getEventFeature()).send();
                new EyeClicksEvent(YMKFeatures.EventFeature.EyeEnlarger).sendEvent();
            }
        };
        new SubItemClickListener(BeautyMode.EYE_BAG_REMOVAL)
        {
            @Override
            void onFeatureRoomReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(mode.getEventFeature()).send();
                new EyeClicksEvent(YMKFeatures.EventFeature.EyeBagRemoval).sendEvent();
            }
        };
        new SubItemClickListener(BeautyMode.RED_EYE_REMOVAL)
        {
            @Override
            void onFeatureRoomReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(mode.getEventFeature()).send();
                new EyeClicksEvent(YMKFeatures.EventFeature.RedEyeRemoval).sendEvent();
            }
        };
        new SubItemClickListener(BeautyMode.EYE_BROW)
        {
            @Override
            void onFeatureRoomReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(mode.getEventFeature()).send();
                new EyeClicksEvent(YMKFeatures.EventFeature.Eyebrows).sendEvent();
            }
        };
        new SubItemClickListener(BeautyMode.EYE_CONTACT)
        {
            @Override
            void onFeatureRoomReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(mode.getEventFeature()).send();
                new EyeClicksEvent(YMKFeatures.EventFeature.EyeColor).sendEvent();
            }
        };
        new SubItemClickListener(BeautyMode.DOUBLE_EYELID)
        {
            @Override
            void onFeatureRoomReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(mode.getEventFeature()).send();
                new EyeClicksEvent(YMKFeatures.EventFeature.DoubleEyelid).sendEvent();
            }
        };
        new SubItemClickListener(BeautyMode.EYE_SPARKLE)
        {
            @Override
            void onFeatureRoomReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(mode.getEventFeature()).send();
                new EyeClicksEvent(YMKFeatures.EventFeature.EyeSparkle).sendEvent();
            }
        };
        // From here on the listeners send just the all-features click event, without a face or eye
        // specific event.
        new SubItemClickListener(BeautyMode.LIP_STICK)
        {
            @Override
            void onFeatureRoomReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(mode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.TEETH_WHITENER)
        {
            @Override
            void onFeatureRoomReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(mode.getEventFeature()).send();
            }
        };

        new SubItemClickListener(BeautyMode.WIG)
        {
            @Override
            void onFeatureRoomReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(mode.getEventFeature()).send();
            }
        };

        new SubItemClickListener(BeautyMode.HAIR_DYE)
        {
            @Override
            void onFeatureRoomReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(mode.getEventFeature()).send();
            }

        };

        new SubItemClickListener(BeautyMode.EYE_WEAR)
        {
            @Override
            void onFeatureRoomReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(mode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.HAIR_BAND)
        {
            @Override
            void onFeatureRoomReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(mode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.NECKLACE)
        {
            @Override
            void onFeatureRoomReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(mode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.EARRINGS)
        {
            @Override
            void onFeatureRoomReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(mode.getEventFeature()).send();
            }
        };
        new SubItemClickListener(BeautyMode.HAT)
        {
            @Override
            void onFeatureRoomReady() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(mode.getEventFeature()).send();
            }
        };

        // A single expand listener shared by all five groups, so the promotion dialog check and
        // the 200 ms menu freeze apply to every group the same way.
        menuItemClickListener = new ExpandableGroupItem.GroupItemClickListener() {
            @Override
            public void onSubItemClick(int position, eu.davidea.viewholders.ExpandableViewHolder holder) {
                // The real work is wrapped in a runnable so it can either run at once or be
                // deferred until the dialog's "later" choice and the activity's busy state allow
                // it.
                Runnable runnable = () -> collapseThenClick(holder);
                HangupFilters.HangupFilter hangupFilter = HangupFilters.forActivity(getActivity());
                // The dialog appears only when the activity filter passes, the user is not premium
                // and a template id is selected; in every other case the click proceeds at once.
                // getSelectedTemplateId is read again on the next line for the dialog.
                if (hangupFilter.pass() && !IAPInfo.getInstance().isPremium() && !TextUtils.isEmpty(KernelAccess.getEditData().getSelectedTemplateId())) {
                    String templateGuid = KernelAccess.getEditData().getSelectedTemplateId();
                    // requireNonNull throws if the fragment is no longer attached to an activity
                    // when the group is tapped.
                    FreeTrialPromotionDialog freeTrialPromotionDialog = new FreeTrialPromotionDialog(Objects.requireNonNull(getActivity()), templateGuid);
                    // Choosing sign-up opens the web store entry URL and does not run the deferred
                    // click, so the group stays unexpanded.
                    freeTrialPromotionDialog.setSignUpListener(this::showTryLookPopup);
                    // Choosing later runs the click only after the edit activity's busy observable
                    // finishes, so the group opens after pending work is done.
                    freeTrialPromotionDialog.setLaterListener(view -> runAfterBusy(runnable, view));
                    freeTrialPromotionDialog.show();
                } else {
                    runnable.run();
                }
            }

            // Menu scrolling, expanding and collapsing are frozen for 200 ms, then scrolling and
            // expanding are turned back on and the click is fired (it opens the group); collapsing
            // stays off until the group's first feature room is entered, so the group stays open.
            private void collapseThenClick(eu.davidea.viewholders.ExpandableViewHolder holder) {
                menuScrollable = false;
                menuAdapter.setExpandable(false).setCollapsible(false);
                menuRecyclerView.postDelayed(() -> clickHolder(holder), 200);
            }

            // Replays the original tap on the stored holder, which the flexible adapter routes
            // through its expand toggle and onItemClick now that expanding is allowed again;
            // scrolling is restored first so the following scrollToPosition can move the list.
            private void clickHolder(eu.davidea.viewholders.ExpandableViewHolder holder) {
                menuScrollable = true;
                menuAdapter.setExpandable(true);
                holder.onClick(holder.itemView);
            }

            // The view argument is unused; the URL is built by IAPWebStoreHelper from a fixed
            // entry source string and opened by ActivityHelper.
            private void showTryLookPopup(View v) {
                ActivityHelper.openUrl(getActivity(), IAPWebStoreHelper.buildEntryUrl("photoedit_try_look_popup"));
            }

            // Opens a busy session for the wait, subscribes to the edit activity's busy observable
            // and runs the click when it emits; doFinally closes the session whether the stream
            // completes, errors or is disposed.
            private void runAfterBusy(Runnable runnable, View v) {
                BusySession busy = getBusySession();
                getEditActivity().observeBusy()
                        .doFinally(busy::close)
                        .subscribe(RxSchedulers.subscriber(runnable::run));
            }
        };


        // Built in a LinkedList and wrapped read-only at the end, so the item order written below
        // is the final menu order: looks, mouth, face, eye, hair, accessories, then the optional
        // divider.
        List<eu.davidea.flexibleadapter.items.AbstractFlexibleItem<? extends eu.davidea.viewholders.FlexibleViewHolder>> items = new LinkedList<>();

        // Looks
        MainMenuItem looks = new MainMenuItem(R.drawable.image_selector_bottombar_main_looks_btn, R.string.makeup_mode_looks, new MakeupLooksClickListener(), MakeupMode.LOOKS);
        // The looks entry sits at adapter position 0, which enterLooks expands directly by index.
        items.add(looks);

        // Mouth
        ExpandableGroupItem mouth = new ExpandableGroupItem(R.drawable.image_selector_group_mouse, R.string.makeup_mode_mouth, MakeupMode.MOUTH, YMKSavingPageEvent.Operation.MOUTH);
        // Each SubItem receives the listener registered for its mode as its click handler, plus
        // its parent group. The first sub item added to a group matters: onAnimationsFinished
        // clicks sub item 0 after an expand, so tapping mouth opens lipstick.
        mouth.addSubItem(new SubItem(R.drawable.image_selector_mouse_lip_color, R.string.beautifier_lip_stick, subItemListenersByMode.get(BeautyMode.LIP_STICK), BeautyMode.LIP_STICK, mouth));
        mouth.addSubItem(new SubItem(R.drawable.image_selector_mouse_teeth, R.string.beautifier_teeth_whitener, subItemListenersByMode.get(BeautyMode.TEETH_WHITENER), BeautyMode.TEETH_WHITENER, mouth));

        // Face
        ExpandableGroupItem face = new ExpandableGroupItem(R.drawable.image_selector_group_face, R.string.makeup_mode_face, MakeupMode.FACE, YMKSavingPageEvent.Operation.FACE);
        face.addSubItem(new SubItem(R.drawable.image_selector_face_smoothener, R.string.beautifier_skin_smoothen, subItemListenersByMode.get(BeautyMode.SKIN_SMOOTHER), BeautyMode.SKIN_SMOOTHER, face));
        face.addSubItem(new SubItem(R.drawable.image_selector_face_foundation, R.string.beautifier_skin_whiten, subItemListenersByMode.get(BeautyMode.SKIN_TONER), BeautyMode.SKIN_TONER, face));
        face.addSubItem(new SubItem(R.drawable.image_selector_face_blush, R.string.beautifier_complexion, subItemListenersByMode.get(BeautyMode.BLUSH), BeautyMode.BLUSH, face));
        // Contour and highlight share BeautyMode.FACE_CONTOUR and are told apart only by subtype,
        // so their listeners come from the subtype map and the subtype is passed to the SubItem
        // for selectSubItem to match on.
        face.addSubItem(new SubItem(R.drawable.image_selector_face_contour, R.string.beautifier_face_contour, subItemListenersBySubType.get(ItemSubType.CONTOUR), BeautyMode.FACE_CONTOUR, face, ItemSubType.CONTOUR));
        face.addSubItem(new SubItem(R.drawable.image_selector_face_highlight, R.string.beautifier_face_highlight, subItemListenersBySubType.get(ItemSubType.HIGHLIGHT), BeautyMode.FACE_CONTOUR, face, ItemSubType.HIGHLIGHT));
        face.addSubItem(new SubItem(R.drawable.image_selector_face_paint, R.string.beautifier_face_art, subItemListenersByMode.get(BeautyMode.FACE_ART), BeautyMode.FACE_ART, face));
        face.addSubItem(new SubItem(R.drawable.image_selector_face_shapere, R.string.beautifier_face_reshape, subItemListenersByMode.get(BeautyMode.FACE_RESHAPER), BeautyMode.FACE_RESHAPER, face));
        face.addSubItem(new SubItem(R.drawable.image_selector_face_nose, R.string.beautifier_contour_nose, subItemListenersByMode.get(BeautyMode.CONTOUR_NOSE), BeautyMode.CONTOUR_NOSE, face));
        face.addSubItem(new SubItem(R.drawable.image_selector_face_blemish, R.string.beautifier_pimple, subItemListenersByMode.get(BeautyMode.BLEMISH_REMOVAL), BeautyMode.BLEMISH_REMOVAL, face));
        face.addSubItem(new SubItem(R.drawable.image_selector_face_shine, R.string.beautifier_oil_removal, subItemListenersByMode.get(BeautyMode.SHINE_REMOVAL), BeautyMode.SHINE_REMOVAL, face));

        // Eye
        ExpandableGroupItem eye = new ExpandableGroupItem(R.drawable.image_selector_group_eye, R.string.makeup_mode_eye, MakeupMode.EYE, YMKSavingPageEvent.Operation.EYE);
        eye.addSubItem(new SubItem(R.drawable.image_selector_eye_liner, R.string.beautifier_eye_lines, subItemListenersByMode.get(BeautyMode.EYE_LINES), BeautyMode.EYE_LINES, eye));
        eye.addSubItem(new SubItem(R.drawable.image_selector_eye_lashes, R.string.beautifier_eye_lashes, subItemListenersByMode.get(BeautyMode.EYE_LASHES), BeautyMode.EYE_LASHES, eye));
        eye.addSubItem(new SubItem(R.drawable.image_selector_eye_shadow, R.string.beautifier_eye_shadow, subItemListenersByMode.get(BeautyMode.EYE_SHADOW), BeautyMode.EYE_SHADOW, eye));
        eye.addSubItem(new SubItem(R.drawable.image_selector_eye_brows, R.string.beautifier_eye_brow, subItemListenersByMode.get(BeautyMode.EYE_BROW), BeautyMode.EYE_BROW, eye));
        eye.addSubItem(new SubItem(R.drawable.image_selector_eye_contact, R.string.beautifier_eye_contact, subItemListenersByMode.get(BeautyMode.EYE_CONTACT), BeautyMode.EYE_CONTACT, eye));
        eye.addSubItem(new SubItem(R.drawable.image_selector_eye_bag, R.string.beautifier_eye_bag, subItemListenersByMode.get(BeautyMode.EYE_BAG_REMOVAL), BeautyMode.EYE_BAG_REMOVAL, eye));
        eye.addSubItem(new SubItem(R.drawable.image_selector_eye_enlarge, R.string.beautifier_enlarge_eye, subItemListenersByMode.get(BeautyMode.EYE_ENLARGER), BeautyMode.EYE_ENLARGER, eye));
        eye.addSubItem(new SubItem(R.drawable.image_selector_eye_brighten, R.string.beautifier_sparkle_eye, subItemListenersByMode.get(BeautyMode.EYE_SPARKLE), BeautyMode.EYE_SPARKLE, eye));
        eye.addSubItem(new SubItem(R.drawable.image_selector_eye_lid, R.string.beautifier_eyelid, subItemListenersByMode.get(BeautyMode.DOUBLE_EYELID), BeautyMode.DOUBLE_EYELID, eye));
        eye.addSubItem(new SubItem(R.drawable.image_selector_eye_red_eye, R.string.beautifier_red_eye, subItemListenersByMode.get(BeautyMode.RED_EYE_REMOVAL), BeautyMode.RED_EYE_REMOVAL, eye));

        // Hair
        ExpandableGroupItem hair = new ExpandableGroupItem(R.drawable.image_selector_group_hair, R.string.makeup_mode_hair, MakeupMode.WIG, YMKSavingPageEvent.Operation.HAIR);
        // The hair group carries MakeupMode.WIG; highlightMenu pairs a beauty mode with a group by
        // comparing mode.getMakeupMode() to this value, so hair dye and wig reach this group only
        // if their modes report WIG.
        hair.addSubItem(new SubItem(R.drawable.image_selector_hair_color, R.string.beautifier_hair_color, subItemListenersByMode.get(BeautyMode.HAIR_DYE), BeautyMode.HAIR_DYE, hair));
        hair.addSubItem(new SubItem(R.drawable.image_selector_hair_style, R.string.beautifier_hair_style, subItemListenersByMode.get(BeautyMode.WIG), BeautyMode.WIG, hair));

        // Accessories
        ExpandableGroupItem accessories = new ExpandableGroupItem(R.drawable.image_selector_group_accessories, R.string.makeup_mode_accessories, MakeupMode.ACCESSORY, YMKSavingPageEvent.Operation.ACCESSORIES);
        accessories.addSubItem(new SubItem(R.drawable.image_selector_accessories_eyewear, R.string.accessories_eyewear, subItemListenersByMode.get(BeautyMode.EYE_WEAR), BeautyMode.EYE_WEAR, accessories));
        accessories.addSubItem(new SubItem(R.drawable.image_selector_accessories_hair_band, R.string.accessories_hair_band, subItemListenersByMode.get(BeautyMode.HAIR_BAND), BeautyMode.HAIR_BAND, accessories));
        accessories.addSubItem(new SubItem(R.drawable.image_selector_accessories_necklace, R.string.accessories_necklace, subItemListenersByMode.get(BeautyMode.NECKLACE), BeautyMode.NECKLACE, accessories));
        accessories.addSubItem(new SubItem(R.drawable.image_selector_accessories_earrings, R.string.accessories_earrings, subItemListenersByMode.get(BeautyMode.EARRINGS), BeautyMode.EARRINGS, accessories));
        accessories.addSubItem(new SubItem(R.drawable.image_selector_accessories_hat, R.string.accessories_hat, subItemListenersByMode.get(BeautyMode.HAT), BeautyMode.HAT, accessories));

        // Without an expand listener a group would skip the promotion dialog and the
        // collapse-then-click sequence.
        mouth.setExpandListener(menuItemClickListener);
        face.setExpandListener(menuItemClickListener);
        eye.setExpandListener(menuItemClickListener);
        hair.setExpandListener(menuItemClickListener);
        accessories.setExpandListener(menuItemClickListener);

        items.add(mouth);
        items.add(face);
        items.add(eye);
        items.add(hair);
        items.add(accessories);

        // Promotions: the promotion entries are built, but only the divider is added to the menu
        if (!QuickLaunchPreferenceHelper.QuickLaunchState.isPromoHidden()) {
            new MainMenuItem(R.drawable.image_selector_bottombar_main_ycp_promotion_btn, R.string.makeup_ycp_promotion, new CoverGirlPromotionClickListener(), true);
            new MainMenuItem(R.drawable.image_selector_bottombar_main_ycn_promotion_btn, R.string.makeup_ycn_promotion, new NailPromotionClickListener(), true);
            new MainMenuItem(R.drawable.feature_room_fun_cam_btn_gif, R.string.install_ycf, new YcfPromotionClickListener(), true);

            items.add(new DividerItem());
        }
        // Read-only so that later code cannot reorder the list the adapter and highlightMenu
        // depend on.
        menuItems = Collections.unmodifiableList(items);
    }




    /**
     * Ignores taps while the makeup mode is already LOOKS, so repeated taps do not restart
     * enterLooks.
     */
    private class MakeupLooksClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {
            if (StatusManager.getInstance().getMakeupMode() != MakeupMode.LOOKS) {
                enterLooks();
            }
        }
    }

    /**
     * Waits until the top toolbar's ready future settles, then closes the busy session and starts
     * the promotion launch. Both result callbacks are empty; the work sits in cleanup, wrapped by
     * the activity's hangup filter.
     */
    private class CoverGirlPromotionClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // A destroyed fragment yields null here and the tap is dropped without opening a busy
            // session.
            TopToolBar topToolBar = getTopToolBar();
            if (topToolBar == null) {
                return;
            }

            BusySession busy = getBusySession();
            ListenableFuture<BeautifierTaskInfo> readyFuture = topToolBar.getReadyFuture();

            FutureUtils.attach(readyFuture, HangupFilters.wrapCallback(HangupFilters.forActivity(getActivity()), new DefaultFutureCallback<BeautifierTaskInfo>() {
                @Override
                public void onSuccess(BeautifierTaskInfo info) {
                }

                @Override
                public void cleanup() {
                    busy.close();
                    promoCoverGirl();
                }

                @Override
                public void onFailure(Throwable e) {
                }
            }));
        }

        /**
         * Wraps the fragment's getTopToolBar, which can throw once the fragment is destroyed; the
         * throwable is only logged and null is returned instead.
         */
        private TopToolBar getTopToolBar() {
            TopToolBar topToolBar = null;
            try {
                topToolBar = MakeupMenuBottomToolbar.this.getTopToolBar();
            } catch (Throwable e) {
                Log.d(TAG, "Fragment destroyed.", e);
            }
            return topToolBar;
        }

        private void promoCoverGirl() {
            // The static flag is raised before the launch so EditViewActivity can tell that the
            // user is leaving for a promotion.
            EditViewActivity.leavingForPromo = true;
            ListenableFuture<Exporter.ExportResult> future = launchPromoApp("xxxxxxxxxxxxxxxxxx", "xxxxxxxxxxxxxxxxxx.action.CollagePreLoad",
                    null, "lobby_covergirl");
            // Once the export-and-launch future settles, the top toolbar is reloaded if it still
            // exists; the two result callbacks are empty.
            FutureUtils.attach(future, HangupFilters.wrapCallback(HangupFilters.forActivity(getActivity()), new DefaultFutureCallback<Exporter.ExportResult>() {
                @Override
                public void onSuccess(Exporter.ExportResult result) {
                }

                @Override
                public void cleanup() {
                    TopToolBar topToolBar = getTopToolBar();
                    if (topToolBar != null) {
                        topToolBar.reload();
                    }
                }

                @Override
                public void onFailure(Throwable e) {
                }
            }));

            new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKAllFeaturesClicksEvent.PromotionFeature.COVER_GIRL).send();
        }

        /**
         * Three outcomes: a disabled package opens the store and returns a cancelled future; an
         * enabled package with no activity for the action and type is started from its launch
         * intent and also returns a cancelled future; otherwise the current image is exported and
         * sent to that activity.
         */
        private ListenableFuture<Exporter.ExportResult> launchPromoApp(final String pkg, String action, final String mimetype, final String feature) {
            BaseFragmentActivity baseFragmentActivity = (BaseFragmentActivity) getActivity();
            if (!PackageUtils.isPackageEnabled(Globals.getAppContext(), pkg)) {
                EventLogger.logAndOpenStore(getActivity(), pkg, "ymk", feature);
                return Futures.immediateCancelledFuture();
            }
            final ActivityInfo info = PackageUtils.findActivityInfoWithType(Globals.getAppContext().getPackageManager(), pkg, action, Intent.CATEGORY_DEFAULT, mimetype);
            if (info == null) {
                Intent intent = Globals.getAppContext().getPackageManager().getLaunchIntentForPackage(pkg);
                startActivity(intent);
                return Futures.immediateCancelledFuture();
            }

            // Casts the activity to SessionProvider; requireNonNull throws if the fragment is
            // detached. The session covers the export and is closed in cleanup.
            final BusySession session = ((SessionProvider) Objects.requireNonNull(baseFragmentActivity)).openSession(0L, 0);
            Exporter.ExportFormat exportFormat = ViewEngine.getInstance().getExportFormat(KernelAccess.statusManager.getImageId());
            // The returned future is the export future itself, so the caller's callback fires
            // after this one has tried to start the target activity.
            return FutureUtils.attach(Exporter.export(StatusManager.getInstance().getImageId(), null, exportFormat), new DefaultFutureCallback<Exporter.ExportResult>() {
                @Override
                public void onSuccess(Exporter.ExportResult result) {
                    // The intent names the exact component found above, carries the exported file
                    // both as a shareable stream URI and as a plain file URI string, and grants
                    // read permission on the stream URI.
                    Intent intent = new Intent()
                            .setClassName(info.packageName, info.name)
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .setAction(Intent.ACTION_SEND)
                            .setType(mimetype)
                            .putExtra(Intent.EXTRA_STREAM, UriUtils.toShareableUri(Uri.fromFile(result.getFile())))
                            .putExtra("PHOTO_URI", Uri.fromFile(result.getFile()).toString())
                            .putExtra("CrossType", CrossType.YMK_LOBBY_COVERGILR.getType())
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // If the resolved activity cannot be started after all, the store page is
                    // opened instead, as on export failure.
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        EventLogger.logAndOpenStore(getActivity(), pkg, "ymk", feature);
                    }
                }

                // An export failure sends the user to the store page, the same path as a disabled
                // package.
                @Override
                public void onFailure(Throwable e) {
                    EventLogger.logAndOpenStore(getActivity(), pkg, "ymk", feature);
                }

                @Override
                public void cleanup() {
                    session.close();
                }
            });
        }
    }

    /**
     * Opens a deep link in the promoted app when its package is enabled, otherwise its store page;
     * an ActivityNotFoundException from the deep link also falls back to the store. The click
     * event is sent in every case.
     */
    private class NailPromotionClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            EditViewActivity.leavingForPromo = true;
            if (PackageUtils.isPackageEnabled(Globals.getAppContext(), "xxxxxxxxxxxxxx")) {
                // The CrossType query parameter tells the receiving app which entry point launched
                // it.
                Uri uri = Uri.parse("ycn://action_modelhand?CrossType=" + CrossType.YMK_LOBBY_NAIL.getType());
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    EventLogger.logAndOpenStore(getActivity(), "xxxxxxxxxxxxxx", "ymk", "lobby_nail");
                }
            } else {
                EventLogger.logAndOpenStore(getActivity(), "xxxxxxxxxxxxxx", "ymk", "lobby_nail");
            }

            new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKAllFeaturesClicksEvent.PromotionFeature.NAILS).send();
        }
    }

    /**
     * Hands the deep link to Intents.openUri together with the source and feature tags; unlike the
     * other two listeners it does no package check of its own.
     */
    private class YcfPromotionClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v)
        {
            EditViewActivity.leavingForPromo = true;
            Uri uri = Uri.parse("ycf://action_funcam?CrossType=" + CrossType.YMK_LOBBY_YCF.getType());
            Intents.openUri(getActivity(), uri, "ymk", "lobby_ycf");
            new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKAllFeaturesClicksEvent.PromotionFeature.FUN_CAM).send();
        }
    }
    /**
     * One listener per menu feature, keyed by beauty mode and optional subtype. onClick is final,
     * so subclasses only supply onFeatureRoomReady; programmatic entries call handleClick directly
     * and skip the icon and counter updates done in onClick.
     */
    abstract class SubItemClickListener implements View.OnClickListener {
        final BeautyMode mode;
        /**
         * Stays NONE for listeners built with the mode-only constructor; compared against
         * StatusManager's subtype in handleClick and used to pick the contour or highlight panel.
         */
        ItemSubType subType = ItemSubType.NONE;

        SubItemClickListener(BeautyMode beautyMode) {
            mode = beautyMode;
            subItemListenersByMode.put(mode, this);
        }

        /**
         * Registers only in the subtype map, never in the mode map, so findSubItemListener must
         * look such listeners up by subtype.
         */
        SubItemClickListener(BeautyMode beautyMode, ItemSubType subType) {
            mode = beautyMode;
            subItemListenersBySubType.put(subType, this);
            this.subType = subType;
        }

        abstract void onFeatureRoomReady();

        /**
         * Maps the mode to the panel class that enterFeatureRoom instantiates. FACE_CONTOUR splits
         * on subtype: HIGHLIGHT gives the highlight panel and any other subtype the contour panel.
         * A mode not listed returns null, which enterFeatureRoom turns into an exception.
         */
        private Class<? extends EditingSessionPanel> getPanelClass() {
            switch (mode) {
                case BLUSH:
                    return BlushPanel.class;
                case SKIN_TONER:
                    return FoundationPanel.class;
                case SHINE_REMOVAL:
                    return ShineRemovalPanel.class;
                case SKIN_SMOOTHER:
                    return SkinSmoothPanel.class;
                case BLEMISH_REMOVAL:
                    return BlemishPanel.class;
                case CONTOUR_NOSE:
                    return NoseContourPanel.class;
                case FACE_CONTOUR:
                    return (subType == ItemSubType.HIGHLIGHT) ? FaceContourHighlightPanel.class : FaceContourPanel.class;
                case FACE_RESHAPER:
                    return FaceReshaperPanel.class;
                case FACE_ART:
                    return FacePaintPanel.class;
                case EYE_LINES:
                    return EyelinerPanel.class;
                case EYE_LASHES:
                    return EyelashesPanel.class;
                case EYE_SHADOW:
                    return EyeShadowPanel.class;
                case EYE_ENLARGER:
                    return EyeEnlargerPanel.class;
                case EYE_BAG_REMOVAL:
                    return EyeBagRemovalPanel.class;
                case RED_EYE_REMOVAL:
                    return RedEyePanel.class;
                case EYE_BROW:
                    return EyebrowsPanel.class;
                case EYE_CONTACT:
                    return EyeColorPanel.class;
                case DOUBLE_EYELID:
                    return DoubleEyelidPanel.class;
                case EYE_SPARKLE:
                    return EyeSparklePanel.class;
                case LIP_STICK:
                    return LipstickPanel.class;
                case TEETH_WHITENER:
                    return TeethWhitenPanel.class;
                case WIG:
                    return WigPanel.class;
                case HAIR_DYE:
                    return HairDyePanel.class;
                case EYE_WEAR:
                    return EyeWearPanel.class;
                case HAIR_BAND:
                    return HairBandPanel.class;
                case NECKLACE:
                    return NecklacePanel.class;
                case EARRINGS:
                    return EarringsPanel.class;
                case HAT:
                    return HatPanel.class;
            }
            return null;
        }

        /**
         * Updates the icon state for the tapped view before starting the room switch, then calls
         * ADD_Chalao_Counter3; a click dropped inside handleClick still updates the icons and the
         * counter.
         */
        @Override
        public final void onClick(View v) {
            iconCtrl.onButtonClick(v);
            handleClick();
            meraAD.ADD_Chalao_Counter3();
        }

        /**
         * Entry point for every sub item, including programmatic entries from enterBeautyMode.
         * Work happens only when the hangup filter passes, the current panel reports ready and
         * StatusManager's legacy flag is on. The flag works as a reentrancy guard: it is cleared
         * before the async load and only turned back on in enterFeatureRoom's main-thread
         * runnable or when the image is missing, so taps during a load are dropped. Selecting
         * the mode and subtype that are already current does nothing except close the busy
         * session.
         */
        private void handleClick() {
            Log.d(TAG, "subItem onClick then call enter()");
            // Taken before any check so that every path can close it: the early exit at the end of
            // this method, or the callback's cleanup after the async load.
            final BusySession busy = getEditActivity() != null ? getEditActivity().getBusySession() : BusySession.EMPTY;
            HangupFilters.HangupFilter filter = HangupFilters.allOf(HangupFilters.forActivity(getActivity()), HangupFilters.forFragment(MakeupMenuBottomToolbar.this));
            if (filter.pass()) {
                // Throttling starts whenever the filter passes, even if the panel is not ready or
                // the legacy flag drops the click below.
                getThrottle().beginThrottling();
            }
            if (filter.pass() && isPanelReady() && StatusManager.getInstance().isLegacyEnabled()) {
                // Both mode and subtype are compared, so moving from contour to highlight counts
                // as a change even though the mode stays FACE_CONTOUR.
                if (StatusManager.getInstance().getBeautyMode() != mode || StatusManager.getInstance().getItemSubType() != subType) {
                    StatusManager.getInstance().setLegacyEnabled(false);
                    Log.d(TAG, "Call createInitLocalSkuFuture()");
                    // Sequences two waits: SKU data for palette features, then the current panel's
                    // pending task through loadTaskFuture. The callback is wrapped in the same
                    // filter and runs on the main thread, where cleanup enters the room.
                    FutureUtils.attachOn(ChainableFuture.wrap(getSkuReadyFuture()).transformAsync((AsyncFunction<String, Object>) ready -> loadTaskFuture(ready)), HangupFilters.wrapCallback(filter, new DefaultFutureCallback<Object>() {
                        @Override
                        public void cleanup() {
                            // With no image the user goes to LauncherActivity and the feature
                            // room is not entered.
                            if (StatusManager.getInstance().getImageId() == -1) {
                                Log.d(TAG, "ImageID is -1, let user go to LauncherActivity");
                                busy.close();
                                Intent intent = new Intent(getEditActivity(), LauncherActivity.class);
                                startActivity(intent);
                                StatusManager.getInstance().setLegacyEnabled(true);
                                return;
                            }
                            enterFeatureRoom();
                            busy.close();
                        }
                    }), CallingThread.MAIN);
                    return;
                }
            }
            busy.close();
        }

        /**
         * The string from getSkuReadyFuture only orders the chain; the future returned here is the
         * current panel's pending task, or a cancelled future when no toolbar or panel exists.
         */
        private ListenableFuture loadTaskFuture(String arg) throws Exception {
            return getTaskFuture();
        }

        /**
         * Three outcomes: cancelled when the activity filter fails; completed at once with the
         * mode name when the feature type is not a palette type; otherwise completed after
         * fetchSkuSeries for the current consultation key (its SKUs downloaded first when none
         * is stored). The subscription is added to the
         * activity's disposables, so it lives no longer than the activity.
         */
        private ListenableFuture<String> getSkuReadyFuture() {
            EditViewActivity activity = getEditActivity();
            HangupFilters.HangupFilter filter = HangupFilters.forActivity(activity);
            if (!filter.pass()) {
                return Futures.immediateCancelledFuture();
            }
            // Features outside the palette feature types need no SKU download, so the mode name is
            // returned at once and the chain moves straight to the panel task.
            if (!SkuManager2.getPaletteFeatureTypes().contains(mode.getFeatureType().toString())) {
                return Futures.immediateFuture(mode.name());
            }
            Log.d(TAG, "To subscribe waitForSkuReady, type: " + mode.getFeatureType() + ", language: " + ConsultationKeyProvider.currentKey());
            final SettableFuture<String> ret = SettableFuture.create();
            // doFinally completes ret on success, on error and on dispose, so the chain never
            // waits forever on SKU loading; errors are only logged by LogErrorConsumer and the
            // feature room is still entered.
            activity.addDisposable(SkuManager2.getManager()
                    .downloadWhenNoneStored(mode.getFeatureType().toString(), ConsultationKeyProvider.currentKey())
                    .andThen(SkuManager2.getManager().initLocalSku(mode.getFeatureType().toString(), ConsultationKeyProvider.currentKey()))
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(() -> onSkuReady(ret))
                    .subscribe(Functions.EMPTY_ACTION, LogErrorConsumer.INSTANCE));
            return ret;
        }

        /**
         * Completes the future with the mode name; the value is only a signal, as loadTaskFuture
         * ignores it.
         */
        private void onSkuReady(SettableFuture<String> future) throws Exception {
            Log.d(TAG, "waitForSkuReady done, mBeautyMode.name(): " + mode.name());
            future.set(mode.name());
        }

        /**
         * Runs on the main thread from handleClick's cleanup. StatusManager is updated before the
         * panel is built, so the new panel sees the new mode and subtype. The legacy flag is
         * restored only in the posted runnable, which keeps new taps out until then.
         */
        private void enterFeatureRoom() {
            Log.d(TAG, "enterFeatureRoom");
            StatusManager.getInstance().setBeautyMode(mode);
            StatusManager.getInstance().setItemSubType(subType);
            // Collapsing the groups and turning collapsing back on undoes the freeze set in
            // collapseThenClick now that a room is entered.
            menuAdapter.collapseAll();
            menuAdapter.setCollapsible(true);
            EditingSessionPanel newFragment;
            try {
                // Reflection needs an accessible no-argument constructor on the panel class; a
                // null class from getPanelClass or any instantiation error is rethrown unchecked
                // through Exceptions.propagate.
                newFragment = Objects.requireNonNull(getPanelClass()).newInstance();
            } catch (Throwable e) {
                throw Exceptions.propagate(e);
            }


            // The same fixed settings are applied when entering looks in enterMode; they are
            // applied before the new panel is committed.
            ImageSettings grp = new ImageSettings.Builder().setFirst(-1).setSecond(-1).setThird(-1).setFourth(4).setFifth(-1).build();
            StatusManager.applySettings(grp);

            // The makeup mode is only set when it differs, here with the second argument true,
            // whereas enterMode sets it with false.
            if (StatusManager.getInstance().getMakeupMode() != mode.getMakeupMode()) {
                StatusManager.getInstance().setMakeupMode(mode.getMakeupMode(), true);
            }
            // commitAllowingStateLoss lets the transaction go through even if the activity state
            // was already saved while the async load ran, at the cost of that change not being
            // part of the saved state.
            getEditActivity().replacePanel(newFragment).commitAllowingStateLoss();
            // Posted so that icon refresh, the legacy flag and event logging run after the current
            // main-thread work; setting the flag to true reopens handleClick to taps.
            Globals.runOnUiThread(new Runnable() {
                @Override public void run() {
                    notifyListeners();
                    StatusManager.getInstance().setLegacyEnabled(true);
                    logFeatureRoomEvent();
                }
            });
            // Checked for null here, though replacePanel above already required a live activity.
            EditViewActivity activity = getEditActivity();
            if (activity != null) {
                activity.setCurrentBeautyMode(mode);
            }
        }

        /**
         * Records the feature name for room operation events, choosing highlight or contour by
         * subtype for FACE_CONTOUR, then sends this listener's click events unless this is the
         * first entry.
         */
        private void logFeatureRoomEvent() {
            String event = mode.getEventFeature().getValue();

            String entrySource = mode == BeautyMode.FACE_CONTOUR ?
                    (subType == ItemSubType.HIGHLIGHT ? YMKFeatures.EventFeature.FaceHighlight : YMKFeatures.EventFeature.FaceContourPattern).getValue() :
                    event;
            YMKFeatureRoomOperationEvent.setFeatureName(entrySource);
            if (firstEntry) {
                firstEntry = false;
            } else {
                onFeatureRoomReady();
            }
        }
    }

    /**
     * Runs once the fragment view exists, which scheduleListenerNotify needs to find the
     * RecyclerView; meraAD is created after the menu is set up.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        scheduleListenerNotify();
        meraAD = new Meri_Add_Wali_Class(getActivity());
    }

    /**
     * Returns null whenever the fragment has no edit activity, so callers must check before
     * closing sessions.
     */
    private EditViewActivity.BusySessions getBusySessions() {
        return getEditActivity() == null ? null : getEditActivity().getBusySessions();
    }

    /**
     * Decides which feature room to open first. The order is: a download template, then a SKU
     * try-it URL (only while no beauty mode is set), then color picker launch params, else
     * lipstick. If face data is not ready, the choice waits for the scan-face observer. Load and
     * ui sessions close here; the task session closes through enterMode or the no-change branches.
     */
    public void enterPanel() {
        Log.d(PANEL_TAG, "enterPanel()", new NotAnError());
        final EditViewActivity editViewActivity = (EditViewActivity) getActivity();
        if (editViewActivity == null) {
            Log.d(PANEL_TAG, "enterPanel()::editViewActivity == null");
            return;
        }
        final EditViewActivity.BusySessions busySessions = getBusySessions();
        if (busySessions == null) {
            Log.d(PANEL_TAG, "enterPanel()::busySessions == null");
            return;
        }
        // On an out-of-sync template both sessions are closed and no room is entered; this return
        // happens before the 30 second task session is opened.
        if (isTemplateOutOfSync(getActivity())) {
            busySessions.loadSession.close();
            busySessions.uiSession.close();
            Log.d(PANEL_TAG, "enterPanel()::needSwitchFeatureRoom");
            return;
        }
        // TimeUnit turns 30 seconds into 30000 ms for the session timeout; the session joins
        // taskSession so closing that group also covers this one.
        BusySession busySession = editViewActivity.openSession(TimeUnit.SECONDS.toMillis(30), BusyIndicatorDialog.Text.NO_CHANGE.stringResId);
        busySessions.taskSession.add(busySession);
        busySessions.loadSession.close();
        busySessions.uiSession.close();

        final ColorPickerUnit.LaunchParams launchParams = ColorPickerUnit.parseLaunchParams(getActivity());
        DownloadUseUtils.UseTemplate useTemplate = DownloadUseUtils.getUseTemplate(getActivity());
        // An accessory template that names no beauty mode takes it from the pattern of its
        // typeGUID; requireNonNull throws if PanelDataCenter has no such pattern.
        if (useTemplate != null && useTemplate.makeupMode == MakeupMode.ACCESSORY && useTemplate.beautyMode == BeautyMode.UNDEFINED) {
            useTemplate.beautyMode = Objects.requireNonNull(PanelDataCenter.getPattern(useTemplate.typeGUID)).getBeautyMode();
            Log.d(PANEL_TAG, "enterPanel()::useTemplate=" + useTemplate);
        }
        // The try-it URL is only parsed when no beauty mode is current yet, so it cannot override
        // a room the user already chose.
        final SkuTemplateUtils.SkuTryItUrl skuTryItUrl = (StatusManager.getInstance().getBeautyMode() == BeautyMode.UNDEFINED) ? SkuTemplateUtils.parseTryItUrl(getActivity()) : null;
        final ImageStateInfo imageStateInfo = StatusManager.getInstance().getImageStateInfo(StatusManager.getInstance().getImageId());
        if (useTemplate != null || skuTryItUrl != null || launchParams != null) {
            // An image state with any selectedIndex other than -2 is handled at once; a null state
            // or -2 defers the choice to the scan-face observer below.
            if (imageStateInfo != null && imageStateInfo.selectedIndex != -2) {
                MakeupMode currentMakeupMode = StatusManager.getInstance().getMakeupMode();
                BeautyMode currentBeautyMode = StatusManager.getInstance().getBeautyMode();
                if (useTemplate != null) {
                    // When the template's modes already match the current ones nothing needs
                    // entering, so the task session is closed directly.
                    if (currentMakeupMode != useTemplate.makeupMode || useTemplate.beautyMode != currentBeautyMode) {
                        switchMode(useTemplate.makeupMode, useTemplate.beautyMode);
                    } else {
                        Log.d(PANEL_TAG, "enterPanel()::else 1");
                        busySessions.taskSession.close();
                    }
                } else if (skuTryItUrl != null) {
                    Log.d(PANEL_TAG, "enterPanel()::else 2");
                    MakeupMode makeupMode = SkuTemplateUtils.toBeautyMode(skuTryItUrl.type).getMakeupMode();
                    BeautyMode beautyMode = SkuTemplateUtils.toBeautyMode(skuTryItUrl.type);
                    if (currentMakeupMode != makeupMode || currentBeautyMode != beautyMode) {
                        ItemSubType itemSubType = ItemSubType.NONE;
                        // Subtype source order: the intent's subType extra wins, then the subtype
                        // stored in the SKU's metadata, else NONE; findByQueryKey resolves the key
                        // within this beauty mode.
                        if (editViewActivity.getIntent() != null && !TextUtils.isEmpty(editViewActivity.getIntent().getStringExtra("subType"))) {
                            itemSubType = ItemSubType.findByQueryKey(beautyMode, editViewActivity.getIntent().getStringExtra("subType"));
                        } else if (!TextUtils.isEmpty(skuTryItUrl.skuGuid)) {
                            itemSubType = ItemSubType.findByQueryKey(beautyMode, SkuManager2.getInstance().getSkuMetadata(skuTryItUrl.skuGuid, SkuUnit2.isWhiteListed(skuTryItUrl.skuGuid)).getSubType());
                        }
                        enterMode(makeupMode, beautyMode, itemSubType);
                    } else {
                        Log.d(PANEL_TAG, "enterPanel()::else 3");
                        busySessions.taskSession.close();
                    }
                } else {
                    Log.d(PANEL_TAG, "enterPanel()::else 3");
                    // launchParams is non-null here, because the outer condition held while
                    // useTemplate and skuTryItUrl are both null.
                    MakeupMode makeupMode = launchParams.getMode().getMakeupMode();
                    BeautyMode beautyMode2 = launchParams.getMode();
                    if (currentMakeupMode != makeupMode || currentBeautyMode != beautyMode2) {
                        switchMode(makeupMode, beautyMode2);
                    } else {
                        Log.d(PANEL_TAG, "enterPanel()::else 3");
                        busySessions.taskSession.close();
                    }
                }
            } else {
                // The observer removes itself before anything else, so it acts on only one scan
                // result. A null result closes the task session and enters no room.
                editViewActivity.addScanFaceObserver(new EditViewActivity.ScanFaceCompleteObserver() {
                    @Override
                    public void onScanFaceComplete(final ImageStateInfo imageStateInfo, boolean isSmallFace) {
                        editViewActivity.removeScanFaceObserver(this);
                        if (imageStateInfo == null) {
                            busySessions.taskSession.close();
                            Log.d(PANEL_TAG, "enterPanel()::ScanFaceCompleteObserver::return 1");
                            return;
                        }
                        if (useTemplate != null) {
                            switchMode(useTemplate.makeupMode, useTemplate.beautyMode);
                        } else if (skuTryItUrl != null) {
                            // This deferred path goes through switchMode, so the try-it URL's
                            // subtype is not resolved and NONE is used.
                            switchMode(SkuTemplateUtils.toBeautyMode(skuTryItUrl.type).getMakeupMode(), SkuTemplateUtils.toBeautyMode(skuTryItUrl.type));
                        } else {
                            switchMode(launchParams.getMode().getMakeupMode(), launchParams.getMode());
                        }
                    }
                });
            }
        } else if (imageStateInfo != null && imageStateInfo.selectedIndex != -2) {
            // Default start when no launch data exists: the mouth group with lipstick.
            switchMode(MakeupMode.MOUTH, BeautyMode.LIP_STICK);
        } else {
            editViewActivity.addScanFaceObserver(new EditViewActivity.ScanFaceCompleteObserver() {
                @Override
                public void onScanFaceComplete(ImageStateInfo imageStateInfo, boolean isSmallFace) {
                    editViewActivity.removeScanFaceObserver(this);
                    if (imageStateInfo == null) {
                        busySessions.taskSession.close();
                        Log.d(PANEL_TAG, "enterPanel()::ScanFaceCompleteObserver::return 2");
                        return;
                    }
                    switchMode(MakeupMode.MOUTH, BeautyMode.LIP_STICK);
                }
            });
        }
    }

    /**
     * Builds the menu: icon controller, adapter and layout. It needs a live activity window and
     * fragment view, and requireNonNull throws otherwise, so it is called from onActivityCreated
     * and not earlier.
     */
    private void scheduleListenerNotify() {
        final View root = Objects.requireNonNull(getActivity()).getWindow().getDecorView();
        iconCtrl = new NewIconCtrl(root);
        menuRecyclerView = Objects.requireNonNull(getView()).findViewById(R.id.makeupMenu);
        menuAdapter = new MenuAdapter(menuItems, this);
        // Auto-collapse means expanding one group collapses any other, so at most one group is
        // open at a time.
        menuAdapter.setAutoCollapseOnExpand(true);
        menuAdapter.setMaxItems(Integer.MAX_VALUE);
        menuAdapter.setExpandable(true).setCollapsible(true);

        // The custom layout manager adds the menuScrollable flag to the normal horizontal scroll
        // check, which is how collapseThenClick blocks scrolling.
        menuRecyclerView.setLayoutManager(new SmoothScrollLinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false) {
            @Override
            public boolean canScrollHorizontally() {
                return super.canScrollHorizontally() && menuScrollable;
            }
        });
        // The animator's finished listener is what animateMenu hooks into to run work after expand
        // or collapse animations.
        MenuItemAnimator animator = new MenuItemAnimator(new LinearInterpolator());
        menuRecyclerView.setItemAnimator(animator);
        menuRecyclerView.setAdapter(menuAdapter);
        // A pool size of zero for the group view type means group holders are never reused from
        // the pool; new ones are created when needed.
        menuRecyclerView.getRecycledViewPool().setMaxRecycledViews(ExpandableGroupItem.VIEW_TYPE, 0);
        menuAdapter.refresh();

        // Sent once per menu setup to mark the page type for saving events.
        YMKSavingPageEvent.sendPageType(YMKSavingPageEvent.PageType.MAKEUP);
    }

    /**
     * Programmatic entry into a room: returns when mode and subtype are already current, otherwise
     * expands and scrolls the menu to the entry and calls handleClick directly, skipping onClick.
     * A mode with no registered listener would make findSubItemListener return null here.
     */
    private void enterBeautyMode(BeautyMode beautyMode, ItemSubType itemSubType) {
        Log.d(PANEL_TAG, "enterPanel(BeautyMode)", new NotAnError());
        BeautyMode currentBeautyMode = StatusManager.getInstance().getBeautyMode();
        ItemSubType currentItemSubType = StatusManager.getInstance().getItemSubType();
        if (currentBeautyMode == beautyMode && currentItemSubType == itemSubType) {
            Log.d(PANEL_TAG, "enterPanel(BeautyMode)::return");
            return;
        }
        Log.d(PANEL_TAG, "enterPanel(BeautyMode)::beautyMode=" + beautyMode);
        highlightMenu(beautyMode, itemSubType);
        SubItemClickListener subItemClickListener = findSubItemListener(beautyMode, itemSubType);
        subItemClickListener.handleClick();
    }

    /**
     * Shorthand for enterMode with no subtype; enterPanel's template, deferred and default paths
     * use it.
     */
    public void switchMode(MakeupMode makeupMode, BeautyMode beautyMode) {
        enterMode(makeupMode, beautyMode, ItemSubType.NONE);
    }

    /**
     * Null or UNDEFINED beauty modes are only accepted with LOOKS; any other makeup mode then
     * throws an AssertionError. For a real mode it sets the makeup mode, starts enterBeautyMode,
     * and closes the task session without waiting for the room to open.
     */
    public void enterMode(MakeupMode makeupMode, BeautyMode beautyMode, ItemSubType itemSubType) {
        Log.d(PANEL_TAG, "enterPanel(MakeupMode, BeautyMode)", new NotAnError());
        MakeupMode currentMakeupMode = StatusManager.getInstance().getMakeupMode();
        if (beautyMode == BeautyMode.UNDEFINED || beautyMode == null) {
            if (makeupMode == MakeupMode.LOOKS) {
                // When looks is already current nothing is applied, and this path returns before
                // the task session close at the end of the method.
                if (currentMakeupMode != MakeupMode.LOOKS) {
                    ImageSettings grp = new ImageSettings.Builder().setFirst(-1).setSecond(-1).setThird(-1).setFourth(4).setFifth(-1).build();
                    StatusManager.applySettings(grp);
                    new FeatureRoomPageView(YMKFeatures.EventFeature.Looks).send();
                    enterLooks();
                }
                Log.d(PANEL_TAG, "enterPanel(MakeupMode, BeautyMode)::LOOKS");
                return;
            }
            throw new AssertionError("Should not be here!");
        }
        // Set before enterBeautyMode, with false as the second argument, whereas enterFeatureRoom
        // uses true when it changes the mode.
        StatusManager.getInstance().setMakeupMode(makeupMode, false);
        enterBeautyMode(beautyMode, itemSubType);
        EditViewActivity.BusySessions busySessions = getBusySessions();
        if (busySessions != null) {
            busySessions.taskSession.close();
        }
        Log.d(PANEL_TAG, "enterPanel(MakeupMode, BeautyMode)::beautyMode=" + beautyMode);
    }

    /**
     * Icons are refreshed for any makeup mode except UNDEFINED and LOOKS, which leave the current
     * icons as they are.
     */
    @Override
    protected void onModeChanged(MakeupMode newMode) {
        if (newMode == MakeupMode.UNDEFINED || newMode == MakeupMode.LOOKS) {
            return;
        }
        notifyListeners();
    }

    private void notifyListeners() {
        iconCtrl.refreshAll();
    }

    /**
     * Switches to the looks room: waits for the current panel's pending task, then collapses the
     * group at scrollPosition and posts the state change to the activity. Throttling starts before
     * the filter check, so even a dropped call throttles the menu.
     */
    private void enterLooks() {
        getThrottle().beginThrottling();
        EditViewActivity editActivity = getEditActivity();
        final HangupFilters.HangupFilter filter = HangupFilters.forActivity(editActivity);
        if (!filter.pass()) {
            return;
        }
        // The busy indicator is hidden before the wait, so looks is entered without the busy
        // overlay.
        editActivity.setBusyVisible(false);

        ListenableFuture<BeautifierTaskInfo> taskFuture = getTaskFuture();
        FutureUtils.attach(
                taskFuture,
                HangupFilters.wrapCallback(
                        filter,
                        new DefaultFutureCallback<BeautifierTaskInfo>() {
                            @Override
                            public void onFailure(Throwable t) {
                            }

                            @Override
                            public void onSuccess(BeautifierTaskInfo task) {
                            }

                            @Override
                            public void cleanup() {
                                // The filter is checked again because the task may settle after
                                // the activity has gone.
                                if (!filter.pass()) {
                                    return;
                                }
                                if (menuAdapter.isExpanded(scrollPosition)) {
                                    menuAdapter.collapse(scrollPosition);
                                }
                                // The runnable is posted only while the activity is active and
                                // wrapped in the filter, so it is dropped if the activity ends
                                // before it runs.
                                editActivity.postIfActive(HangupFilters.wrapRunnable(filter, new Runnable() {
                                    @Override
                                    public void run() {
                                        editActivity.clearPendingState();
                                        // Makeup mode LOOKS with beauty mode UNDEFINED is the
                                        // state that MakeupLooksClickListener and enterMode read
                                        // as "already in looks".
                                        StatusManager.getInstance().setMakeupMode(MakeupMode.LOOKS, true);
                                        StatusManager.getInstance().setBeautyMode(BeautyMode.UNDEFINED);
                                        // Expands position 0, the looks entry, and then the group
                                        // position recorded by scrollToPosition.
                                        menuAdapter.expand(0);
                                        menuAdapter.expand(scrollPosition);
                                        YMKFeatureRoomOperationEvent.setFeatureName(YMKFeatures.EventFeature.Looks.getValue());
                                        if (firstEntry) {
                                            firstEntry = false;
                                        } else {
                                            new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.Looks).send();
                                        }
                                    }
                                }));
                            }
                        }
                )
        );
    }

    /**
     * Picks the listener for a mode and subtype. For FACE_CONTOUR the subtype map is used with a
     * fallback: NONE has no entry, so it yields the CONTOUR listener, while HIGHLIGHT yields its
     * own. Any other mode is looked up by mode and may return null.
     */
    private SubItemClickListener findSubItemListener(BeautyMode beautyMode, ItemSubType itemSubType) {
        if (beautyMode == BeautyMode.FACE_CONTOUR) {
            return subItemListenersBySubType.get(subItemListenersBySubType.get(itemSubType) != null ? itemSubType : ItemSubType.CONTOUR);
        } else {
            return subItemListenersByMode.get(beautyMode);
        }
    }

    /**
     * Returns the pending task of the top toolbar's panel. A destroyed fragment, a missing toolbar
     * or a missing panel all yield an already cancelled future instead of throwing.
     */
    private ListenableFuture<BeautifierTaskInfo> getTaskFuture() {
        TopToolBar topToolBar = null;
        try {
            topToolBar = getTopToolBar();
        } catch (Throwable e) {
            Log.d(TAG, "Fragment destroyed.", e);
        }
        if (topToolBar != null) {
            PanelController panelController = topToolBar.getPanel();
            if (panelController != null) {
                return panelController.applyPendingTask();
            }
        }
        return Futures.immediateCancelledFuture();
    }

    /**
     * A missing toolbar or a panel that is not a ReadyCheckablePanel counts as ready; only a
     * ReadyCheckablePanel reporting not ready blocks handleClick.
     */
    private boolean isPanelReady() {
        TopToolBar topToolBar = null;
        try {
            topToolBar = getTopToolBar();
        } catch (Throwable e) {
            Log.d(TAG, "Fragment destroyed.", e);
        }
        if (topToolBar != null) {
            PanelController panelController = topToolBar.getPanel();
            if (panelController instanceof ReadyCheckablePanel) {
                return ((ReadyCheckablePanel) panelController).isReady();
            }
        }
        return true;
    }

    /**
     * Top-level taps: a MenuItem2 performs its click unless the menu is throttling, and then
     * starts throttling. A throttled MenuItem2 tap falls through to the group check. Every path
     * returns false.
     */
    @Override
    public boolean onItemClick(View view, int position) {
        final eu.davidea.flexibleadapter.items.AbstractFlexibleItem item = (eu.davidea.flexibleadapter.items.AbstractFlexibleItem) menuAdapter.getItem(position);
        if (item instanceof MenuItem2 ) {
            if (!getThrottle().isThrottling()) {
                MenuItem2 menuItem = (MenuItem2) item;
                menuItem.performClick();
                getThrottle().beginThrottling();
                return false;
            }
        }
        if (item instanceof ExpandableGroupItem) {
            ExpandableGroupItem menuItem = (ExpandableGroupItem) item;
            // A true value is handled as an expand: the menu scrolls to the group, sends the
            // saving page event, and after the animation opens the first sub item.
            boolean expand = menuItem.isExpanded();

            // The busy session is taken now and passed on, so it stays open until
            // onAnimationsFinished closes it.
            BusySession busySession = getEditActivity() != null ? getEditActivity().getBusySession() : BusySession.EMPTY;
            // Posted so the finished listener is attached after the current click has been
            // handled; animateMenu only registers the listener, and the work runs when the
            // animator reports completion.
            menuRecyclerView.post(() -> animateMenu(expand, menuItem, busySession));
            if (expand) {
                scrollToPosition(position);
                YMKSavingPageEvent event = new YMKSavingPageEvent(menuItem.getOperation());
                event.send();
            }
            return false;
        }

        return false;
    }

    /**
     * Replaces any finished listener the animator already had, so only the most recent group tap
     * is acted on.
     */
    private void animateMenu(boolean expand, ExpandableGroupItem menuItem, BusySession busySession) {
        MenuItemAnimator menuAnimator = (MenuItemAnimator) menuAdapter.getRecyclerView().getItemAnimator();
        menuAnimator.setFinishedListener(() -> onAnimationsFinished(expand, menuItem, menuAnimator, busySession));
    }

    /**
     * After an expand, the group's first sub item is clicked automatically, the listener is
     * detached, and scrolling and expanding are turned back on (collapsing once its feature room is
     * entered). After a collapse only the EYE group posts a full collapse, and the listener stays
     * attached. The busy session closes in both cases.
     */
    private void onAnimationsFinished(boolean expand, ExpandableGroupItem menuItem, MenuItemAnimator menuAnimator, BusySession busySession) {
        Log.d(TAG, "onItemClick#menuAnimator.onAnimationsFinished");
        if (expand) {
            // The cast requires the group's first child to be a SubItem; performClick then runs
            // that sub item's click handling, such as eyeliner for the eye group.
            SubItem subItem = (SubItem) menuItem.getSubItem(0);
            subItem.performClick();

            menuAnimator.setFinishedListener(null);
            menuScrollable = true;
            menuAdapter.setExpandable(true);
        } else {
            // Need to collapse all the menus.
            MakeupMode menuMode = menuItem.getMakeupMode();
            if ( menuMode == MakeupMode.EYE) {
                menuRecyclerView.post(this::collapseAll);
            }
        }
        // Closed on both branches, ending the busy state that started with the group tap.
        busySession.close();
    }

    private void collapseAll() {
        menuAdapter.collapseAll();
    }

    /**
     * Records the position for enterLooks and scrolls the group to an offset from the start taken
     * from a dimension resource; a negative position, such as -1 for an item not found, is clamped
     * to 0.
     */
    private void scrollToPosition(int position) {
        scrollPosition = position;
        LinearLayoutManager layoutManager = (LinearLayoutManager) menuRecyclerView.getLayoutManager();
        layoutManager.scrollToPositionWithOffset(Math.max(position, 0), DisplayUtils.getDimensionPixelSize(R.dimen.t36dp));
    }

    /**
     * Scrolls to the first child that matches: by beauty mode when no subtype is given or it is
     * NONE, otherwise by subtype alone. For FACE_CONTOUR with HIGHLIGHT the highlight entry is
     * chosen even though the contour entry has the same mode.
     */
    private void selectSubItem(ExpandableGroupItem parent, BeautyMode mode, ItemSubType selectedSubType) {
        for (SubItem subItem : parent.getSubItems()) {
            if (selectedSubType == null || selectedSubType == ItemSubType.NONE) {
                if (subItem.getBeautyMode() == mode) {
                    RecyclerViewScrollUtils.scrollToPosition(menuRecyclerView, menuAdapter.getGlobalPositionOf(subItem));
                    break;
                }
            } else if (subItem.getSubType() == selectedSubType) {
                RecyclerViewScrollUtils.scrollToPosition(menuRecyclerView, menuAdapter.getGlobalPositionOf(subItem));
                break;
            }
        }
    }

    /**
     * Expands and scrolls to the first group whose makeup mode equals the beauty mode's makeup
     * mode, then selects the child; when no group matches, the menu is left as it is.
     */
    private void highlightMenu(BeautyMode mode, ItemSubType selectedSubType) {
        for (eu.davidea.flexibleadapter.items.AbstractFlexibleItem<? extends eu.davidea.viewholders.FlexibleViewHolder> item : menuItems) {
            if (item instanceof ExpandableGroupItem) {
                ExpandableGroupItem menuItem = (ExpandableGroupItem) item;
                if (mode.getMakeupMode() == menuItem.getMakeupMode()) {
                    menuAdapter.expand(menuItem);
                    scrollToPosition(menuAdapter.getGlobalPositionOf((eu.davidea.flexibleadapter.items.IFlexible) menuItem));
                    selectSubItem(menuItem, mode, selectedSubType);
                    break;
                }
            }
        }
    }

    /**
     * The layout must contain a view with id makeupMenu, since scheduleListenerNotify looks it up
     * and requireNonNull only guards the fragment view itself.
     */
    @Override
    protected int getLayoutResId() {
        return R.layout.bottom_toolbar_main_menu_flattened;
    }
}
