/*
 * Turns a list of pattern ids into pattern adapter items by looking up each pattern's data, and
 * serves as the flatMap step that follows getPatterns in the panel.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode

import io.reactivex.Single
import io.reactivex.functions.Function
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter

internal object PatternLoader : Function<List<String>, Single<ArrayList<AIPatternAdapter.PatternItem>>> {

    override fun apply(patternIds: List<String>): Single<ArrayList<AIPatternAdapter.PatternItem>> {
        return toPatternItems(patternIds)
    }

    /**
     * Runs synchronously on the calling thread, which is YmkDatabase.scheduler in the panel's
     * chain. Id order is kept, and an empty list gives an empty result.
     */
    private fun toPatternItems(patternIds: List<String>): Single<ArrayList<AIPatternAdapter.PatternItem>> {
        val patternItems = ArrayList<AIPatternAdapter.PatternItem>()
        for (guid in patternIds) {
            val ePatternData = PanelDataCenter.getPattern(guid)
            patternItems.add(AIPatternAdapter.PatternItem(ePatternData))
        }
        return Single.just(patternItems)
    }
}
