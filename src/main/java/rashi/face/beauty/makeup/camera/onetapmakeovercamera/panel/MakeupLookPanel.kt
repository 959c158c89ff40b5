package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup.MakeupItemMetadata
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.event.shop.ShopTheLookManager
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraPageView

/**
 * Shows the favorite looks as look items and loads them without waiting for the user.
 */
class MakeupLookPanel(
        panel: BasePanelFragment,
        cameraCtrl: CameraPageView) : LookAdapter<LookEffectItem.BaseLookItem>(panel, cameraCtrl) {

    override fun isAutoLoad(): Boolean = true

    override fun loadLookItems(): io.reactivex.Single<List<LookEffectItem.BaseLookItem>> {
        return PanelDataCenter.getMakeupCamFavoriteLookGuids().map(LookGuidMapper::toLookItems)
    }

    private object LookGuidMapper {
        fun toLookItems(lookGUIDs: List<String>): ArrayList<LookEffectItem.BaseLookItem> {
            (lookGUIDs as MutableList<String>).reverse()
            val lookItems = ArrayList<LookEffectItem.BaseLookItem>()

            // Determine the metadata lookup state once, outside the per-item loop.
            val hasMetadataLookup = ShopTheLookManager.isShopEnabled()

            // Output keeps the input order. A repeated GUID yields a repeated item, and an empty
            // list yields no items.
            for (lookGuid in lookGUIDs) {
                // If metadata lookup state is ON and look has metadata, use the in-place MakeupLookItem.
                if (ShopTheLookManager.hasMetadata(lookGuid) and hasMetadataLookup) {
                    val metadata = ShopTheLookManager.getMetadataOrDefault(lookGuid, MakeupItemMetadata.DEFAULT)

                    // A look whose metadata comes back as DEFAULT is dropped, not sent down the
                    // GUID path.
                    if (metadata == MakeupItemMetadata.DEFAULT) {
                        continue
                    }

                    lookItems.add(LookEffectItem.MakeupLookItem(metadata))
                } else {// if we are not loading metadata, or if it does not exist, use the GUID path.
                    lookItems.add(LookEffectItem.PathLookItem(lookGuid))
                }
            }

            return lookItems
        }
    }
}
