/*
 * Builds the look panel page for makeup collections and picks its source by premium status.
 * Without premium, loadLooks and getOwnedCollectionGuids use only the promotion's collection
 * items. With premium, loadLooks merges panel listings, the in-place promotion order, supported
 * premium panels and favorites into one GUID list, filling panelData as it goes. refreshLookItems
 * compares the GUIDs this class expects against the loaded items already in the adapter to decide
 * whether the list is stale.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.paging

import com.google.common.collect.Lists
import com.pf.common.utility.CollectionUtils
import com.pf.ymk.model.YMKPrimitiveData
import io.reactivex.Single
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.CollectionDownloader
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPInfo
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPListingHelper
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPPromotionHelper
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraPageView
import java.util.Arrays

/**
 * Look panel page for makeup collections; without premium only the promoted collections are listed.
 */
class CollectionLookPanel(panel: BaseLookPanel, cameraCtrl: CameraPageView) : LookEffectAdapter<LookEffectItem.BaseItem>(panel, cameraCtrl) {

    /**
     * Returns true when the expected count differs from the loaded count; e.g. 3 owned GUIDs plus
     * 2 supported panels give 5, so 4 loaded items yield true. Both lookups block the calling
     * thread before the Single is built.
     */
    override fun refreshLookItems(): Single<Boolean> {
        val supportModes = ArrayList<String>()
        supportModes.addAll(getOwnedCollectionGuids())
        supportModes.addAll(IAPListingHelper.getSupportedPanels(Arrays.asList<PanelDataCenter.SupportMode>(*arrayOf(PanelDataCenter.SupportMode.ALL, PanelDataCenter.SupportMode.LIVE))).blockingGet())
        return Single.just(supportModes.size != cleanupDivider())
    }

    /**
     * Counts adapter items that are collections or downloaded looks and whose data is loaded; null
     * items, other types and items not yet loaded are skipped.
     */
    private fun cleanupDivider(): Int {
        var validSize = 0
        for (i in 0 until getItemCount()) {
            val lookItem = getLookItem(i)
            if ((lookItem?.lookType == LookType.MAKEUP_COLLECTION || lookItem?.lookType == LookType.DOWNLOADED) && lookItem.isDataLoaded) {
                validSize++
            }
        }
        return validSize
    }

    override fun isSelectable(): Boolean {
        return true
    }

    override fun loadLooks(): Single<List<String>> {
        val info = IAPInfo.getInstance()
        // Without premium the panel shows only promoted collections, with no divider and no
        // premium looks.
        if (!info.isPremium) {
            return Single.just(IAPPromotionHelper.getCollectionItems())
                    .flatMap<List<String>> { collectionData ->
                        val sourceIds = ArrayList<String>()
                        // Clearing before adding keeps collectionItems from holding entries of an
                        // earlier load.
                        panelData.resetItems()
                        panelData.collectionItems.addAll(collectionData)
                        for (item in collectionData) {
                            sourceIds.add(item.payload.collectionGUID)
                        }
                        Single.just<List<String>>(sourceIds)
                    }
        }
        // The zip emits only if all four sources succeed; an error in any one fails the whole
        // load.
        return Single.zip(
                IAPListingHelper.getPanelListings(),
                Single.just<List<String>>(PreferenceHelper.getInplacePromoteCollections()),
                IAPListingHelper.getSupportedPanels(
                        Arrays.asList<PanelDataCenter.SupportMode>(PanelDataCenter.SupportMode.ALL, PanelDataCenter.SupportMode.LIVE)),
                PanelDataCenter.getFavoriteLooks(defaultSourceTypes))
        { collectionData, inplacePromoteCollection, premiumLooks, favoriteLooks ->
            panelData.resetItems()
            val collectionDisplayItems = ArrayList<String>()
            // Order collections by their position in the in-place promotion list
            (collectionData as MutableList<IAPListingHelper.ListingItem>).sortWith(Comparator { collectionData1, collectionData2 ->
                val index1 = inplacePromoteCollection.indexOf(collectionData1.payload.collectionGUID)
                val index2 = inplacePromoteCollection.indexOf(collectionData2.payload.collectionGUID)
                if (index1 < index2) {
                    -1
                } else if (index1 > index2) {
                    1
                } else 0
            })
            for (item in collectionData) {
                panelData.collectionItems.add(item)
                collectionDisplayItems.add(item.payload.collectionGUID)
            }
            // The divider marker is added only when entries appear on both sides of it.
            if (!CollectionUtils.isEmpty(premiumLooks)  && !CollectionUtils.isEmpty(collectionData)) {
                collectionDisplayItems.add("collection_divider")
            }
            panelData.premiumLooks.addAll(premiumLooks)
            panelData.favoriteLooks.addAll(favoriteLooks)
            // Premium looks follow the divider, so the result reads collections, divider, premium
            // looks.
            collectionDisplayItems.addAll(premiumLooks)
            collectionDisplayItems
        }
    }

    override fun getDefaultSourceTypes(): List<String> {
        // These two source types also choose which favorites loadLooks fetches through
        // defaultSourceTypes.
        return Lists.newArrayList(YMKPrimitiveData.SourceType.MAKEUP_COLLECTION.name, YMKPrimitiveData.SourceType.MAKEUP_PREMIUM.name)
    }

    override fun getOwnedCollectionGuids(): List<String> {
        val list = ArrayList<String>()
        val info = IAPInfo.getInstance()
        if (info.isPremium) {
            val collections = IAPListingHelper.getPanelListings().blockingGet()
            val activePromotion = PreferenceHelper.getInplacePromoteCollections()
            // Each listing's readiness is fetched with a blocking call, so this waits once per
            // collection.
            for (item in collections) {
                val isDownloaded = CollectionDownloader.observeCollectionReady(
                        item.payload.collectionGUID).blockingGet()
                // Collections in the in-place promotion count only once downloaded
                if (!activePromotion.contains(item.payload.collectionGUID)) {
                    list.add(item.payload.collectionGUID)
                } else if (isDownloaded) {
                    list.add(item.payload.collectionGUID)
                }
            }
        } else {
            // Without premium, every promoted collection counts as owned whatever its download
            // state.
            val collections = IAPPromotionHelper.getCollectionItems()
            for (item in collections) {
                list.add(item.payload.collectionGUID)
            }
        }
        return list
    }
}
