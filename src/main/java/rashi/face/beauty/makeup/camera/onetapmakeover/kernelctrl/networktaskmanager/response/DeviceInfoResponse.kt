/*
 * Models the device-info reply as a list of bound devices, each with a numeric id, a name and a
 * device id, all empty or zero when built without arguments.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response

import com.pf.common.json.TypeMarker

@TypeMarker
data class DeviceInfoResponse(
    val deviceInfo: DeviceInfo = DeviceInfo()
) : GsonBaseResponse() {

    @TypeMarker
    data class DeviceInfo(
        val bindDevices: List<BindDevice> = emptyList()
    )

    @TypeMarker
    data class BindDevice(
        val id: Int = 0,
        val deviceName: String = "",
        val deviceId: String = ""
    )
}
