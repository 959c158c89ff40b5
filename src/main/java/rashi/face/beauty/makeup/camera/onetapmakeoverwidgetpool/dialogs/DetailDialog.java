/*
 * Shows a summary of a makeup state: a title for the applied look, a list of the applied items,
 * optional before/after images and a row of action buttons, configured through the nested Builder.
 * onCreate wires the views in a fixed order, and several parts fill in later from asynchronous
 * lookups (look item, look type, tutorial map), so those callbacks work on views found up front.
 * The before/after bitmaps are rendered on a background pool once the dialog is shown, kept in
 * fields, and recycled in onStop. Item taps either pass a beauty mode to the host through
 * OnModeSelectedListener and jump to the editor or camera, or open shopping pages, and every
 * dismissal logs a BACK event.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs;

import io.reactivex.android.schedulers.AndroidSchedulers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.base.Preconditions2;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.ClickThrottler;
import com.pf.common.utility.Log;
import com.pf.common.utility.HangupFilters;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKDetailPageEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelaccess.KernelAccess;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.Stylist;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.TutorialResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.EditSession;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.ImageStateInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.BitmapInput;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.editview.savemylook.DetailAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.GenericItemAction;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.ItemAction;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.MakeupImageLoader;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.SoftInputUtils;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.CameraActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.EditViewActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LauncherActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LookSharingActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.WebViewerExActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.lookspanel.LooksImageAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.lookspanel.MakeupStoreShoppingHelper;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.touchview.TouchImageView;

import ui.dialogs.AlertDialog;
import ui.dialogs.BaseDialog;

/**
 * Dialog that shows the details of a look.
 */
public final class DetailDialog extends BaseDialog {

    private static final String TAG = "DetailDialog";

    /**
     * Content view taken in onCreate; every later view lookup goes through it, so it must be set
     * before initViews runs.
     */
    private View rootView;
    private View backButton;
    private DetailAdapter adapter;
    private TouchImageView beforeImage, afterImage;
    /**
     * Set only inside the tutorial-map callback: true when tutorials are allowed and the map holds
     * the lowercased style name.
     */
    private boolean hasTutorial;
    /**
     * Rendered on a worker thread by loadBeforeAfterImages and owned by this dialog; onStop
     * detaches them from the views, recycles them and sets them back to null.
     */
    private Bitmap beforeBitmap, afterBitmap;

    /**
     * May be null; the item trigger checks it before calling.
     */
    private final OnModeSelectedListener modeListener;
    /**
     * Null only when the Builder was given null, in which case onCreate skips all view setup.
     */
    private final MakeupState makeupState;

    /**
     * Gates the how-to button together with the tutorial-map lookup.
     */
    private final boolean tutorialAllowed;
    private final boolean shareEnabled;
    private final boolean cameraEnabled;
    private final boolean homeEnabled;
    private final boolean showFullLook;
    private final boolean fromCamera;
    /**
     * When false, the before/after area is hidden on show and no bitmaps are rendered.
     */
    private final boolean autoLoad;
    /**
     * Passed straight to DetailAdapter.
     */
    private final boolean editable;

    /**
     * Computed in setupBottomButtons before the look-type query is issued, because
     * updateBottomButtons reads it to decide whether the bottom bar shows.
     */
    private boolean purchaseAllVisible;

