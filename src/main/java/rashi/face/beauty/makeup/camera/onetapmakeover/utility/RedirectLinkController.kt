/*
 * Tracks one pending redirect and an optional login dialog and listener. Each lifecycle callback
 * first dismisses the dialog and re-registers the subscription account listener. It then forwards
 * the same callback to the listener and drops it. updateLoginState arms the pending flag and
 * retryPending consumes it by calling release. The two open methods start activities: a web page
 * titled as privacy or terms, or the store's subscription list.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import com.torletro.beautycircle.Intents
import com.torletro.beautycircle.utility.AccountManager
import com.pf.common.utility.Log
import com.pf.common.utility.ResourceUtils
import rashi.face.beauty.makeup.camera.onetapmakeover.R
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.IapSubscriptionManager
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs.FreeTrialLoginDialog

open class RedirectLinkController : Lifecycle {
    private var dialog: FreeTrialLoginDialog? = null
    private var listener: Lifecycle? = null
    /**
     * Set only by updateLoginState. Cleared by updateLoginState on any other result or by
     * retryPending.
     */
    private var hasPendingRedirect = false
    private var enabled = true
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun updateLoginState(loginState: Int) {
        // A redirect stays pending only for this result code and a non-empty account token
        if (loginState != 48256 || TextUtils.isEmpty(AccountManager.getAccountToken())) {
            hasPendingRedirect = false
            return
        }
        hasPendingRedirect = true
    }

    /**
     * The flag is cleared before release runs, so a second call without a new updateLoginState
     * does nothing.
     */
    fun retryPending() {
        if (hasPendingRedirect) {
            hasPendingRedirect = false
            this.release()
        }
    }

    /**
     * Runs on every lifecycle callback, and the account listener is registered each time whether
     * or not a dialog was showing.
     */
    private fun dismissDialog() {
        if (dialog != null) {
            dialog!!.dismiss()
        }
        dialog = null
        IapSubscriptionManager.registerAccountListener()
    }

    /**
     * The listener is called after the dialog is gone and then cleared, so it receives at most one
     * of start, stop or release.
     */
    override fun start() {
        dismissDialog()
        if (listener != null) {
            listener!!.start()
        }
        listener = null
    }

    override fun stop() {
        dismissDialog()
        if (listener != null) {
            listener!!.stop()
        }
        listener = null
    }

    override fun release() {

        dismissDialog()
        if (listener != null) {
            listener!!.release()
        }
        listener = null
    }

    fun openPrivacyOrTerms(activity: Activity, url: String) {
        // Any URL starting with the letters http passes, https ones included; anything else, such
        // as "mailto:x", is logged and nothing opens.
        if (!url.startsWith("http") && !url.startsWith("https")) {
            Log.infoCode("Redirect url error: $url")
            return
        }
        var title: String
        // The title is chosen by substring: a URL containing "privacy" anywhere gets the privacy
        // title, and every other URL gets the terms title.
        title = if (url.contains("privacy")) {
            ResourceUtils.getString(rashi.face.beauty.makeup.camera.onetapmakeover.R.string.bc_user_profile_privacy)
        } else { // terms
            ResourceUtils.getString(rashi.face.beauty.makeup.camera.onetapmakeover.R.string.bc_user_profile_terms)
        }
        Intents.openWebPage(activity, url, 0, 0L, title, false)
    }

    fun openSubscriptionPage(activity: Activity) {
        // The store's own subscription list; if it cannot be started, the error is only printed.
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions")))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
