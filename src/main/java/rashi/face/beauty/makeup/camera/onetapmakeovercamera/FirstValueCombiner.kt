/*
 * Zip combiner that keeps the first source's value and drops the second.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera

import io.reactivex.functions.BiFunction

class FirstValueCombiner : BiFunction<Any, Any, Any> {
    override fun apply(o1: Any, o2: Any): Any {
        return o1
    }
}