    /**
     * Reports whether any makeup or accessory category of the given state carries a setting,
     * testing each with MakeupState.hasBooleanSetting and returning true at the first hit, so the
     * order only changes how soon it stops. A null state counts as unedited and gives false.
     * Example: a state whose only setting is a hat falls through the first twelve checks and
     * returns true at the accessory group.
     */
    public static boolean hasEdits(MakeupState makeupState) {
        if (makeupState == null) {
            return false;
        }

        if (MakeupState.hasBooleanSetting(makeupState.getEyeShadow())) {
            return true;
        }
        if (MakeupState.hasBooleanSetting(makeupState.getEyebrow())) {
            return true;
        }
        if (MakeupState.hasBooleanSetting(makeupState.getEyeLiner())) {
            return true;
        }
        if (MakeupState.hasBooleanSetting(makeupState.getEyelashes())) {
            return true;
        }
        if (MakeupState.hasBooleanSetting(makeupState.getLipColor())) {
            return true;
        }
        if (MakeupState.hasBooleanSetting(makeupState.getBlush())) {
            return true;
        }
        if (MakeupState.hasBooleanSetting(makeupState.getFoundation())) {
            return true;
        }
        if (MakeupState.hasBooleanSetting(makeupState.getShading())) {
            return true;
        }
        if (MakeupState.hasBooleanSetting(makeupState.getEyeColor())) {
            return true;
        }
        if (MakeupState.hasBooleanSetting(makeupState.getWig())) {
            return true;
        }
        if (MakeupState.hasBooleanSetting(makeupState.getDoubleEyelid())) {
            return true;
        }
        if (MakeupState.hasBooleanSetting(makeupState.getFaceArt())) {
            return true;
        }
        // The five accessory categories are tested as one group; any one of them is enough.
        if (MakeupState.hasBooleanSetting(makeupState.getEyewear()) ||
                MakeupState.hasBooleanSetting(makeupState.getHairBand()) ||
                MakeupState.hasBooleanSetting(makeupState.getNecklace()) ||
                MakeupState.hasBooleanSetting(makeupState.getEarrings()) ||
                MakeupState.hasBooleanSetting(makeupState.getHat())) {
            return true;
        }
        if (MakeupState.hasBooleanSetting(makeupState.getHairDye())) {
            return true;
        }
        // Highlight is checked last, so for a state with nothing else set its result is the
        // answer.
        return MakeupState.hasBooleanSetting(makeupState.getHighlight());
    }

    /**
     * Applies hasEdits to KernelAccess.getEditData(); hasCurrentStateEdits below returns the same
     * value.
     */
    public static boolean isCurrentStateEdited() {
        return hasEdits(KernelAccess.getEditData());
    }

    public static boolean hasCurrentStateEdits() {
        return hasEdits(KernelAccess.getEditData());
    }

