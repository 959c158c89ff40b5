/*
 * Carries one server timestamp as a Long, zero when built without arguments.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response

import com.pf.common.json.TypeMarker

@TypeMarker
class TimestampResponse(
    val timestamp: Long = 0L,
)
