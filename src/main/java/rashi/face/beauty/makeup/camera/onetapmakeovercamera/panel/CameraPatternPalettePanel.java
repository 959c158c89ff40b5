/*
 * Runs a camera makeup panel with two linked lists, palettes (colours) and patterns, that both
 * write their selection into the shared skuUnit before the look is applied. onSkuPicked calls
 * prepareUi. That builds the adapters, fills the palette list on the calling thread and loads
 * patterns on YmkDatabase.scheduler, and then refreshMenuState settles the effect and the product
 * info on the main thread. Picking a palette reloads the pattern list before applying; picking a
 * pattern applies at once. In shop or direct-entry launches, the selected SKU's product is looked
 * up, kept in productCache and shown as prices, sold-out state and an add-to-cart button. In a
 * video consultation, touches from a participant who is not controlling are consumed and only show
 * a hint.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel;

import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.model.network.NetworkStore;
import com.torletro.beautycircle.utility.ShoppingCartWidget;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.model.network.store.AddProductResponse;
import com.renvivel.model.network.store.QueryProductBySkuResponse;
import com.pf.common.PfCommon;
import com.pf.common.debug.NotAnError;
import com.pf.common.futures.FutureUtils;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.rx.RxConsumers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Log;
import com.pf.common.utility.Toasts;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyRegistry;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.ymk.model.YMKFeatures;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.internal.functions.Functions;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMK1To1TryoutEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKHairCamEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKLiveCamEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.debug.DebugTrace;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.MakeupTemplate;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.SkuTemplateUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.RecyclerViewScrollUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.SkuDownloader;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VideoConsultationUtility;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.clrtc.VideoConsultationPanelButtonUnit;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.BaseBeautyMode;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraCtrl;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.FlingGestureListener;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BasePatternAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveBaseFragment;

import ui.dialogs.AlertDialog;

/**
 * Subclasses refine it through the package-private hooks near the end, most of which are empty
 * here, and through collectPatterns and canRefreshImmediately.
 */
public abstract class CameraPatternPalettePanel extends CameraBasePanel implements PanelCallback {

    /**
     * Recreated by each setupRecyclerView call, so every prepareUi replaces both adapters.
     */
    protected CameraPatternAdapter patternAdapter;
    protected CameraPaletteAdapter paletteAdapter;
    /**
     * Public so outside code can scroll or inspect the colour row; it is assigned from
     * getColorGridView in setupRecyclerView.
     */
    public RecyclerView paletteRecyclerView;
    /**
     * Its visibility decides both getAnimationOffset and the top spacer's visibility, through
     * setPatternGridVisible.
     */
    private RecyclerView patternRecyclerView;

    /**
     * Purchase views are looked up by findPriceViews with two id sets. Any of them may stay null,
     * so every use checks for null first.
     */
    private View purchaseBottomBar;
    private View soldOutView;
    private TextView sellingPriceView;
    private TextView originalPriceView;
    private View addToCartView;
    private TextView addToCartTextView;

    /**
     * Styled alongside closeButtonContainer so that both close buttons always share a background
     * and icon.
     */
    private View skuCloseContainer;

    /**
     * The shop camera (CameraCtrl.isShopProduct) sells the selected product: purchase bar and
     * add-to-cart. Set before the base's onActivityCreated builds the panel.
     */
    private boolean isSkuEnabled;

