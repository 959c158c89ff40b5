/*
 * Adapts a paged list of look guids into the flat rows of a FlexibleAdapter. Page 0 is the default
 * original-looks entry, and pages 1 through iapListings.size() may be collections whose children
 * take rows of their own. Because of this, findPosition, getItemCount and resolvePosition each
 * walk the pages to map between flat positions and pages. updateLooks runs loadLooks, whose chain
 * refreshes shop and IAP data, stores guid lists in the shared BaseLookPanel and returns an
 * ordered list that setLookItems wraps in a new PagingUtils. Deletes go through PanelDataCenter,
 * then remove the page key and tidy the collection divider, and their subscriptions are handed to
 * the panel to dispose.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.paging;

import android.text.TextUtils;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.pf.common.base.Preconditions2;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.SingleSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.BrandCampaignPreferences;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.event.shop.ShopItem;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.event.shop.ShopTheLookManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.CollectionDownloader;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPInplaceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPListingHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.PurchaseCheckTask;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraPageView;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationLookHowToUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;

import w.paging.PagingUtils;

public class LookEffectAdapter<T extends LookEffectItem.BaseItem> extends FlexibleAdapter implements PagingUtils.ItemsListener<LookEffectItem.BaseItem> {

    private static final String TAG = "LookEffectAdapter";
    /**
     * Told the item id after each selectItem call on a valid position.
     */
    ConsultationLookHowToUnit.ItemActivatedListener itemActivatedListener;

    /**
     * Defaults to NONE, whose onTouch returns false for every touch.
     */
    TouchListener touchListener = TouchListener.NONE;

    /**
     * Guids are added by addDisposableFor and removed when AdapterDownloadListener reports a
     * download as complete or removed.
     */
    final Set<String> selectedGuids = new HashSet<>();
    /**
     * Page key that getDefaultLookPosition looks up; setEditMode replaces it with the page key of
     * the selected row.
     */
    private String selectedGuid = "default_original_looks";
    /**
     * Null until setLookItems runs; findPosition and getItemCount treat null as having no rows.
     */
    private PagingUtils<String, LookEffectItem.BaseItem> pagingUtils;
    private boolean editMode;
    /**
     * Volatile because collectLookGuids reads it on YmkDatabase.scheduler, not on the thread that
     * calls the setter.
     */
    private volatile boolean showDivider = true;

    final CameraPageView lookCallbacks;
    private final BaseLookPanel panelData;
    /**
     * Created once at construction; getShopSource hands this same Single to every loadLooks call.
     */
    final Single<Collection<ShopItem>> shopItems = ShopTheLookManager.observeShopItems();

    interface TouchListener {
        static boolean ignoreTouch(final View view, final MotionEvent motionEvent, final int position) {
            return false;
        }

        /**
         * The default listener consumes no touches.
         */
        TouchListener NONE = (view, motionEvent, position) -> ignoreTouch(view, motionEvent, position);

        boolean onTouch(View view, MotionEvent motionEvent, int position);
    }

    LookEffectAdapter(final BaseLookPanel panelData, final CameraPageView lookCallbacks) {
        // Starts with an empty list. Rows come from pagingUtils through getItemCount and getItem,
        // and onItemsChanged pushes loaded items in through updateDataSet.
        super(new ArrayList<>());
        this.panelData = panelData;
        this.lookCallbacks = lookCallbacks;
    }

    BaseLookPanel getPanelData() {
        return panelData;
    }

    void addSelected(final String guid) {
        selectedGuids.add(guid);
    }

    void removeSelected(final String guid) {
        selectedGuids.remove(guid);
    }

    /**
     * Walks the pages in order, counting one row per page plus one row per child of an expanded
     * collection page. Returns the flat row of the first page key or child id equal to guid, or
     * -1. Example: pages [default, C1 expanded with two children, divider] give default 0, C1 1,
     * its children 2 and 3, and the divider 4.
     */
    public int findPosition(final String guid) {
        if (null == pagingUtils || pagingUtils.getSize() <= 0) {
            return -1;
        }
        int position = 0;
        for (int i = 0; i < pagingUtils.getSize(); i++) {
            if (Preconditions2.equal(guid, pagingUtils.getKeys().get(i))) {
                return position;
            }

            // Only pages 1..iapListings.size() can be collections. Children count here only when
            // isExpanded() is true, so keep this in step with h_ and resolvePosition.
            if (!CollectionUtils.isEmpty(panelData.iapListings) && i > 0 && i <= panelData.iapListings.size()) {
                final Optional<LookEffectItem.BaseItem> optional = pagingUtils.getItem(i);
                final LookEffectItem.BaseItem item = optional.isPresent() ? optional.get() : null;
                if (item instanceof LookEffectItem.CollectionItem && ((LookEffectItem.CollectionItem) item).isExpanded()) {
                    for (LookEffectItem.BaseItem child : ((LookEffectItem.CollectionItem) item).getSubItems()) {
                        position += 1;
                        if (Preconditions2.equal(child.getItemId(), guid)) {
                            return position;
                        }
                    }
                }
            }
            position += 1;
        }
        return -1;
    }

    void setTouchListener(final TouchListener touchListener) {
        this.touchListener = touchListener;
    }

    /**
     * Marks the guid and lets the panel dispose the subscription along with everything else it
     * holds.
     */
    void addDisposableFor(final io.reactivex.disposables.Disposable disposable, final String guid) {
        addSelected(guid);
        panelData.addDisposable(disposable);
    }

    @Override
    public int getItemCount() {
        if (null == pagingUtils) {
            return 0;
        }
        int childCount = 0;
        for (int i = 0; i < pagingUtils.getSize(); ++i) {
            if (!CollectionUtils.isEmpty(panelData.iapListings) && i > 0 && i <= panelData.iapListings.size()) {
                final Optional<LookEffectItem.BaseItem> optional = pagingUtils.getItem(i);
                final LookEffectItem.BaseItem item = optional.isPresent() ? optional.get() : null;
                if (item instanceof LookEffectItem.CollectionItem) {
                    childCount += ((LookEffectItem.CollectionItem) item).getChildCount();
                }
            }
            childCount++;
        }
        return childCount;
    }

    /**
     * Number of pages. This is smaller than getItemCount() whenever a collection has children.
     */
    public int getPageCount() {
        if (null == pagingUtils) {
            return 0;
        }
        return pagingUtils.getSize();
    }

    /**
     * Returns FlexibleAdapter's first selected position, or -1 when nothing is selected.
     */
    public int getSelectedPosition() {
        if (getSelectedItemCount() > 0) {
            return (Integer) getSelectedPositions().get(0);
        } else {
            return -1;
        }
    }

    public int getDefaultLookPosition() {
        return findPosition(selectedGuid);
    }

    /**
     * An invalid position clears any selection instead. Otherwise the row's selection is toggled
     * and all rows are rebound. The listener then gets the resolved item's id, or an empty string
     * when no item resolves.
     */
    void selectItem(final int position) {
        if (!isValidPosition(position)) {
            clearSelection();
            return;
        }

        toggleSelection(position);

        notifyDataSetChanged();

        final LookEffectItem.BaseItem selectedItem = getLookItem(position);
        String itemId = "";
        if (null != selectedItem) {
            itemId = selectedItem.getItemId();
        }
        if (null != itemActivatedListener) {
            itemActivatedListener.onItemActivated(itemId);
        }
    }

    // return two int, the first is page index, the second is look index in collection
    private Pair<Integer, Integer> resolvePosition(final int position) {
        // childCount tracks the flat position of the current page. A collection page claims the
        // rows from its own row through its last child, and the offset position - childCount - 1
        // is -1 for the collection row itself and 0 for its first child. Example with the
        // findPosition pages: 1 gives (1, -1), 2 gives (1, 0), 3 gives (1, 1) and 4 gives (2, -1).
        // Position 5 passes the last row and gives (-1, -1).
        int childCount = 0;
        for (int i = 0; i < getPageCount(); ++i) {
            if (!CollectionUtils.isEmpty(panelData.iapListings) && i > 0 && i <= panelData.iapListings.size()) {
                final Optional<LookEffectItem.BaseItem> optional = pagingUtils.getItem(i);
                final LookEffectItem.BaseItem item = optional.isPresent() ? optional.get() : null;
                if (item instanceof LookEffectItem.CollectionItem) {
                    final int tmpCount = ((LookEffectItem.CollectionItem) item).getChildCount();
                    if (childCount + tmpCount >= position) {
                        return new Pair<>(i, position - childCount - 1);
                    }
                    childCount += tmpCount;
                }
            }
            if (childCount == position) {
                return new Pair<>(i, -1);
            }
            childCount++;
        }
        return new Pair<>(-1, -1);
    }

    /**
     * A child offset of 0 or more on a collection page returns that child. Otherwise it returns
     * the loaded page item, or a PlaceholderItem keyed by the page key while the page is not
     * loaded. An unresolved position or any failure falls back to a placeholder for
     * default_original_looks.
     */
    public LookEffectItem.BaseItem getLookItem(final int position) {
        final Pair<Integer, Integer> pair = resolvePosition(position);
        if (pair.first >= 0) {
            final Optional<LookEffectItem.BaseItem> item = pagingUtils.getItem(pair.first);
            if (pair.second >= 0 && item.isPresent() && item.get() instanceof LookEffectItem.CollectionItem) {
                return ((LookEffectItem.CollectionItem) item.get()).getSubItems().get(pair.second);
            } else {
                try {
                    // isValidPosition checks the flat range, which is never smaller than the page
                    // range.
                    return item.isPresent() ? item.get() : new LookEffectItem.PlaceholderItem(isValidPosition(pair.first) ? pagingUtils.getKeys().get(pair.first) : "default_original_looks");
                } catch (final Throwable e) {
                    Log.d(TAG, "", e);
                    return new LookEffectItem.PlaceholderItem("default_original_looks");
                }
            }
        } else {
            return new LookEffectItem.PlaceholderItem("default_original_looks");
        }
    }

    /**
     * Only flags the item object; no row is rebound here.
     */
    public void setItemNew(final int position, final boolean isDownloadFavorite) {
        final LookEffectItem.BaseItem item = Preconditions2.checkNotNull(getLookItem(position));
        item.setDownloadFavorite(isDownloadFavorite);
    }

    /**
     * Returns the resolved item's label.
     */
    String getItemGuid(final int position) {
        return Preconditions2.checkNotNull(getLookItem(position)).getLabel();
    }

    interface DeleteCallback {
        void doFinally();
    }

    /**
     * Collections are deleted through deleteCollection and any other look through deleteLook.
     * deleteCallback runs once the delete finishes either way, or at once when no item resolves.
     */
    void deleteItem(final int position, final DeleteCallback deleteCallback) {
        LookEffectItem.BaseItem item = getLookItem(position);
        if (null == item) {
            deleteCallback.doFinally();
            return;
        }
        if (item.lookType == LookType.MAKEUP_COLLECTION) {
            deleteRemoteItem(item, position, deleteCallback);
        } else {
            removeLocalItem(item, position, deleteCallback);
        }
    }

    private void removeLocalItem(final LookEffectItem item, final int position, final DeleteCallback deleteCallback) {
        // doFinally runs the page cleanup and the callback after success or error, so the caller
        // is released in both cases. The panel also disposes this delete along with its other
        // subscriptions.
        panelData.addDisposable(PanelDataCenter.deleteLook(item.getItemId(), item.isFavorite(), false)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> this.onLocalItemDeleted(item, position, deleteCallback))
                .subscribe(this::onDeleteSucceeded, LookEffectAdapter::onDeleteError));
    }

    /**
     * Clears the favorite flag, then removes the page key and the row at the flat position the
     * caller passed. A shop look kept in place is recorded as recent, and the divider is cleaned
     * only when the panel asks for it.
     */
    private void onLocalItemDeleted(final LookEffectItem item, final int position,
                                    final DeleteCallback deleteCallback) throws Exception {
        item.setFavorite(false);
        if (pagingUtils.removeKey(item.getItemId())) {
            notifyItemRemoved(position);
        }
        if (item.isShop() && ShopTheLookManager.isInplace(item.getItemId())) {
            ShopTheLookManager.addRecentItem(item.getItemId());
        }
        if (panelData.shouldCleanupDivider()) {
            cleanupDivider();
        }

        deleteCallback.doFinally();
    }

    /**
     * When hideRedDot is true the panel's red dot is hidden; false leaves it as it is.
     */
    private void onDeleteSucceeded(final Boolean hideRedDot) throws Exception {
        Log.d(TAG, "deleteItem succeed hide red dot: " + hideRedDot);
        if (hideRedDot) {
            panelData.setRedDotVisible(false);
        }
    }

    /**
     * Errors are only logged; onLocalItemDeleted still runs through doFinally.
     */
    private static void onDeleteError(final Throwable ex) throws Exception {
        Log.e(TAG, "deleteItem error: ", ex);
    }

    private void deleteRemoteItem(final LookEffectItem item, final int position, final DeleteCallback deleteCallback) {
        panelData.addDisposable(PanelDataCenter.deleteCollection(item.getItemId())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> this.onRemoteItemDeleted(item, position, deleteCallback))
                .subscribe(io.reactivex.internal.functions.Functions.EMPTY_ACTION, LogErrorConsumer.INSTANCE));
    }

    /**
     * Unlike a local delete, the divider is always cleaned here, because removing a collection can
     * leave the divider directly after the default page. The collection is also dropped from the
     * preferences.
     */
    private void onRemoteItemDeleted(final LookEffectItem item, final int position, final DeleteCallback deleteCallback) throws Exception {
        if (pagingUtils.removeKey(item.getItemId())) {
            notifyItemRemoved(position);
        }
        cleanupDivider();
        PreferenceHelper.removeCollection(item.getItemId());
        deleteCallback.doFinally();
    }

    /**
     * If the row just before the divider is a collection whose last sub item is a DIVIDER, that
     * sub item is removed. The divider page itself is removed when it is the last page, or when it
     * sits at page 1 with no collection page before it. The row notified is the one found before
     * the key was removed. With no divider, findPosition gives -1 and collectionPosition becomes
     * -2, which skips the first step.
     */
    private void cleanupDivider() {
        final int position = findPosition("collection_divider");
        final int collectionPosition = position - 1;
        if (collectionPosition > 0) {
            LookEffectItem.BaseItem tmpItem = getLookItem(collectionPosition);
            if (null != tmpItem && tmpItem.lookType == LookType.MAKEUP_COLLECTION) {
                final LookEffectItem.CollectionItem collectionItem = (LookEffectItem.CollectionItem) tmpItem;
                LookEffectItem.BaseItem lastChild = collectionItem.getSubItems().get(collectionItem.getSubItems().size() - 1);
                if (lastChild.lookType == LookType.DIVIDER) {
                    collectionItem.getSubItems().remove(lastChild);
                }
            }
        }
        if (Preconditions2.equal(pagingUtils.getKeys().get(pagingUtils.getSize() - 1), "collection_divider") ||
                (pagingUtils.getKeys().size() > 1 && Preconditions2.equal(pagingUtils.getKeys().get(1), "collection_divider"))) {
            pagingUtils.removeKey("collection_divider");
            notifyItemRemoved(position);
        }
    }

    /**
     * Returns at once here because isSelectable is false; a subclass whose isSelectable returns
     * true lets it clear the item's favorite flag.
     */
    void markItemSeen(final int position) {
        if (!isSelectable()) {
            return;
        }
        final LookEffectItem.BaseItem item = getLookItem(position);
        if (null == item) {
            return;
        }
        item.setFavorite(false);
    }

    /**
     * Rebuilds the guid list in the same order as collectLookGuids and compares its size with getItemCount()
     * - 1, which leaves out the default original-looks page. A size change reports true at once.
     * Otherwise the selected look's version is checked on the database scheduler.
     */
    Single<Boolean> refreshLookItems() {
        // Quick launch leaves out collections, the divider and shop guids. Premium users, or a
        // hidden divider, leave out collections and the divider.
        List<String> guids = new ArrayList<>();
        if (!QuickLaunchPreferenceHelper.QuickLaunchState.isEnabled()) {
            if (showDivider && (!IAPInfo.getInstance().isPremium())) {
                List<String> collectionGuids = getOwnedCollectionGuids();
                guids.addAll(collectionGuids);
                if (!CollectionUtils.isEmpty(collectionGuids)) {
                    guids.add("collection_divider");
                }
            }
            guids.addAll(getShopItemGuids());
        }
        guids.addAll(filterOutShopItems(PanelDataCenter.getLookGuids(getLookTypes(), ImmutableList.of(
                PanelDataCenter.SupportMode.ALL.name(),
                PanelDataCenter.SupportMode.LIVE.name()), YMKPrimitiveData.SourceType.DOWNLOAD)));
        guids.addAll(PanelDataCenter.getLookIds(ImmutableList.of(YMKPrimitiveData.SourceType.DEFAULT), ImmutableList.of(
                PanelDataCenter.SupportMode.ALL,
                PanelDataCenter.SupportMode.LIVE)));
        // Example: 8 guids against 10 rows (9 without the default page) report true without
        // touching the database.
        if (guids.size() != getItemCount() - 1) {
            return Single.just(true);
        }
        return Single.fromCallable(this::isSelectedChanged).subscribeOn(YmkDatabase.scheduler);
    }

    /**
     * Adds each listed collection guid, followed by the ids of those children whose ready state
     * equals their isDataLoaded flag. A child whose readiness has changed therefore drops out and
     * changes the count that refreshLookItems compares. A collection whose page is not loaded yet
     * resolves to a PlaceholderItem and adds no children.
     */
    protected List<String> getOwnedCollectionGuids() {
        List<String> guids = new ArrayList<>();
        for (IAPListingHelper.ListingItem listingItem : panelData.iapListings) {
            guids.add(listingItem.getPayload().collectionGUID);
            final int position = findPosition(listingItem.getPayload().collectionGUID);
            if (getLookItem(position) instanceof LookEffectItem.PlaceholderItem) {
                continue;
            }
            final LookEffectItem.CollectionItem collectionItem = (LookEffectItem.CollectionItem) getLookItem(position);
            if (null != collectionItem) {
                for (LookEffectItem.BaseItem item : collectionItem.getSubItems()) {
                    // blockingGet waits on the calling thread for each child's ready state.
                    final boolean isReady = CollectionDownloader.isPanelReady(item.getItemId()).blockingGet();
                    if (isReady == item.isDataLoaded()) {
                        guids.add(item.getItemId());
                    }
                }
            }
        }
        return guids;
    }

    /**
     * Compares the DEFAULT and DOWNLOAD guids in the database with those stored by the last load.
     */
    Single<Boolean> checkListChanged() {
        return PanelDataCenter.loadLookGuids(getDefaultSourceTypes())
                .flatMap(this::compareLookList);
    }

    private SingleSource compareLookList(List<String> latestGuids) throws Exception {
        // True when the sizes differ or a stored guid is missing. Stored [a, b] against latest [a,
        // c] gives true, while [b, a] against [a, b] gives false because order is ignored.
        return Single.just(latestGuids.size() != panelData.lookGuids.size() || !latestGuids.containsAll(panelData.lookGuids));
    }

    /**
     * Source type names read by both checkListChanged and refreshLookList, so the two work on the
     * same set of guids.
     */
    List<String> getDefaultSourceTypes() {
        return Lists.newArrayList(
                YMKPrimitiveData.SourceType.DEFAULT.name(),
                YMKPrimitiveData.SourceType.DOWNLOAD.name()
        );
    }

    /**
     * Compares the version held by the selected row's data with the version stored in the database
     * for the same id. It runs on YmkDatabase.scheduler when called from refreshLookItems.
     */
    private boolean isSelectedChanged() {
        LookEffectItem.BaseItem item = getLookItem(getSelectedPosition());
        if (null == item) {
            return false;
        }
        return !item.getData().getVersion().equals(PanelDataCenter.getLookItem(item.getItemId()).getVersion());
    }

    /**
     * Cancels page loads still pending on the current PagingUtils. It then chains the shop
     * refresh, the DEFAULT and DOWNLOAD guid list, and the IAP and downloaded looks; because the
     * chain starts with defer, that part waits until subscription.
     */
    Single<List<String>> loadLooks() {
        if (null != pagingUtils) {
            pagingUtils.cancelAll();
        }
        return Single.defer(this::getShopSource)
                .flatMap(this::refreshShopItems)
                .flatMap(this::refreshLookList)
                .flatMap(this::loadIapLooks);
    }

    private SingleSource<Collection<ShopItem>> getShopSource() throws Exception {
        return shopItems;
    }

    /**
     * The shopItems argument is not read; guids come from ShopTheLookManager and are kept only
     * while the shop is enabled. A failed IAP refresh is turned into completion so the chain goes
     * on, and the result emitted is true.
     */
    private SingleSource<Boolean> refreshShopItems(Collection<ShopItem> shopItems) throws Exception {
        panelData.shopItemGuids.clear();
        if (ShopTheLookManager.isShopEnabled()) {
            panelData.shopItemGuids.addAll(getShopItemGuids());
        }
        return IAPInplaceHelper.refreshAll().onErrorComplete().andThen(Single.just(true));
    }

    private SingleSource<Boolean> refreshLookList(Boolean showShop) throws Exception {
        return PanelDataCenter.loadLookGuids(getDefaultSourceTypes())
                .map((list) -> this.storeLookLists(showShop, list));
    }

    /**
     * Replaces the panel's stored look guids, which checkListChanged later compares against, and
     * passes the flag on unchanged.
     */
    private Boolean storeLookLists(Boolean showShop, final List<String> lookGuids) throws Exception {
        panelData.lookGuids.clear();
        panelData.lookGuids.addAll(lookGuids);
        return showShop;
    }

    /**
     * Premium users get no promoted listings, so no collection pages are built for them. The flag
     * passed in is not read here.
     */
    private SingleSource<List<String>> loadIapLooks(Boolean showShop) throws Exception {
        panelData.iapListings.clear();
        if (!IAPInfo.getInstance().isPremium()) {
            panelData.iapListings.addAll(IAPInplaceHelper.getPromotedListings(ShopItem.PromotionPlace.PROMOTE_NATURAL));
        }
        // Queries downloaded looks of every type but USERMADE that support ALL or LIVE, on the
        // database scheduler.
        return PanelDataCenter.queryLookGuids(getLookTypes(), ImmutableList.of(
                PanelDataCenter.SupportMode.ALL.name(),
                PanelDataCenter.SupportMode.LIVE.name()), YMKPrimitiveData.SourceType.DOWNLOAD)
                .subscribeOn(YmkDatabase.scheduler)
                .map((looks) -> this.collectLookGuids(looks));
    }

    /**
     * Fills the panel's downloaded and default guid lists, then orders collection guids, the
     * divider, shop guids, downloaded looks and default looks. Example: listings [C1], shop [S],
     * downloads [D1, S] with the shop enabled, and default [X] give [C1, collection_divider, S,
     * D1, X]. setLookItems then puts the default page first, so C1 lands on page 1, the first page
     * findPosition treats as a possible collection.
     */
    private List<String> collectLookGuids(List<String> downloads) throws Exception {
        // Default looks are included only when shouldShowShop holds; otherwise this part is empty.
        List<String> defaultLooks = shouldShowShop() ? PanelDataCenter.getLookIds(
                ImmutableList.of(YMKPrimitiveData.SourceType.DEFAULT), ImmutableList.of(
                        PanelDataCenter.SupportMode.ALL,
                        PanelDataCenter.SupportMode.LIVE)) : Collections.emptyList();

        panelData.downloadedLookGuids.clear();
        panelData.downloadedLookGuids.addAll(filterOutShopItems(downloads));
        panelData.defaultLookGuids.clear();
        panelData.defaultLookGuids.addAll(defaultLooks);

        // build the ordered look list
        final List<String> looks = new LinkedList<>();
        if (showDivider) {
            for (IAPListingHelper.ListingItem listingItem : panelData.iapListings) {
                looks.add(listingItem.getPayload().collectionGUID);
            }
            if (!CollectionUtils.isEmpty(panelData.iapListings)) {
                looks.add("collection_divider");
            }
        }
        //Shop items come before the downloaded and default looks
        looks.addAll(panelData.shopItemGuids);
        looks.addAll(panelData.downloadedLookGuids);
        looks.addAll(panelData.defaultLookGuids);
        return looks;
    }

    /**
     * Returns the names of every PanelDataCenter look type except USERMADE.
     */
    private static List<String> getLookTypes() {
        final PanelDataCenter.LookType[] lookTypes = PanelDataCenter.LookType.values();
        final ImmutableList.Builder<String> builder = new ImmutableList.Builder<>();
        for (final PanelDataCenter.LookType lookType : lookTypes) {
            if (lookType == PanelDataCenter.LookType.USERMADE) {
                continue;
            }
            builder.add(lookType.name());
        }
        return builder.build();
    }

    /**
     * Waits for the purchase check, loads on the database scheduler and applies the list on the
     * main thread. setLookItems logs its own failures and returns false, but that result is
     * dropped, so the Completable still completes.
     */
    io.reactivex.Completable updateLooks() {
        return PurchaseCheckTask.INSTANCE.getCheckCompletable().andThen(loadLooks().subscribeOn(YmkDatabase.scheduler).observeOn(AndroidSchedulers.mainThread())
                .map(this::setLookItems).ignoreElement());
    }

    /**
     * The selected item id is read first because selection positions refer to the old pages. Once
     * the new PagingUtils is in place the id is looked up again; if it is gone, findPosition gives
     * -1 and selectItem clears the selection.
     */
    private boolean setLookItems(final List<String> items) {
        try {
            final String itemId;
            LookEffectItem.BaseItem item = (getSelectedPosition() != -1 ? getLookItem(getSelectedPosition()) : null);
            if (item != null) {
                itemId = item.getItemId();
            } else {
                itemId = "";
            }

            final List<String> looks = new LinkedList<>();
            looks.add("default_original_looks");
            looks.addAll(items);
            // panelData is passed to the constructor and set as the page listener, while this
            // adapter receives loaded items through onItemsChanged.
            pagingUtils = new PagingUtils<>(looks, panelData);
            pagingUtils.setPageListener(panelData);
            pagingUtils.setItemsListener(this);
            if (!TextUtils.isEmpty(itemId)) {
                selectItem(findPosition(itemId));
            }

            return true;
        } catch (final Throwable e) {
            Log.d(TAG, "setLookItems failed! ", e);
        }
        return false;
    }

    /**
     * True when quick launch is off or the consultation brand setting is on, and brand campaign
     * mode is off.
     */
    private static boolean shouldShowShop() {
        return (!QuickLaunchPreferenceHelper.QuickLaunchState.isEnabled() || ConsultationModeUnit.getBrandSetting().isEnabled()) && !BrandCampaignPreferences.getInstance().isBrandCampaignMode();
    }

    boolean isInEditMode() {
        return editMode;
    }

    /**
     * Entering edit mode stores the page key of the selected row's page in selectedGuid, so for a
     * child row the collection's key is kept. In either mode the adapter mode is switched and all
     * rows are rebound.
     */
    void setEditMode(final boolean editMode) {
        this.editMode = editMode;
        if (editMode && !CollectionUtils.isEmpty(pagingUtils.getKeys())) {
            final int h = getSelectedPosition();
            final int page = h > -1 ? resolvePosition(h).first : -1;
            if (page > -1 && page < pagingUtils.getSize()) {
                selectedGuid = pagingUtils.getKeys().get(page);
            }
        }
        setMode(editMode ? 0 : 1);
        notifyDataSetChanged();
    }

    io.reactivex.Observable<List<YMKPrimitiveData.PrimitiveResult>> getPagingData() {
        // Loads data for every page key, including default_original_looks and collection_divider.
        return PanelDataCenter.loadPrimitiveData(pagingUtils.getKeys());
    }

    public static boolean isCustomSource(final YMKPrimitiveData.PrimitiveResult r) {
        return r.getSourceType() == YMKPrimitiveData.SourceType.CUSTOM;
    }

    private static Collection<String> getShopItemGuids() {
        final Collection<String> ret = new ArrayList<>();
        for (final ShopItem item : ShopTheLookManager.getShopItems()) {
            ret.add(item.getGuid());
        }
        return ret;
    }

    /**
     * With the shop disabled the input is returned as it is. Otherwise a copy is made and, for
     * each shop item with a non-empty guid, the first look guid equal to it ignoring case is
     * removed. Example: looks [A, a, B] and shop guid "a" give [a, B].
     */
    private static Collection<String> filterOutShopItems(final Collection<String> lookGuids) {
        if (!ShopTheLookManager.isShopEnabled()) {
            return lookGuids;
        }

        final Collection<ShopItem> shopItems = ShopTheLookManager.getShopItems();
        final Collection<String> ret = new ArrayList<>();

        ret.addAll(lookGuids);

        for (final ShopItem shopItem : shopItems) {
            for (final String lookGuid : lookGuids) {
                if (!TextUtils.isEmpty(shopItem.getGuid()) && shopItem.getGuid().equalsIgnoreCase(lookGuid)) {
                    ret.remove(lookGuid);
                    break;
                }
            }
        }
        return ret;
    }

    void setItemActivatedListener(final ConsultationLookHowToUnit.ItemActivatedListener listener) {
        itemActivatedListener = listener;
    }

    /**
     * Valid flat positions run from 0 to getItemCount() - 1.
     */
    boolean isValidPosition(int position) {
        return position > -1 && position < getItemCount();
    }

    void setShowDivider(final boolean showDivider) {
        this.showDivider = showDivider;
    }

    boolean isShowDivider() {
        return showDivider;
    }

    boolean isSelectable() {
        return false;
    }

    @Override
    public eu.davidea.flexibleadapter.items.IFlexible getItem(int position) {
        return getLookItem(position);
    }

    @Override
    public void onItemsChanged(List<LookEffectItem.BaseItem> items) {
        updateDataSet(items);
    }

}
