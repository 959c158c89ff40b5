/*
 * Covers three widget pool dialogs, each shown on a fresh Robolectric activity.
 * LocationPromotionDialog hands each button's DialogInterface constant to its listener and stays
 * open. PreviewDialog runs its confirm callback once and closes, so a later cancel click reaches
 * nothing. DownloadProgressDialog mirrors progress in its bar and dismisses itself when progress
 * reaches the maximum.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

@RunWith(RobolectricTestRunner.class)
public class WidgetpoolDialogsTest {

    /**
     * Each call builds and resumes a new activity, so no dialog shares a window with another
     * test's dialog.
     */
    private static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void locationPromotionButtonsReachTheirListenersWithWhich() {
        List<Integer> clicked = new ArrayList<>();
        LocationPromotionDialog dialog = new LocationPromotionDialog.Builder(activity())
                .setNegativeButton((d, which) -> clicked.add(which))
                .setPositiveButton((d, which) -> clicked.add(which))
                .create();
        dialog.show();

        dialog.findViewById(R.id.locationDialogNegative).performClick();
        dialog.findViewById(R.id.locationDialogPositive).performClick();

        // Negative was clicked first, so its constant leads the list.
        assertEquals(List.of(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE), clicked);
        assertTrue("the buttons leave closing to the listeners", dialog.isShowing());
    }

    @Test
    public void previewConfirmsOnceThenClosesAndForgetsItsCallback() {
        List<String> calls = new ArrayList<>();
        PreviewDialog dialog = new PreviewDialog(activity());
        dialog.setCallback(new PreviewDialog.PreviewDialogCallback() {
            @Override
            public void onConfirm() {
                calls.add("confirm");
            }

            @Override
            public void onCancel() {
                calls.add("cancel");
            }
        });
        dialog.show();
        dialog.showPreview(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));

        dialog.findViewById(R.id.okButton).performClick();
        // OK has already closed the dialog, so this click is expected not to reach onCancel.
        dialog.findViewById(R.id.cancelButton).performClick();

        assertEquals(List.of("confirm"), calls);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void downloadProgressHidesItselfOnlyAtTheMaximum() {
        // The layout passed here must contain the progress_bar view read below.
        DownloadProgressDialog dialog = new DownloadProgressDialog(activity(), true, R.layout.business_download_progress_dialog);
        dialog.setMaxProgress(10);
        dialog.show();

        // 9 of 10 keeps the dialog open; only reaching the maximum dismisses it.
        dialog.updateProgress(9);
        assertTrue(dialog.isShowing());
        assertEquals(9, ((ProgressBar) dialog.findViewById(R.id.progress_bar)).getProgress());

        dialog.updateProgress(10);
        assertFalse(dialog.isShowing());
    }
}