    // intercepts item touches for non-host users while a session is active and shows a hint instead
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        // onDown returns true so the detector keeps receiving the gesture; without it,
        // onSingleTapConfirmed would never fire and no hint would show.
        GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                camera.showMessage(getString(R.string.ask_your_beauty_advisor_for_help));
                return true;
            }

            @Override
            public boolean onDown(MotionEvent event) {
                return true;
            }
        });

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Only while a session is in progress and this side is not controlling. Returning true
            // consumes the touch, so the adapter's click triggers never run; returning false
            // leaves normal selection untouched.
            if (buttonController.isInProgress() && !buttonController.isControlling()) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
            return false;
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Read before the super call, so any panel building the base does there already sees the
        // shop flag.
        isSkuEnabled = CameraCtrl.isShopProduct(getActivity().getIntent());
        super.onActivityCreated(savedInstanceState);
        Log.d("CameraPatternPalettePanel", "onActivityCreated");

        // Runs after super.onActivityCreated because it looks up and restyles views the base has
        // already inflated.
        setupPanelTransparent();
    }

    void setupPanelTransparent() {
        Log.d("CameraPatternPalettePanel", "setupPanelTransparent. isHairCategory " + isHairCategory);
        // Leaves the styling untouched when the HangupFilters check for this fragment fails, since
        // the views below may not be usable.
        if (!HangupFilters.forFragment(this).pass()) {
            return;
        }

        // Half-transparent only for a plain camera session (no consultation, meeting, direct entry
        // or hair category); every other case gets the fully transparent colour.
        final int transCol = !isConsultation && !hasMeetingInfo && !isDirectEntry && !isHairCategory ?
                DisplayUtils.getColor(R.color.camera_panel_background_half_transparent) :
                DisplayUtils.getColor(R.color.camera_panel_background_full_transparent);
        final int videoTransCol = DisplayUtils.getColor(R.color.camera_panel_background_transparent_video);
        final int nonTransCol = DisplayUtils.getColor(R.color.camera_panel_background);
        // The left chooser falls back to the opaque panel colour unless the camera UI is
        // transparent or one of the session modes is active.
        int leftChooserCol = camera.isTransparentUi() || isConsultation || hasMeetingInfo || isDirectEntry ? transCol : nonTransCol;

        // For hair without an active colour-picker download, the upper containers take transCol.
        // The series container stays opaque, or takes the video colour in video mode.
        if (isHairCategory && !SkuDownloader.ColorPickerSkuDownloader.isActive()) {
            findViewById(R.id.liveColorContainerView).setBackgroundColor(transCol);
            findViewById(R.id.liveColorContainerViewTopSpace).setBackgroundColor(transCol);
            findViewById(R.id.camera_pattern_menu_container).setBackgroundColor(transCol);
            findViewById(R.id.skuSeriesContainer).setBackgroundColor(camera.isVideoMode() ? videoTransCol : nonTransCol);
        } else {
            // In every other case, video mode forces the video colour onto all four containers and
            // overrides leftChooserCol.
            findViewById(R.id.liveColorContainerView).setBackgroundColor(camera.isVideoMode() ? videoTransCol : leftChooserCol);
            findViewById(R.id.liveColorContainerViewTopSpace).setBackgroundColor(camera.isVideoMode() ? videoTransCol : leftChooserCol);
            findViewById(R.id.camera_pattern_menu_container).setBackgroundColor(camera.isVideoMode() ? videoTransCol : leftChooserCol);
            findViewById(R.id.skuSeriesContainer).setBackgroundColor(camera.isVideoMode() ? videoTransCol : leftChooserCol);
        }

        final int closeTransCol = camera.isVideoMode() ? videoTransCol : DisplayUtils.getColor(R.color.camera_panel_close_button_haf_transparent);
        final int closebuttonCol = DisplayUtils.getColor(R.color.camera_panel_close_button);
        // Both close containers share one colour: translucent (or the video colour) for a
        // transparent UI or hair, otherwise the solid close-button colour.
        final int statusCol = camera.isTransparentUi() || isHairCategory ? closeTransCol : closebuttonCol;
        closeButtonContainer.setBackgroundColor(statusCol);
        skuCloseContainer.setBackgroundColor(statusCol);

        // Video mode swaps the close icons in both containers for the video feature icon.
        if (camera.isVideoMode()) {
            ImageView img = (ImageView) closeButtonContainer.findViewById(R.id.live_cam_close_button_icon_image);
            img.setImageResource(R.drawable.image_selector_video_feature_icon);

            img = (ImageView) skuCloseContainer.findViewById(R.id.sku_close_button_icon_image);
            img.setImageResource(R.drawable.image_selector_video_feature_icon);
        }

        // override the transparent configs if needed
        applyVideoConsultationStyle();

    }

    @Override
    public String getDeepLink() {
        return getBeautyMode().getDeepLinkType();
    }

    private void applyVideoConsultationStyle() {
        // Without meeting info, the styling above stands unchanged.
        if (!hasMeetingInfo) {
            return;
        }
        final int transCol = DisplayUtils.getColor(R.color.camera_panel_close_button_haf_transparent_video_consultation);
        closeButtonContainer.setBackgroundColor(transCol);
        ImageView img = (ImageView) closeButtonContainer.findViewById(R.id.live_cam_close_button_icon_image);
        img.setImageResource(R.drawable.image_selector_video_consultation_close_button);

        skuCloseContainer.setBackgroundColor(transCol);
        img = (ImageView) skuCloseContainer.findViewById(R.id.sku_close_button_icon_image);
        img.setImageResource(R.drawable.image_selector_video_consultation_close_button);
    }

    @Override
    protected float getAnimationOffset() {
        // A null or hidden pattern row counts as "no grid", so the shorter height is used before
        // the pattern list is ready.
        return (patternRecyclerView != null && patternRecyclerView.getVisibility() == View.VISIBLE) ? getPanelHeightWithGrid() : getPanelHeightNoGrid();
    }

    /**
     * The two heights share their first two dimensions and differ only in the last, t45dp against
     * t13dp, so the grid adds their difference. The extra 1.0f is added on top of the summed
     * dimensions.
     */
    static float getPanelHeightWithGrid() {
        return DisplayUtils.sumDimensions(new int[]{R.dimen.t32dp, R.dimen.t77dp, R.dimen.t45dp}) + 1.0f;
    }

    static float getPanelHeightNoGrid() {
        return DisplayUtils.sumDimensions(new int[]{R.dimen.t32dp, R.dimen.t77dp, R.dimen.t13dp}) + 1.0f;
    }

    @Override
    protected int getLayoutResId() {
        // Video mode uses its own layout; both layouts must supply every id that findViewById
        // looks up in this class.
        return camera.isVideoMode() ?
                R.layout.panel_unit_live_2gridview_video :
                R.layout.panel_unit_live_2gridview_camera;
    }

    @Override
    protected void initViews() {
        // Base views must exist first, because the ids below are found in the inflated layout.
        super.initViews();

        skuCloseContainer = findViewById(R.id.skuCloseBtnContainer);

        // init price views, add-to-cart buttons
        findPriceViews();
    }

    void findPriceViews() {
        // Direct entry uses the product_* ids and never sets purchaseBottomBar, soldOutView or
        // addToCartTextView, so those stay null. Only here is the original price struck through.
        if (isDirectEntry) {
            sellingPriceView = (TextView) findViewById(R.id.product_selling_price);
            originalPriceView = (TextView) findViewById(R.id.product_original_price);
            if (originalPriceView != null) {
                originalPriceView.setPaintFlags(originalPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
            addToCartView = findViewById(R.id.add_to_cart_button);
        } else {
            purchaseBottomBar = findViewById(R.id.camera_purchase_bottom_bar);
            soldOutView = findViewById(R.id.shopping_sold_out);
            addToCartView = findViewById(R.id.shopping_add_to_cart);
            addToCartTextView = (TextView) findViewById(R.id.shopping_add_to_cart_text);
            sellingPriceView = (TextView) findViewById(R.id.shopping_price);
            originalPriceView = (TextView) findViewById(R.id.shopping_price_strikethrough);
        }
    }

    /**
     * The order matters: setupRecyclerView creates the adapters the next two calls fill. The
     * pattern step goes last because collectPatterns reads the palette selection. The returned
     * Completable finishes only after the patterns are loaded and bound.
     */
    Completable prepareUi() {
        setupRecyclerView();
        initPaletteRecyclerView();
        return initPatternRecyclerView();
    }

    void initPaletteRecyclerView() {
        final DebugTrace.TraceSection trace = DebugTrace.begin("CameraPatternPalettePanel", "initPaletteRecyclerView");
        // The unit is bound to the adapter before the items are cleared and refilled, so the bound
        // click handling covers the new palette items.
        initPaletteItems();
        // Clears items left from an earlier call before the unit's palettes are set.
        paletteAdapter.replaceItems(Collections.emptyList());

        DebugTrace.TraceSection step = DebugTrace.begin("CameraPatternPalettePanel", "getPalettes");

        final List<SkuUnit2.Palette> skuUnitPalettes = skuUnit.getPalettes();
        step.close();
        step = DebugTrace.begin("CameraPatternPalettePanel", "setPalettes");
        paletteAdapter.setPalettes(skuUnitPalettes);
        step.close();

        // The adapter is attached only after its palettes are set, and the listeners and activated
        // position follow, so they work on the filled list.
        paletteRecyclerView.setAdapter(paletteAdapter);
        bindPaletteListeners();
        initPaletteActivatedPosition();
        trace.close();
    }

    final void initPaletteItems() {
        // A controlling side in an active session sees palettes in pre-selected mode, with the
        // consultation's product map and the server channel.
        if (buttonController.isControlling() && buttonController.isInProgress()) {
            Map<String, QueryProductBySkuResponse> paletteCostMap = VideoConsultationUtility.getInstance().getProductMap();
            paletteAdapter.enterPreSelectedMode(paletteCostMap, doServerMsg);
        }

        // The unit is bound only during a meeting. Its pass condition keeps item actions from
        // running until the camera has started.
        if (VideoConsultationUtility.isInMeeting()) {
            SkuUnit paletteOnBall = skuUnit;
            paletteOnBall.setPassCondition(() -> !isCameraNotStarted());

            // Without the shop flag, the plain binding is used; with it, item actions add the
            // product to the cart.
            if (!isSkuEnabled) {
                paletteOnBall.bindItem(paletteAdapter, getItemSubType());
            } else {
                paletteOnBall.bindItem(paletteAdapter, new SkuUnit.ItemClickHandler(getActivity(), paletteAdapter, getItemSubType()) {
                    @Override
                    protected void handleFeatureAction(SkuUnit2.ItemHolder<?> i, YMKFeatures.EventFeature feature) {
                        // Feature actions only send the add-to-cart-on-ball analytics event,
                        // tagged with the mode's feature and the item's SKU and item GUIDs.
                        new YMKLiveCamEvent(YMKLiveCamEvent.Operation.ADD_TO_CART_ON_BALL, camera.getMode(), camera.getTabCategory())
                                .addFeatureGuids(
                                        CameraPatternPalettePanel.this.getBeautyMode().getEventFeature(),
                                        i.getSkuGuid(), i.getSkuItem().getItemGuid())
                                .send();
                    }

                    @Override
                    protected void handleItemAction(SkuUnit2.ItemHolder<?> i) {
                        // The SKU comes from the selected pattern in pattern-type modes, otherwise
                        // from the palette. The product id is read only from productCache, with no
                        // network query, so a SKU that updatePurchaseBottomBar never cached
                        // reports "not available".
                        Long cartId = camera.getCartWidget().getCartId();
                        // query product ID by SKU
                        final String sku = SkuTemplateUtils.isPatternType(CameraPatternPalettePanel.this.getBeautyMode()) ?
                                skuUnit.getSelectedPattern().getGuid() : skuUnit.getSelectedPalette().getGuid();
                        String productId = null;
                        final QueryProductBySkuResponse item = productCache.get(sku);
                        if (item != null) {
                            productId = item.productId;
                        }
                        if (TextUtils.isEmpty(productId)) {
                            // The toast is posted to the main thread rather than shown inline in
                            // the handler.
                            PfCommon.postToMainThread(() -> showItemNotAvailable());
                        } else {
                            addProductToCart(productId, cartId);
                        }
                    }

                    private void showItemNotAvailable() {
                        Toasts.showCenteredResource(R.string.item_not_available);
                    }

                });
            }
        }
    }

    private boolean isCameraNotStarted() {
        return !camera.isCameraStarted();
    }

    /**
     * Clearing the pattern list and running initPatternItems happen synchronously, before anything
     * subscribes. Only loading, binding and finishing happen when the caller subscribes.
     */
    Completable initPatternRecyclerView() {
        final DebugTrace.TraceSection trace = DebugTrace.begin("CameraPatternPalettePanel", "initPatternRecyclerView");

        // add pattern items must be done before the subscribing process
        initPatternItems();
        patternAdapter.replaceItems(Collections.emptyList());

        // loadPatterns runs on YmkDatabase.scheduler, and so does setPatternHolders, because
        // flatMap calls its mapper on the emitting thread. observeOn then moves completion to the
        // main thread, so finishPatternInit, subscribed through andThen, touches views there.
        return Single.fromCallable(this::loadPatterns)
                .subscribeOn(YmkDatabase.scheduler)
                .flatMap(this::setPatternHolders)
                .observeOn(AndroidSchedulers.mainThread())
                .toCompletable()
                .andThen(Completable.fromCallable(() -> finishPatternInit(trace)));
    }

    /**
     * Raw List so it fits the method-reference chain in initPatternRecyclerView; the content is
     * the List<SkuUnit2.Pattern2> from collectPatterns.
     */
    private List loadPatterns() throws Exception {
        final DebugTrace.TraceSection trace = DebugTrace.begin("CameraPatternPalettePanel", "getPatterns");
        final List<SkuUnit2.Pattern2> skuUnitPatterns = collectPatterns();
        trace.close();
        return skuUnitPatterns;
    }

    /**
     * Only builds the adapter's Single; the trace times that construction, not the work the Single
     * does later.
     */
    private SingleSource setPatternHolders(final List skuUnitPatterns) throws Exception {
        final DebugTrace.TraceSection step = DebugTrace.begin("CameraPatternPalettePanel", "setHolders(List<SkuUnit2.Pattern2>)");
        Single<List<BasePatternAdapter.PatternItem>> source = patternAdapter.setHolders(skuUnitPatterns);
        step.close();
        return source;
    }

    private Object finishPatternInit(final DebugTrace.TraceSection trace) throws Exception {
        // The visibility depends on the item count, so it must follow the bind done by setHolders.
        updatePatternVisibility();
        updateEnabledState();
        // The adapter is attached here, after its holders are set, so the row never shows a
        // half-filled list.
        patternRecyclerView.setAdapter(patternAdapter);

        bindPatternListeners();

        // a SKU the unit was built on with no pattern (opened on its palette alone, e.g. a scanned barcode's) takes the panel's default
        if (!skuUnit.isDefaultSku() && skuUnit.getPattern() == SkuUnit2.Pattern2.NONE) {
            applyDefaultSelection();
        }
        // Runs after a possible default selection, so the activated position reflects it.
        initPatternActivatedPosition();

        trace.close();
        return Completable.complete();
    }

    void updatePatternVisibility() {
        // show the pattern row only when it has items
        setPatternGridVisible(patternAdapter.getItemCount() != 0);
    }

    protected List<SkuUnit2.Pattern2> collectPatterns() {
        // If a palette is selected or the unit keeps patterns apart from palettes, all the unit's
        // patterns are listed. Otherwise the palette adapter narrows them to those matching the
        // unit.
        return paletteAdapter.hasSelection() || skuUnit.isPatternSeparated() ?
                skuUnit.getPatterns() :
                paletteAdapter.getPatternsForSelection(skuUnit.unit());
    }

    void setupRecyclerView() {
        final DebugTrace.TraceSection trace = DebugTrace.begin("CameraPatternPalettePanel", "setupRecyclerView");
        logWithMessage("setupRecyclerView");

        paletteRecyclerView = getColorGridView();
        paletteAdapter = createPaletteAdapter(camera.isVideoMode());
        // Both adapters share one touchListener, so the consultation touch blocking covers palette
        // and pattern items alike.
        paletteAdapter.setItemTouchListener(touchListener);

        patternRecyclerView = (RecyclerView) findViewById(R.id.livePanelSubMenuRecyclerView);
        // The recycler view is looked up before the adapter is created, because
        // createPatternAdapter below reads the field.
        patternAdapter = createPatternAdapter(patternRecyclerView, camera.isVideoMode());

        patternAdapter.setItemTouchListener(touchListener);
        trace.close();
    }

    protected void bindPatternListeners() {
        patternAdapter.setClickListener(CameraPatternAdapter.LivePatternAdapter.ViewType.PATTERN.ordinal(), new SelectableAdapter.Trigger() {
            @Override
            public boolean onTrigger(SelectableAdapter.SelectableViewHolder t) {
                // Returning true marks the tap handled without reapplying, so repeated taps on the
                // current pattern do nothing.
                if (t.getAdapterPosition() == patternAdapter.getFirstSelectedPosition()) {
                    // the current selection is not changed when the same item is selected
                    return true;
                }

                // Viewer mode consumes the tap but never changes the selection.
                if (buttonController.isViewerMode()) {
                    return true;
                }

                LiveBaseFragment.logTryoutShown();
                selectPattern(t.getAdapterPosition());
                return true;
            }
        });
    }

    public void selectPattern(int index) {
        // The selection is set before getFirstSelectedItem is read below, which relies on this
        // index having become the selected item.
        patternAdapter.selectSingle(index);
        RecyclerViewScrollUtils.scrollToPosition(patternRecyclerView, index);

        skuUnit.setSelectedPattern(patternAdapter.getFirstSelectedItem().getPattern());
        // A pattern needs a colour: if no palette is selected, the first non-default palette is
        // chosen before the palette is stored.
        ensurePaletteSelection();
        if (paletteAdapter.hasSelection()) {
            final SkuUnit2.Palette palette = paletteAdapter.getFirstSelectedItem().getPalette();
            applyPaletteColors(palette.getColors());
            skuUnit.setSelectedPalette(palette);
        }

        // update UI
        this.initExclusiveActionButton();
        // Applied only after both the pattern and the palette are stored in skuUnit, so the effect
        // uses the new pair.
        this.applyAsync();

        updateProductPanel();
        // Purchase info is refreshed only for shop or direct-entry launches; other launches have
        // no price UI to update.
        if (isSkuEnabled || isDirectEntry) {
            updatePurchaseBottomBar();
        }
    }

    boolean areItemsReady() {
        // Both lists need a selection before refreshMenuState applies an effect or shows SKU info.
        return paletteAdapter.hasSelection() && patternAdapter.hasSelection();
    }

    void ensurePaletteSelection() {
        if (!paletteAdapter.hasSelection()) {
            // Has no effect when a palette is already selected, so an explicit user pick is never
            // replaced.
            paletteAdapter.selectSingle(paletteAdapter.firstNonDefaultPosition());
        }
    }

    void bindPaletteListeners() {
        // Click handling for colour items; the NONE item type gets its own trigger below.
        paletteAdapter.setClickListener(CameraPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), new SelectableAdapter.Trigger() {
            @Override
            public boolean onTrigger(SelectableAdapter.SelectableViewHolder t) {
                // Tapping the current palette returns true without reloading patterns or
                // reapplying.
                if (t.getAdapterPosition() == paletteAdapter.getFirstSelectedPosition()) {
                    // the current selection is not changed when the same item is selected
                    return true;
                }

                if (buttonController.isViewerMode()) {
                    return true;
                }

                LiveBaseFragment.logTryoutShown();
                selectPalette(t.getAdapterPosition());
                return true;
            }
        });

        // The NONE item clears the look instead of selecting a colour, and it applies the cleared
        // state right away.
        paletteAdapter.setClickListener(CameraPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new SelectableAdapter.Trigger() {
            @Override
            public boolean onTrigger(SelectableAdapter.SelectableViewHolder t) {
                if (t.getAdapterPosition() == paletteAdapter.getFirstSelectedPosition()) {
                    // the current selection is not changed when the same item is selected
                    return true;
                }

                if (buttonController.isViewerMode()) {
                    return true;
                }

                LiveBaseFragment.logTryoutShown();

                onPaletteItemSelected(t.getAdapterPosition());
                CameraPatternPalettePanel.this.applyCurrentEffect();

                // Empty pattern, palette and label tell the consultation peer that nothing is
                // selected.
                sendControlMessage("", "", "");

                return true;
            }
        });
    }

    Completable refreshPatternSelection() {
        // Patterns kept apart from palettes do not depend on the palette, so unless
        // canRefreshImmediately allows it (false here), the current list is kept and only its
        // scroll is restored.
        if (skuUnit.isPatternSeparated() && !canRefreshImmediately()) {
            restorePatternScroll();
            return Completable.complete();
        }

        // observeOn keeps restorePatternScroll on the main thread, since it changes the adapter
        // and scrolls the view.
        return initPatternRecyclerView()
                .observeOn(AndroidSchedulers.mainThread())
            .doOnComplete(() -> restorePatternScroll());
    }

    private void restorePatternScroll() {
        // After a reload the list may have no selection. indexOfPattern then picks one, and the
        // scroll follows only if that produced a selection.
        if (!patternAdapter.hasSelection()) {
            patternAdapter.selectSingle(indexOfPattern());
        }

        if (patternAdapter.hasSelection()) {
            RecyclerViewScrollUtils.postScrollToPosition(patternRecyclerView, patternAdapter.getFirstSelectedPosition(), true);
        }
    }

    /*
     * SKU logic
     */

    public void selectPalette(final int index) {
        // Order: store the palette, flag the pending apply, update the buttons, then reload
        // patterns. Applying and updating the product wait until the reload completes, in
        // afterPaletteSelected.
        setPaletteIndexSilently(index);
        markPendingApply();

        // update UI
        this.initExclusiveActionButton();

        // The pattern list for the new palette must be in place before applyAsync reads the unit's
        // selection.
        refreshPatternSelection()
                .subscribe(RxSchedulers.subscriber(() -> afterPaletteSelected()));
    }

    private void afterPaletteSelected() throws Exception {
        // The same post-selection steps as selectPattern, run only after the pattern list has been
        // refreshed.
        applyAsync();
        updateProductPanel();
        if (isSkuEnabled || isDirectEntry) {
            updatePurchaseBottomBar();
        }
    }

    protected boolean updateProductPanel() {
        // Only the controlling side sends the selection; others return false without sending
        // anything.
        if (!buttonController.isControlling()) {
            return false;
        }

        String skuItemGuid = "";
        if (paletteAdapter.hasSelection()) {
            skuItemGuid = paletteAdapter.getFirstSelectedItem().getSkuKey();
        }

        // The pattern key falls back to "" when no pattern is selected. The label is always taken
        // from the selected palette, and the return value is whatever sendControlMessage returns.
        return sendControlMessage((!patternAdapter.hasSelection()) ? "" : patternAdapter.getFirstSelectedItem().getSkuKey(),
                skuItemGuid,
                paletteAdapter.getFirstSelectedItem().getLabel());
    }

    /**
     * Selects, scrolls and stores the palette without applying the effect or messaging the peer;
     * callers decide when to apply.
     */
    void setPaletteIndexSilently(int index) {
        paletteAdapter.selectSingle(index);
        RecyclerViewScrollUtils.scrollToPosition(paletteRecyclerView, index);
        final SkuUnit2.Palette p = paletteAdapter.getFirstSelectedItem().getPalette();
        skuUnit.setSelectedPalette(p);
        applyPaletteColors(p.getColors());
    }

    void markPendingApply() {
        // The flag lets refreshMenuState's non-visual path know an apply is still owed; it clears
        // the flag after applyAsync.
        skuUnit.setNeedsApply(true);
    }

    /** An apply that found nothing to apply clears the pending apply that markPendingApply set. */
    public void resetApplyState() {
        skuUnit.setNeedsApply(false);
    }

    void onPaletteItemSelected(int index) {
        // The pattern list is emptied because a cleared palette has no patterns. The unit's
        // selection is cleared next, so the SKU info shown matches the adapter state.
        paletteAdapter.selectSingle(index);
        patternAdapter.replaceItems(Collections.emptyList());

        this.initExclusiveActionButton();
        this.updateSkuInfo(this.skuUnit);

        skuUnit.clearSelection();
        // In a shop session the add-to-cart button is re-enabled, but only to prompt the user to
        // pick a product.
        if (isSkuEnabled) {
            setAddToCartState(true);
        }

        this.onSelectionCleared();
        // In a meeting the pattern holders are rebuilt on the database scheduler and the result is
        // ignored. Outside a meeting the list stays empty.
        if (VideoConsultationUtility.isInMeeting()) {
            Single.fromCallable(this::collectPatterns)
                    .subscribeOn(YmkDatabase.scheduler)
                    .flatMap(cl -> patternAdapter.setHolders(cl))
                    .subscribe(RxConsumers.ignore());
        }
    }

    /**
     * Finds the next index for Fling
     */
    public static int nextFlingIndex(FlingGestureListener.Direction direction, int curIndex, int count, Collection<Integer> selectableIndexes) {
        // Works from the selected indexes, not curIndex. LEFT moves one past the largest, RIGHT
        // one before it. Worked: LEFT, cur 1, count 5, {2} gives 3; RIGHT, {2} gives 1; RIGHT, {0}
        // gives -1, which is below 1, so it wraps to 4; LEFT, {4} gives 5, which is at least
        // count, so it returns cur 1.
        try {
            int maxSelectable = Collections.max(selectableIndexes);
            int minSelectable = Collections.min(selectableIndexes);
            // A selection spanning at most two neighbours steps from its smaller end except on
            // LEFT: RIGHT with {2,3} gives 1, and LEFT with {2,3} gives 4.
            if (maxSelectable - minSelectable <= 1 && direction != FlingGestureListener.Direction.LEFT) {
                maxSelectable = minSelectable;
            }
            int offset = (direction == FlingGestureListener.Direction.LEFT) ? 1 : -1;
            int index = maxSelectable + offset;
            if (index < curIndex) {
                index = count - 1;
            }
            if (index >= count) {
                // -1 means "no move", and it happens only when curIndex is itself out of range.
                index = (curIndex < count) ? curIndex : -1;
            }
            return index;

        } catch (Throwable t) {
            // e.g. an empty collection
            return curIndex;
        }
    }

    @Override
    protected CameraPatternAdapter getPatternAdapter() {
        return patternAdapter;
    }

    @Override
    protected final RecyclerView getPatternRecyclerView() {
        return patternRecyclerView;
    }

    void setPatternGridVisible(boolean visible) {
        // The top spacer takes the pattern row's place when that row is hidden, and is removed
        // while the row is visible.
        getPatternRecyclerView().setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.liveColorContainerViewTopSpace).setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    @Override
    protected CameraPaletteAdapter getPaletteAdapter() {
        return paletteAdapter;
    }

    @Override
    protected void onSkuPicked(boolean needToApply) {
        // NotAnError is attached only so the log carries a stack trace of who picked the SKU.
        Log.d("CameraPatternPalettePanel", "updateMenu needToApply: " + needToApply, new NotAnError());

        final DebugTrace.TraceSection trace = DebugTrace.begin("CameraPatternPalettePanel", "updateMenu");

        final DebugTrace.TraceSection step = DebugTrace.begin("CameraPatternPalettePanel", "initRecyclerView");
        // Rebuilds both lists. finishUpdateMenu runs on the main thread only after the patterns
        // are bound, so refreshMenuState sees both selections.
        prepareUi()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(RxSchedulers.subscriber(() -> finishUpdateMenu(step, needToApply, trace)));
    }

    private void finishUpdateMenu(DebugTrace.TraceSection subtrace, boolean needToApply, DebugTrace.TraceSection trace) throws Exception {
        // The initRecyclerView trace spans the asynchronous pattern load, so it is closed only
        // here.
        subtrace.close();
        // The order is fixed: state and effect first, then the visibility hook, then the
        // initialized hook.
        refreshMenuState(needToApply);
        refreshVisibility();
        onPanelInitialized();

        Log.d("CameraPatternPalettePanel", "end of updateMenu");
        trace.close();
    }

    protected void refreshMenuState(boolean needToApply) {
        // initialize the state of palette and pattern
        DebugTrace.TraceSection trace1 = DebugTrace.begin("CameraPatternPalettePanel", "updateExclusiveActionBtn");
        this.initExclusiveActionButton();
        trace1.close();

        trace1 = DebugTrace.begin("CameraPatternPalettePanel", "areItemsReady");
        // With both selections present the panel shows a look; otherwise it shows none and hides
        // the SKU info.
        boolean areItemsReady = areItemsReady();
        trace1.close();

        if (areItemsReady) {
            // show a visual effect if and only if needToApply == true.
            if (needToApply) {
                trace1 = DebugTrace.begin("CameraPatternPalettePanel", "updatePreview");
                applyAsync();
                trace1.close();
            }
            // no visual effect. A quick way to apply UI state...
            else {
                // Without a visual update, an apply that markPendingApply left pending is still
                // run, then cleared so it is not repeated.
                if (skuUnit.unit().isNeedApply()) {
                    applyAsync();
                    skuUnit.setNeedsApply(false);
                }

                trace1 = DebugTrace.begin("CameraPatternPalettePanel", "showProductNameAndColorNumber");
                updateSkuInfo(skuUnit);
                panelUnit.showItemInfo();
                trace1.close();
            }
        } else {
            trace1 = DebugTrace.begin("CameraPatternPalettePanel", "resetUiForNoEffect");
            hideSkuInfo();
            trace1.close();

            if (needToApply) {
                trace1 = DebugTrace.begin("CameraPatternPalettePanel", "needToApply");
                // With the server channel connected, the apply's future is passed to trackFuture;
                // otherwise the result is not tracked.
                if (doServerMsg.isConnected()) {
                    ListenableFuture<ApplyEffectCtrl.EffectConfiguration> f = applyCurrentEffect();
                    trackFuture(f);
                } else {
                    applyCurrentEffect();
                }
                trace1.close();
            }
        }

        // update Purchase button states
        if (isSkuEnabled || isDirectEntry) {
            trace1 = DebugTrace.begin("CameraPatternPalettePanel", "updatePurchaseBottomBar");
            updatePurchaseBottomBar();
            trace1.close();
        }

        trace1 = DebugTrace.begin("CameraPatternPalettePanel", "triggerLayoutHeightChanged");
        // Runs in every branch, since the grid visibility or the SKU info may have changed the
        // panel's height.
        triggerLayoutHeightChanged();
        trace1.close();
    }

    @Override
    protected CameraPatternAdapter createPatternAdapter(RecyclerView recyclerView, boolean isVideoMode) {
        // Uses the field rather than the parameter; setupRecyclerView assigns the field just
        // before calling this, so both are the same view.
        return new CameraPatternAdapter.LivePatternAdapter(this, patternRecyclerView, isVideoMode);
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return skuEventListener;
    }
    /**
     * Initialized at construction and returned by getSkuPanelMode; it is never replaced in this
     * class.
     */
    SkuPanel.SkuEventListener skuEventListener = new CameraBasePanel.SkuPanelListener();

    void logWithMessage(String message) {
        // The NotAnError carries the beauty mode and a stack trace with the debug message.
        Log.d("CameraPatternPalettePanel", message, new NotAnError("logFabricFor121223, beautyMode: " + getBeautyMode()));
    }

    @Override
    public void onDestroyView() {
        logWithMessage("onDestroyView");

        super.onDestroyView();
    }

    public int getPaletteIndex(String paletteGuid) {
        // Both index lookups go through the adapters' SKU keys; the result for an unknown GUID is
        // whatever indexOfSku returns.
        return paletteAdapter.indexOfSku(paletteGuid);
    }

    public int getPatternIndex(String patternGuid) {
        return patternAdapter.indexOfSku(patternGuid);
    }

    /*
     * Shopping cart
     */

    protected void updatePurchaseBottomBar() {
        // Patterns kept apart from palettes have no single product, so the bar is hidden and no
        // price is looked up.
        if (skuUnit.isPatternSeparated()) {
            if(purchaseBottomBar != null) {
                purchaseBottomBar.setVisibility(View.GONE);
            }
            return;
        }
        // Prices are cleared and the button disabled before the lookup, so the previous product's
        // price never shows while a query runs.
        setAddToCartState(false); // set the initial state first
        String targetSku = "";
        // The product SKU is the pattern in pattern-type modes and the palette otherwise, matching
        // the choice in handleItemAction.
        if(SkuTemplateUtils.isPatternType(getBeautyMode())) {
            targetSku = skuUnit.getSelectedPattern().getGuid();
        } else {
            targetSku = skuUnit.getSelectedPalette().getGuid();
        }
        if(TextUtils.isEmpty(targetSku)) {
            Toasts.showCenteredResource(R.string.item_not_available);
            return;
        }

        // A cache hit shows the product at once with no network call.
        if (productCache.containsKey(targetSku)) {
            showProduct(productCache.get(targetSku));
        } else {
            final String key = targetSku;
            // A miss queries the store for this one SKU; key keeps the SKU requested, to compare
            // once the response arrives.
            FutureUtils.attach(
                    NetworkStore.INSTANCE.queryProductBySkus(Collections.singletonList(key)),
                    new FutureCallback<List<QueryProductBySkuResponse>>() {
                        @Override
                        public void onSuccess(List<QueryProductBySkuResponse> result) {
                            // An empty or null list is handled as a failure, which leaves the
                            // button disabled.
                            if (CollectionUtils.isEmpty(result)) {
                                onFailure(new Throwable("QueryProductBySku returns null"));
                                return;
                            }

                            final QueryProductBySkuResponse response = result.get(0);
                            if(SkuTemplateUtils.isPatternType(getBeautyMode())) {
                                if (patternAdapter == null || patternAdapter.getFirstSelectedItem() == null) {
                                    onFailure(new IllegalStateException("Pattern adapter: " + patternAdapter +
                                            (patternAdapter != null ?
                                                    " , active pattern: " + patternAdapter.getFirstSelectedItem() : "")));
                                    return;
                                }

                                // The default (none) item is not a product, so the button is
                                // enabled only to prompt for a selection.
                                if (patternAdapter.isDefaultItem(patternAdapter.getFirstSelectedItem())) {
                                    setAddToCartState(true);
                                } else {
                                    // In the case that selection is not changed to unselectable item
                                    if (patternAdapter.getFirstSelectedItem().getSkuKey().equals(key)) {
                                        showProduct(response);
                                        productCache.put(key, response);
                                    }
                                }
                            } else {
                                if (paletteAdapter == null || paletteAdapter.getFirstSelectedItem() == null) {
                                    onFailure(new IllegalStateException("Palette adapter: " + paletteAdapter +
                                            (paletteAdapter != null ?
                                                    " , active palette: " + paletteAdapter.getFirstSelectedItem() : "")));
                                    return;
                                }

                                if (paletteAdapter.isDefaultItem(paletteAdapter.getFirstSelectedItem())) {
                                    setAddToCartState(true);
                                } else {
                                    // In the case that selection is not changed to unselectable item
                                    if (paletteAdapter.getFirstSelectedItem().getSkuKey().equals(key)) {
                                        showProduct(response);
                                        productCache.put(key, response);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            Log.d("CameraPatternPalettePanel", "", t);
                            // Any failure, including the state errors raised above, leaves the
                            // cleared, disabled state.
                            setAddToCartState(false);
                        }
                    });
        }
    }

    /**
     * Keyed by SKU GUID; filled only with responses that matched the selection when they arrived,
     * and read by both the purchase bar and the meeting item handler. A ConcurrentHashMap, and
     * nothing in this class removes entries.
     */
    private final Map<String, QueryProductBySkuResponse> productCache = new ConcurrentHashMap<>();

    private void showProduct(final QueryProductBySkuResponse response) {
        // Responses may arrive after the activity is gone; in that case no view is touched.
        if (!HangupFilters.isActivityAlive(getActivity())) {
            return;
        }

        animatePrices(response);

        if (soldOutView != null) {
            soldOutView.setVisibility(response.isSoldOut ?
                    View.VISIBLE : View.GONE);
        }

        if (addToCartView != null) {
            addToCartView.setVisibility(response.isSoldOut ?
                    View.GONE : View.VISIBLE);
            addToCartView.setEnabled(!response.isSoldOut);
            // Sold-out products get no listener and a disabled, hidden button, so a tap cannot
            // reach addProductToCart.
            addToCartView.setOnClickListener(response.isSoldOut ?
                    null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Needs both the camera and its cart widget; the analytics event below is
                    // still sent when either is missing.
                    if (camera != null && camera.getCartWidget() != null) {
                        Long cartId = camera.getCartWidget().getCartId();
                        addProductToCart(response.productId, cartId);
                    }

                    if (getActivity() != null) {
                        // Hair camera launches send the hair-cam event; all others send the
                        // live-cam event with mode and tab.
                        if (CameraCtrl.isHairCam(getActivity().getIntent())) {
                            new YMKHairCamEvent(YMKHairCamEvent.Operation.ADD_TO_CART)
                                    .setFeatureGuids(getBeautyMode().getEventFeature(),
                                            response.skuGuid, response.skuItemGuid)
                                    .send();
                        } else {
                            new YMKLiveCamEvent(YMKLiveCamEvent.Operation.ADD_TO_CART, camera.getMode(), camera.getTabCategory())
                                    .addFeatureGuids(getBeautyMode().getEventFeature(),
                                            response.skuGuid, response.skuItemGuid)
                                    .send();
                        }
                    }
                }
            });

            if (addToCartTextView != null) {
                addToCartTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                addToCartTextView.setSingleLine(true);
                // -1 repeats the marquee without end; setSelected(true) is required for a marquee
                // TextView to scroll.
                addToCartTextView.setMarqueeRepeatLimit(-1);
                addToCartTextView.setSelected(true);
            }
        }

        if (purchaseBottomBar != null) {
            // Only in the non-direct layout; a cached or fresh product always makes the bar
            // visible and enabled.
            purchaseBottomBar.setEnabled(true);
            purchaseBottomBar.setVisibility(View.VISIBLE);

        }

    }


    private void animatePrices(QueryProductBySkuResponse response) {
        // add a simple animation to indicate the price is updated.
        final AlphaAnimation fadeAnim = new AlphaAnimation(0.1f, 1.0f);
        // A 300 ms fade from 0.1 to full opacity. The same AlphaAnimation instance is started on
        // both price views.
        fadeAnim.setDuration(300);
        fadeAnim.setInterpolator(new AccelerateInterpolator());

        if (sellingPriceView != null) {
            sellingPriceView.setText(response.formattedSellingPrice);
            sellingPriceView.setVisibility(View.VISIBLE);
            Runnable setAnim = () -> startSellingPriceAnimation(fadeAnim);
            setAnim.run();
        }

        if (originalPriceView != null) {
            originalPriceView.setText(response.formattedOriginalPrice);

            boolean showOriginalPrice = false;
            try {
                // The strikethrough price shows only when both prices parse and the original is
                // higher. "20" against "15" shows it; equal prices or an unparsable value such as
                // "N/A" keep it hidden, as setAddToCartState left it.
                if (response.originalPrice != null && response.sellingPrice != null &&
                        Float.valueOf(response.originalPrice) > Float.valueOf(response.sellingPrice)) {
                    showOriginalPrice = true;
                }
            } catch (NumberFormatException e) {
                showOriginalPrice = false;
            }

            if (showOriginalPrice) {
                originalPriceView.setVisibility(View.VISIBLE);
                Runnable setAnim = () -> startOriginalPriceAnimation(fadeAnim);
                setAnim.run();
            }
        }
    }

    private void startSellingPriceAnimation(AlphaAnimation fadeAnim) {
        sellingPriceView.startAnimation(fadeAnim);
    }

    private void startOriginalPriceAnimation(AlphaAnimation fadeAnim) {
        originalPriceView.startAnimation(fadeAnim);
    }

    void setAddToCartState(boolean enabled) {
        // Clears and hides both prices, because this is the "no product shown" state used before
        // each lookup and on failure.
        if (sellingPriceView != null) {
            sellingPriceView.setText("");
            sellingPriceView.setVisibility(View.GONE);
        }

        if (originalPriceView != null) {
            originalPriceView.setText("");
            originalPriceView.setVisibility(View.GONE);
        }

        if (addToCartView != null) {
            // Enabled means tappable, but the tap only opens a dialog asking for a product;
            // nothing is added to the cart.
            if (enabled) {
                addToCartView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!HangupFilters.isActivityAlive(getActivity())) {
                            return;
                        }

                        new AlertDialog.StyledBuilder(getActivity())
                                .useNoTitleStyle()
                                .setTitleRes(R.string.ycs_please_select_a_product)
                                .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                });
                addToCartView.setEnabled(true);
            } else {
                // Disabled drops the listener as well, so no earlier product's click handler
                // survives.
                addToCartView.setOnClickListener(null);
                addToCartView.setEnabled(false);
            }
            // The button stays visible in both states; only showProduct hides it, for sold-out
            // items.
            addToCartView.setVisibility(View.VISIBLE);
        }

        if (soldOutView != null) {
            soldOutView.setVisibility(View.GONE);
        }
    }

    private void addProductToCart (String productId, Long cartId) {
        // On success the cart widget gets the server's cart id and total quantity and a
        // confirmation toast shows. A failure is only logged, with no message to the user.
        FutureUtils.attach(NetworkStore.INSTANCE.addProduct(productId, cartId), new FutureCallback<AddProductResponse>() {
            @Override
            public void onSuccess(AddProductResponse result) {
                // Skipped when the response is null or the activity check fails, since the widget
                // and the toast need a live activity.
                if(result != null && HangupFilters.forActivity(getActivity()).pass()) {
                    camera.getCartWidget().updateCartItem(result.cartId, result.totalQuantity);
                    Toasts.showCustomView(getActivity(), R.layout.add_to_cart);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.d("CameraPatternPalettePanel", "", t);
            }
        });
    }

    @Override
    protected void bindButtons() {
        // The consultation button always uses the AddToCartClickListener below; getButtonType
        // decides whether it shows.
        buttonController.bind(new AddToCartClickListener());
    }

    @Override
    protected VideoConsultationPanelButtonUnit.Type getButtonType() {
        // The add-to-cart button exists only when meeting info is present.
        return hasMeetingInfo ? VideoConsultationPanelButtonUnit.Type.ADD_TO_CART : VideoConsultationPanelButtonUnit.Type.NONE;
    }

    private class AddToCartClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The consultation flow takes products from VideoConsultationUtility's map, not
            // productCache, and adds them through the cart widget rather than addProductToCart.
            ShoppingCartWidget shoppingCartWidget = camera.getCartWidget();
            String productSku = "";
            // The SKU choice follows the same pattern-type rule used in updatePurchaseBottomBar.
            if (SkuTemplateUtils.isPatternType(getBeautyMode())) {
                productSku = patternAdapter.getFirstSelectedItem().getPattern().getGuid();
            } else {
                productSku = paletteAdapter.getFirstSelectedItem().getPalette().getGuid();
            }
            QueryProductBySkuResponse product = VideoConsultationUtility.getInstance().getProduct(productSku);
            if (shoppingCartWidget == null) {
                Log.e("CameraPatternPalettePanel", "OnVideoConsultationPanelButtonClick shoppingCartWidget is null");
                return;
            }

            if (product == null || TextUtils.isEmpty(product.productId)) {
                Log.e("CameraPatternPalettePanel", "OnVideoConsultationPanelButtonClick QueryProductBySkuResponse=" + product);
                return;
            }

            // A sold-out product shows the sold-out toast and is neither tracked nor added.
            if (product.isSoldOut) {
                Toasts.showCustomView(getActivity(), R.layout.sold_out);
                return;
            }

            // The tryout event is sent only once the product is known to be available.
            trackTryout(YMK1To1TryoutEvent.Operation.ADD_CART);

            if (product.productId != null) {
                // The product is added to the cart and also marked as selected in the widget.
                shoppingCartWidget.addProduct(product.productId);
                shoppingCartWidget.addSelectedProduct(product.productId);
            }
        }
    }

    /**
     * Runs before the pattern list is cleared in initPatternRecyclerView; empty here.
     */
    void initPatternItems() {
    }

    /** Runs after the palette selection and the pattern list were cleared; empty here. */
    void onSelectionCleared() {
    }

    /** Runs when the panel switches between its palette and pattern lists; empty here. */
    void onModeChanged(boolean paletteMode) {
    }

    /**
     * The unit's colours follow its palette (SkuUnit2.getColors), so nothing is kept here; a panel
     * that shows the palette's colours elsewhere (a colour picker) takes them here.
     */
    void applyPaletteColors(List<YMKPrimitiveData.ColorData> colors) {
    }

    /** Runs after the pattern list was filled (patterns loaded); empty here. */
    void updateEnabledState() {
    }

    /** Runs after updateMenu has settled the lists and the effect; empty here. */
    void refreshVisibility() {
    }

    /** Runs once updateMenu has finished, after refreshVisibility; empty here. */
    protected void onPanelInitialized() {
    }

    /** The pattern a palette takes when none is picked: the SKU's first, as the unit takes on selecting a SKU. */
    void applyDefaultSelection() {
        skuUnit.unit().getDefaultPattern(true);
    }

    /** Whether the panel leaves to a previous page on back; none here. */
    boolean hasBackTarget() {
        // Returns false.
        return false;
    }

    /** Whether the panel's colour grid shows a customized palette; none here. */
    boolean findColorGridView() {
        // Returns false.
        return false;
    }

    /** Leaves exclusive mode for this panel's own state; nothing here. */
    void exitExclusiveMode() {
    }

    /**
     * Nothing happens when the panel is shown; the state is built by onSkuPicked instead.
     */
    @Override
    public void onPanelShown() {
    }


    /**
     * Resetting the panel is resetting it to its default selection.
     */
    @Override
    public void resetPanel() {
        resetToDefault();
    }

    @Override
    public void resetToDefault() {
        // Skips the reset when the fragment fails the HangupFilters check, or when the views or
        // unit are not built yet.
        if (!HangupFilters.forFragment(this).pass()) {
            return;
        }

        if (!hasRequiredViews() ||
                skuUnit == null) {
            return;
        }

        // Position 0 goes through the same clearing path as a NONE tap, but without applying or
        // messaging. The unit is reset last, after its selection was cleared.
        onPaletteItemSelected(0);
        RecyclerViewScrollUtils.scrollToPosition(paletteRecyclerView, 0);
        hideSkuInfo();
        skuUnit.reset();
    }

    private boolean hasRequiredViews() {
        return
                paletteAdapter != null &&
                        patternAdapter != null &&
                        paletteRecyclerView != null &&
                        patternRecyclerView != null;
    }

    @Override
    public final void onPanelHidden() {
        // Without a unit or a legacy effect for this mode, only the palette is resynced to the
        // registry's current name and the pre-selected mode is switched to match the session role.
        if (skuUnit == null || TextUtils.isEmpty(BaseBeautyMode.fetchLegacyBeautyEffect(getBeautyMode()))) {
            if (paletteAdapter != null) {
                paletteAdapter.selectSingle(paletteAdapter.indexOfSku(BeautyRegistry.getCurrent().getName(getBeautyMode())));
                if (buttonController.isControlling() && buttonController.isInProgress()) {
                    Map<String, QueryProductBySkuResponse> paletteCostMap = VideoConsultationUtility.getInstance().getProductMap();
                    paletteAdapter.enterPreSelectedMode(paletteCostMap, doServerMsg);
                } else {
                    paletteAdapter.exitPreSelectedMode();
                }
            }
            this.updateSkuInfo(this.skuUnit);
            return;
        }

        // Otherwise the panel is rebuilt from the live session's current template; errors are only
        // logged.
        init(
                false,
                MakeupTemplate.fromLiveSession(BeautyRegistry.getInstance(), getBeautyMode(), getItemSubType())
        ).subscribe(Functions.emptyConsumer(), CameraPatternPalettePanel::logEffectSettingError);
    }

    private static void logEffectSettingError(Throwable e) throws Exception {
        Log.e("CameraPatternPalettePanel", "onEffectSettingChanged", e);
    }

    /**
     * Flings are handled: they change the palette (onFling).
     */
    @Override
    public boolean isFlingEnabled() {
        return true;
    }

    @Override
    public void onFling(final FlingGestureListener.Direction direction) {
        // Only horizontal flings change the palette; other directions are ignored.
        if (direction != FlingGestureListener.Direction.LEFT &&
                direction != FlingGestureListener.Direction.RIGHT) {
            return;
        }

        final PaletteAdapter adapter = getPaletteAdapter();
        // Nothing moves while LiveMakeupCtrl is busy or the list is empty.
        if (adapter == null || adapter.getItemCount() == 0 || LiveMakeupCtrl.isBusy()) {
            return;
        }
        // curIndex is always 1 and an unselected list counts as {0}. So RIGHT with no selection
        // and 6 items wraps to 5, LEFT goes to 1, and a one-item list gives -1 for LEFT.
        final int nextTabIndex = nextFlingIndex(
                direction,
                1,
                adapter.getItemCount(),
                adapter.hasSelection() ? adapter.getSelectedPositions() : Collections.singleton(0)
        );
        if (nextTabIndex != -1) {
            RecyclerViewScrollUtils.scrollToPosition(getColorGridView(), nextTabIndex);
            selectPalette(nextTabIndex);
        }
    }

    boolean canRefreshImmediately() {
        // Returns false, so refreshPatternSelection never reloads a pattern list that is kept
        // apart from palettes.
        return false;
    }

}
