/*
 * Shows a small untitled progress dialog with a downloading message, then switches it to a saved
 * state that closes itself. Call setVideo before the dialog is shown so that onStart picks the
 * video or photo wording. Call showSaved only after show, because the views it changes are looked
 * up in onCreate.
 */
package com.torletro.beautycircle.view.widgetpool.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.pf.common.utility.DisplayUtils;

public class DownloadingDialog extends Dialog {

    private View progressBar;
    private View downloadIcon;
    private TextView stateText;
    private boolean video;

    public DownloadingDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_downloading);
        setCanceledOnTouchOutside(false);

        progressBar = findViewById(R.id.progressBar);
        downloadIcon = findViewById(R.id.download_icon_img);
        stateText = (TextView)findViewById(R.id.state_text);

        // Makes the window background fully transparent and turns off the dimming behind it, so
        // only the layout's own content is drawn.
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
            getWindow().setDimAmount(0);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        progressBar.setVisibility(View.VISIBLE);
        stateText.setText(DisplayUtils.getString(video ?
                R.string.video_downloading :
                R.string.downloading));
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    public void showSaved () {
        // Blocks back-key cancel during the confirmation; the runnable posted on the icon
        // dismisses the dialog after 1000 ms.
        this.setCancelable(false);
        progressBar.setVisibility(View.GONE);
        downloadIcon.setVisibility(View.VISIBLE);
        downloadIcon.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, 1000);
        stateText.setText(DisplayUtils.getString(video ?
                R.string.video_saved :
                R.string.photo_saved));
    }
}
