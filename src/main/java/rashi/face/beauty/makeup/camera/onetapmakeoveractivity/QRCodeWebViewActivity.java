/*
 * Web page viewer that lets the loaded page call into the app through a JavaScript object named
 * "control". The intent supplies a QR code URL and a consultant name. The page's showQRCode and
 * setConsultant commands build scripts that deliver these to a target id read from the command's
 * JSON params. backToPreviousPage closes the screen on the main thread. If pageUrl is empty after
 * the base setup, an error dialog appears whose OK button finishes the activity.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.torletro.beautycircle.utility.js.JsEventDispatcher;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.pf.common.PfCommon;
import com.pf.common.json.TypeMarker;
import com.pf.common.utility.Log;
import com.pf.common.utility.HangupFilters;

import java.util.concurrent.Callable;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.JsCallFactory;

import ui.dialogs.AlertDialog;

public class QRCodeWebViewActivity extends WebViewerExActivity {
    /*
    QR code web view
    * */
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private String qrCodeUrl;
    private String consultantName;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            // Either extra may be absent; its command is then ignored by the bridge.
            qrCodeUrl = intent.getStringExtra("QR_CODE_URL");
            consultantName = intent.getStringExtra("CONSULTANT_NAME");
        }

        // pageUrl is read after super.onCreate.
        if (TextUtils.isEmpty(pageUrl)) {
            new AlertDialog.StyledBuilder(this).useInputTextStyle()
                .setTitleRes(R.string.bc_dialog_title_error)
                .setPositiveButton(R.string.dialog_Ok,this::onDialogConfirmed)
                .show();
        }
    }

    private void onDialogConfirmed(final DialogInterface dialog, final int which) {
        finish();
    }

    @Override
    protected void onWebViewCreated(final WebView v) {
        super.onWebViewCreated(v);
        // The page calls it as, for example, control.action("showQRCode",
        // "{\"targetid\":\"a\",\"photonumber\":1}").
        v.addJavascriptInterface(new JsBridge(), "control");
    }

    @Override
    protected boolean handleBack() {
        // Finishes before the base handling runs and always reports the back event as handled.
        finish();
        super.handleBack();
        return true;
    }

    @TypeMarker
    private static final class ShowQrCodeParams {
        @SerializedName("targetid")
        private String targetId = "";
        @SerializedName("photonumber")
        private int photoNumber = 0;
    }

    @TypeMarker
    private static final class SetConsultantParams {
        @SerializedName("targetid")
        private String targetId = "";
    }

    private class JsBridge {
        @JavascriptInterface
        public void action(final String command, final String params) {
            Log.d("QRCodeWebViewActivity", "action command " + command + " params " + params);
            if ("showQRCode".equalsIgnoreCase(command) && !TextUtils.isEmpty(qrCodeUrl)) {
                // Parsing happens inside the Callable handed to executeScript, not on the bridge
                // thread here; only targetId is passed on.
                executeScript(new Callable<JsEventDispatcher.ScriptSource>() {
                    @Override
                    public JsEventDispatcher.ScriptSource call() throws Exception {
                        ShowQrCodeParams showQrParams = gson.fromJson(params, ShowQrCodeParams.class);
                        return JsCallFactory.buildShowQRCode(qrCodeUrl, showQrParams.targetId);
                    }
                });
            }
            else if ("setConsultant".equalsIgnoreCase(command) && !TextUtils.isEmpty(consultantName)) {
                executeScript(new Callable<JsEventDispatcher.ScriptSource>() {
                    @Override
                    public JsEventDispatcher.ScriptSource call() throws Exception {
                        // With no "targetid" key, targetId stays an empty string.
                        SetConsultantParams setParams = gson.fromJson(params, SetConsultantParams.class);
                        return JsCallFactory.buildSetSomeThing(setParams.targetId, consultantName);
                    }
                });
            }
            else if ("backToPreviousPage".equalsIgnoreCase(command)) {
                // Invoke back event on UI thread.
                PfCommon.runOnMainThread(HangupFilters.wrapRunnable(HangupFilters.forActivity(QRCodeWebViewActivity.this), new Runnable() {
                    @Override
                    public void run() {
                        handleBack();
                    }
                }));
            }
        }
    }
}
