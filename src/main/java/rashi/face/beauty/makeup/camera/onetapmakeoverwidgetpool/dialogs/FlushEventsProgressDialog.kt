/*
 * Flushes pending Countly analytics events and shows their progress as a percentage. The init
 * block registers a flush listener, and show either starts UMA.flush or, with nothing pending,
 * jumps to 100% and closes after one second. The listener estimates the total from queue-size
 * reports and posts bar updates to the main thread. When the flush finishes, it also closes after
 * a second. dismiss unregisters the listener and shows a prompt whose Yes button runs doneAction.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs

import android.app.Activity
import android.content.DialogInterface
import android.widget.ProgressBar
import android.widget.TextView
import com.torletro.uma.UMA
import com.torletro.uma.countly.CountlySdk
import com.pf.common.PfCommon
import com.pf.common.utility.Log
import rashi.face.beauty.makeup.camera.onetapmakeover.R
import ui.dialogs.AlertDialog
import ui.dialogs.BaseDialog

class FlushEventsProgressDialog(activity: Activity, private val doneAction: Runnable) : BaseDialog(activity, R.layout.flush_events_progress_dialog, 0) {
    private val messageText: TextView
    private val progressBar: ProgressBar
    /**
     * Running estimate of how many events this flush covers; zero means no queue report has
     * arrived yet.
     */
    private var totalEvents = 0
    private var lastRemaining = 0
    private var dismissed = false
    private val flushListener: CountlySdk.FlushListener = object : CountlySdk.FlushListener {
        override fun onQueueSizeChanged(remainingQueueSize: Int) {
            // Events queued while flushing are added to the total
            if (totalEvents == 0) {
                totalEvents = remainingQueueSize + 1
            } else if (remainingQueueSize >= lastRemaining) {
                totalEvents += (remainingQueueSize - lastRemaining) + 1
            }
            PfCommon.postToMainThread(Runnable {
                Log.d("FlushEventsProgressDialog", "remainingQueueSize: $remainingQueueSize")
                // Integer percentage of events sent: total 10 with 9 remaining gives 10; total 13
                // with 10 remaining gives 23.
                progressBar.progress = 100 * (totalEvents - remainingQueueSize) / totalEvents
                updateStatusText(progressBar.progress)
            })
            // Stored after the comparison above so the next report is measured against this one.
            lastRemaining = remainingQueueSize
        }

        override fun onFlushDone() {
            Log.d("FlushEventsProgressDialog", "onFlushDone")
            PfCommon.postToMainThreadDelayed(Runnable { dismiss() }, 1000)
        }
    }

    override fun show() {
        super.show()
        Log.d("FlushEventsProgressDialog", "Countly.hasPendingEvents(): " + CountlySdk.hasPendingEvents())
        if (CountlySdk.hasPendingEvents()) {
            UMA.flush()
        } else {
            progressBar.progress = 100
            updateStatusText(100)
            PfCommon.postToMainThreadDelayed(Runnable { dismiss() }, 1000)
        }
    }

    override fun dismiss() {
        // Both delayed closes and any outside caller reach here, and the flag keeps the listener
        // removal and completion prompt to a single run.
        if (dismissed) return
        dismissed = true
        super.dismiss()
        CountlySdk.removeFlushListener(flushListener)
        showCompletePrompt()
    }

    private fun updateStatusText(progress: Int) {
        messageText.text = String.format(activity.resources.getString(
                R.string.data_sending), progress)
    }

    private fun showCompletePrompt() {
        AlertDialog.StyledBuilder(activity)
                .useNoTitleStyle()
                .setTitleRes(R.string.flush_events_complete_prompt)
                .setPositiveButton(R.string.btn_yes, DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int -> doneAction.run() })
                .show()
    }

    init {
        messageText = findViewById<TextView>(R.id.download_text)!!
        progressBar = findViewById<ProgressBar>(rashi.face.beauty.makeup.camera.onetapmakeover.R.id.progress_bar)!!
        messageText.text = String.format(activity.resources.getString(R.string.data_sending), 0)
        progressBar.max = 100
        CountlySdk.addFlushListener(flushListener)
    }
}
