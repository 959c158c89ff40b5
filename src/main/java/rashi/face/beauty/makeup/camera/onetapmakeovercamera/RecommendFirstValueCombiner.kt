/*
 * Zip combiner that returns the first source's value and ignores the second.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera

import io.reactivex.functions.BiFunction

class RecommendFirstValueCombiner : BiFunction<Any, Any, Any> {
    override fun apply(o1: Any, o2: Any): Any {
        return o1
    }
}
