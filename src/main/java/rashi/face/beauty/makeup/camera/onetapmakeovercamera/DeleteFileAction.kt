/*
 * Rx Action that deletes one file and tells the exporter about its path only when the deletion
 * succeeds.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera

import io.reactivex.functions.Action
import java.io.File
import rashi.face.beauty.makeup.camera.onetapmakeover.masteraccess.Exporter

internal class DeleteFileAction(val file: File) : Action {
    override fun run() {
        try {
            // The path is read before deleting, and any throwable is swallowed, so a failed delete
            // reports nothing.
            val path = file.absolutePath

            if (file.delete()) {
                Exporter.notifyDeleted(path)
            }
        } catch (e: Throwable) {
        }
    }
}
