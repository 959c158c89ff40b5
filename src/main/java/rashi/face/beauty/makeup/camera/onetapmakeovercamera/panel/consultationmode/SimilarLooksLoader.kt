/*
 * Turns the cached recommendation response into the item list the look adapter shows. The list is
 * built in call(), so the Single created with fromCallable does this work on the thread it is
 * subscribed on. If the cache still holds its default response, the list is empty. Otherwise there
 * is one item per recommendation, in response order.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.RecommendationResponse
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.AiBaImageCache
import java.util.concurrent.Callable

internal class SimilarLooksLoader : Callable<List<AiBaTryLookAdapter.LookItem>> {
    override fun call(): List<AiBaTryLookAdapter.LookItem> {
        return buildSimilarLooks()
    }

    fun buildSimilarLooks(): List<AiBaTryLookAdapter.LookItem> {
        val dataList = ArrayList<AiBaTryLookAdapter.LookItem>()
        // The default response counts as no recommendations, so an empty list is returned.
        if (AiBaImageCache.getCurrentResponse() != AiBaImageCache.getDefaultResponse()) {
            val response: RecommendationResponse = AiBaImageCache.getCurrentResponse()
            val basePath = response.basePath
            for (aRecommendation in response.recommendations) {
                // The numeric id becomes the look id used for selection and download.
                val look = aRecommendation.id.toString()
                // Turns the similarity fraction into a whole percent and truncates it, so 0.876
                // becomes 87.6 and then 87.
                val similarity = (aRecommendation.similarity.toFloat() * 100).toInt()
                // Plain string concatenation with basePath, with no separator added between the
                // two parts.
                val thumbnailUrl = basePath + aRecommendation.smallThumbnail
                val zipUrl = basePath + aRecommendation.zipUrl
                dataList.add(
                    AiBaTryLookAdapter.LookItem(
                        look,
                        thumbnailUrl, similarity, zipUrl
                    )
                )
            }
        }
        return dataList
    }
}
