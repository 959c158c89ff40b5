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

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import com.pf.ymk.model.BeautyMode;
import com.torletro.contentserver.ContentServer;

import java.io.File;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.StandIns;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.masteraccess.Exporter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.EditingSessionPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.beautifier.EyeEnlargerPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.beautifier.SkinSmoothPanel;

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

    /** Two fingers on the photo, the first lifted: the one left drags the photo by its own move, with no jump. */
    @Test
    public void theFingerLeftOfTwoDragsThePhotoByItsOwnMove() throws Exception {
        EditViewActivity editor = DevicePhotos.openEditor();
        View viewer = editor.getPanZoomViewer();
        float left = editor.getPanZoomViewer().getPosition().left;
        long now = SystemClock.uptimeMillis();
        viewer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        viewer.dispatchTouchEvent(fingers(now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300));
        viewer.dispatchTouchEvent(fingers(now, MotionEvent.ACTION_POINTER_UP, 100, 300));
        viewer.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 310, 100, 0));
        viewer.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 310, 100, 0));

        assertEquals(left + 10, editor.getPanZoomViewer().getPosition().left, 1);
    }

    /** A touch of two fingers, at x firstX and secondX (y 100). */
    private static MotionEvent fingers(long downTime, int action, float firstX, float secondX) {
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            ids[i].id = i;
            at[i].x = i == 0 ? firstX : secondX;
            at[i].y = 100;
        }
        return MotionEvent.obtain(downTime, downTime + 20, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * From the pick-photo link, the lipstick panel puts lip_red, then lip_rose on; closed, the Blush panel (the menu's Face
     * group) puts blush_peach on: the photo holds lip_rose and blush_peach. The top toolbar's Undo takes the blush off, Undo
     * again the lipstick (lip_red then lip_rose being one step), and Redo puts lip_rose back, which the Lipstick panel,
     * opened again, marks. Undo and Redo are on only while the photo's edits have a step to undo or redo.
     */
    @Test
    public void theLastColourIsKeptAndUndoAndRedoStepThroughTheEdits() throws Exception {
        ContentServer server = StandIns.content(folder.getRoot());
        try {
            EditorMenuToolbarTest.addSku(server, "lipstick", "lip", "<lipstick><palettes><palette guid=\"lip_red\" color_intensities=\"60\"><colors><color>C02030</color></colors></palette>"
                    + "<palette guid=\"lip_rose\" color_intensities=\"60\"><colors><color>E06080</color></colors></palette></palettes></lipstick>", "lip_red", "lip_rose");
            EditorMenuToolbarTest.addSku(server, "blush", "peach", "<blush><patterns><pattern guid=\"blush_soft\"/></patterns><palettes>"
                    + "<palette guid=\"blush_peach\" color_intensities=\"40\"><colors><color>F08070</color></colors>"
                    + "<patterns><pattern_guid>blush_soft</pattern_guid></patterns></palette></palettes></blush>", "blush_peach");
            EditViewActivity editor = DevicePhotos.openEditor();
            View undo = editor.findViewById(R.id.watermarkToolBarUndoBtn);
            View redo = editor.findViewById(R.id.watermarkToolBarRedoBtn);
            assertTrue(!undo.isEnabled() && !redo.isEnabled());
            putOn(editor, BeautyMode.LIP_STICK, 1, "lip_red");
            putOn(editor, BeautyMode.LIP_STICK, 2, "lip_rose");
            close(editor);
            DevicePhotos.openFeature(editor, R.string.makeup_mode_face, R.string.beautifier_complexion);
            putOn(editor, BeautyMode.BLUSH, 1, "blush_peach");
            // the photo's lipstick and blush, and whether Undo and Redo are on; then Undo, Undo, Redo
            String[] steps = {"lip_rose/blush_peach/true/false", "lip_rose/null/true/true", "null/null/false/true", "lip_rose/null/true/true"};
            for (int i = 0; i < steps.length; i++) {
                String step = steps[i];
                if (i > 0) {
                    (i < 3 ? undo : redo).performClick();
                }
                DevicePhotos.waitFor(() -> step.equals(state(undo, redo)) && !editor.getThrottle().isThrottling());
                assertEquals(step, state(undo, redo));
            }
            close(editor);
            DevicePhotos.openFeature(editor, R.string.makeup_mode_mouth, R.string.beautifier_lip_stick);
            RecyclerView colors = editor.findViewById(R.id.colorGridView);
            DevicePhotos.waitFor(() -> DevicePhotos.showsRows(colors) && colors.getChildCount() == 3 && colors.findViewHolderForAdapterPosition(2).itemView.isActivated());
            assertTrue(colors.findViewHolderForAdapterPosition(2).itemView.isActivated() && !colors.findViewHolderForAdapterPosition(1).itemView.isActivated());
            // a colour put on after an undo is a new edit: there is nothing to redo
            putOn(editor, BeautyMode.LIP_STICK, 1, "lip_red");
            DevicePhotos.waitFor(() -> "lip_red/null/true/false".equals(state(undo, redo)));
            assertEquals("lip_red/null/true/false", state(undo, redo));
        } finally {
            server.stop();
        }
    }

    /** Once the panel of the mode is on: taps its colour row until its editing session holds the palette, and its save is done. */
    private static void putOn(EditViewActivity editor, BeautyMode mode, int row, String palette) throws Exception {
        int[] polls = {0};
        DevicePhotos.waitFor(() -> {
            if (!(editor.getActivePanel() instanceof EditingSessionPanel) || ((EditingSessionPanel) editor.getActivePanel()).getBeautyMode() != mode) {
                return false;
            }
            MakeupState.MakeupItem on = ((EditingSessionPanel) editor.getActivePanel()).getEditSession().getSettingFor(mode);
            RecyclerView colors = editor.findViewById(R.id.colorGridView);
            if (on != null && palette.equals(on.getPaletteId())) {
                return editor.isEditingEnabled() && !editor.getThrottle().isThrottling();
            }
            if (++polls[0] % 10 == 0 && !editor.getThrottle().isThrottling() && DevicePhotos.showsRows(colors) && colors.getChildCount() > row) {
                colors.getChildAt(row).performClick();
            }
            return false;
        });
        assertEquals(palette, ((EditingSessionPanel) editor.getActivePanel()).getEditSession().getSettingFor(mode).getPaletteId());
    }

    private static void close(EditViewActivity editor) throws Exception {
        editor.findViewById(R.id.watermarkToolBarCloseBtn).performClick();
        DevicePhotos.waitFor(() -> editor.getActivePanel() == null && StatusManager.getInstance().isLegacyEnabled() && !editor.getThrottle().isThrottling());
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
