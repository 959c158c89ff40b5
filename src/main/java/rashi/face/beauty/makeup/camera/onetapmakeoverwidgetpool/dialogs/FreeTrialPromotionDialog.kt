/*
 * Asks the user to subscribe to unlock the named collection, with sign-up and later buttons.
 * Callers may set either listener. onCreate formats the message and wires both buttons, and each
 * button runs its listener if one is set and then always dismisses.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.pf.common.utility.DisplayUtils
import rashi.face.beauty.makeup.camera.onetapmakeover.R
import ui.dialogs.BaseDialog
import java.util.Locale

class FreeTrialPromotionDialog(activity: Activity, private val collectionName: String) : BaseDialog(activity, R.layout.dialog_free_trial_promotion) {
    /**
     * Read only at click time, so the setters can be called any time before a button is tapped.
     */
    private var signUpListener: View.OnClickListener? = null
    private var laterListener: View.OnClickListener? = null
    fun setSignUpListener(listener: View.OnClickListener) {
        signUpListener = listener
    }

    fun setLaterListener(listener: View.OnClickListener) {
        laterListener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindPromotionMessage(collectionName)
        bindButtons()
    }

    private fun bindPromotionMessage(collectionName: String) {
        val rootView = contentView
        val promotionMsgView = rootView.findViewById<TextView>(R.id.free_trial_promotion_message)!!
        // Inserts collectionName into the resource's placeholder with Locale.US, so formatting
        // does not follow the device locale.
        val text = String.format(Locale.US, DisplayUtils.getString(R.string.free_trial_subscribe_to_unlock), collectionName)
        promotionMsgView.text = text
    }

    private fun bindButtons() {
        val rootView = contentView
        val signUpView = rootView.findViewById<TextView>(R.id.free_trial_promotion_sign_up)!!
        // The listener runs before dismiss, while the dialog is still showing.
        signUpView.setOnClickListener { v: View? ->
            if (signUpListener != null) {
                signUpListener!!.onClick(v)
            }
            dismiss()
        }
        val laterView = rootView.findViewById<TextView>(R.id.free_trial_promotion_later)!!
        laterView.setOnClickListener { v: View? ->
            if (laterListener != null) {
                laterListener!!.onClick(v)
            }
            dismiss()
        }
    }
}
