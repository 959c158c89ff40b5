/*
 * Holds a recommendation reply parsed by Gson: a base path plus entries, each with a post id,
 * thumbnails, a similarity value and a zip URL. Absent keys keep the defaults, so id falls back to
 * -1, and similarity stays a String rather than a number.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response

import com.google.gson.annotations.SerializedName
import com.pf.common.json.TypeMarker

@TypeMarker
class RecommendationResponse(
    @SerializedName("base_path") val basePath: String = "",
    val recommendations: List<Recommendation> = emptyList()
) : GsonBaseResponse() {

    @TypeMarker
    data class Recommendation(
        val id: Int = -1,
        @SerializedName("postid") val postId: String = "",
        @SerializedName("large_thumbnail") val largeThumbnail: String = "",
        val similarity: String = "",
        @SerializedName("small_thumbnail") val smallThumbnail: String = "",
        @SerializedName("zip_url") val zipUrl: String = ""
    )
}
