package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pf.ymk.model.YMKPrimitiveData;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKDbTransaction;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;

@RunWith(RobolectricTestRunner.class)
public class ShadeGroupFinderActivityTest {

    /** A search of the eyeliner shades within a distance of a colour lists them, the nearest first. */
    @Test
    public void findListsTheShadesNearTheColour() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (int i = 0; i < 250 && !splash.isFinishing(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        File folder = new File(DownloadFolderHelper.getDownloadFolder(), "makeup/liners");
        folder.mkdirs();
        Files.write(new File(folder, "makeup_template.xml").toPath(), ("<makeup version=\"3.0\"><eye_line><palettes>"
                + "<palette guid=\"liner_navy\" color_intensities=\"60\"><colors><color>202060</color></colors></palette>"
                + "<palette guid=\"liner_blue\" color_intensities=\"60\"><colors><color>2030A0</color></colors></palette>"
                + "<palette guid=\"liner_green\" color_intensities=\"60\"><colors><color>20A040</color></colors></palette>"
                + "</palettes></eye_line></makeup>").getBytes("UTF-8"));
        assertNull(PanelDataCenter.addMakeupTemplate(folder.getPath() + File.separator, "makeup_template.xml",
                YMKPrimitiveData.SourceType.DOWNLOAD, YMKDbTransaction.Source.ADD_DOWNLOAD_TEMPLATE).getError());
        ShadeGroupFinderActivity page = Robolectric.buildActivity(ShadeGroupFinderActivity.class).setup().get();
        Spinner features = page.findViewById(R.id.featureSpinner);
        for (int i = 0; i < features.getCount(); i++) {
            if ("Eyeliner".equals(features.getItemAtPosition(i))) {
                features.setSelection(i);
            }
        }
        ((EditText) page.findViewById(R.id.colorCodeEditText)).setText("202070");
        ((EditText) page.findViewById(R.id.distanceThresholdEditText)).setText("70");
        page.findViewById(R.id.executeButton).performClick();

        TextView result = page.findViewById(R.id.resultTextView);
        DevicePhotos.waitFor(() -> result.getText().length() > 0);
        // the navy and the blue are within 70 of the colour, the green is not
        assertEquals("2", result.getText().toString());
        RecyclerView shades = page.findViewById(R.id.paletteRecyclerView);
        assertEquals("liner_navy", shadeAt(shades, 0));
        assertEquals("liner_blue", shadeAt(shades, 1));
    }


    /** The palette id that the list's row at the position shows. */
    @SuppressWarnings("unchecked")
    private static String shadeAt(RecyclerView list, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(row, position);
        return ((TextView) row.itemView.findViewById(R.id.paletteIdTextView)).getText().toString();
    }
}
