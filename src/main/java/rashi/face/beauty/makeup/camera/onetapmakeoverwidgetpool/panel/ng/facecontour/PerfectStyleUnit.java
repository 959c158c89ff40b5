package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.facecontour;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.RecyclerViewScrollUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;

/**
 * The face contour panel's perfect style (the default sku's palettes): which palette is picked,
 * its colors and the color indexes the loaded pattern takes for highlight and contour. The color
 * category shows the palettes as a list (perfectStylePaletteRecyclerView); a tap picks one, closes
 * the list and tells the panel. Positions count as in that list: 0 is the none entry, palette i is
 * at i + 1.
 */
final class PerfectStyleUnit {

    enum ContourColorType {
        HIGHLIGHT,
        CONTOUR
    }

    interface OnStyleListener {
    }

    interface OnColorChangeListener {
        void onColorChange(ColorMap colorMap, boolean isInternal);
    }

    interface OnColorIndexChangeListener {
        void onColorIndexChange(int currentIndex);
    }

    interface OnVisibilityChangeListener {
        void onVisibilityChange(int visibility);
    }

    interface OnPatternListener {
        boolean isPatternSelected();

        void onNoPattern();

        void onPatternChanged();
    }

    interface OnNoneSelectedListener {
        void onNoneSelected();
    }

    /** The picked palette, its colors and the color indexes they take. */
    static final class ColorMap {
        private SkuUnit2.Palette palette = SkuUnit2.Palette.NONE;
        private List<YMKPrimitiveData.ColorData> colors = new ArrayList<>();
        private List<Integer> colorIndexes = new ArrayList<>();

        SkuUnit2.Palette getPalette() {
            return palette;
        }

        List<YMKPrimitiveData.ColorData> getColors() {
            return colors;
        }

        List<Integer> getColorIndexes() {
            return colorIndexes;
        }
    }

    private static final int NO_POSITION = -1;
    private static final int NONE_POSITION = 0;

    private final FaceContourPanel panel;
    private final View rootView;
    private final ItemSubType itemSubType;
    private final FaceContourPaletteAdapter adapter;

    private final List<SkuUnit2.Palette> palettes = new ArrayList<>();
    private final Map<ContourColorType, List<Integer>> colorIndexes = new EnumMap<>(ContourColorType.class);
    private ColorMap colorMap = new ColorMap();
    private SkuUnit2.Pattern2 pattern = SkuUnit2.Pattern2.NONE;
    private List<YMKPrimitiveData.ColorData> previewColors = Collections.emptyList();
    private int selectedPosition = NO_POSITION;
    private int selectedColorIndex;
    private boolean active;
    private int visibility = View.GONE;

    private OnStyleListener styleListener;
    private OnColorChangeListener colorChangeListener;
    private OnColorIndexChangeListener colorIndexChangeListener;
    private OnVisibilityChangeListener visibilityChangeListener;
    private OnPatternListener patternListener;
    private OnNoneSelectedListener noneSelectedListener;

    PerfectStyleUnit(FaceContourPanel panel, View rootView, ItemSubType itemSubType) {
        this.panel = panel;
        this.rootView = rootView;
        this.itemSubType = itemSubType;
        clearColorIndexes();
        adapter = new FaceContourPaletteAdapter(panel.getActivity());
        adapter.setClickListener(FaceContourPaletteAdapter.ViewType.NONE.ordinal(), holder -> {
            closeMenus();
            if (!isNoneSelected()) {
                selectNone();
            }
            return true;
        });
        adapter.setClickListener(FaceContourPaletteAdapter.ViewType.PALETTE.ordinal(), holder -> {
            closeMenus();
            if (holder.getAdapterPosition() != selectedPosition) {
                pick(holder.getAdapterPosition());
                if (patternListener != null && !patternListener.isPatternSelected()) {
                    patternListener.onNoPattern();
                }
                notifyColorChange(false);
            }
            return true;
        });
        paletteRecyclerView().setAdapter(adapter);
    }

    void setOnStyleListener(OnStyleListener listener) {
        styleListener = listener;
    }

    void setOnColorChangeListener(OnColorChangeListener listener) {
        colorChangeListener = listener;
    }

    void setOnColorIndexChangeListener(OnColorIndexChangeListener listener) {
        colorIndexChangeListener = listener;
    }

