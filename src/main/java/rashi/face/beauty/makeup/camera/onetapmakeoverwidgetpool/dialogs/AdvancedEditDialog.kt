/*
 * Shows a modal store-promotion dialog that has a close button and a store button. The campaign
 * string passed to newInstance is stored in the fragment arguments, read back in onCreateDialog,
 * and handed to EventLogger.logAndOpenStore when the store button is tapped. Create the dialog
 * through newInstance so that the argument is present.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.support.v7.app.AlertDialog
import android.text.Html
import android.widget.ImageView
import android.widget.TextView
import rashi.face.beauty.makeup.camera.onetapmakeover.R
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.EventLogger
import w.AutoResizeTextView

class AdvancedEditDialog : DialogFragment() {

    private val sourceTag = "ycp"

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity!!)

        // With no arguments bundle, id is null and the store button only dismisses. A bundle that
        // lacks the key yields an empty string, which is still logged.
        val id = arguments?.getString("campaign_string", "")

        val view = (activity!!.layoutInflater).inflate(R.layout.dialog_advanced_edit, null)
        view.findViewById<TextView>(R.id.title)!!.text = Html.fromHtml(getString(R.string.ycv_logo))

        view.findViewById<ImageView>(R.id.closeBtn)!!.setOnClickListener {
            dismiss()
        }

        view.findViewById<AutoResizeTextView>(R.id.gotoStore)!!.setOnClickListener {
            // Logging runs only when id is non-null, and dismiss follows in either case.
            id?.let { it1 -> EventLogger.logAndOpenStore(activity, "xxxxxxxxxxxxxx", sourceTag, it1) }
            dismiss()
        }

        builder.setView(view)
        val dialog = builder.create()
        return dialog
    }


    override fun onStart() {
        super.onStart()
        // Set in onStart because the dialog exists by then. Outside taps no longer close it, so
        // the buttons or the back key must be used.
        dialog.setCanceledOnTouchOutside(false)
    }

    override fun show(manager: FragmentManager, tag: String?) {
        try {
            super.show(manager, tag)
        } catch (e: IllegalStateException) {
            // Showing after the state has been saved is silently skipped.
        }

    }

    public override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    private var viewCache: HashMap<*, *>? = null

    fun clearViewCache() {
        viewCache?.clear()
    }

    companion object Factory {
        /**
         * Builds the dialog with its campaign string in the arguments bundle, so it survives
         * fragment recreation.
         */
        fun newInstance(campaignString: String): AdvancedEditDialog {
            val dialog = AdvancedEditDialog()
            val args = Bundle()

            args.putString("campaign_string", campaignString)

            dialog.arguments = args

            return dialog
        }
    }
}