    /**
     * Copies the Builder's settings into final fields; the dismiss listener is registered here, so
     * it is in place even when onCreate stops early on a null state.
     */
    private DetailDialog(Builder builder) {
        super(builder.activity, R.layout.detail_dialog);
        setOnDismissListener(builder.dismissListener);
        modeListener = builder.modeListener;
        makeupState = builder.makeupState;
        tutorialAllowed = builder.tutorialAllowed;
        shareEnabled = builder.shareEnabled;
        cameraEnabled = builder.cameraEnabled;
        homeEnabled = builder.homeEnabled;
        showFullLook = builder.showFullLook;
        fromCamera = builder.fromCamera;
        autoLoad = builder.autoLoad;
        editable = builder.editable;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null state is logged, no view is bound, and the dialog dismisses once shown. Every later
        // step dereferences makeupState, so this guard must stay ahead of them. This path sends
        // only the BACK event, from dismiss().
        if (makeupState == null) {
            Log.wtf(TAG, new NullPointerException("mMakeupState == null"));
            setOnShowListener(dialog -> dismiss());
            return;
        }

        rootView = getContentView();
        backButton = rootView.findViewById(R.id.details_back_button);
        beforeImage = (TouchImageView) rootView.findViewById(R.id.details_before_image);
        afterImage = (TouchImageView) rootView.findViewById(R.id.details_after_image);

        backButton.setOnClickListener(backClickListener);
        // The key listener routes the back key through backButton, so both paths end in
        // backClickListener.
        setOnKeyListener(keyListener);
        // getWindow is checked for null before use; ADJUST_NOTHING keeps this window's layout from
        // resizing when a soft keyboard appears.
        Preconditions2.checkNotNull(getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        // Views are bound before the SHOW event is logged.
        initViews();
        logDialogShown();
    }

    private static void logDialogShown() {
        new YMKDetailPageEvent.DetailPageEventBuilder(YMKDetailPageEvent.Operation.SHOW).send();
    }

    /**
     * Every dismissal, whatever triggers it (back, item tap, failed image load), sends a BACK
     * event after the dialog closes.
     */
    @Override
    public void dismiss() {
        super.dismiss();

        new YMKDetailPageEvent.DetailPageEventBuilder(YMKDetailPageEvent.Operation.BACK).send();
    }

    /**
     * The views are cleared before the bitmaps are recycled, so no view is left drawing a recycled
     * bitmap.
     */
    @Override
    protected void onStop() {
        if (beforeImage != null) {
            beforeImage.setImageBitmap(null);
        }
        if (afterImage != null) {
            afterImage.setImageBitmap(null);
        }

        if (beforeBitmap != null) {
            beforeBitmap.recycle();
            beforeBitmap = null;
        }

        if (afterBitmap != null) {
            afterBitmap.recycle();
            afterBitmap = null;
        }

        super.onStop();
    }

    /**
     * Runs the binders in order and defers image work to the show callback, so the busy session
     * and background render start only once the dialog is on screen.
     */
    private void initViews() {
        bindHowToButton();
        bindTitle();
        setupLookDetails();
        setupBottomButtons();
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (autoLoad) {
                    loadBeforeAfterImages();
                } else {
                    hideBeforeAfterViews();
                }
            }
        });
    }

    /**
     * Runs only for looks PanelDataCenter reports as available; the look item is fetched
     * asynchronously and delivered on the main thread, so the callback may touch views.
     */
    private void bindTitle() {
        if (!PanelDataCenter.isLookAvailable(makeupState.getStyleName())) {
            return;
        }

        final View titleContainer = rootView.findViewById(R.id.details_title_container);
        final TextView titleView = rootView.findViewById(R.id.details_title);
        final View editPen = rootView.findViewById(R.id.details_title_edit_pen);
        final View editBaseline = rootView.findViewById(R.id.details_title_edit_baseline);

        PanelDataCenter
                .getLookItemAsync(makeupState.getStyleName())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(primitiveResult -> onTitleData(titleView, editPen, editBaseline, titleContainer, primitiveResult));
    }

    /**
     * Sets the title and asks for the look type only when the state has a look applied; otherwise
     * the title view is left untouched.
     */
    private void onTitleData(final TextView titleView, final View editPen, final View editBaseline,
                             final View titleContainer, final YMKPrimitiveData.PrimitiveResult primitiveResult
    ) throws Exception {
        if (makeupState.hasLookApplied()) {
            titleView.setText(PanelDataCenter.getLookName(primitiveResult));
            PanelDataCenter.queryLookType(makeupState.getStyleName(),
                    lookType -> bindEditPen(editPen, editBaseline, primitiveResult, titleView, titleContainer, lookType));
        }
    }

    /**
     * Only user-made looks get the visible edit pen and a clickable title; for any other type the
     * pen and baseline keep their layout visibility and no click listener is set.
     */
    private void bindEditPen(final View editPen, final View editBaseline,
                             final YMKPrimitiveData.PrimitiveResult primitiveResult,
                             final TextView titleView, final View titleContainer,
                             PanelDataCenter.LookType lookType
    ) throws Exception {
        if (isUserMade(lookType)) {
            editPen.setVisibility(View.VISIBLE);
            editBaseline.setVisibility(View.VISIBLE);
            // onResult routes the typed name through saveLook, so the inherited save, the title
            // update and the EditViewActivity notification happen together.
            final SoftInputUtils.InputCallback callback = new LooksImageAdapter.SaveLookCallback(primitiveResult) {
                @Override
                public void onResult(String result) {
                    saveLook(result);
                }

                @Override
                public void saveLook(String newName) {
                    super.saveLook(newName);
                    titleView.setText(newName);
                    if (getActivity() instanceof EditViewActivity) {
                        ((EditViewActivity) getActivity()).onLookRenamed(makeupState.getStyleName());
                    }
                }
            };
            // The host activity must implement ClickThrottler.ThrottleHolder; the throttled
            // listener opens an input dialog prefilled with the current look name.
            titleContainer.setOnClickListener(((ClickThrottler.ThrottleHolder) getActivity()).getThrottle().
                    throttleClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SoftInputUtils.showInputDialog(getActivity(), PanelDataCenter.getLookName(primitiveResult), callback);
                        }
                    }));
        }
    }

    /**
     * Renders the original and the edited image of the current edit session into two bitmaps off
     * the main thread, then shows them or dismisses the dialog.
     */
    private void loadBeforeAfterImages() {
        ListenableFutureTask<Void> task = ListenableFutureTask.create(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                // Uses whatever image StatusManager currently tracks, not anything read from
                // makeupState.
                EditSession edit = StatusManager.getInstance().getImageState(StatusManager.getInstance().getImageId());
                beforeBitmap = decodeLayer(edit.getOriginalState().acquireEngineImage());
                afterBitmap = decodeLayer(edit.getSessionState().acquireEngineImage());
                return null;
            }

            // Copies the engine layer into a new ARGB_8888 bitmap of the layer's size (the int
            // casts truncate fractional sizes), runs it through Stylist.processBitmap and recycles
            // the intermediate, returning only the processed bitmap.
            Bitmap decodeLayer(BitmapInput layer) {
                Bitmap imageBmp = Bitmaps.create((int) layer.getWidth(), (int) layer.getHeight(), Bitmap.Config.ARGB_8888);
                layer.copyTo(imageBmp);
                Bitmap appliedImage = Stylist.processBitmap(imageBmp, true);
                imageBmp.recycle();
                return appliedImage;
            }
        });

        // The host must be a BaseFragmentActivity; the busy session opened here stays open until
        // cleanup closes it after success or failure.
        final BusySession session = ((BaseFragmentActivity) getActivity()).openSession(0, 0);

        DefaultFutureCallback<Void> callback = new DefaultFutureCallback<Void>() {

            @Override
            public void onSuccess(Void aVoid) {
                onImagesLoaded(aVoid);
            }

            public void onImagesLoaded(Void ignored) {
                // A missing bitmap is handled like a failure: the dialog closes instead of showing
                // half a comparison.
                if (beforeBitmap == null || afterBitmap == null) {
                    dismiss();
                } else {
                    setupImageTouch();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "initImage()", t);
                dismiss();
            }

            @Override
            public void cleanup() {
                session.close();
            }
        };

        // The callback is attached through a hang-up filter built for the host activity before the
        // task is handed to the shared AsyncTask thread pool.
        FutureUtils.attach(task, HangupFilters.wrapCallback(HangupFilters.forActivity(getActivity()), callback));

        AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
    }

    /**
     * Used when autoLoad is false: hides the image area and the event barrier that otherwise stays
     * visible until setupImageTouch removes it.
     */
    private void hideBeforeAfterViews() {
        rootView.findViewById(R.id.before_after_image).setVisibility(View.GONE);
        rootView.findViewById(R.id.event_barrier).setVisibility(View.GONE);
    }

    private void bindHowToButton() {
        // Null or empty style names are skipped, since the lookup below lowercases the name.
        if (TextUtils.isEmpty(makeupState.getStyleName())) {
            return;
        }

        final View howToButton = rootView.findViewById(R.id.details_how_to_btn);
        // The cached tutorial map arrives asynchronously; until then the how-to button keeps its
        // layout visibility.
        FutureUtils.attach(MakeupImageLoader.fetchCachedMakeupMap(), new DefaultFutureCallback<Map<String, TutorialResponse.DownloadRecord>>() {
            @Override
            public void onSuccess(Map<String, TutorialResponse.DownloadRecord> downloadRecordMap) {
                bindTutorials(downloadRecordMap);
            }

            public void bindTutorials(final Map<String, TutorialResponse.DownloadRecord> map) {
                // Keys are matched on the lowercased style name.
                hasTutorial = tutorialAllowed && map.containsKey(makeupState.getStyleName().toLowerCase());
                howToButton.setVisibility(hasTutorial ? View.VISIBLE : View.GONE);
                howToButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tap is logged even when no record is found and nothing opens.
                        new YMKDetailPageEvent.DetailPageEventBuilder(YMKDetailPageEvent.Operation.TUTORIAL).send();
                        TutorialResponse.DownloadRecord link = map.get(makeupState.getStyleName().toLowerCase());
                        if (link != null) {
                            ActivityHelper.openUrl(getActivity(), link.url);
                        }
                    }
                });
            }
        });
    }

    @FunctionalInterface
    public interface OnModeSelectedListener {
        void onModeSelected(BeautyMode beautyMode);
    }

    private void setupLookDetails() {
        final RecyclerView list = rootView.findViewById(R.id.look_details);
        adapter = new DetailAdapter(getActivity(), makeupState, editable);
        adapter.setShowFullLook(showFullLook);

        list.setAdapter(adapter);
        // PRODUCT rows get the purchase trigger first; then each view type in DISPLAY_ORDER gets
        // the item trigger.
        adapter.setClickListener(DetailAdapter.ViewType.PRODUCT.ordinal(), purchaseTriggerListener);

        for (DetailAdapter.ViewType item : DetailAdapter.DISPLAY_ORDER) {
            adapter.setClickListener(item.ordinal(), itemTriggerListener);
        }
    }

    private void setupBottomButtons() {
        final View bottomButton = rootView.findViewById(R.id.details_bottom_button);
        final View shareButton = rootView.findViewById(R.id.details_share_btn);
        final View purchaseAllButton = rootView.findViewById(R.id.details_purchase_all_btn);
        final View makeupCamButton = rootView.findViewById(R.id.details_makeup_cam_btn);
        final View homeButton = rootView.findViewById(R.id.details_home_btn);
        // Purchase-all shows only when neither camera nor home buttons are enabled, a look is
        // applied and the store has a link for its style. Example: cameraEnabled false,
        // homeEnabled false, look applied, link present gives true; turning on either button makes
        // it false.
        purchaseAllVisible = !cameraEnabled && !homeEnabled && makeupState.hasLookApplied() && MakeupStoreShoppingHelper.containsLink(makeupState.getStyleName());

        // The look-type answer may arrive later; updateBottomButtons then sets the container and
        // share button.
        PanelDataCenter.queryLookType(makeupState.getStyleName(), lookType -> updateBottomButtons(bottomButton, shareButton, lookType));

        purchaseAllButton.setVisibility(purchaseAllVisible ? View.VISIBLE : View.GONE);
        purchaseAllButton.setOnClickListener(purchaseAllClickListener);

        makeupCamButton.setVisibility(cameraEnabled ? View.VISIBLE : View.GONE);
        makeupCamButton.setOnClickListener(makeupCamClickListener);

        homeButton.setVisibility(homeEnabled ? View.VISIBLE : View.GONE);
        homeButton.setOnClickListener(homeClickListener);
    }

    /**
     * The container shows when at least one child can show. Example: shareEnabled true on a look
     * that is not USERMADE, with camera, home and purchase-all all off, hides the whole bar.
     */
    private void updateBottomButtons(final View bottomButton, final View shareButton,
                                     final PanelDataCenter.LookType lookType
    ) throws Exception {
        final boolean showShare = shareEnabled && isUserMade(lookType);
        bottomButton.setVisibility(purchaseAllVisible || showShare || cameraEnabled || homeEnabled ? View.VISIBLE : View.GONE);
        shareButton.setVisibility(showShare ? View.VISIBLE : View.GONE);
        shareButton.setOnClickListener(shareClickListener);
    }

    private boolean isUserMade(PanelDataCenter.LookType lookType) {
        return lookType == PanelDataCenter.LookType.USERMADE;
    }

    /**
     * Back-button clickability doubles as a latch: once an item is chosen it is turned off and
     * itemTriggerListener ignores further taps.
     */
    private void setBackButtonClickable(boolean clickable) {
        backButton.setClickable(clickable);
    }

    private boolean isBackButtonClickable() {
        return backButton.isClickable();
    }

    /**
     * Consumes every tap it receives.
     */
    private final SelectableAdapter.Trigger itemTriggerListener = new SelectableAdapter.Trigger() {
        @Override
        public boolean onTrigger(SelectableAdapter.SelectableViewHolder holder) {
            // Ignored after an item has been chosen, and face-art rows do nothing when the dialog
            // was opened from the camera.
            if (!isBackButtonClickable() || isFaceArtFromCamera(holder)) {
                return true;
            }

            DetailAdapter.ItemSource item = ((DetailAdapter.Item) adapter.
                    getItem(holder.getAdapterPosition())).source;
            // The listener hears the mode before dismiss, which also logs BACK.
            if (modeListener != null) {
                modeListener.onModeSelected(item.getBeautyMode());
            }

            dismiss();
            setBackButtonClickable(false);

            // From the camera, the chosen SKU's type and GUID are sent to CameraActivity with
            // KEEP_CURRENT_SETTING set to true.
            if (fromCamera) {
                Intent intent = new Intent(getActivity(), CameraActivity.class);
                intent.putExtra("SkuType", item.getSku().getType());
                intent.putExtra("SkuGuid", item.getSku().getSkuGuid());
                intent.putExtra("KEEP_CURRENT_SETTING", true);
                getActivity().startActivity(intent);
            } else if (getActivity() instanceof EditViewActivity) {
                EditViewActivity activity = (EditViewActivity) getActivity();
                activity.getThrottle().tryThrottle(1, TimeUnit.SECONDS, null);
                activity.setLookMode(false);
                activity.switchFeature(item.getBeautyMode().getMakeupMode(), item.getBeautyMode(), item.createHolder());
            }

            return true;
        }

        // True only for FACE_ART rows while fromCamera is set.
        private boolean isFaceArtFromCamera(SelectableAdapter.SelectableViewHolder holder) {
            final DetailAdapter.ItemSource item = ((DetailAdapter.Item) adapter.
                    getItem(holder.getAdapterPosition())).source;
            return fromCamera && item.getBeautyMode() == BeautyMode.FACE_ART;
        }
    };

    private final View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The SHARE_LOOK event is sent before the network check, so offline taps are counted
            // too; offline shows an alert instead of opening the sharing screen.
            new YMKDetailPageEvent.DetailPageEventBuilder(YMKDetailPageEvent.Operation.SHARE_LOOK).send();
            if (!YMKNetworkAPI.isNetworkAvailable()) {
                new AlertDialog.StyledBuilder(getActivity()).
                        useNoTitleStyle().
                        setTitleRes(R.string.network_not_available).
                        setPositiveButton(R.string.dialog_Ok, null).
                        show();
            } else {
                Intent intent = new Intent(getActivity(), LookSharingActivity.class);
                // The host activity's own extras are forwarded, with the style name added as Guid.
                intent.putExtras(getActivity().getIntent());
                intent.putExtra("Guid", makeupState.getStyleName());
                getActivity().startActivity(intent);
            }
        }
    };

    private final View.OnClickListener purchaseAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new YMKDetailPageEvent.DetailPageEventBuilder(YMKDetailPageEvent.Operation.PURCHASE_ALL).send();

            Intent intent = new Intent(getActivity(), WebViewerExActivity.class);
            // MakeupStoreShoppingHelper supplies the link for this style; the button is visible
            // only when containsLink found one.
            intent.putExtra("RedirectUrl", MakeupStoreShoppingHelper.getLink(makeupState.getStyleName()));
            getActivity().startActivity(intent);
        }
    };

    private final View.OnClickListener makeupCamClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Starts the camera and then finishes the host activity.
            ActivityHelper.startCameraActivity((Context) getActivity());
            getActivity().finish();
        }
    };

    private final View.OnClickListener homeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Activity activity = getActivity();
            // CLEAR_TOP brings back a launcher already in the task by clearing the activities
            // above it, then the host finishes.
            activity.startActivity(new Intent(activity, LauncherActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            activity.finish();
        }
    };

    private final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();

            // In LOOKS mode inside the editor, closing the details also applies a null image state
            // to the editor.
            if (StatusManager.getInstance().getMakeupMode() == MakeupMode.LOOKS && getActivity() instanceof EditViewActivity) {
                ((EditViewActivity) getActivity()).applyImageState((ImageStateInfo) null);
            }
        }
    };

    private final OnKeyListener keyListener = new OnKeyListener() {
        public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent
                event) {
            // While the back button is disabled, every key is swallowed.
            if (!backButton.isEnabled()) {
                return true;
            }
            // Only the release of back acts, through performClick, so the hardware and on-screen
            // back share one path; other keys fall through to default handling.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                backButton.performClick();
                return true;
            }
            return false;
        }
    };

    /**
     * Tells purchase and more-info taps apart by which child view is visible; a row showing
     * neither returns false and the tap is not consumed.
     */
    private final SelectableAdapter.Trigger purchaseTriggerListener = new SelectableAdapter.Trigger() {
        @Override
        public boolean onTrigger(SelectableAdapter.SelectableViewHolder holder) {
            YMKDetailPageEvent.DetailPageEventBuilder action;
            if (isViewVisible(holder, R.id.details_purchase)) {
                action = new YMKDetailPageEvent.DetailPageEventBuilder(YMKDetailPageEvent.Operation.PURCHASE);
            } else if (isViewVisible(holder, R.id.details_more_info)) {
                action = new YMKDetailPageEvent.DetailPageEventBuilder(YMKDetailPageEvent.Operation.MORE_INFO);
            } else {
                return false;
            }

            DetailAdapter.ItemSource item = ((DetailAdapter.Item) adapter.getItem(
                    holder.getAdapterPosition())).source;
            SkuUnit2.ItemHolder product = item.createHolder();
            action.setItemGuid(product.getGuid()).send();
            final ItemAction itemAction = new GenericItemAction();

            // After the event is sent, at most one action opens, by priority: shop URL, more info,
            // free sample, purchasable detail; a product matching none opens nothing but the tap
            // is still consumed.
            if (product.isShopUrl()) {
                itemAction.openCart(getActivity(), product);
            } else if (product.isMoreInfoEnabled()) {
                itemAction.openMoreInfo(getActivity(), product);
            } else if (product.isFreeSampleEnabled()) {
                itemAction.openFreeSample(getActivity(), product);
            } else if (product.isPurchasable()) {
                itemAction.openDetail(getActivity(), product);
            }

            return true;
        }

        // A missing view counts as not visible.
        boolean isViewVisible(final SelectableAdapter.SelectableViewHolder holder, final int viewId) {
            final View view = holder.itemView.findViewById(viewId);
            return view != null && view.getVisibility() == View.VISIBLE;
        }
    };

    /**
     * Each image forwards its touches to the other when it allows syncing, so both views move
     * together, and both listeners consume every event. Removing the event barrier lets touches
     * reach the images, and only then are the loaded bitmaps shown.
     */
    private void setupImageTouch() {
        beforeImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (beforeImage.canSyncTouch()) {
                    afterImage.dispatchSyncedTouch(event, false);
                }
                return true;
            }
        });

        afterImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (afterImage.canSyncTouch()) {
                    beforeImage.dispatchSyncedTouch(event, false);
                }
                return true;
            }
        });

        rootView.findViewById(R.id.event_barrier).setVisibility(View.GONE);
        beforeImage.setImageBitmap(beforeBitmap);
        afterImage.setImageBitmap(afterBitmap);
    }

    /**
     * Only the activity and makeupState are required; autoLoad starts true, every other flag false
     * and both listeners null.
     */
    public static final class Builder {
        private final Activity activity;
        private final MakeupState makeupState;
        private OnDismissListener dismissListener;
        private OnModeSelectedListener modeListener;
        private boolean tutorialAllowed;
        private boolean shareEnabled;
        private boolean cameraEnabled;
        private boolean homeEnabled;
        private boolean showFullLook;
        private boolean fromCamera;
        private boolean autoLoad = true;
        private boolean editable;

        public Builder(Activity activity, MakeupState makeupState) {
            this.activity = activity;
            this.makeupState = makeupState;
        }

        public Builder setDismissListener(OnDismissListener dismissListener) {
            this.dismissListener = dismissListener;
            return this;
        }

        public Builder setModeListener(OnModeSelectedListener modeListener) {
            this.modeListener = modeListener;
            return this;
        }

        public Builder setTutorialAllowed(boolean tutorialAllowed) {
            this.tutorialAllowed = tutorialAllowed;
            return this;
        }

        public Builder setShareEnabled(boolean shareEnabled) {
            this.shareEnabled = shareEnabled;
            return this;
        }

        public Builder setCameraEnabled(boolean cameraEnabled) {
            this.cameraEnabled = cameraEnabled;
            return this;
        }

        public Builder setHomeEnabled(boolean homeEnabled) {
            this.homeEnabled = homeEnabled;
            return this;
        }

        public Builder setShowFullLook(boolean showFullLook) {
            this.showFullLook = showFullLook;
            return this;
        }

        public Builder setAutoLoad(boolean autoLoad) {
            this.autoLoad = autoLoad;
            return this;
        }

        public Builder setEditable(boolean editable) {
            this.editable = editable;
            return this;
        }

        public Builder setFromCamera(boolean fromCamera) {
            this.fromCamera = fromCamera;
            return this;
        }

        /**
         * Each call makes a new dialog from the current settings; a null makeupState still builds,
         * and that dialog closes itself once shown.
         */
        public DetailDialog build() {
            return new DetailDialog(this);
        }
    }
}
