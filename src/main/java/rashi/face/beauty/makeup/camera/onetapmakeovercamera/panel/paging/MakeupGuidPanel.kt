/*
 * Supplies the makeup look GUIDs for this panel page by taking the list from PanelDataCenter and
 * passing it through GuidListProcessor, which reverses its order before the adapter receives it.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.paging

import io.reactivex.Single
import io.reactivex.functions.Function
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraPageView

/**
 * Look panel page that lists the makeup look GUIDs provided by PanelDataCenter.
 */
class MakeupGuidPanel(panel: BaseLookPanel, cameraCtrl: CameraPageView) : LookEffectAdapter<LookEffectItem.BaseItem>(panel, cameraCtrl) {

    override fun isSelectable(): Boolean {
        return true
    }

    override fun loadLooks(): Single<List<String>> {
        return PanelDataCenter.getMakeupLookGuids().map(GuidListProcessor)
    }

    private object GuidListProcessor : Function<List<String>, List<String>> {

        override fun apply(value: List<String>): List<String> {
            return processGuids(value)
        }

        /**
         * Reverses the given list in place and returns that same instance, so [a, b, c] becomes
         * [c, b, a]; the list passed in is changed too.
         */
        private fun processGuids(lookGUIDs: List<String>): List<String> {
            (lookGUIDs as MutableList<String>).reverse()
            return lookGUIDs
        }
    }
}
