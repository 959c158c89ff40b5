/*
 * Delivers one progress value to the consumer's listener and is posted to the UI thread by
 * ProgressConsumer.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode

class ProgressRunnable(
    private val progress: Double, private val consumer: ProgressConsumer
) : Runnable {
    override fun run() {
        consumer.listener.onProgress(progress)
    }
}
