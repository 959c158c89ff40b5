package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.masteraccess.Exporter;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.lookspanel.LooksImageAdapter;

@RunWith(RobolectricTestRunner.class)
public class EditViewActivityTest {

    @Test
    public void aTappedLookIsAppliedAndNamedOverItsIntensityBar() throws Exception {
        // a look the user made, listed after the original look
        PanelDataCenter.insertLook("my-look", "My look");
        EditViewActivity editor = DevicePhotos.openEditor();
        RecyclerView looks = editor.findViewById(R.id.looks_recycler_view);
        LooksImageAdapter adapter = (LooksImageAdapter) looks.getAdapter();
        DevicePhotos.waitFor(() -> adapter.getItemCount() > 1);
        int position = 0;
        while (!"my-look".equals(adapter.getLookData(position).getGuid())) {
            position++;
        }
        final int at = position;
        looks.scrollToPosition(at);
        DevicePhotos.waitFor(() -> DevicePhotos.showsRows(looks) && looks.findViewHolderForAdapterPosition(at) != null);

        View look = looks.findViewHolderForAdapterPosition(at).itemView;
        long now = SystemClock.uptimeMillis();
        look.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        look.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        TextView title = editor.findViewById(R.id.seekbarTitleText);
        DevicePhotos.waitFor(() -> title.getText().length() > 0);

        assertEquals("My look", title.getText().toString());
    }

    @Test
    public void saveWritesTheEditedPhotoInThePhotoFolder() throws Exception {
        EditViewActivity editor = DevicePhotos.openEditor();

        editor.findViewById(R.id.watermarkToolBarSaveBtn).performClick();
        // the media store is told of the photo once it is written
        DevicePhotos.waitFor(() -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty());

        File saved = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        assertEquals(new File(Exporter.getOutputFolder()), saved.getParentFile());
        assertTrue(saved.getName(), saved.getName().startsWith("IMG_Edited_") && saved.getName().endsWith(".jpg"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getPath(), bounds);
        assertEquals(40, bounds.outWidth);
    }
}
