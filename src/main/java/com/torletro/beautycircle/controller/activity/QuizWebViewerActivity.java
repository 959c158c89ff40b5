/*
 * Shows a quiz web page for a live event and, when the intent carries a live ID, watches that live
 * through a LiveEventMonitor that reports back to this activity as its listener. The monitor is
 * created in each onResume and released in onPause, so it only runs while the screen is in the
 * foreground. When the monitor reports that the live or the quiz has ended, a dialog naming the
 * host appears, and dismissing it sends the page back through goBack. The isQuizDone extra, read
 * once in onCreate, turns off the live-end dialog.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;

import com.torletro.beautycircle.R;
import com.pf.common.utility.Log;

import ui.dialogs.AlertDialog;

import ycl.daltarex.pages.live.LiveEventMonitor;

public class QuizWebViewerActivity extends WebViewerActivity implements LiveEventMonitor.Listener {
    private static final String TAG = "QuizWebViewerActivity";
    private String hostName = "";
    private LiveEventMonitor liveClient;
    /**
     * Read from the isQuizDone extra in onCreate; when true, onLiveEnd shows nothing.
     */
    private boolean quizDone;

    @Override
    protected boolean isWebNavigable() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebViewerConfig web_cfg = new WebViewerConfig();
        web_cfg.featureEnabled = false;
        applyConfig(web_cfg);
        enableInteraction(true);
        // Keeps the display on while the quiz page is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        quizDone = getIntent().getBooleanExtra("isQuizDone", false);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        Intent intent = getIntent();
        String liveID = intent.getStringExtra("liveID");
        String name = intent.getStringExtra("hostName");
        // If liveID is not null, monitor whether live ended.
        if (liveID != null) {
            // A new monitor is made on every resume and onPause releases it, so each resume works
            // with a fresh instance.
            liveClient = new LiveEventMonitor(this, this, liveID);
        }
        // Host name shown in the dialogs when the live or the quiz ends.
        if (name != null) {
            hostName = name;
        }
    }

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    protected boolean goBack() {
        // Back navigation goes to the page's own webPageBack() script rather than the WebView
        // history, and the method always returns true.
        webView.evaluateJavascript("webPageBack()", null);
        return true;
    }

    @Override
    public void onLiveEnd() {
        Log.d(TAG, "onLiveEnd");
        if (!quizDone) {
            new AlertDialog.StyledBuilder(this)
                    .useNoTitleStyle()
                    .setPositiveButton(R.string.bc_dialog_button_ok, null)
                    .setTitle(getString(R.string.daltarex_alert_when_live_end, hostName))
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Dismissing the dialog, by OK or any other way, asks the page to go
                            // back.
                            goBack();
                        }
                    }).show();
        }
    }

    @Override
    public void onQuizEnd() {
        Log.d(TAG, "onQuizEnd");
        // Unlike onLiveEnd, this dialog appears whatever quizDone holds.
        new AlertDialog.StyledBuilder(this)
                .useNoTitleStyle()
                .setPositiveButton(R.string.bc_dialog_button_ok, null)
                .setTitle(getString(R.string.daltarex_alert_when_quiz_end, hostName))
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        goBack();
                    }
                }).show();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        if (liveClient != null) {
            liveClient.release();
        }
    }
}
