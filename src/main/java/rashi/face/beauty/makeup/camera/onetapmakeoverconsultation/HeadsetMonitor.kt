/*
 * Turns the TalkBack screen reader on while a wired headset or a USB audio device is connected,
 * and off when it is removed, by writing the system's secure accessibility settings. register
 * checks the current state once, then listens for headset-plug and USB attach/detach broadcasts on
 * the application context. Both the initial check and the receiver route every change through
 * setTalkBackEnabled. USB broadcasts only count when the device exposes an audio-class interface,
 * and a sticky unplug replay is ignored while USB audio is attached.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverconsultation

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.provider.Settings

object HeadsetMonitor {
    /**
     * One receiver instance is shared by every register call and handles all three actions from
     * createIntentFilter.
     */
    private val receiver: HeadsetReceiver = HeadsetReceiver()

    private fun createIntentFilter(): IntentFilter {
        return IntentFilter().apply {
            addAction(Intent.ACTION_HEADSET_PLUG)
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
    }

    /**
     * The sync runs before registration because registering replays the last sticky headset-plug
     * broadcast at once. The receiver then must not undo an enable that the sync made for a USB
     * audio device.
     */
    fun register(context: Context) {
        syncInitialHeadsetState(context)
        // Registering on the application context keeps the receiver tied to the process rather
        // than to the Context passed in.
        context.applicationContext.registerReceiver(receiver, createIntentFilter())
    }

    /**
     * USB audio is checked before the wired headset, and either one enables TalkBack. When neither
     * is present, or AudioManager is null, nothing is written, so TalkBack is never disabled here.
     */
    private fun syncInitialHeadsetState(context: Context) {
        (context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager?)?.let { audioManager ->
            if (hasUsbAudioDevice(context)) {
                setTalkBackEnabled(context, true)
                return
            }

            if (!audioManager.isWiredHeadsetOn) return

            setTalkBackEnabled(context, true)
        }
    }

    /**
     * The services list is replaced with a single component string, and the accessibility flag is
     * set to 1 or 0. Only the putString result is returned; the putInt result is ignored. Any
     * exception, such as a SecurityException when the app may not write secure settings, makes the
     * method return false.
     */
    fun setTalkBackEnabled(context: Context, enable: Boolean): Boolean {
        val contentResolver = context.applicationContext.contentResolver
        try {
            val bSet =
                if (enable) {
                    val bSet = Settings.Secure.putString(
                        contentResolver,
                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                        "com.google.android.marvin.talkback/com.google.android.marvin.talkback.TalkBackService"
                    )
                    Settings.Secure.putInt(contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
                    bSet
                } else {
                    val bSet = Settings.Secure.putString(
                        contentResolver,
                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                        "com.android.talkback/com.google.android.marvin.talkback.TalkBackService"
                    )
                    Settings.Secure.putInt(contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 0)
                    bSet
                }
            return bSet
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * AudioManager.getDevices exists only from API 23, so older devices always report false.
     * GET_DEVICES_ALL includes both input and output devices of USB type.
     */
    private fun hasUsbAudioDevice(context: Context): Boolean {
        val audioManager = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && audioManager != null &&
            audioManager.getDevices(AudioManager.GET_DEVICES_ALL).any { deviceInfo -> deviceInfo.type == AudioDeviceInfo.TYPE_USB_DEVICE }
    }

    /**
     * Returns true as soon as any interface of the UsbDevice in the intent has the audio class. A
     * missing device extra, or a device with zero interfaces, gives false.
     */
    private fun hasUsbAudioInterface(intent: Intent): Boolean {
        intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)?.let { device ->
            (0 until device.interfaceCount).forEach { index ->
                val usbInterface = device.getInterface(index)
                if (usbInterface.interfaceClass == UsbConstants.USB_CLASS_AUDIO) return true
            }
        }

        return false
    }

    private class HeadsetReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent == null) return

            when (intent.action ?: return) {
                // A state of 1 means plugged. A state of 0, or -1 when the extra is missing,
                // counts as unplugged.
                Intent.ACTION_HEADSET_PLUG -> when (intent.getIntExtra("state", -1)) {
                    1 -> setTalkBackEnabled(context, true)
                    else -> if (!isInitialStickyBroadcast || !hasUsbAudioDevice(context)) setTalkBackEnabled(context, false)
                }

                // Attaching a non-audio USB device, for example one with only a mass-storage
                // interface, changes nothing.
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                    if (hasUsbAudioInterface(intent)) {
                        setTalkBackEnabled(context, true)
                    }
                }

                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    if (hasUsbAudioInterface(intent)) {
                        setTalkBackEnabled(context, false)
                    }
                }
            }
        }

    }
}
