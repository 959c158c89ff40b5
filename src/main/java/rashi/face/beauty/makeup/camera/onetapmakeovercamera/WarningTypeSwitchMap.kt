package rashi.face.beauty.makeup.camera.onetapmakeovercamera

/**
 * The media buttons' state of the media camera (MediaCameraCtrl): shown and enabled until the
 * camera stops, which resets both.
 */
object WarningTypeSwitchMap {
    var visible = true
        private set
    var enabled = true
        private set

    fun setState(visible: Boolean, enable: Boolean) {
        this.visible = visible
        this.enabled = enable
    }

    fun reset() {
        setState(true, true)
    }
}
