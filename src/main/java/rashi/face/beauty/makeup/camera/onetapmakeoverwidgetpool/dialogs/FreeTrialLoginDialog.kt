/*
 * Builds a free-trial sign-up screen with styled bullet points, login option icons, back and
 * start-trial buttons, and terms and privacy links. onCreate copies the content view into rootView
 * and then wires everything. The back image, the back key and the start button all go to the
 * Lifecycle listener, which gets stop or start. dismiss clears that listener and unregisters
 * mContentHelper's callbacks before the base dismiss.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs

import android.content.DialogInterface
import android.os.Bundle
import android.text.Html
import android.text.SpannableString
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.torletro.beautycircle.controller.clflurry.RegisterEvent
import com.torletro.beautycircle.view.widgetpool.common.PostContentTextView
import com.pf.common.android.ActivityLifecycleWatcher
import com.pf.common.utility.DisplayUtils
import rashi.face.beauty.makeup.camera.onetapmakeover.R
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.Lifecycle
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.CircleMarginSpan
import w.AutoResizeTextView
import ui.dialogs.BaseDialog
import java.util.Locale

class FreeTrialLoginDialog protected constructor() : BaseDialog(null, 0) {
    /**
     * Assigned in onCreate; the bind methods read it, so they must run only after that assignment.
     */
    private lateinit var rootView: View
    /**
     * Public to read but set only inside this class; every use goes through a safe call, so clicks
     * do nothing once it is null.
     */
    var listener: Lifecycle? = null
        private set
    private var mContentHelper: ActivityLifecycleWatcher? = null
    private fun bindBackAndStartButtons() {
        val back = rootView.findViewById<ImageView>(R.id.free_login_back)!!
        back.setOnClickListener(View.OnClickListener { v: View? -> listener?.stop() })
        val button = rootView.findViewById<AutoResizeTextView>(R.id.free_login_start_trial)!!
        button.setOnClickListener(View.OnClickListener { v: View? -> listener?.start() })
    }

    private fun bindTermsLinks() {
        var termsText = rootView.findViewById<PostContentTextView>(R.id.free_login_term_use)!!
        val termUseLink = formatTermsText(R.string.free_trial_user_profile_terms, R.string.bc_url_terms_of_service)
        termsText.text = Html.fromHtml(termUseLink)
        rootView.findViewById<PostContentTextView>(R.id.free_login_term_use)!!.setLinkBcSession(false)
        termsText = rootView.findViewById(R.id.free_login_privacy_policy)!!
        val termPolicyLink = formatTermsText(R.string.free_trial_user_profile_privacy, R.string.bc_url_privacy_policy)
        termsText.text = Html.fromHtml(termPolicyLink)
        rootView.findViewById<PostContentTextView>(R.id.free_login_privacy_policy)!!.setLinkBcSession(false)
    }

    /**
     * Puts the URL resource into the text resource's placeholder with Locale.US, so the resulting
     * HTML string does not follow the device locale.
     */
    private fun formatTermsText(textResId: Int, urlResId: Int): String {
        return String.format(Locale.US, DisplayUtils.getString(textResId),
                String.format(DisplayUtils.getString(urlResId), Locale.US))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before the bind calls below, which all read rootView.
        rootView = contentView
        var view: TextView? = rootView.findViewById(R.id.free_login_point_backup)
        applyStyledText(view!!, R.string.free_trial_login_point_auto)
        view = rootView.findViewById(R.id.free_login_point_auto)
        applyStyledText(view!!, R.string.free_trial_login_point_backup)
        attachOptionListeners()
        bindBackAndStartButtons()
        bindTermsLinks()
        // The back key is consumed and treated like the back image (listener stop); all other keys
        // return false and get the default handling.
        this.setOnKeyListener { dialog: DialogInterface?, keyCode: Int, event: KeyEvent? ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                listener?.stop()
                return@setOnKeyListener true
            }
            false
        }
        // Writes "free_trial" into RegisterEvent's static source field each time this dialog is
        // created.
        RegisterEvent.source = "free_trial"
    }

    /**
     * Wraps the whole string resource in a CircleMarginSpan built from the t2dp and t5dp sizes,
     * spanning 0 to the text length with no flags.
     */
    private fun applyStyledText(view: TextView, textResId: Int) {
        val context = activity
        val text = context!!.getText(textResId)
        val spannedString = SpannableString(text)
        spannedString.setSpan(CircleMarginSpan(
                DisplayUtils.getDimensionPixelSize(R.dimen.t2dp),
                DisplayUtils.getDimensionPixelSize(R.dimen.t5dp)),
                0, text.length, 0)
        view.text = spannedString
    }

    /**
     * These handlers are read once, in attachOptionListeners during onCreate, and the views keep
     * whatever value they held at that point.
     */
    private var haveAccountClickListener: View.OnClickListener? = null
    private var emailLoginClickListener: View.OnClickListener? = null
    private var fbLoginClickListener: View.OnClickListener? = null
    private var moreClickListener: View.OnClickListener? = null
    /**
     * The as casts need these three IDs to be ImageViews in the layout; otherwise a
     * ClassCastException is thrown.
     */
    private fun attachOptionListeners() {
        (findViewById<View?>(R.id.free_trial_login_more) as ImageView).setOnClickListener(moreClickListener)
        (findViewById<View?>(R.id.free_trial_fb_login) as ImageView).setOnClickListener(fbLoginClickListener)
        (findViewById<View?>(R.id.free_trial_email_login) as ImageView).setOnClickListener(emailLoginClickListener)
        val haveAccountLogin = findViewById<TextView>(R.id.free_trial_have_an_account)!!
        haveAccountLogin.setOnClickListener(haveAccountClickListener)
    }

    override fun dismiss() {
        // Cleared first so a click during teardown reaches no listener.
        listener = null
        mContentHelper!!.unregisterCallbacks()
        super.dismiss()
    }
}
