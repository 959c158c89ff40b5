/*
 * Hosts an editing screen for an image whose URL comes from the intent, with pan and zoom turned
 * off, and holds back both leaving and saving until a look is chosen in AiBaTryLookFragment.
 * initViews binds the buttons, creates that fragment and passes it the try-look id. The fragment
 * is placed in the layout only when the save-success consumer runs, which also closes both panels
 * and switches the makeup mode from UNDEFINED to LOOKS. Saving loads the cached bitmap for the
 * current look and, on the main thread, either opens the share page or handles the failure.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.view.View

import com.pf.common.utility.Log
import com.pf.common.utility.HangupFilters
import com.pf.ymk.model.MakeupMode

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

import rashi.face.beauty.makeup.camera.onetapmakeover.R
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.panzoomviewer.ImageViewer
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.event.EventUnit
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.AiBaImageCache
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.WebPageDownloader
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode.AiBaTryLookFragment
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.imageviewer.ImageViewerPresenter

import ui.dialogs.AlertDialog

class AiBaEditViewActivity : EditViewActivity() {

    /**
     * Created in initViews, so initViews must run before isReadyToSave, handleBackPress or the
     * save button is used, or the lateinit access throws.
     */
    private lateinit var aiBaTryLookFragment: AiBaTryLookFragment

    private lateinit var backButton: View
    private lateinit var saveButton: View

    override fun setContentLayout() {
        setContentView(R.layout.activity_edit_view_ai_ba)
    }

    override fun initImageViewer() {
        val imageViewerOptions = ImageViewer.ImageViewerOptions()
        imageViewerOptions.fitOption = ImageViewer.FitOption.TOUCH_FROM_OUTSIDE
        imagePresenter = ImageViewerPresenter(this, imageViewerOptions)
    }

    override fun initViews() {
        StatusManager.getInstance().setMakeupMode(MakeupMode.UNDEFINED, true)
        backButton = findViewById<View>(R.id.backButton)!!
        saveButton = findViewById<View>(R.id.saveButton)!!
        aiBaTryLookFragment = AiBaTryLookFragment()
        val tryLookId = intent.getStringExtra("AI_BA_TRY_LOOK_ID")
        val args = Bundle()
        // TextUtils.isEmpty is true for both null and "", so a missing or empty extra leaves the
        // key out of the bundle entirely.
        if (!TextUtils.isEmpty(tryLookId)) {
            args.putString("AI_BA_TRY_LOOK_ID", tryLookId)
        }
        aiBaTryLookFragment.arguments = args
        bindButtons()

        disablePanZoom()
    }

    fun disablePanZoom() {
        // The safe call skips this when no pan-zoom viewer is available.
        getPanZoomViewer()?.isEnabled = false
    }

    fun onFirstVisible() {}

    fun onLastHidden() {}

    override fun createSaveSuccessCallback(): Consumer<Any> = Consumer {
        getPanelHolder().secondaryPanel.close()
        getPanelHolder().primaryPanel.close()

        supportFragmentManager.beginTransaction()
            .replace(R.id.aiBaTryLookFragment, aiBaTryLookFragment).commitAllowingStateLoss()
        StatusManager.getInstance().setMakeupMode(MakeupMode.LOOKS, true)
    }

    override fun getImageUrl(): Any? {
        return intent.getStringExtra("imageURL")
    }

    override fun handleBackPress() {
        // Back is ignored until the fragment reports a selected look; the back button also goes
        // through here.
        if (!isReadyToSave()) {
            return
        }
        super.handleBackPress()
    }

    private fun bindButtons() {
        backButton.setOnClickListener(throttle.throttleClick {
            // The click is acted on only when the activity's hangup filter passes.
            if (HangupFilters.forActivity(this@AiBaEditViewActivity).pass())
                handleBackPress()
        })
        saveButton.setOnClickListener(throttle.throttleClick {

            if (!isReadyToSave()) {
                return@throttleClick
            }

            val currentLook = AiBaImageCache.getCurrentLookName();
            AiBaImageCache.loadBitmap(this, currentLook)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onSaved(it)},{onSaveFailed(it)})
        })
    }

    private fun onSaved(it: Bitmap?) {
        // Event collage setup runs before the share web page is opened with its top bar hidden.
        EventUnit.setupEventCollage()

        val SharePageIntent = Intent(this, SharePageWebViewActivity::class.java)
            .putExtra("HideTopBar", true)
            .putExtra("RedirectUrl", WebPageDownloader.getSharePageUrl())
            .putExtra("EVENT_PREFIX", "cosmetic")
        this@AiBaEditViewActivity.startActivity(SharePageIntent)
    }

    private fun onSaveFailed(it: Throwable?) {
        Log.e("AiBaEditViewActivity", "save image error" + it);
        // When the network is reachable the failure is only logged; the dialog appears just when
        // it is not.
        if (!YMKNetworkAPI.isNetworkAvailable()) {
            AlertDialog.StyledBuilder(this)
                .useNoTitleStyle()
                .setTitleRes(R.string.network_not_available)
                .setPositiveButton(R.string.dialog_Ok, DialogInterface.OnClickListener { dialog, _ ->
                    dialog.dismiss()
                })
                .show()
        }
    }

    private fun isReadyToSave(): Boolean {
        return aiBaTryLookFragment.isCurrentLookSelected()
    }

    companion object
}