    void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        visibilityChangeListener = listener;
    }

    void setOnPatternListener(OnPatternListener listener) {
        patternListener = listener;
    }

    void setOnNoneSelectedListener(OnNoneSelectedListener listener) {
        noneSelectedListener = listener;
    }

    /** Back to no palettes, no pattern and nothing picked; the unit is inactive until palettes come. */
    void reset() {
        palettes.clear();
        bindPalettes();
        pattern = SkuUnit2.Pattern2.NONE;
        previewColors = Collections.emptyList();
        selectedColorIndex = 0;
        active = false;
        clearColorIndexes();
        clearSelection();
        closeMenus();
    }

    boolean isActive() {
        return active;
    }

    /** The default sku's palettes; the picked one stays picked when it is still among them. */
    void setPalettes(List<SkuUnit2.Palette> paletteList) {
        final String pickedGuid = hasSelection() ? colorMap.palette.getGuid() : null;
        palettes.clear();
        if (paletteList != null) {
            palettes.addAll(paletteList);
        }
        bindPalettes();
        active = true;
        if (pickedGuid != null) {
            final int position = positionOf(pickedGuid);
            if (position > NONE_POSITION) {
                pick(position);
            } else {
                clearSelection();
            }
        }
    }

    ColorMap getColorMap() {
        return colorMap;
    }

    boolean hasSelection() {
        return selectedPosition > NONE_POSITION;
    }

    boolean isPaletteSelected() {
        return hasSelection() && colorMap.palette != SkuUnit2.Palette.NONE;
    }

    boolean isNoneSelected() {
        return selectedPosition == NONE_POSITION;
    }

    /** Picks the palette at the given list position (0 is none) without telling the panel. */
    void selectPalette(int position) {
        if (position <= NONE_POSITION || position > palettes.size()) {
            selectNone();
            return;
        }
        pick(position);
    }

    /** Picks the first palette without telling the panel. */
    void selectDefaultPalette() {
        if (palettes.isEmpty()) {
            clearSelection();
            return;
        }
        pick(NONE_POSITION + 1);
    }

    /** Picks the first palette when none is picked, and tells the panel as an internal change. */
    void autoSelectPalette() {
        if (hasSelection() || palettes.isEmpty()) {
            return;
        }
        pick(NONE_POSITION + 1);
        notifyColorChange(true);
    }

    /** Picks the given palette; with notify the panel hears of it as an internal change. */
    void setPalette(SkuUnit2.Palette palette, boolean notify) {
        final int position = palette == null ? NO_POSITION : positionOf(palette.getGuid());
        if (position <= NONE_POSITION) {
            clearSelection();
            return;
        }
        pick(position);
        if (notify) {
            notifyColorChange(true);
        }
    }

    /** Nothing picked, not even the none entry. */
    void clearSelection() {
        selectedPosition = NO_POSITION;
        colorMap = new ColorMap();
        notifyPaletteChanged();
    }

    /** Picks again the palette of the same guid from the current list, with its current colors. */
    void refreshSelection() {
        if (!hasSelection()) {
            notifyPaletteChanged();
            return;
        }
        final int position = positionOf(colorMap.palette.getGuid());
        if (position > NONE_POSITION) {
            pick(position);
        } else {
            clearSelection();
        }
    }

    /** Redraws the palette list for the picked one. */
    void notifyPaletteChanged() {
        adapter.selectSingle(selectedPosition);
        adapter.notifyDataSetChanged();
    }

    void scrollToSelectedPalette() {
        if (selectedPosition >= NONE_POSITION) {
            RecyclerViewScrollUtils.scrollToPosition(paletteRecyclerView(), selectedPosition);
        }
    }

    /**
     * The picker's colors for the picked palette: with color indexes, color j goes to slot
     * indexes[j]; without, they replace the colors.
     */
    void setColors(List<YMKPrimitiveData.ColorData> colors) {
        if (colors == null) {
            return;
        }
        final List<Integer> indexes = colorMap.colorIndexes;
        if (indexes.isEmpty()) {
            colorMap.colors = new ArrayList<>(colors);
            return;
        }
        final List<YMKPrimitiveData.ColorData> merged = new ArrayList<>(colorMap.colors);
        for (int j = 0; j < colors.size() && j < indexes.size(); ++j) {
            final int slot = indexes.get(j);
            if (slot >= 0 && slot < merged.size()) {
                merged.set(slot, colors.get(j));
            }
        }
        colorMap.colors = merged;
    }

    /** The picker's color index; the panel hears of it when it changes. */
    void setSelectedColorIndex(int index) {
        if (selectedColorIndex == index) {
            return;
        }
        selectedColorIndex = index;
        if (colorIndexChangeListener != null) {
            colorIndexChangeListener.onColorIndexChange(index);
        }
    }

    /** The colors the session shows now, for the picked palette's preview. */
    void setPreviewColors(List<YMKPrimitiveData.ColorData> colors) {
        previewColors = colors == null ? Collections.<YMKPrimitiveData.ColorData>emptyList() : new ArrayList<>(colors);
    }

    /**
     * The sub type the loaded color indexes make: both types give highlight and contour, one type
     * gives that one; null before a pattern gives any.
     */
    ItemSubType getSubType() {
        final boolean highlight = !colorIndexes.get(ContourColorType.HIGHLIGHT).isEmpty();
        final boolean contour = !colorIndexes.get(ContourColorType.CONTOUR).isEmpty();
        if (highlight && contour) {
            return ItemSubType.HIGHLIGHT_CONTOUR;
        } else if (highlight) {
            return ItemSubType.HIGHLIGHT;
        } else if (contour) {
            return ItemSubType.CONTOUR;
        }
        return null;
    }

    /**
     * Loads the pattern for the picked palette: the palette's first color index is the
     * highlight's, the rest the contour's. The indexes are kept in the image state's memo.
     */
    void loadPattern(SkuUnit2.Pattern2 pattern) {
        this.pattern = pattern == null ? SkuUnit2.Pattern2.NONE : pattern;
        final Map<ContourColorType, List<Integer>> indexes = new EnumMap<>(ContourColorType.class);
        final List<Integer> paletteIndexes = colorMap.palette.getColorIndexes();
        if (paletteIndexes == null || paletteIndexes.isEmpty()) {
            indexes.put(ContourColorType.HIGHLIGHT, Collections.<Integer>emptyList());
            indexes.put(ContourColorType.CONTOUR, Collections.<Integer>emptyList());
        } else {
            indexes.put(ContourColorType.HIGHLIGHT, new ArrayList<>(paletteIndexes.subList(0, 1)));
            indexes.put(ContourColorType.CONTOUR, new ArrayList<>(paletteIndexes.subList(1, paletteIndexes.size())));
        }
        setColorIndexes(indexes);
        StatusManager.getInstance().getCurrentImageState().getFaceContourState().setColors(colorIndexes);
    }

    /** The highlight and contour color indexes; the color map takes them in that order. */
    void setColorIndexes(Map<ContourColorType, List<Integer>> indexes) {
        colorIndexes.clear();
        colorIndexes.putAll(FaceContourPanel.PaletteColorState.copyColors(indexes));
        final List<Integer> all = new ArrayList<>(colorIndexes.get(ContourColorType.HIGHLIGHT));
        all.addAll(colorIndexes.get(ContourColorType.CONTOUR));
        colorMap.colorIndexes = all;
    }

    /** The pattern and the color indexes the picked palette uses with it (null: the palette's own). */
    void setPattern(SkuUnit2.Pattern2 pattern, List<Integer> indexes) {
        this.pattern = pattern == null ? SkuUnit2.Pattern2.NONE : pattern;
        if (indexes != null) {
            colorMap.colorIndexes = new ArrayList<>(indexes);
        } else if (colorMap.palette.getColorIndexes() != null) {
            colorMap.colorIndexes = new ArrayList<>(colorMap.palette.getColorIndexes());
        } else {
            colorMap.colorIndexes = new ArrayList<>();
        }
    }

    /** The color category opens the palette menu, the pattern category closes it. */
    void selectCategory(FaceContourPanel.Category category) {
        setVisibility(category == FaceContourPanel.Category.COLOR ? View.VISIBLE : View.GONE);
    }

    /** A tap on the color tab opens the menu and shows the picked palette. */
    void selectCategoryByUser(FaceContourPanel.Category category) {
        selectCategory(category);
        if (visibility == View.VISIBLE) {
            scrollToSelectedPalette();
        }
    }

    void closeMenus() {
        setVisibility(View.GONE);
    }

    private void selectNone() {
        selectedPosition = NONE_POSITION;
        colorMap = new ColorMap();
        notifyPaletteChanged();
        if (noneSelectedListener != null) {
            noneSelectedListener.onNoneSelected();
        }
    }

    private void pick(int position) {
        final SkuUnit2.Palette palette = palettes.get(position - 1);
        final ColorMap map = new ColorMap();
        map.palette = palette;
        for (YMKPrimitiveData.Color color : palette.getColors()) {
            map.colors.add(new YMKPrimitiveData.ColorData(color));
        }
        map.colorIndexes = palette.getColorIndexes() == null ? new ArrayList<Integer>()
                : new ArrayList<>(palette.getColorIndexes());
        colorMap = map;
        selectedPosition = position;
        notifyPaletteChanged();
    }

    private void notifyColorChange(boolean isInternal) {
        if (colorChangeListener != null && hasSelection()) {
            colorChangeListener.onColorChange(colorMap, isInternal);
        }
    }

    private void setVisibility(int newVisibility) {
        if (visibility == newVisibility) {
            return;
        }
        visibility = newVisibility;
        paletteRecyclerView().setVisibility(newVisibility);
        if (visibilityChangeListener != null) {
            visibilityChangeListener.onVisibilityChange(newVisibility);
        }
    }

    private int positionOf(String guid) {
        if (guid == null) {
            return NO_POSITION;
        }
        for (int i = 0; i < palettes.size(); ++i) {
            if (guid.equals(palettes.get(i).getGuid())) {
                return i + 1;
            }
        }
        return NO_POSITION;
    }

    private void clearColorIndexes() {
        colorIndexes.clear();
        colorIndexes.put(ContourColorType.HIGHLIGHT, Collections.<Integer>emptyList());
        colorIndexes.put(ContourColorType.CONTOUR, Collections.<Integer>emptyList());
    }

    /** The list's rows: the none entry, then one row a palette. */
    private void bindPalettes() {
        final List<FaceContourPaletteAdapter.PaletteItem> items = new ArrayList<>();
        items.add(adapter.defaultItem);
        for (SkuUnit2.Palette palette : palettes) {
            items.add(new FaceContourPaletteAdapter.PaletteItem(palette, FaceContourPaletteAdapter.ViewType.PALETTE));
        }
        adapter.replaceItems(items);
    }

    private RecyclerView paletteRecyclerView() {
        return (RecyclerView) rootView.findViewById(R.id.perfectStylePaletteRecyclerView);
    }
}
