/*
 * Backs a RecyclerView list of makeup product items and adds two modes on top of
 * BaseRecyclerAdapter's selection. Selection mode is entered by a long press, when some item still
 * needs downloading, or by enterSelectionMode. Preselected mode opens a product info card over the
 * list for rows other than the selected one. onBindViewHolder reads each item's product model and
 * gives each ItemViewHolder the Trigger objects that its close icon, action buttons, clicks and
 * long clicks should run. The holders call those triggers back. Any change of mode rebinds every
 * row through notifyDataSetChanged.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common;

import android.app.Activity;
import android.content.Context;
import android.view.Surface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.CallSuper;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.signature.ObjectKey;
import com.renvivel.model.network.store.QueryProductBySkuResponse;
import com.pf.common.PfCommon;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.AssetUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Toasts;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.LocalizedString;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.internal.observers.ConsumerSingleObserver;

import java.io.File;
import java.util.AbstractList;
import java.util.List;
import java.util.Map;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.MakeupSkuHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.SkuItemLookup;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver.msg.MessageChannel;

import w.BarrierView;

public abstract class EditingSessionAdapter<ITEM extends EditingSessionAdapter.ItemData, VH extends EditingSessionAdapter.ItemViewHolder> extends BaseRecyclerAdapter<ITEM, VH> {
    private static final String LOG_TAG = "EditingSessionAdapter";
    /**
     * Set as every holder's selectAction in onCreateViewHolder. A click on a row whose data is
     * selected deselects that data and returns false, so the click still reaches the later
     * triggers and the base handling.
     */
    private final Trigger itemClickAction = this::onItemClicked;
    /**
     * These actions are shared by all rows and handed out in onBindViewHolder only to selected
     * rows. Primary goes to the close icon of pending-download rows in selection mode. Secondary,
     * tertiary and quaternary go to the cart, free-sample and more-info buttons. Fifth goes to the
     * preview button of preview-only products.
     */
    private Trigger primaryAction = Trigger.NONE;
    private Trigger secondaryAction = Trigger.NONE;
    private Trigger tertiaryAction = Trigger.NONE;
    private Trigger quaternaryAction = Trigger.NONE;
    private Trigger fifthAction = Trigger.NONE;
    private View.OnTouchListener touchListener;
    /**
     * Installed as exitAction while selection mode is on. It runs on a click or long press, turns
     * the mode off (which rebinds all rows) and then reports the holder to onDeselectAction. It
     * returns true, so the click stops here.
     */
    private final Trigger exitSelectionAction = new Trigger() {
        @Override
        public boolean onTrigger(@NonNull SelectableViewHolder holder) {
            setInSelectionMode(false);
            onDeselectAction.onTrigger(holder);
            return true;
        }
    };

    private boolean onItemClicked(@NonNull SelectableViewHolder holder) {
        getItem(holder.getAdapterPosition()).deselect();
        return false;
    }
    /**
     * Installed as enterAction (long press) while selection mode is off. It enters the mode only
     * if at least one item is pending download and then notifies onSelectAction. With no such item
     * it returns false and the long press falls through to the base handling.
     */
    private final Trigger enterSelectionAction = new Trigger() {
        @Override
        public boolean onTrigger(@NonNull SelectableViewHolder holder) {

            for (ITEM itemData : listItems) {

                if (itemData.isPendingDownload()) {
                    setInSelectionMode(true);
                    onSelectAction.onTrigger(holder);
                    return true;
                }
            }

            return false;
        }
    };

    private boolean inPreSelectedMode;
    /**
     * Keyed by sku key and read only when the preselected card fills in its price. A missing key
     * or an empty map hides the price.
     */
    private Map<String, QueryProductBySkuResponse> skuResponses;

    /**
     * 是否正處於選取模式中
     */
    private boolean inSelectionMode;
    private Trigger onDeselectAction = Trigger.NONE;
    private Trigger onSelectAction = Trigger.NONE;

    /**
     * Decides what a tap outside the preselected card does. While it reports connected, such taps
     * only show a toast and the card stays open.
     */
    private MessageChannel sessionState = MessageChannel.NOOP;

    /**
     * The device rotation the live camera reports (Surface.ROTATION_0 to ROTATION_270), shared by
     * every adapter; item holders created afterwards turn their views by it.
     */
    private static int displayRotation = Surface.ROTATION_0;

    public static int getDisplayRotation() {
        return displayRotation;
    }

    public static void setDisplayRotation(int rotation) {
        displayRotation = rotation;
    }

    public EditingSessionAdapter(final Activity activity, final List<? extends ViewHolderFactory<VH>> factories) {
        super(activity, factories);
    }

    @Override
    @NonNull
    public final VH onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // The base class creates the holder from the matching factory, and every holder of this
        // adapter is an ItemViewHolder. Only the click trigger is attached here; the other
        // triggers change per bind.
        final ItemViewHolder vh = (ItemViewHolder) super.onCreateViewHolder(parent, viewType);
        vh.selectAction = itemClickAction;
        return (VH) vh;
    }

    @CallSuper
    @Override
    public void onBindViewHolder(final VH holder, final int position) {
        // For data whose getProductModel is null (the ItemData default), binding stops after the
        // base class. Such a holder keeps the triggers and button states from its earlier bind.
        super.onBindViewHolder(holder, position);
        final ITEM itemData = getItem(position);
        final SkuUnit2.ItemHolder<?> productModel = itemData.getProductModel();
        if (productModel == null) {
            return;
        }
        bindSelectionState(itemData, holder, position);
        bindPreselected(itemData, holder, position);
        ((ItemViewHolder) holder).setNewIconState(itemData.isSelected());
        // Action buttons show only on a selected row that has no pending preselect card. For
        // example, a selected row in preselected mode that is not the first selected position gets
        // a preselectAction, so all its buttons are hidden.
        final boolean showSelectionActions = isSelected(position)
            && (((ItemViewHolder) holder).preselectAction == Trigger.NONE);

        // A preview-only product shows at most the preview button. Any other product shows the
        // cart, free-sample and more-info buttons as each is enabled on the product model, and
        // never the preview button.
        if (productModel.isPreviewOnly()) {

            // for (Preview) event
            ((ItemViewHolder) holder).bindPreviewButton(
                showSelectionActions ? getFifthAction() : Trigger.NONE,
                productModel.getButtonBackgroundRes()
            );

            ((ItemViewHolder) holder).bindCartButton(
                Trigger.NONE,
                productModel.getButtonBackgroundRes(),
                productModel.getButtonImage()
            );
            ((ItemViewHolder) holder).bindFreeSampleButton(
                Trigger.NONE,
                productModel.getButtonBackgroundRes(),
                productModel.getButtonImage()
            );
            ((ItemViewHolder) holder).bindMoreInfoButton(
                Trigger.NONE,
                productModel.getButtonBackgroundRes(),
                productModel.getButtonImage()
            );
        } else {
            // for '購物車' event
            ((ItemViewHolder) holder).bindCartButton(
                showSelectionActions && productModel.isShoppingCartEnabled()
                    ? getSecondaryAction() : Trigger.NONE,
                productModel.getButtonBackgroundRes(),
                productModel.getButtonImage()
            );

            // for 試用品 event
            ((ItemViewHolder) holder).bindFreeSampleButton(
                showSelectionActions && productModel.isFreeSampleEnabled()
                    ? getTertiaryAction() : Trigger.NONE,
                productModel.getButtonBackgroundRes(),
                productModel.getButtonImage()

            );

            // for 更多資訊 event
            ((ItemViewHolder) holder).bindMoreInfoButton(
                showSelectionActions && productModel.isMoreInfoEnabled()
                    ?  getQuaternaryAction() : Trigger.NONE,
                productModel.getButtonBackgroundRes(),
                productModel.getButtonImage()
            );

            // for preview event
            ((ItemViewHolder) holder).bindPreviewButton(
                Trigger.NONE,
                productModel.getButtonBackgroundRes()
            );
        }

        ((ItemViewHolder) holder).setItemTouchListener(touchListener);
    }

    ///////////////// Preselected Mode /////////////////

    public void enterPreSelectedMode(
        final Map<String, QueryProductBySkuResponse> skuResponses,
        final MessageChannel sessionState) {
        // The map and channel are replaced on every call. The rebind in setInPreSelectedMode
        // happens only when the mode actually flips, so a repeat call while already in the mode
        // does not refresh rows that are already bound.
        this.skuResponses = skuResponses;
        this.sessionState = sessionState;
        setInPreSelectedMode(true);
    }

    public void exitPreSelectedMode() {
        setInPreSelectedMode(false);
    }

    private void setInPreSelectedMode(final boolean value) {
        if (inPreSelectedMode == value) {
            return;
        }

        inPreSelectedMode = value;
        // Rebinding every row is what swaps each holder's preselectAction on or off through
        // bindPreselected.
        notifyDataSetChanged();
    }

    private void bindSelectionState(
        @NonNull final ITEM itemData,
        @NonNull final ItemViewHolder holder,
        final int position
    ) {

        // Outside selection mode a long press may enter it and the close icon is hidden. Inside
        // the mode a click or long press exits it, and only pending-download rows show the close
        // icon.
        if (!isInSelectionMode()) {
            holder.enterAction = enterSelectionAction;
            holder.exitAction = Trigger.NONE;
            holder.setCloseAction(Trigger.NONE);
            return;
        }

        holder.enterAction = Trigger.NONE;
        holder.exitAction = exitSelectionAction;
        holder.setCloseAction(itemData.isPendingDownload() ? getPrimaryAction() : Trigger.NONE);
    }

    private void bindPreselected(
        @NonNull final ITEM itemData,
        @NonNull final ItemViewHolder holder,
        final int position
    ) {
        final Activity activity = getActivity();

        // The row at the first selected position, or any row when the activity is gone, gets no
        // card. Its clicks then go to the normal select trigger.
        if (!inPreSelectedMode || (position == getFirstSelectedPosition()) || (activity == null)) {
            Log.d(LOG_TAG, "bindPreselected NOT inPreSelectedMode"
                + ", position:" + position
                + ", ActivatedPosition:" + getFirstSelectedPosition()
            );
            holder.preselectAction = Trigger.NONE;
            return;
        }

        // The lambda captures the bind-time position and item. A later rebind replaces it, and
        // onBarrierTouch clears it when an outside tap closes the card.
        holder.preselectAction = (holder2) -> {
            Log.d(LOG_TAG, "bindPreselected inPreSelectedMode"
                + ", position:" + position
                + ", ActivatedPosition:" + getFirstSelectedPosition()
            );
            return showPreselectedInfo(activity, itemData, holder);
        };
    }

    private boolean showPreselectedInfo(
        @NonNull final Activity activity,
        @NonNull final ITEM itemData,
        @NonNull final ItemViewHolder holder) {

        // The card is a single view in the activity layout shared by all rows. It returns false
        // (the click continues) when the layout has no card or the item has no sku key.
        final View preselectedInfo = activity.findViewById(R.id.preselectedInfo);

        if ((preselectedInfo == null) || TextUtils.isEmpty(itemData.getSkuKey())) {
            return false;
        }

        // Holders whose layout lacks the preselected button do not show the card. They forward the
        // click to the holder chosen by resolvePreselectedHolder instead.
        if (holder.preselectedButton == null) {
            showPreselectedItem(activity, itemData, holder);
            return true;
        }

        // ui
        final View preselectedInfoArea = preselectedInfo.findViewById(R.id.preselectedInfoArea);
        final TextView price = preselectedInfo.findViewById(R.id.price);
        final TextView productName = preselectedInfo.findViewById(R.id.productName);
        final TextView productDescription = preselectedInfo.findViewById(R.id.productDescription);
        final View reservedClickArea = preselectedInfo.findViewById(R.id.reservedClickArea);
        final View btnClose = preselectedInfo.findViewById(R.id.btnClose);

        final BarrierView barrierView = preselectedInfo.findViewById(R.id.barrierViewForPreselectedInfo);

        final QueryProductBySkuResponse tempPriceInfo = CollectionUtils.isEmpty(skuResponses) ? null : skuResponses.get(itemData.getSkuKey());

        if (CollectionUtils.isEmpty(skuResponses) || (tempPriceInfo == null)) {
            price.setVisibility(View.GONE);
        } else {
            price.setText(tempPriceInfo.formattedSellingPrice);
            price.setVisibility(View.VISIBLE);
        }

        // Name lookup runs on the database scheduler and the result is applied on the main thread.
        // The hang-up filter ties the subscription to the activity, and a failed lookup blanks
        // both texts instead of keeping text from an earlier card.
        Single.fromCallable(
            () -> resolveItem(itemData)
        )
            .subscribeOn(YmkDatabase.scheduler)
            .observeOn(AndroidSchedulers.mainThread())
            .compose(
                RxHangUpSingle.create(HangupFilters.forActivity(activity))
            )
            .subscribe(
                new ConsumerSingleObserver<>(
                    resolvedSku -> setProductInfoText(productName, productDescription, resolvedSku),
                    e -> showProductInfoError(productName, productDescription, e)
                )
            );
        // The close button, the reserved area and in-card barrier touches all run the same
        // dismiss. It hides the card and this row's preselected button and clears the barrier's
        // pass-through views.
        final Runnable dismiss = () -> hidePreselectedInfo(barrierView, preselectedInfo, holder);
        // everything will dismiss the card
        btnClose.setOnClickListener(v -> runFromCloseClick(dismiss, v));
        reservedClickArea.setOnClickListener(v -> runFromAreaClick(dismiss, v));
        // Clears any listener left from an earlier card on the shared view.
        preselectedInfoArea.setOnClickListener(null);

        // The tapped row stays touchable through the barrier. The previous row may be added too by
        // alignBarrierToPrevious.
        barrierView.addPassThroughView(holder.itemView);
        alignBarrierToPrevious(barrierView, activity, itemData, holder);
        barrierView.setOnBarrierTouchListener((v, event, outside) -> onBarrierTouch(holder, dismiss, v, event, outside));

        preselectedInfo.setVisibility(View.VISIBLE);
        holder.preselectedButton.setVisibility(View.VISIBLE);
        return true;
    }

    @NonNull
    private static SkuItemLookup.ResolvedSku resolveItem(@NonNull final ItemData itemData) throws Exception {
        return SkuItemLookup.resolve(itemData.getBeautyMode(), itemData.getSkuKey());
    }

    private static void setProductInfoText(
        @NonNull final TextView productName,
        @NonNull final TextView productDescription,
        @NonNull final SkuItemLookup.ResolvedSku resolvedSku) throws Exception {

        productName.setText(resolvedSku.getItemName());
        productDescription.setText(resolvedSku.getProductName());
    }

    private static void showProductInfoError(
        @NonNull final TextView productName,
        @NonNull final TextView productDescription,
        @NonNull final Throwable error) throws Exception {

        Log.d(LOG_TAG, "", error);
        productName.setText("");
        productDescription.setText("");
    }

    private static void hidePreselectedInfo(
        @NonNull final BarrierView barrierView,
        @NonNull final View preselectedInfo,
        @NonNull final ItemViewHolder holder) {

        // Pass-through views are cleared so that rows let through for this card do not stay
        // touchable when the next card opens.
        barrierView.clearPassThroughViews();
        preselectedInfo.setVisibility(View.GONE);
        holder.preselectedButton.setVisibility(View.GONE);
    }

    private static void runFromCloseClick(@NonNull final Runnable dismiss, @NonNull final View view) {
        dismiss.run();
    }

    private static void runFromAreaClick(@NonNull final Runnable dismiss, @NonNull final View view) {
        dismiss.run();
    }

    private boolean onBarrierTouch(
        @NonNull final ItemViewHolder holder,
        @NonNull final Runnable dismiss,
        @NonNull final View v,
        @NonNull final MotionEvent event,
        final boolean outside) {

        // Outside taps while the session is connected only warn and leave the card and
        // preselectAction in place. Without a connection they also clear this row's
        // preselectAction, so the next click selects normally. Inside taps only dismiss. It always
        // returns false.
        if (outside) {
            if (sessionState.isConnected()) {
                Toasts.showResource(R.string.last_item_has_not_been_sent_yet);
            } else {
                holder.preselectAction = Trigger.NONE;
                dismiss.run();
            }
        } else {
            dismiss.run();
        }
        return false;
    }

    private void alignBarrierToPrevious(
        @NonNull final BarrierView barrierView, final Activity activity, final ITEM itemData, final ItemViewHolder holder) {

        // A resolved holder that is the tapped one itself, missing, or not directly above it adds
        // nothing. For example, a tapped row at adapter position 5 lets the activated row through
        // only if it sits at 4, not at 3.
        final ItemViewHolder activatedHolder = resolveActivatedHolder(activity, itemData, holder);

        if (activatedHolder == holder) {
            return;
        }
        if (activatedHolder == null) {
            return;
        }
        if (activatedHolder.getAdapterPosition() != (holder.getAdapterPosition() - 1)) {
            return;
        }

        barrierView.addPassThroughView(activatedHolder.itemView);
    }

    private void showPreselectedItem(
        final Activity activity, final ITEM itemData, final ItemViewHolder holder) {

        // By default both resolve methods return the given holder, so this method does nothing
        // until a subclass overrides resolvePreselectedHolder.
        final ItemViewHolder preselectedHolder = resolvePreselectedHolder(activity, itemData, holder);

        if (preselectedHolder == holder) {
            return;
        }

        if (preselectedHolder == null) {
            // If the target holder is not bound yet, it tries once more after 100 ms. If it is
            // still missing, the click is dropped.
            PfCommon.postToMainThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    final ItemViewHolder preselectedHolder = resolvePreselectedHolder(activity, itemData, holder);
                    if (preselectedHolder != null) {
                        preselectedHolder.fireClick();
                    }
                }
            },100L);
            return;
        }

        preselectedHolder.fireClick();
    }

    /**
     * Hook for subclasses to choose the holder whose click stands in for the preselected card.
     * Returning the given holder means no forwarding.
     */
    protected ItemViewHolder resolvePreselectedHolder(final Activity activity, final ITEM itemData, final ItemViewHolder holder) {
        return holder;
    }

    /**
     * Hook for subclasses to name the currently activated row. Only a row directly above the
     * tapped one is let through the barrier.
     */
    protected ItemViewHolder resolveActivatedHolder(final Activity activity, final ITEM itemData, final ItemViewHolder holder) {
        return holder;
    }

    ///////////////// Selection Mode /////////////////

    public final boolean isInSelectionMode() {
        return inSelectionMode;
    }

    public final void enterSelectionMode() {
        setInSelectionMode(true);
    }

    public final void exitSelectionMode() {
        setInSelectionMode(false);
    }

    private void setInSelectionMode(final boolean value) {
        // Repeated calls with the same value do not rebind.
        if (inSelectionMode == value) {
            return;
        }

        inSelectionMode = value;
        notifyDataSetChanged();
    }

    public final boolean hasPendingDownload() {
        // Each call does one catalog lookup per item through isPendingDownload, so its cost grows
        // with the list length.
        for (int i = 0; i < getItemCount(); ++i) {
            if (getItem(i).isPendingDownload()) {
                return true;
            }
        }
        return false;
    }

    ///////////////// Index Related /////////////////

    public int positionOf(final SkuUnit2.ItemHolder<?> itemHolder) {
        return indexOfSku(itemHolder.getSkuGuid());
    }

    public int indexOfSku(@NonNull final String skuKey) {

        // Presents the adapter as a read-only list of product models for SkuUnit2.indexOfSku.
        // Entries can be null for items without a product model, and the size follows getItemCount
        // at the time of the search.
        return SkuUnit2.indexOfSku(new AbstractList<SkuUnit2.ItemHolder<?>>() {
            @Override
            public SkuUnit2.ItemHolder<?> get(final int position) {
                return itemAt(position);
            }

            public SkuUnit2.ItemHolder<?> itemAt(final int position) {
                return getItem(position).getProductModel();
            }

            @Override
            public int size() {
                return getItemCount();
            }
        }, skuKey);
    }

    ///////////////// Event /////////////////

    public final void setPrimaryAction(final Trigger action) {
        // Only rows bound after this call pick up the new action, because the setters do not
        // rebind.
        primaryAction = orNoOp(action);
    }

    /**
     * Attached to each row's itemView in onBindViewHolder; null removes any earlier listener on
     * rebind.
     */
    public final void setItemTouchListener(final View.OnTouchListener listener) {
        touchListener = listener;
    }

    private Trigger getPrimaryAction() {
        return primaryAction;
    }

    public final void setSecondaryAction(final Trigger action) {
        secondaryAction = orNoOp(action);
    }

    private Trigger getSecondaryAction() {
        return secondaryAction;
    }

    public final void setTertiaryAction(final Trigger action) {
        tertiaryAction = orNoOp(action);
    }

    private Trigger getTertiaryAction() {
        return tertiaryAction;
    }

    public final void setQuaternaryAction(final Trigger action) {
        quaternaryAction = orNoOp(action);
    }

    private Trigger getQuaternaryAction() {
        return quaternaryAction;
    }

    public final void setFifthAction(final Trigger action) {
        fifthAction = orNoOp(action);
    }

    private Trigger getFifthAction() {
        return fifthAction;
    }

    public final void setOnDeselectAction(final Trigger action) {
        onDeselectAction = orNoOp(action);
    }

    public final void setOnSelectAction(final Trigger action) {
        onSelectAction = orNoOp(action);
    }

    public int getSelectedPosition() {
        return getFirstSelectedPosition();
    }

    /**
     * Selects the position alone: the adapter's selection, which its panels read back
     * (getFirstSelectedItem, getSelectedPosition).
     */
    public void setSelectedPosition(final int value) {
        // Goes through BaseRecyclerAdapter's selectSingle, so any other selected position is
        // dropped.
        selectSingle(value);
    }

    /**
     * Holds one row's views and the triggers its current binding assigned. Clicks run exitAction,
     * preselectAction and then currentAction; long presses run enterAction and then exitAction. A
     * true result from these skips the base click handling.
     */
    public static class ItemViewHolder extends SelectableViewHolder {
        private final ImageView buttonImage;
        private final View newIconView;
        private final View preselectedButton;
        private final View checkmarkIcon;
        private final View buttonContainer;
        private final View closeIcon;
        private View cartButton;
        private View freeSampleButton;
        private View moreInfoButton;
        private final View previewButton;
        @Nullable
        Drawable cartBackground;
        @Nullable Drawable freeSampleBackground;
        @Nullable Drawable moreInfoBackground;
        @Nullable Drawable previewBackground;
        private Trigger closeAction = Trigger.NONE;
        private Trigger selectAction = Trigger.NONE;
        private Trigger currentAction = Trigger.NONE;
        private Trigger cartAction = Trigger.NONE;
        private Trigger freeSampleAction = Trigger.NONE;
        private Trigger moreInfoAction = Trigger.NONE;
        private Trigger previewAction = Trigger.NONE;
        @Nullable
        private Trigger enterAction = Trigger.NONE;
        private Trigger exitAction = Trigger.NONE;
        private Trigger preselectAction = Trigger.NONE;

        public ItemViewHolder(final View itemView) {
            this(itemView, true);
        }

        public ItemViewHolder(final View itemView, final boolean supportsSelectionActions) {
            super(itemView, supportsSelectionActions);
            // All of these views except checkmarkIcon are used without null checks, so row layouts
            // for this holder must contain them.
            buttonImage = findView(R.id.panel_beautify_template_button_image);
            newIconView = findView(R.id.panel_beautify_template_new_icon);
            preselectedButton = findView(R.id.itemPreselectedButton);
            checkmarkIcon = findView(R.id.checkmarkIcon);
            closeIcon = findView(R.id.panel_beautify_template_close_icon);
            closeIcon.setOnClickListener(wrapClickListener(this::onCloseClick));

            buttonContainer = findView(R.id.item_button_container);
            cartButton = findView(R.id.item_shopping_cart_button);
            freeSampleButton = findView(R.id.item_free_sample_button);
            moreInfoButton = findView(R.id.item_more_info_button);
            previewButton = findView(R.id.item_product_preview_button);
            //addToCart
            cartButton.setOnClickListener(wrapClickListener(this::onCartClick));
            //試用品
            freeSampleButton.setOnClickListener(wrapClickListener(this::onFreeSampleClick));
            //更多資訊
            moreInfoButton.setOnClickListener(wrapClickListener(this::onMoreInfoClick));
            //preview
            previewButton.setOnClickListener(wrapClickListener(this::onPreviewClick));
        }

        private void onCloseClick(@NonNull final View v) {
            closeAction.onTrigger(this);
        }

        private void onCartClick(@NonNull final View v){
            cartAction.onTrigger(this);
        }

        private void onFreeSampleClick(@NonNull final View v){
            freeSampleAction.onTrigger(this);
        }

        private void onMoreInfoClick(@NonNull final View v) {
            moreInfoAction.onTrigger(this);
        }

        private void onPreviewClick(@NonNull final View v) {
            previewAction.onTrigger(this);
        }

        public final void loadThumbnail(String thumbnailFileName) {

            // Cleared first so a recycled row never shows the previous item's thumbnail while the
            // new one loads, or when no file name is given.
            buttonImage.setImageDrawable(null);
            if (TextUtils.isEmpty(thumbnailFileName)) {
                return;
            }

            final Context context = buttonImage.getContext();

            if (context instanceof Activity) {
                // Skips the load when the hang-up filter for the activity does not pass, for
                // example while it is finishing, instead of starting Glide on it.
                if (!HangupFilters.forActivity((Activity) context).pass()) {
                    return;
                }
            }

            final RequestManager glide = Glide.with(context);

            final RequestBuilder<Drawable> request;
            if (!AssetUtils.isAssetUrl(thumbnailFileName)) {
                final File file = new File(thumbnailFileName);
                // The file's last-modified time is part of Glide's cache key, so a thumbnail
                // rewritten at the same path is loaded again instead of being served from cache.
                request = glide.load(file)
                        .signature(new ObjectKey(file.lastModified()));
            } else {
                final Uri uri = Uri.parse(AssetUtils.toAndroidAssetUri(thumbnailFileName));
                request = glide.load(uri);
            }
            request.into(buttonImage);
        }

        public final void setCheckmarkVisible(final boolean visible) {
            if (checkmarkIcon != null) {
                checkmarkIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }

        private void setNewIconState(final boolean selected) {
            // Only a row whose data is selected gets the click trigger, and the new icon marks
            // exactly that case. INVISIBLE keeps the icon's space in the layout.
            currentAction = selected ? selectAction : Trigger.NONE;
            newIconView.setVisibility(isNoOp(currentAction) ? View.INVISIBLE : View.VISIBLE);
        }

        @Deprecated
        protected final void setCloseAction(final Trigger action) {
            closeAction = orNoOp(action);
            closeIcon.setVisibility(isNoOp(closeAction) ? View.INVISIBLE : View.VISIBLE);
        }
        private void setItemTouchListener(final View.OnTouchListener l) {
            itemView.setOnTouchListener(l);
        }

        ///////////////// Binding /////////////////
        private void bindCartButton(
                @Nullable final Trigger action,
                @DrawableRes final int backgroundRes,
                @NonNull final SkuInfo.ButtonImage buttonImage)
        {
            // When the layout has a location button and the image is named "location", the field
            // is switched to that view for good. Later binds keep using it even if the image name
            // changes.
            cartAction = resolveForConsultation(orNoOp(action));
            final boolean visible = !isNoOp(cartAction);

            if(findView(R.id.item_location_button) != null){
                if(buttonImage.name.equals("location")){
                    cartButton = findView(R.id.item_location_button);
                }
            }
            cartButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            clearDrawable();

            // The view's first background is saved before a resource is applied. It is restored
            // when the button is hidden or backgroundRes is zero, so a recycled row does not keep
            // another product's colour.
            if (visible && backgroundRes > 0) {

                if (cartBackground == null) {
                    cartBackground = cartButton.findViewById(R.id.changeable_background_view).getBackground();
                }

                cartButton.findViewById(R.id.changeable_background_view).setBackgroundResource(backgroundRes);
                return;
            }

            if (cartBackground != null) {
                cartButton.findViewById(R.id.changeable_background_view).setBackground(cartBackground);
            }
        }

        private void bindFreeSampleButton(
                @Nullable final Trigger action,
                @DrawableRes final int backgroundRes,
                @NonNull final SkuInfo.ButtonImage buttonImage) {

            // Uses the same location-button switch and background save and restore as the cart
            // button.
            freeSampleAction = resolveForConsultation(orNoOp(action));
            final boolean visible = !isNoOp(freeSampleAction);

            if(findView(R.id.item_location_button) != null){
                if(buttonImage.name.equals("location")){
                    freeSampleButton = findView(R.id.item_location_button);
                }
            }
            freeSampleButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            clearDrawable();

            if (visible && backgroundRes > 0) {

                if (freeSampleBackground == null) {
                    freeSampleBackground = freeSampleButton.findViewById(R.id.changeable_background_view).getBackground();
                }

                freeSampleButton.findViewById(R.id.changeable_background_view).setBackgroundResource(backgroundRes);
                return;
            }

            if (freeSampleBackground != null) {
                freeSampleButton.findViewById(R.id.changeable_background_view).setBackground(freeSampleBackground);
            }
        }

        private void bindMoreInfoButton(
                @Nullable final Trigger action,
                @DrawableRes final int backgroundRes,
                @NonNull final SkuInfo.ButtonImage buttonImage
        ){
            // Uses the same visibility, location-button switch and restore scheme as the other
            // buttons.
            moreInfoAction = resolveForConsultation(orNoOp(action));
            final boolean visible = !isNoOp(moreInfoAction);
            if(findView(R.id.item_location_button) != null){
                if(buttonImage.name.equals("location")){
                    moreInfoButton = findView(R.id.item_location_button);
                }
            }
            moreInfoButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            clearDrawable();

            if(visible && backgroundRes > 0){
                if(moreInfoBackground == null){
                    moreInfoBackground = freeSampleButton.findViewById(R.id.changeable_background_view).getBackground();
                }
                moreInfoButton.findViewById(R.id.changeable_background_view).setBackgroundResource(backgroundRes);
                return;
            }
            if (moreInfoBackground != null){
                moreInfoButton.findViewById(R.id.changeable_background_view).setBackground(moreInfoBackground);
            }
        }

        private void bindPreviewButton(
                @Nullable final Trigger action,
                @DrawableRes final int backgroundRes){
            // The preview button has no location variant. The rest follows the same visibility and
            // background scheme.
            previewAction = resolveForConsultation(orNoOp(action));
            final boolean visible = !isNoOp(previewAction);
            previewButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            clearDrawable();

            if (visible && backgroundRes > 0) {

                if (previewBackground == null) {
                    previewBackground = freeSampleButton.findViewById(R.id.changeable_background_view).getBackground();
                }
                previewButton.findViewById(R.id.changeable_background_view).setBackgroundResource(backgroundRes);
                return;
            }

            if (previewBackground != null) {
                previewButton.findViewById(R.id.changeable_background_view).setBackground(previewBackground);
            }
        }

        // the container stays visible while any of the buttons is visible
        private void clearDrawable(){
            // Since VISIBLE is 0, INVISIBLE 4 and GONE 8, the bitwise AND is 0 as soon as one
            // button is visible. All four INVISIBLE give 4, so the container becomes GONE.
            buttonContainer.setVisibility((cartButton.getVisibility() & (freeSampleButton.getVisibility() & moreInfoButton.getVisibility() & previewButton.getVisibility())) == View.VISIBLE ? View.VISIBLE : View.GONE);
        }

        @CallSuper
        @Override
        protected boolean fireClick() {
            // In selection mode exitAction runs first, so a click leaves the mode before any
            // select trigger runs.
            return dispatchTrigger(this, exitAction, preselectAction, currentAction) || super.fireClick();
        }

        @Override
        protected boolean fireLongClick() {
            return dispatchTrigger(this, enterAction, exitAction) || super.fireLongClick();
        }
    }

    /**
     * One row's data. The sku key and beauty mode identify the product for catalog and name
     * lookups, and the selected flag drives the row's click trigger and new icon.
     */
    public static class ItemData implements ListItem {
        /**
         * A shared instance with an empty sku key and UNDEFINED beauty mode. Because selected is
         * mutable, select and deselect on it affect every user.
         */
        public static final ItemData EMPTY = new ItemData();

        private final String skuKey;
        private final LocalizedString template;
        private final String label;
        private final YMKPrimitiveData.SourceType sourceType;
        private final BeautyMode beautyMode;
        private boolean selected;

        public ItemData() {
            skuKey = "";
            template = new LocalizedString();
            label = "";
            sourceType = YMKPrimitiveData.SourceType.DEFAULT;
            beautyMode = BeautyMode.UNDEFINED;
        }

        public ItemData(
            @NonNull String skuKey,
            @NonNull LocalizedString template,
            @Nullable String label,
            @Nullable YMKPrimitiveData.SourceType sourceType,
            boolean selected,
            @NonNull BeautyMode beautyMode
        ) {
            this.skuKey = skuKey;
            this.template = template;
            this.label = label;
            this.sourceType = sourceType;
            this.selected = selected;
            this.beautyMode = beautyMode;
        }

        public String getSkuKey() {
            return skuKey;
        }

        public final String getDisplayName() {
            // isOriginal is static and returns false, so this branch is never taken here and the
            // localized template text is returned.
            if (isOriginal()) {
                return Globals.getInstance().getResources().getString(R.string.common_original);
            }
            return this.template.getLocalized();
        }

        protected static boolean isOriginal() {
            return false;
        }

        public final YMKPrimitiveData.SourceType getSourceType() {
            return sourceType;
        }

        public String getLabel() {
            return label;
        }

        public void select() {
            selected = true;
        }

        public void deselect() {
            selected = false;
        }

        public final boolean isSelected() {
            return selected;
        }

        public final BeautyMode getBeautyMode() {
            return beautyMode;
        }

        /**
         * 作為該位置product商品使用
         */
        public @Nullable SkuUnit2.ItemHolder<?> getProductModel() {
            // Subclasses return the product for this row. With null, onBindViewHolder skips all
            // selection and button binding for the row.
            return null;
        }

        public boolean isPendingDownload() {
            final MakeupSkuHelper.SkuCatalogEntry entry = MakeupSkuHelper.findCatalogEntry(getSkuKey(), getBeautyMode());

            // An item found in the local catalog counts as available. Otherwise only DOWNLOAD and
            // CUSTOM sources are pending, so a DEFAULT item with no catalog entry returns false.
            if (entry != null) {
                return false;
            }
            return getSourceType() == YMKPrimitiveData.SourceType.DOWNLOAD || getSourceType() == YMKPrimitiveData.SourceType.CUSTOM;
        }
    }
}
