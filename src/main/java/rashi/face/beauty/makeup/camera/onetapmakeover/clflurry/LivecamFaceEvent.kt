/*
 * Builds and sends a live-camera face-detection event: the builder holds a detection time and a
 * matched-shade flag, and send() writes them into params as strings before creating the event. The
 * event's init then merges these params into the map from buildVersionMap and passes the result to
 * addCommonParams.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry

class LivecamFaceEvent private constructor(builder: LivecamFaceBuilder) : BaseEvent("YMK_ShadeFinder_Livecam", "2") {

    class LivecamFaceBuilder {
    val params: MutableMap<String,String> = HashMap()

        private var detectedTime = 0

        private var matchedShade = false

        fun setDetectedTime(detectedTime: Int): LivecamFaceBuilder {
            this.detectedTime = detectedTime
            return this
        }

        fun setMatchedShade(matchedShade: Boolean): LivecamFaceBuilder {
            this.matchedShade = matchedShade
            return this
        }

        fun send() {
            params["operation"] = "face_detected"
            params["detected_time"] = detectedTime.toString()
            params["matched_shade"] = BaseEvent.yesNo(matchedShade)
            LivecamFaceEvent(this).send()
        }
    }

    companion object;

    init {
        // Builder params are put after the version map, so the builder's value wins on any shared
        // key.
        val params = buildVersionMap()
        params.putAll(builder.params)
        addCommonParams(params)
    }
}
