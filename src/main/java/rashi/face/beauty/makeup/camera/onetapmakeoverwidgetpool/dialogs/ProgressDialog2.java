/*
 * Keeps two counts and redraws the bar and the "done / total" text from both whenever either is
 * set, so callers may set them in any order.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs;

import android.app.Activity;
import android.widget.ProgressBar;
import android.widget.TextView;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import ui.dialogs.BaseDialog;

/**
 * Counting progress of a batch (SKU downloads): "done / total" and a bar. Not cancelable, so it
 * stays until its owner dismisses it.
 */
public class ProgressDialog2 extends BaseDialog {

    private final TextView countText;
    private final ProgressBar progressBar;
    private int totalCount;
    private int doneCount;

    public ProgressDialog2(Activity activity) {
        super(activity, R.layout.business_download_progress_dialog);
        countText = findViewById(R.id.download_text);
        progressBar = findViewById(R.id.progress_bar);
        setCancelable(false);
        // The views must be found before this first refresh, which reads both; it shows 0 of 0
        // straight away.
        refresh();
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
        refresh();
    }

    public void setDoneCount(int doneCount) {
        this.doneCount = doneCount;
        refresh();
    }

    private void refresh() {
        // The max is set before the progress because ProgressBar clamps progress to its current
        // max. For example, done 3 and total 5 give a bar three fifths full and the text made from
        // 3 and 5.
        progressBar.setMax(totalCount);
        progressBar.setProgress(doneCount);
        countText.setText(getContext().getString(R.string.progress_done_of_total, doneCount, totalCount));
    }
}
