package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.paging;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup.MakeupItemMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.event.shop.ShopTheLookManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPListingHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPInplaceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPWebStoreHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.doserver.msg.MessageChannel;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraCtrl;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.FlingGestureListener;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup.LiveBaseFragment;
import w.paging.PagingUtils;

/**
 * The live camera's paged look list. LookEffectAdapter builds the ordered keys (the original look,
 * the promoted collections and their divider, shop looks, downloaded looks and built-in looks) and
 * this panel turns each page of keys into items. A tap selects a look on the camera; a long press
 * offers the favourite and edit actions (LookTouchHandler, LongPressAction).
 */
public class BaseLookPanel extends LiveBaseFragment implements PagingUtils.PageLoader<String, LookEffectItem.BaseItem>,
        PagingUtils.PageListener<String, LookEffectItem.BaseItem> {

    private static final String TAG = "BaseLookPanel";
    private static final String ORIGINAL_KEY = "default_original_looks";
    private static final String DIVIDER_KEY = "collection_divider";

    /** The keys LookEffectAdapter loaded, by kind. */
    final List<String> lookGuids = new ArrayList<>();
    final List<String> shopItemGuids = new ArrayList<>();
    final List<String> downloadedLookGuids = new ArrayList<>();
    final List<String> defaultLookGuids = new ArrayList<>();
    /** The promoted collections, each on its own page after the original look. */
    final List<IAPListingHelper.ListingItem> iapListings = new ArrayList<>();

    /** What a collection list loads: its collections, premium looks and favourite looks. */
    final List<IAPListingHelper.ListingItem> collectionItems = new ArrayList<>();
    final List<String> premiumLooks = new ArrayList<>();
    final List<String> favoriteLooks = new ArrayList<>();

    /** Looks the long-press menu marked favourite while the panel is shown. */
    final Set<String> favoriteIds = new HashSet<>();

    LookEffectAdapter<LookEffectItem.BaseItem> lookAdapter;
    /** The consultation the camera is in; NOOP outside one. */
    MessageChannel consultationSession = MessageChannel.NOOP;

    /** The long-press hint shows once, after the first look menu. */
    boolean hintEnabled = true;
    final HintPopup hintPopup = new HintPopup(R.string.camera_look_long_press_hint);

    /** The look to select once the list has loaded; null for none. */
    LookInfo selectedLook;
    final Runnable pendingAction = this::selectPendingLook;

    private RecyclerView lookList;

    /**
     * A look to select later: its guid, the collection that lists it (null for none), and whether
     * it sits inside that collection rather than on a page of its own.
     */
    static final class LookInfo {
        final String lookGuid;
        final String collectionGuid;
        final boolean inCollection;

        LookInfo(@Nullable String lookGuid, @Nullable String collectionGuid, boolean inCollection) {
            this.lookGuid = lookGuid;
            this.collectionGuid = collectionGuid;
            this.inCollection = inCollection;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_camera_paging_looks, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        consultationSession = doServerMsg;
        lookAdapter = new LookEffectAdapter<>(this, camera);
        lookAdapter.setTouchListener(new LookTouchHandler(this));
        lookList = (RecyclerView) getView().findViewById(R.id.cameraLookRecyclerView);
        lookList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        lookList.setAdapter(lookAdapter);
        final View.OnClickListener premiumClick = createPremiumClickListener();
        final View moreButton = getView().findViewById(R.id.cameraLookMoreButton);
        moreButton.setVisibility(premiumClick == null ? View.GONE : View.VISIBLE);
        moreButton.setOnClickListener(premiumClick);
        if (isAutoLoadEnabled()) {
            initPanelData();
        }
    }

    /** What the "more" button beside the looks opens; null hides the button. */
    @Nullable
    protected View.OnClickListener createPremiumClickListener() {
        return null;
    }

    /** True for a panel that loads its looks as soon as it is created, not when it is shown. */
    public boolean isAutoLoadEnabled() {
        return false;
    }

    @Override
    public void onPanelShown() {
        super.onPanelShown();
        if (!isAutoLoadEnabled() && lookAdapter != null && lookAdapter.getPageCount() == 0) {
            initPanelData();
        }
    }

    /** Loads the look list, then selects the pending look. */
    protected void initPanelData() {
        reloadLooks(true);
    }

    /** Loads the look list again; with keepSelection the pending look is selected afterwards. */
    void reloadLooks(boolean keepSelection) {
        if (lookAdapter == null) {
            return;
        }
        addDisposable(lookAdapter.updateLooks().subscribe(() -> {
            if (keepSelection) {
                pendingAction.run();
            }
        }, LogErrorConsumer.INSTANCE));
    }

    private void selectPendingLook() {
        final LookInfo look = selectedLook;
        if (look == null || lookAdapter == null) {
            return;
        }
        int position = lookAdapter.findPosition(look.lookGuid);
        if (position == -1 && look.collectionGuid != null) {
            position = lookAdapter.findPosition(look.collectionGuid);
        }
        if (position != -1) {
            selectedLook = null;
            selectLook(position, false, true);
        }
    }

    /**
     * The collection whose page lists the look among its items, or null when no loaded collection
     * does.
     */
    @Nullable
    String resolveLookInfo(String lookGuid) {
        if (lookAdapter == null || TextUtils.isEmpty(lookGuid)) {
            return null;
        }
        for (int i = 0; i < lookAdapter.getItemCount(); i++) {
            final LookEffectItem.BaseItem item = lookAdapter.getLookItem(i);
            if (item instanceof LookEffectItem.CollectionItem) {
                for (LookEffectItem.BaseItem child : ((LookEffectItem.CollectionItem) item).getSubItems()) {
                    if (lookGuid.equals(child.getItemId())) {
                        return item.getItemId();
                    }
                }
            }
        }
        return null;
    }

    // ---- PagingUtils: one page of keys becomes items ----

    @Override
    public Map<String, LookEffectItem.BaseItem> loadItems(List<String> keys) {
        final Map<String, LookEffectItem.BaseItem> items = new HashMap<>();
        for (String key : keys) {
            items.put(key, createItem(key));
        }
        return items;
    }

    private LookEffectItem.BaseItem createItem(String key) {
        if (ORIGINAL_KEY.equals(key)) {
            return new LookEffectItem.OriginalItem();
        }
        if (DIVIDER_KEY.equals(key)) {
            return new LookEffectItem.DividerItem();
        }
        for (IAPListingHelper.ListingItem listing : iapListings) {
            if (key.equals(listing.getPayload().collectionGUID)) {
                // its looks, the premium items of the metadata the collection's load kept
                LookEffectItem.CollectionItem collection = new LookEffectItem.CollectionItem(listing.getPayload());
                for (IAPWebStoreHelper.SubItemInfo subItem : listing.getPayload().subItems) {
                    collection.addChild(new LookEffectItem.PremiumItem(IAPInplaceHelper.getMetadata(subItem.guid), key));
                }
                return collection;
            }
        }
        if (shopItemGuids.contains(key)) {
            return new LookEffectItem.ShopItem2(ShopTheLookManager.getMetadataOrDefault(key, MakeupItemMetadata.DEFAULT));
        }
        if (premiumLooks.contains(key)) {
            return new LookEffectItem.PremiumItem(key, null);
        }
        return new LookEffectItem.DownloadedItem(key);
    }

    @Override
    public void onPageLoaded(Map<String, LookEffectItem.BaseItem> itemsMap) {
        for (LookEffectItem.BaseItem item : itemsMap.values()) {
            if (item != null && favoriteIds.contains(item.getItemId())) {
                item.setFavorite(true);
            }
        }
        pendingAction.run();
    }

    @Override
    public void onPageFailed(PagingUtils.PageFailedException e) {
        Log.e(TAG, "onPageFailed", e);
    }

    // ---- the look list's actions ----

    /** A tap on a look selects it. */
    void onLookClicked(View view, int position) {
        selectLook(position, true, false);
    }

    /**
     * Selects the look at the position and makes it the camera's look. byUser tells a tap from a
     * programmatic selection; scroll brings the look into view.
     */
    void selectLook(int position, boolean byUser, boolean scroll) {
        if (lookAdapter == null || !lookAdapter.isValidPosition(position)) {
            return;
        }
        final LookEffectItem.BaseItem item = lookAdapter.getLookItem(position);
        lookAdapter.selectItem(position);
        if (scroll && lookList != null) {
            lookList.scrollToPosition(position);
        }
        final String lookGuid = item == null || ORIGINAL_KEY.equals(item.getItemId()) ? null : item.getItemId();
        if (camera instanceof CameraCtrl) {
            ((CameraCtrl) camera).setSelectedLook(lookGuid);
        }
        if (camera != null) {
            camera.setLookApplied(lookGuid != null);
            camera.setSelectionChanged(byUser);
        }
    }

    /** The long-press menu's edit choice: the pressed look is selected while editing. */
    void enterEditMode(int position) {
        if (lookAdapter != null && lookAdapter.isValidPosition(position) && lookList != null) {
            selectLook(position, true, true);
        }
    }

    void exitEditMode() {
        if (lookAdapter != null && lookAdapter.isInEditMode()) {
            lookAdapter.setEditMode(false);
        }
    }

    /** A look's favourite flag changed: the list shows it at once. */
    void notifyFavoriteChanged(LookEffectItem item) {
        if (item.isFavorite()) {
            favoriteIds.add(item.getItemId());
        } else {
            favoriteIds.remove(item.getItemId());
        }
        if (lookAdapter != null) {
            lookAdapter.notifyDataSetChanged();
        }
    }

    /** True for the panel that lists only the favourite looks. */
    boolean isFavoriteCategory() {
        return false;
    }

    /** True while a look is shown as a preview of the look list (not applied). */
    boolean isPreviewMode() {
        return false;
    }

    /** The divider goes once no promoted collection is left in the list. */
    boolean shouldCleanupDivider() {
        if (lookAdapter == null) {
            return false;
        }
        for (IAPListingHelper.ListingItem listing : iapListings) {
            if (lookAdapter.findPosition(listing.getPayload().collectionGUID) != -1) {
                return false;
            }
        }
        return true;
    }

    /** The red dot on the looks tab marks new favourites. */
    void setRedDotVisible(boolean visible) {
        PreferenceHelper.setFavoriteBadgeVisible(visible);
    }

    /** Forgets what a collection list loaded, before it loads again. */
    void resetItems() {
        collectionItems.clear();
        premiumLooks.clear();
        favoriteLooks.clear();
    }

    void showMessage(int messageId) {
        if (camera != null && getActivity() != null) {
            camera.showMessage(getActivity().getString(messageId));
        }
    }

    /** The back key first leaves the edit mode. */
    public boolean onBackPressed() {
        if (lookAdapter != null && lookAdapter.isInEditMode()) {
            exitEditMode();
            return true;
        }
        return false;
    }

    @NonNull
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.UNDEFINED;
    }

    @Override
    public View getRootView() {
        return getView() == null ? null : getView().findViewById(R.id.cameraLookRecyclerView);
    }

    /** A fling on the preview does not change the look. */
    @Override
    public boolean isFlingEnabled() {
        return false;
    }

    @Override
    public void onFling(FlingGestureListener.Direction direction) {
    }

    @Override
    public String getLiveTag() {
        return TAG;
    }

    /**
     * A short hint over the look list that goes away by itself. With repeat false it shows once
     * per panel.
     */
    final class HintPopup {
        private final int textId;
        private PopupWindow window;

        HintPopup(int textId) {
            this.textId = textId;
        }

        void show(Activity activity, int durationMillis, boolean repeat) {
            final View anchor = getView();
            if (anchor == null || window != null) {
                return;
            }
            final TextView text = new TextView(activity);
            text.setText(textId);
            window = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.showAtLocation(anchor, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, anchor.getHeight());
            anchor.postDelayed(() -> {
                if (window != null) {
                    window.dismiss();
                    window = null;
                }
            }, durationMillis);
            hintEnabled = repeat;
        }
    }
}
