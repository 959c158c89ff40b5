/*
 * Base for the live-camera makeup panels. It is a fragment that owns a set of Rx subscriptions
 * from onCreate to onDestroy, and in onActivityCreated it reads the activity intent flags, builds
 * the product-info unit, fades its root view in after the first layout and binds the consultation
 * button. attachCamera stores the camera, its effect controller and a message channel, and
 * ButtonController passes that channel to its unit when the unit is first created. Arguments that
 * arrive through onNewArguments wait as a pending bundle until the panel is resumed. The static
 * helpers turn the palette's activated colours into product colour data, giving each colour
 * without an index a default one.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.pf.common.base.Preconditions2;
import com.pf.common.debug.NotAnError;
import com.pf.common.rx.hangup.RxHangUpCompletable;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Log;
import com.pf.common.utility.ViewChain;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyRegistry;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.functions.Functions;

import java.util.List;
import java.util.Random;

import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.EditingSessionAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.DisposableRegistry;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKTryoutEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.ExclusiveModeUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.ProductItemInfoUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.ViewHost;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.clrtc.VideoConsultationPanelButtonUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.clrtc.VideoConsultationPanelButtonUnit.Type;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver.msg.MessageChannel;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.model.MeetingInfo;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.BaseCameraCtrl;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraCtrl;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraOverlayCallback;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.LiveCategoryListener;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.MakeupFlingListener;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter;

/**
 * Subclasses supply the beauty mode, the root view to fade in and a live tag; the rest of the
 * panel behaviour comes from the overridable hooks below.
 */
public abstract class LiveBaseFragment extends Fragment implements DisposableRegistry, MakeupFlingListener {
    /**
     * Static, so one holder is shared by every panel instance: showExitDialog in one panel closes
     * a session that another panel left open.
     */
    protected static final BusySession.SessionHolder sessionHolder = new BusySession.SessionHolder();
    // --------------------- Interface DisposableRegistry ---------------------

    private CompositeDisposable disposables;

    @Override
    public void addDisposable(final Disposable disposable) {
        // The set exists only between onCreate and onDestroy; outside that window the call is
        // logged and the disposable is not tracked, so onDestroy will not dispose it.
        if (disposables == null) {
            Log.wtf("LiveBaseFragment", "call addDisposable before fragment create!", new Throwable());
            return;
        }
        disposables.add(disposable);
    }

    @Override
    public void removeDisposable(final Disposable disposable) {
        if (disposables == null) {
            Log.wtf("LiveBaseFragment", "call removeDisposable before fragment create!", new Throwable());
            return;
        }
        // CompositeDisposable.remove also disposes the disposable it removes, so this ends the
        // subscription as well as untracking it.
        disposables.remove(disposable);
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh set is created on each create, because onDestroy disposes the previous set and
        // nulls it.
        disposables = new CompositeDisposable();
    }

    @Override
    public void onDestroy() {
        // The unit is released and reset to NO_OP, so a later bind creates a new unit instead of
        // reusing a released one.
        buttonController.unit.release();
        buttonController.unit = VideoConsultationPanelButtonUnit.NO_OP;
        // This disposes every tracked subscription, including a fade-in that is still waiting on
        // observable.
        disposables.dispose();
        disposables = null;
        super.onDestroy();
    }

    protected ProductItemInfoUnit panelUnit;

    public final ButtonController buttonController = new ButtonController();

    /**
     * This gates the fade-in. It starts already complete, so the panel animates right after its
     * first layout; a subclass that replaces it before that layout delays the fade until the new
     * completable finishes.
     */
    protected Completable observable;
    private Bundle pendingBundle;
    private int modeIndex;

    public LiveBaseFragment() {

        // The mode index starts at the display rotation reported by ConsultationModeUnit.
        // setModeIndex changes it later.
        modeIndex = ConsultationModeUnit.getDisplayRotation();
        observable = Completable.complete();
    }

    public Bundle consumePendingBundle() {
        // The bundle is read and cleared, so each pending bundle is handled at most once. The
        // result is null when nothing is pending.
        Bundle ret = pendingBundle;
        pendingBundle = null;
        return ret;
    }

    public void setPendingBundle(final Bundle pendingBundle) {
        this.pendingBundle = pendingBundle;
    }

