/*
 * Sends an event whose name is the "event_name" entry of a caller-supplied map; the other entries
 * become its parameters.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry

class MapEvent private constructor(builder: MapEventBuilder) : BaseEvent(builder.params["event_name"]) {
    class MapEventBuilder(private val eventMap: MutableMap<String, String>) {
        val params: MutableMap<String,String>
            get() = eventMap

        fun send() {
            MapEvent(this).send()
        }
    }

    companion object;

    init {
        // params returns eventMap itself, so this removes the key from the caller's own map.
        builder.params.remove("event_name")
        addParams(builder.params)
    }
}
