/*
 * Pattern panel for eye shadow, limited to one shade. With a sourceId, pattern guids come from a
 * blocking PanelDataCenter query. Without one, collectNames merges custom, default, download and
 * sku pattern names in that order without duplicates. It can also append the registered eye-shadow
 * pattern when that pattern's mask count equals the shade's color count. The superclass
 * constructor calls loadItems before shadeName is set, so that first call returns early and this
 * constructor loads the items.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup;

import android.content.Context;
import android.text.TextUtils;

import com.pf.makeupcam.camera.BeautyRegistry;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.model.YMKPrimitiveData.SourceType;

import java.util.ArrayList;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;

public class EyeShadowPanelAdapter extends BeautyModePanelAdapter {
    private String shadeName;
    private String sourceId;

    public EyeShadowPanelAdapter(Context context, BeautyMode mode, String shadeName, String sourceId) {
        super(context, mode);
        this.shadeName = shadeName;
        this.sourceId = sourceId;
        // Loads again now that shadeName and sourceId are assigned.
        loadItems();
    }

    public static List<String> collectNames(String eyeshadowShadeName, String patternToBeSelected) {
        List<String> names = new ArrayList<>();
        addUnique(names, PanelDataCenter.getPatternNamesForPalette(eyeshadowShadeName, SourceType.CUSTOM));
        addUnique(names, PanelDataCenter.getPatternNamesForPalette(eyeshadowShadeName, SourceType.DEFAULT));
        addUnique(names, PanelDataCenter.getPatternNamesForPalette(eyeshadowShadeName, SourceType.DOWNLOAD));
        addUnique(names, PanelDataCenter.getPatternNamesForPalette(eyeshadowShadeName, SourceType.SKU));
        int textureCount = PanelDataCenter.getMasks(patternToBeSelected).size();
        int colorCount = PanelDataCenter.getColorPalette(eyeshadowShadeName).getColorCount();
        // For example, a pattern with 3 masks is appended for a 3-color shade but left out for a
        // 2-color shade.
        if (!names.contains(patternToBeSelected) && PanelDataCenter.hasPattern(patternToBeSelected) && textureCount == colorCount) {
            names.add(patternToBeSelected);
        }
        return names;
    }

    protected void loadItems() {
        if (shadeName == null) {
            return;
        }
        List<String> names;
        if (!TextUtils.isEmpty(sourceId)) {
            // blockingGet holds the calling thread until the query returns.
            names = (List) PanelDataCenter.getPatternGuids(shadeName, sourceId, null, null).blockingGet();
        } else {

            String patternToBeSelected = BeautyRegistry.getCurrent().getPath(BeautyMode.EYE_SHADOW);
            names = EyeShadowPanelAdapter.collectNames(shadeName, patternToBeSelected);

        }
        for (int i = 0; i < names.size(); i++) {
            YMKPrimitiveData.PatternData patternData = PanelDataCenter.getPattern(names.get(i));
            if (patternData != null) {
                this.items.add(new PatternItemView.PatternData(patternData));
            }
        }
    }

    /**
     * Keeps first-seen order and skips names already present.
     */
    private static void addUnique(List<String> to, List<String> adding) {
        for (String name : adding) {
            if (!to.contains(name)) {
                to.add(name);
            }
        }
    }
}