    /**
     * The camera passes the panel its arguments again. They wait for onResume; a panel that is
     * already resumed handles them now.
     */
    public void onNewArguments(final Bundle bundle) {
        setPendingBundle(bundle);
        // The bundle is handled here only when the panel is resumed and the flag is set. Otherwise
        // it stays pending until onResume consumes it. consumePendingBundle returns the bundle
        // that was just stored, so the flag is removed from that same bundle.
        if (isResumed() && bundle != null && bundle.getBoolean("BUNDLE_KEY_CALL_ON_NEW_INTENT", false)) {
            consumePendingBundle().remove("BUNDLE_KEY_CALL_ON_NEW_INTENT");
            onNewIntent();
        }
    }

    /**
     * The activity's intent has changed (a new deep link); panels that read it override this.
     */
    public void onNewIntent() {
    }

    /**
     * Rebuilds the panel's content for the current settings; panels with content override this.
     */
    public void refresh() {
    }

    /**
     * The view the camera shows, hides and animates for this panel.
     */
    public View getPanelView() {
        return getView();
    }

    /**
     * True when back should leave the camera rather than only close this panel.
     */
    public boolean shouldExitOnBack() {
        return false;
    }

    protected BaseFragmentActivity.Support support;
    protected boolean isConsultation;
    protected boolean isDirectEntry;
    protected boolean hasMeetingInfo;
    protected boolean isHairCategory;

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Activity activity = Preconditions2.checkNotNull(getActivity());
        // Activities outside BaseFragmentActivity get a Support built around them, so support is
        // set for any host.
        if (activity instanceof BaseFragmentActivity) {
            BaseFragmentActivity baseActivity = (BaseFragmentActivity) activity;
            support = baseActivity.getSupport();
        } else {
            support = new BaseFragmentActivity.Support(activity);
        }
        // The four flags are read from the activity's current intent each time the activity is
        // created.
        isConsultation = CameraCtrl.isConsultationIntent(activity.getIntent());
        isDirectEntry = CameraCtrl.isDirectEntryIntent(activity.getIntent());
        hasMeetingInfo = activity.getIntent().hasExtra("MEETING_INFO");
        isHairCategory = CameraCtrl.isHairCategoryIntent(activity.getIntent());
        Log.d("LiveBaseFragment", "isHairCategory assign to " + isHairCategory);
        // getProductInfoView runs first and may switch the shop and generic containers, so the
        // unit gets the container that stays visible.
        panelUnit = new ProductItemInfoUnit(getBeautyMode(), getProductInfoView());

