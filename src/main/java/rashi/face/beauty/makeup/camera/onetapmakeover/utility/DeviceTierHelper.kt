@file:JvmName("DeviceTierHelper")

package rashi.face.beauty.makeup.camera.onetapmakeover.utility

import android.os.Build
import com.facebook.device.yearclass.YearClass
import com.pf.common.PfCommon
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper

/**
 * Check if the current device model exists in the recommended device list.
 */
val isDeviceSupported: Boolean
    get() = matchesSupportedModel()

/**
 * Returns the device tier flag stored in preferences.
 */
fun isEnabledByPreference(): Boolean {
    return PreferenceHelper.isDeviceTierEnabled()
}

/**
 * Evaluates the device tier once in the background and stores the result in preferences.
 */
fun applyDeviceTuning(threshold: Float): Completable {
    // Once the checked flag is stored, the tier is never evaluated again and the earlier stored
    // result stands.
    if (PreferenceHelper.isDeviceTierChecked()) {
        return Completable.complete()
    }

    // Nothing runs until subscribed; the work is then scheduled on the io scheduler.
    return Completable.fromRunnable(Runnable {
        // Enabled for a listed model, or for year class 2015 or later with threshold at least 30.
        // Year class 2016 with threshold 25 gives false unless the model is listed.
        PreferenceHelper.setDeviceTierEnabled(
                isDeviceSupported ||
                        (YearClass.get(PfCommon.getContext()) >= 2015 && threshold >= 30))
        // Set after the result is written, so a failure above leaves the check to run again.
        PreferenceHelper.setDeviceTierChecked()
    }).subscribeOn(Schedulers.io())
}

private val SUPPORTED_MODELS = mapOf(
        "Google" to listOf("Pixel 2", "Pixel 2 XL", "Pixel 3 XL"),
        "samsung" to listOf("SM-N960F", "SM-N950F", "SM-G965F", "SM-G975F", "SM-G975U1"),
        "HUAWEI" to listOf("CLT-L29"),
        "Xiaomi" to listOf("MI 8", "POCOPHONE F1"),
        "OnePlus" to listOf("ONEPLUS A6000")
)

private fun matchesSupportedModel(): Boolean {
    val manufacturer = Build.MANUFACTURER
    val model = Build.MODEL
    // Both lookups are exact and case-sensitive, so the keys must match Build.MANUFACTURER as
    // reported, such as "samsung" in lower case.
    return SUPPORTED_MODELS.containsKey(manufacturer) && SUPPORTED_MODELS.getValue(manufacturer).contains(model)
}
