/*
 * Runnable that applies camera defaults through the setup runnable held by the given consumer.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera

internal class PostSetupRunnable(
    private val consumer: SetupResultConsumer) : Runnable {
    override fun run() {
        consumer.setupRunnable.applyCameraDefaults()
    }
}
