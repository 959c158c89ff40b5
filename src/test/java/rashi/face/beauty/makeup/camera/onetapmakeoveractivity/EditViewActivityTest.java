package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pf.ymk.model.BeautyMode;
import com.torletro.contentserver.ContentServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.StandIns;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.masteraccess.Exporter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.beautifier.EyeEnlargerPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.beautifier.SkinSmoothPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.blush.BlushPanel;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditViewActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A photo picked through the pick-photo link takes the eye enlarger, then (its group opened in
     * the menu) the skin smoother, whose change reaches the edit session; the save writes the edited
     * photo in the photo folder and the page that follows shows it and shares it. The photo shows centred.
     */
    @Test
    public void aPickedPhotoTakesTwoFeaturesAndIsSaved() throws Exception {
        EditViewActivity editor = DevicePhotos.openEditor();
        // the photo shows centred in the viewer
        RectF photo = editor.getPanZoomViewer().getPosition();
        assertEquals(editor.getPanZoomViewer().getWidth() / 2f, photo.centerX(), 1);
        assertEquals(editor.getPanZoomViewer().getHeight() / 2f, photo.centerY(), 1);
        assertTrue("the looks bar shows in the looks mode only", !editor.findViewById(R.id.looks_recycler_view).isShown());

        DevicePhotos.openFeature(editor, R.string.makeup_mode_eye, R.string.beautifier_enlarge_eye);
        drag(editor, EyeEnlargerPanel.class);
        DevicePhotos.waitFor(() -> StatusManager.getInstance().getDataEditCenter() != null && StatusManager.getInstance().getDataEditCenter().getEyeEnlarger() > 0);
        assertTrue(StatusManager.getInstance().getDataEditCenter().getEyeEnlarger() > 0);
        // the menu closed its groups; the Face group opens on its first feature
        DevicePhotos.openFeature(editor, R.string.makeup_mode_face, R.string.beautifier_skin_smoothen);
        drag(editor, SkinSmoothPanel.class);
        DevicePhotos.waitFor(() -> StatusManager.getInstance().getDataEditCenter() != null && StatusManager.getInstance().getDataEditCenter().getSkinSmoothener() > 0);
        assertTrue(StatusManager.getInstance().getDataEditCenter().getSkinSmoothener() > 0);

        // taps are let through again once the last one's throttle ends
        DevicePhotos.waitFor(() -> !editor.getThrottle().isThrottling());
        editor.findViewById(R.id.watermarkToolBarSaveBtn).performClick();
        DevicePhotos.waitFor(() -> editor.getSupportFragmentManager().findFragmentByTag("SharePageDialog") != null);

        File saved = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        assertEquals(new File(Exporter.getOutputFolder()), saved.getParentFile());
        assertTrue(saved.getName(), saved.getName().startsWith("IMG_Edited_") && saved.getName().endsWith(".jpg"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getPath(), bounds);
        assertEquals(40, bounds.outWidth);
        DialogFragment page = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("SharePageDialog");
        assertTrue(page.getDialog().isShowing());
        // its share hands another app the photo as a content URI (of the app's file provider)
        page.getDialog().findViewById(R.id.share_page_share).performClick();
        Intent send = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }

    /** A file of the album that is not a photo opens an editor that says so. */
    @Test
    public void aFileThatIsNotAPhotoIsToldOf() throws Exception {
        EditViewActivity editor = Robolectric.buildActivity(EditViewActivity.class, DevicePhotos.pickThroughLink(2)).setup().get();
        DevicePhotos.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.alertDialog_text);
        assertEquals(editor.getString(R.string.Message_Dialog_File_Not_Found), message.getText().toString());
    }

    /**
     * The top toolbar's Undo and Redo: a lipstick put on (in the panel the editor opens with), then a blush; Undo takes
     * the blush off the photo, Undo again the lipstick, and Redo puts the lipstick back. Each is on only while the
     * photo's edits have a step to undo or redo.
     */
    @Test
    public void undoAndRedoStepThroughTheEdits() throws Exception {
        ContentServer server = StandIns.content(folder.getRoot());
        try {
            EditorMenuToolbarTest.addSku(server, "lipstick", "red", "lip_red", "<lipstick><palettes><palette guid=\"lip_red\" color_intensities=\"60\">"
                    + "<colors><color>C02030</color></colors></palette></palettes></lipstick>");
            EditorMenuToolbarTest.addSku(server, "blush", "peach", "blush_peach", "<blush><patterns><pattern guid=\"blush_soft\"/></patterns><palettes>"
                    + "<palette guid=\"blush_peach\" color_intensities=\"40\"><colors><color>F08070</color></colors>"
                    + "<patterns><pattern_guid>blush_soft</pattern_guid></patterns></palette></palettes></blush>");
            EditViewActivity editor = DevicePhotos.openEditor();
            View undo = editor.findViewById(R.id.watermarkToolBarUndoBtn);
            View redo = editor.findViewById(R.id.watermarkToolBarRedoBtn);
            assertTrue(!undo.isEnabled() && !redo.isEnabled());
            putOn(editor, BeautyMode.LIP_STICK, "lip_red");
            DevicePhotos.openFeature(editor, R.string.makeup_mode_face, R.string.beautifier_complexion);
            DevicePhotos.waitFor(() -> editor.getActivePanel() instanceof BlushPanel);
            putOn(editor, BeautyMode.BLUSH, "blush_peach");
            DevicePhotos.waitFor(() -> undo.isEnabled() && !editor.getThrottle().isThrottling());
            // the photo's lipstick and blush, and whether Undo and Redo are on
            assertEquals("lip_red/blush_peach/true/false", state(undo, redo));

            // Undo, Undo, Redo
            String[] steps = {"lip_red/null/true/true", "null/null/false/true", "lip_red/null/true/true"};
            for (int i = 0; i < steps.length; i++) {
                String step = steps[i];
                (i < 2 ? undo : redo).performClick();
                DevicePhotos.waitFor(() -> step.equals(state(undo, redo)) && !editor.getThrottle().isThrottling());
                assertEquals(step, state(undo, redo));
            }
        } finally {
            server.stop();
        }
    }

    /** Taps the open panel's last colour until the photo's makeup holds the palette for the mode. */
    private static void putOn(EditViewActivity editor, BeautyMode mode, String palette) throws Exception {
        int[] polls = {0};
        for (int i = 0; i < 15 && !palette.equals(palette(mode)); i++) {
            DevicePhotos.waitFor(() -> {
                RecyclerView colors = editor.findViewById(R.id.colorGridView);
                return colors != null && DevicePhotos.showsRows(colors) && ++polls[0] % 10 == 0
                        && colors.getChildAt(colors.getChildCount() - 1).performClick() && palette.equals(palette(mode));
            });
        }
    }

    /** The photo's makeup (StatusManager's edit center), its lipstick and blush palettes, and whether Undo and Redo are on. */
    private static String state(View undo, View redo) {
        return palette(BeautyMode.LIP_STICK) + "/" + palette(BeautyMode.BLUSH) + "/" + undo.isEnabled() + "/" + redo.isEnabled();
    }

    /** The palette of the feature on the photo, or null; an item of no product (a panel's None) is none. */
    private static String palette(BeautyMode mode) {
        MakeupState makeup = StatusManager.getInstance().getDataEditCenter();
        MakeupState.MakeupItem item = makeup == null ? null : makeup.getSettingFor(mode);
        return item == null || item.getSkuMetadata() == null || item.getSkuMetadata().getSkuGuid().isEmpty() ? null : item.getPaletteId();
    }

    /** Taps the menu entry showing the text (its clickable row), else scrolls the menu on; whether it tapped. */
    static boolean tap(RecyclerView menu, String text) {
        DevicePhotos.showsRows(menu);
        View title = DevicePhotos.find(menu, text);
        if (title == null) {
            menu.scrollBy(menu.getWidth() / 2, 0);
            return false;
        }
        while (!title.hasOnClickListeners()) {
            title = (View) title.getParent();
        }
        return title.performClick();
    }

    /** Once the panel is on and takes touches: a drag along its slider. */
    static void drag(EditViewActivity editor, Class<?> panel) throws Exception {
        DevicePhotos.waitFor(() -> panel.isInstance(editor.getActivePanel()) && editor.findViewById(R.id.unitSeekBar).isEnabled());
        View bar = editor.findViewById(R.id.unitSeekBar);
        bar.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 600, 60);
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 30, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 300, 30, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 400, 30, 0));
    }
}