        View rootView = getRootView();
        if (rootView != null) {
            // fade the panel in once it has been laid out
            rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                // The filter is tied to this fragment, so work that finishes after the fragment is
                // gone can be ignored.
                private final HangupFilters.HangupFilter hangupFilter = HangupFilters.forFragment(LiveBaseFragment.this);

                @Override
                public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
                    // The listener removes itself on the first layout, so the fade-in is set up
                    // only once per view.
                    v.removeOnLayoutChangeListener(this);

                    // The view stays invisible until observable completes, so it does not appear
                    // before the animation starts.
                    v.setVisibility(View.INVISIBLE);
                    // The subscription is registered so onDestroy cancels it. The hang-up filter
                    // guards delivery to the main thread, and emptyConsumer swallows errors, so a
                    // failed gate simply never shows the panel.
                    addDisposable(observable.observeOn(AndroidSchedulers.mainThread())
                        .compose(RxHangUpCompletable.of(hangupFilter))
                        .subscribe(() -> {
                        final Animator animator = AnimatorInflater.loadAnimator(getActivity(), R.animator.panel_slide_fade_in_bottom);
                        animator.setTarget(v);
                        animator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(final Animator animation) {
                                // The animation can end after the fragment is no longer usable, so
                                // dismissButtons runs only while the filter passes.
                                if (hangupFilter.pass()) {
                                    dismissButtons();
                                }
                            }
                        });
                        animator.start();
                        v.setVisibility(View.VISIBLE);
                    }, Functions.emptyConsumer()));
                }
            });
        }

        // The button is bound before the camera flags are updated. Both run after the intent flags
        // above are set, because button creation reads hasMeetingInfo.
        bindButtons();
        updateCameraFlags();
    }

    protected View getProductInfoView() {
        View rootView = getView();

        // The whole root view is returned when there is no view, the activity is not alive, or
        // either product-info container is missing from the layout.
        if (rootView == null || !HangupFilters.isActivityAlive(getActivity())) {
            return rootView;
        }
        View genericView = rootView.findViewById(R.id.generic_product_info);
        View shopView = rootView.findViewById(R.id.shop_product_info);

        if (genericView == null || shopView == null) {
            return rootView;
        }

        Activity activity = getActivity();
        Intent activityIntent = activity.getIntent();
        // For a shop-product intent the shop container is shown and returned; otherwise the
        // generic one is.
        if (CameraCtrl.isShopProduct(activityIntent)) {
            shopView.setVisibility(View.VISIBLE);
            genericView.setVisibility(View.GONE);
            return shopView;
        } else {
            shopView.setVisibility(View.GONE);
            genericView.setVisibility(View.VISIBLE);
            return genericView;
        }
    }

    protected void bindButtons() {
        // The default binds the button with no click listener; subclasses override this to pass
        // one.
        buttonController.bind(null);
    }

    protected Type getButtonType() {
        return Type.NONE;
    }

    public abstract BeautyMode getBeautyMode();

    public abstract View getRootView();

    public abstract String getLiveTag();

    protected void dismissButtons() {
        buttonController.dismiss();
    }

    protected void updateCameraFlags() {

        // Only a CameraCtrl has the shortcuts; any other camera is left unchanged.
        if (camera instanceof CameraCtrl) {
            // The quick-launch shortcut shows only when quick launch is off and exclusive mode is
            // inactive, and the camera has a makeup shortcut or the mode is general. The
            // recent-look shortcut needs the same first two conditions, an applied look and a
            // non-default mode in the current registry.
            boolean quicklaunchVisible = !QuickLaunchPreferenceHelper.QuickLaunchState.isEnabled() && !ExclusiveModeUnit.isActive()
                    && (((CameraCtrl) camera).hasMakeupShortcut() || MakeupState.isGeneralMode(getBeautyMode()));
            MakeupState makeupData = LiveMakeupDataBuilder.buildMakeupData();
            boolean recentLookVisible = !QuickLaunchPreferenceHelper.QuickLaunchState.isEnabled() && !ExclusiveModeUnit.isActive() && makeupData.hasLookApplied() && BeautyRegistry.getCurrent().hasNonDefaultMode();
            ((CameraCtrl) camera).setShortcutVisible(quicklaunchVisible);
            ((CameraCtrl) camera).setSkuShortcutVisible(recentLookVisible);
        }
    }

    public BaseCameraCtrl camera;
    protected LiveCategoryListener cameraListener;
    protected ApplyEffectCtrl applyEffectCtrl;

    public final void attachCamera(BaseCameraCtrl camera) {

        this.camera = camera;
        // The camera also serves as the category listener.
        this.cameraListener = camera;
        this.applyEffectCtrl = camera.getCameraConfig().getEffectCtrl();
        // A camera that is not a MessageChannel gets the NOOP channel, so doServerMsg is never
        // left null here.
        doServerMsg = camera instanceof MessageChannel ? (MessageChannel) camera : MessageChannel.NOOP;
    }

    /**
     * Starts as NOOP, so a button unit created before attachCamera receives the NOOP channel. It
     * keeps that channel, because bind creates the unit only once.
     */
    protected MessageChannel doServerMsg = MessageChannel.NOOP;

    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return SkuPanel.SkuEventListener.DEFAULT;
    }

    public BaseCameraCtrl getCamera() {
        return camera;
    }

    public void onFlingStart() {
        // no op
    }

    public void onPanelShown() {
    }

    @Override
    public void onResume() {
        super.onResume();

        Bundle pendingBundle = consumePendingBundle();
        // The bundle handed over by onNewArguments, or set earlier, is handled once the panel is
        // resumed.
        if (pendingBundle != null) {
            if (pendingBundle.getBoolean("BUNDLE_KEY_CALL_ON_NEW_INTENT", false)) {
                // The flag is removed before handling, so the same bundle cannot trigger
                // onNewIntent twice.
                pendingBundle.remove("BUNDLE_KEY_CALL_ON_NEW_INTENT");
                onNewIntent();
            }
        }

        // hide close button if meeting information is NOT business account
        if (buttonController.isVisible() && HangupFilters.isActivityAlive(getActivity())) {
            final Activity activity = getActivity();
            final Intent intent = activity.getIntent();
            final MeetingInfo meetingInfo = intent.getParcelableExtra("MEETING_INFO");
            if (meetingInfo != null && !meetingInfo.isBusinessAccount) {
                hideCloseButton(true);
            }
        }
    }

    /** Hides the live panel's close button (false shows it again). */
    final void hideCloseButton(boolean hide) {
        if (HangupFilters.isActivityAlive(getActivity())) {
            // The button is looked up in the activity's view tree, not the fragment's, because it
            // sits outside the panel.
            final View closeBtnView = getActivity().findViewById(R.id.livePanelCloseBtnContainer);
            if (closeBtnView != null) {
                closeBtnView.setVisibility(hide ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * The colours of the adapter's activated row: those the row holds (loaded when it is drawn, or
     * set from the colour picker), else the palette's colours, which the row loads when drawn.
     */
    private static List<YMKPrimitiveData.ColorData> activatedColors(PaletteAdapter<?, ?> adapter) {
        final PaletteAdapter.ActivatedItem item = adapter.getFirstSelectedItem();
        return item.getColors() != null ? item.getColors() : item.getPanelColors();
    }

    public static YMKPrimitiveData.ColorData resolveDefaultProduct(@NonNull SkuUnit2 buttonBarUnit,
                                                                   BeautyMode beautyMode,
                                                                   @NonNull PaletteAdapter<?, ?> adapter) {
        // activatedColors is called again below, so both calls must return the same non-empty
        // list. An empty list yields null.
        if (CollectionUtils.isEmpty(activatedColors(adapter))) {
            return null;
        }

        final YMKPrimitiveData.ColorData currentColor = activatedColors(adapter).get(0);
        final YMKPrimitiveData.ColorData currentEffect = BeautyRegistry.getCurrent().getEffect(beautyMode);
        // When the registry's applied effect equals the palette colour, the registry's object is
        // used, so its fields win over the palette's.
        final YMKPrimitiveData.ColorData resolvedColor = (currentEffect != null && currentEffect.equals(currentColor)) ? currentEffect : currentColor;

        YMKPrimitiveData.ColorData product = new YMKPrimitiveData.ColorData(resolvedColor);

        // An index of -1 means no index. The default strength is truncated to int (for example,
        // 50.7 becomes 50), and buttonBarUnit maps it to the index that is set on product.
        if (resolvedColor.getIndex() == -1) {
            product.setIndex(buttonBarUnit.resolveColorIndexes(
                    new SkuUnit2.ColorIndexes.Builder()
                            .setColorIndex((int) BeautyRegistry.defaultStrength(beautyMode))
                            .build()
                            )
                            .getColorIndex()
            );
        }

        return product;
    }

    public static List<YMKPrimitiveData.ColorData> resolveProductList(@NonNull SkuUnit2 buttonBarUnit,
                                                                      BeautyMode beautyMode,
                                                                      @NonNull PaletteAdapter<?, ?> adapter) {
        final List<YMKPrimitiveData.ColorData> currentColorList = activatedColors(adapter);
        final List<YMKPrimitiveData.ColorData> currentEffectList = BeautyRegistry.getCurrent().getEffects(beautyMode);
        // The registry's effects are used only when they are non-empty, equal the palette list,
        // and the selected row's label matches the registry's name for this mode. Otherwise the
        // palette list is used.
        final List<YMKPrimitiveData.ColorData> resolvedColorList =
                (!CollectionUtils.isEmpty(currentEffectList)
                        && currentEffectList.equals(currentColorList)
                        && adapter.getFirstSelectedItem().getLabel().equals(BeautyRegistry.getCurrent().getName(beautyMode)))
                ? currentEffectList : currentColorList;

        int defaultProductIndex = buttonBarUnit.resolveColorIndexes(
                new SkuUnit2.ColorIndexes.Builder()
                .setColorIndex((int) BeautyRegistry.defaultStrength(beautyMode))
                .build()
        ).getColorIndex();

        // The elements are the objects held by the adapter or the registry, so the default index
        // is written into those objects, not into copies. An empty list is returned unchanged.
        for (YMKPrimitiveData.ColorData products : resolvedColorList) {
            // colors without an index take the default one
            if (products.getIndex() == -1) {
                products.setIndex(defaultProductIndex);
            }
        }
        return resolvedColorList;
    }

    public static List<YMKPrimitiveData.ColorData> fillProductList(@NonNull SkuUnit2 buttonBarUnit,
                                                                   BeautyMode beautyMode,
                                                                   @NonNull PaletteAdapter<?, ?> adapter) {
        // Unlike resolveProductList, this always takes the palette's colours and never compares
        // them with the registry.
        final List<YMKPrimitiveData.ColorData> resolvedColorList = activatedColors(adapter);

        int defaultProductIndex = buttonBarUnit.resolveColorIndexes(
                new SkuUnit2.ColorIndexes.Builder()
                        .setColorIndex((int) BeautyRegistry.defaultStrength(beautyMode))
                        .build()
        ).getColorIndex();

        // Only colours with index -1 change, and the new index is written into the palette's own
        // ColorData objects.
        for (YMKPrimitiveData.ColorData products : resolvedColorList) {
            if (products.getIndex() == -1) {
                products.setIndex(defaultProductIndex);
            }
        }
        return resolvedColorList;
    }

    public static void logTryoutShown() {
        YMKTryoutEvent.setFlags(true, false);
    }

    public static void logTryoutCompleted() {
        YMKTryoutEvent.setFlags(true, true);
    }

    /**
     * The live camera reports the device rotation (Surface.ROTATION_*); palette and pattern items
     * created from now on are turned by it.
     */
    public void setDisplayRotation(int rotation) {
        EditingSessionAdapter.setDisplayRotation(rotation);
    }

    public final int getModeIndex() {
        return modeIndex;
    }

    protected void onModeIndexChanged(final int newModeIndex) {
    }

    public final void setModeIndex(final int newModeIndex) {
        // Setting the current value again does nothing, so onModeIndexChanged fires only on a real
        // change.
        if (newModeIndex != getModeIndex()) {
            modeIndex = newModeIndex;
            onModeIndexChanged(newModeIndex);
        }
    }

    public BusySession getSupportUnit() {
        // Each call opens a new default session from support, which is set in onActivityCreated.
        return support.openDefaultSession();
    }

    public void showExitDialog() {
        // NotAnError gives the log a stack trace that shows who asked for the dialog.
        Log.d("LiveBaseFragment", "", new NotAnError());
        // Any earlier exit session is closed first, so at most one stays in the shared holder.
        if (sessionHolder.hasSession()) {
            sessionHolder.close();
        }
        // The default session is cast to ViewHost, so support must open a ViewHost here.
        ViewHost unit = (ViewHost) support.openDefaultSession();
        sessionHolder.setSession(unit);
        // The session is attached to the activity's camera back button and enabled before the
        // dialog is shown.
        unit.attachViews(ViewChain.withActivity(getActivity(), Integer.valueOf(R.id.cameraBackButton)));
        unit.setEnabled(true);
        unit.showDialog(() -> {
            // On confirmation the session closes, and back is pressed on the activity only if it
            // is still alive. The callback then returns false.
            unit.close();

            final Activity activity = getActivity();
            if (HangupFilters.isActivityAlive(activity)) {
                activity.onBackPressed();
            }

            return false;
        });
    }

    /**
     * Returns 0 when count is below 2, or when excluding is the only index that could be drawn.
     * Otherwise it draws from 1 to count - 1, so index 0 is never
     * picked, and it draws again whenever the pick equals excluding. For example, count 4 with
     * excluding 2 yields 1 or 3.
     */
    public int randomIndexExcluding(final int count, final int excluding) {
        // For count 2 with excluding 0, the only draw is 1. For count 3 with excluding 1, the draw
        // is from {1, 2} and 1 is redrawn, so the result is 2. An excluding of 0, or of count or
        // more, never matches, so one draw suffices.
        if (count < 2 || (count == 2 && excluding == 1)) {
            return 0;
        }
        int index = new Random().nextInt(count - 1) + 1;
        return index == excluding ? randomIndexExcluding(count, excluding) : index;
    }

    protected String getDeepLink() {
        // The deep link of a panel is its beauty mode's deep-link type; subclasses may override
        // it.
        return getBeautyMode().getDeepLinkType();
    }

    protected boolean isDeepLinkEnabled() {

        final List<String> enterCMCompletable = ConsultationModeUnit.getEnterCMCompletable();

        // An empty list from ConsultationModeUnit means no deep link is enabled. Otherwise the
        // result depends on whether the list holds this panel's link.
        if (CollectionUtils.isEmpty(enterCMCompletable)) {
            return false;
        } else {
            return enterCMCompletable.contains(getDeepLink());
        }
    }


    protected boolean isDeepLinkBlocked() {
        // The same check runs against the list of blocked deep links.
        final List<String> showNewsDialog = ConsultationModeUnit.getBlockedDeepLinks();
        if (CollectionUtils.isEmpty(showNewsDialog)) {
            return false;
        } else {
            return showNewsDialog.contains(getDeepLink());
        }
    }

    protected void updateCameraDeepLink(boolean flashMode) {
        // Flash mode is on only when this panel's deep link is blocked and flashMode is true.
        // Cameras that are not overlay callbacks are untouched.
        if (camera instanceof CameraOverlayCallback) {
            ((CameraOverlayCallback) camera).setFlashMode(isDeepLinkBlocked() && flashMode);
        }
    }

    /**
     * Every query and command here is forwarded to unit, which is NO_OP until bind and again after
     * onDestroy.
     */
    public class ButtonController {
        VideoConsultationPanelButtonUnit unit = VideoConsultationPanelButtonUnit.NO_OP;
        private String skuItemGuid = "";

        // setup button
        public void bind(View.OnClickListener listener) {
            // The unit is created only the first time. getButtonType is read both at creation and
            // again for setup, so an override that changes the type updates the button on a later
            // bind.
            if (unit == VideoConsultationPanelButtonUnit.NO_OP) {
                unit = VideoConsultationPanelButtonUnit.create(getButtonType(),
                        hasMeetingInfo,
                        LiveBaseFragment.this,
                        doServerMsg
                );
            }

            Type buttonType = getButtonType();
            unit.setupButton(buttonType, listener);
        }

        public boolean isVisible() {
            return unit.isTeachingMode();
        }

        public boolean isEnabled() {
            // Enabled requires a channel and active teaching; isControlling returns the same
            // value.
            return doServerMsg != null && unit.isTeachingActive();
        }

        public boolean isActive() {
            return unit.isTeachingOutsideMeeting();
        }

        void dismiss() {
            unit.showTeachIndicatorIfPending();
        }

        public void show() {
            unit.show();
        }

        public void hide() {
            unit.hide();
        }

        public void setLabel(final String key) {
            unit.setVisibleByLookProduct(key);
        }

        public void setHint(final String key) {
            unit.setVisibleBySkuItemProduct(key);
        }

        public void setDescription(final String key) {
            unit.setVisibleBySkinCareProduct(key);
        }

        public boolean isInProgress() {
            return unit.isInMeeting();
        }

        public boolean isInteractive() {
            // Interactive means the button is in teaching mode while no meeting is in progress.
            return isVisible() && !isInProgress();
        }

        /**
         * This side drives the other side's makeup: teaching while in a meeting.
         */
        public boolean isControlling() {
            return isEnabled();
        }

        /**
         * This side only watches: in a meeting without teaching.
         */
        public boolean isViewerMode() {
            // The viewer case is the reverse of interactive: a meeting is in progress but teaching
            // mode is off.
            return isInProgress() && !isVisible();
        }

        /**
         * The item guid of the product the panel shows now; "" when none.
         */
        public void setSkuItemGuid(final String skuItemGuid) {
            this.skuItemGuid = skuItemGuid;
        }


        public MeetingInfo getMeetingInfo() {
            return unit.getMeetingInfo();
        }
    }

    /**
     * Listeners receive the new position when a panel's selected index changes.
     */
    public interface OnIndexChangedListener {
        void onIndexChanged(final int pos);
    }
}
