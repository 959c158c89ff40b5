/*
 * Drives the eyeshadow palette panel: lists of palettes per category, a colour strip, an intensity
 * seek bar, a shimmer toggle and a close button, all acting on the palette row first selected in
 * the current palette adapter. Each edit follows one pattern: fetch that row, take its state
 * through copyState, change the PaletteHolder, store it back with setColorState, then tell the
 * registered listener. The constructor finds the views under the root and wires the widgets.
 * createPaletteAdapter must run before selectPalette, removePaletteItem or updatePaletteItem,
 * which use the adapter it sets directly. PaletteHolder keeps a palette, its origin palette, its
 * own colour list and a selected index, optionally routed through the palette's colour mapping.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyeshadow;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.google.common.collect.Lists;
import com.pf.common.base.Preconditions2;
import com.pf.common.utility.Log;
import com.pf.common.utility.HangupFilters;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.SeekBarUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.WorkUnitFactory;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.WorkUnitListener;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2.Palette;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2.Pattern2;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.EditViewActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyeshadow.EyeShadowPanel.PaletteCategory;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyeshadow.PerfectStylePaletteAdapter.PaletteItem;

import ui.dialogs.BusyIndicatorDialog;

final class EyeShadowPanelController {

/**
 * Stays null until setupColorAdapter passes its activity check; applyShimmerState,
 * applyPaletteState and the sync helper call it without a null check, so those need a successful
 * setup first.
 */
@Nullable
    private EyeShadowColorAdapter colorAdapter;
    @Nullable
    private RecyclerView colorRecyclerView;
    @Nullable
    private SeekBarUnit seekBarUnit;
    private View colorWidgets;
    private View shimmerSwitcher;
    private View colorCloseButton;
    /**
     * Root of the panel; every other view lookup except the seek bar goes through it via
     * getPanelView, which is why the constructor assigns it before any bind step.
     */
    private final View perfectStyleWidgets;

    private final EditViewActivity.EditHost editContext;
    /**
     * Both drawables are handed to each new EyeShadowColorAdapter, so they are loaded before
     * setupColorAdapter runs.
     */
    final Drawable shineDrawable;
    final Drawable colorDrawable;
    /**
     * An EnumMap keyed by PaletteCategory, so each category holds at most one adapter and a newer
     * one for the same category replaces the older.
     */
    private final Map<PaletteCategory, PerfectStylePaletteAdapter> paletteAdapters;
    @Nullable
    private SelectionListener selectionListener;

    @Nullable
    private PaletteChangeListener changeListener;
    @Nullable
    private PaletteClickListener clickListener;
    /**
     * The adapter most recently built by createPaletteAdapter, whatever its category;
     * getCurrentHolder and every palette method read and write through it.
     */
    @Nullable
    private PerfectStylePaletteAdapter paletteAdapter;
    @Nullable
    private VisibilityListener visibilityListener;
    @Nullable
    private IntensityListener intensityListenerField;
    /**
     * Inner helper that shares this controller's fields; syncIntensity and syncColors delegate to
     * it.
     */
    private final ColorSyncHelper colorSync;

    private View getPanelView() {
        return perfectStyleWidgets;
    }

    EyeShadowPanelController(EditViewActivity.EditHost editContext, View rootView) {
        paletteAdapters = new EnumMap<>(PaletteCategory.class);
        colorSync = new ColorSyncHelper();

        this.editContext = editContext;
        perfectStyleWidgets = rootView.findViewById(R.id.perfectStyleWidgets);

        Resources res = rootView.getResources();
        shineDrawable = res.getDrawable(R.drawable.colorbtn_eyeshadow_color_shine);
        colorDrawable = res.getDrawable(R.drawable.colorbtn_eyeshadow_color);

        // Order matters: the panel root is already found, the colour strip and its adapter need
        // the drawables, and setupRecyclerView attaches whatever setupColorAdapter left in
        // colorAdapter.
        bindColorWidgets();

        setupSeekBar(rootView);

        bindShimmerSwitcher();
        bindCloseButton();
        setupColorAdapter();
        setupRecyclerView();
    }

    private void bindCloseButton() {
        colorCloseButton = perfectStyleWidgets.findViewById(R.id.colorCloseBtn);
        colorCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePanel();
            }
        });
    }

    private void bindColorWidgets() {
        colorWidgets = getPanelView().findViewById(R.id.colorWidgets);
    }

    private void setupSeekBar(View rootView) {
        seekBarUnit = new SeekBarUnit.FirstSeekBarUnit(rootView) {
            @Override
            protected void onChanged(int value, boolean byUser, boolean changeLevel) {

                // The seek value becomes the intensity of the selected colour, found through
                // getColorIndex, so on a mapped palette the mapped slot changes; with no selected
                // row nothing is stored.
                PaletteItem holder = getCurrentHolder();
                if (holder != null) {
                    PaletteHolder paletteHolder = holder.copyState();
                    paletteHolder.setSelectedColorValue(value);
                    holder.setColorState(paletteHolder);
                }
                // Runs even without a row, but notifySelection then reports nothing.
                notifySelection(byUser, changeLevel);
            }
        };

        WorkUnitListener seekBarUnitListener =
                WorkUnitFactory.forEditView(editContext).setMessage(BusyIndicatorDialog.Text.PROCESSING.stringResId).build();
        seekBarUnit.setCallback(seekBarUnitListener);
    }

    private void bindShimmerSwitcher() {
        shimmerSwitcher = getPanelView().findViewById(R.id.shimmerSwitcher);
        shimmerSwitcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the switch's own activated flag, writes the new shine state into the
                // selected colour and the colour strip, then reports the changed palette.
                boolean lastActivated = view.isActivated();
                boolean activated = !lastActivated;
                shimmerSwitcher.setActivated(activated);
                applyShimmerState(activated);
                notifyPaletteChanged();
            }
        });
    }

    private void setupColorAdapter() {
        FragmentActivity activity = editContext.getActivity();
        // When the check fails the method returns early and colorAdapter keeps its earlier value,
        // null on the first call; setupRecyclerView then attaches that value.
        if (!HangupFilters.forActivity(activity).pass()) {
            return;
        }
        colorAdapter = new EyeShadowColorAdapter(activity, colorDrawable, shineDrawable);

        colorAdapter.setClickListener(EyeShadowColorAdapter.ViewType.COLOR.ordinal(),
                new SelectableAdapter.Trigger() {

                    @Override
                    public boolean onTrigger(SelectableAdapter.SelectableViewHolder vh) {
                        int position = vh.getAdapterPosition();
                        // The clicked colour is marked selected in the strip before its colours
                        // are merged into the current palette.
                        colorAdapter.setSelectedPosition(position);
                        EyeShadowColorAdapter.ColorItem item =
                                (EyeShadowColorAdapter.ColorItem) colorAdapter.getItem(position);

                        PaletteItem holder = getCurrentHolder();
                        if (holder != null) {
                            PaletteHolder paletteHolder = holder.copyState();
                            // mergeColors honours the palette's colour mapping, so only mapped
                            // slots may change.
                            paletteHolder.mergeColors(item.getColors());
                            holder.setColorState(paletteHolder);
                        }
                        notifyPaletteChanged();
                        return true;
                    }
                });
    }

    private void setupRecyclerView() {
        colorRecyclerView = getPanelView().findViewById(R.id.colorRecyclerView);
        colorRecyclerView.setAdapter(colorAdapter);
    }

    PerfectStylePaletteAdapter createPaletteAdapter(Activity activity, PaletteCategory category) {
        // The adapter already stored for this category, or null on the first call, is passed to
        // the new one before the new one replaces it in the map and becomes the current adapter.
        paletteAdapter = new PerfectStylePaletteAdapter(activity, this, paletteAdapters.get(category));
        paletteAdapters.put(category, paletteAdapter);
        return paletteAdapter;
    }

    /**
     * Repeats the activity check and, when it passes, builds a fresh colour adapter and attaches
     * it to the strip, so the strip's earlier selection is not carried over.
     */
    void rebindColorViews() {
        setupColorAdapter();
        setupRecyclerView();
    }

    void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    void setVisibilityListener(VisibilityListener visibilityListener) {
        this.visibilityListener = visibilityListener;
    }

    void setChangeListener(PaletteChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    void setClickListener(PaletteClickListener clickListener) {
        this.clickListener = clickListener;
    }

    void setIntensityListener(IntensityListener listener) {
        this.intensityListenerField = listener;
    }

    /**
     * Needs both a listener and a selected row; otherwise the change is dropped silently.
     */
    private void notifySelection(boolean byUser, boolean changeLevel) {
        PaletteItem holder = getCurrentHolder();
        if (selectionListener != null && holder != null) {
            selectionListener.onSelectionChanged(holder.copyState(), byUser, changeLevel);
        }
    }

    private void notifyPaletteChanged() {
        PaletteItem holder = getCurrentHolder();
        if (changeListener != null && holder != null) {
            changeListener.onPaletteChanged(holder.copyState());
        }
    }

    /**
     * Touches only the panel root; the colour strip and seek bar keep whatever visibility
     * setPanelVisibility last gave them.
     */
    void showPanel() {
        setWidgetsVisibility(View.VISIBLE);
    }

    void hidePanelAndColors() {
        setWidgetsVisibility(View.INVISIBLE);
        setPanelVisibility(View.INVISIBLE);
    }

    boolean isPanelVisible() {
        return getPanelView().getVisibility() == View.VISIBLE;
    }

    /**
     * Does not change the shimmer state itself; it only decides the colour widgets' visibility.
     * Example: activated false with selected index 2 gives VISIBLE; activated true, or index -1,
     * or no row gives INVISIBLE.
     */
    void setShimmerActivated(boolean activated) {
        PaletteItem holder = getCurrentHolder();
        setPanelVisibility(!activated && holder != null && holder.getSelectedIndex() >= 0 ?
                View.VISIBLE : View.INVISIBLE);
    }

    private PaletteItem getCurrentHolder() {
        // Returns null when there is no adapter or its first selected position is outside 0 to
        // itemCount minus one, for example -1 when nothing is selected.
        if (paletteAdapter == null ||
                paletteAdapter.getFirstSelectedPosition() < 0 || paletteAdapter.getFirstSelectedPosition() >= paletteAdapter.getItemCount()) {
            return null;
        }
        return (PaletteItem) paletteAdapter.getFirstSelectedItem();
    }

    void selectPalette(Palette model) {
        // A palette not yet in the adapter is appended first, so the call always ends with one row
        // selected by id.
        int position = paletteAdapter.indexOfPalette(model.getId());
        if (position < 0) {
            position = paletteAdapter.addPalette(model.getId());
        }
        paletteAdapter.selectSingle(position);
    }

    void removePaletteItem(Palette model) {
        int position = paletteAdapter.indexOfPalette(model.getId());
        // The index from indexOfPalette is passed to removeAt without a range check here.
        paletteAdapter.removeAt(position);
    }

    void updatePaletteItem(Palette model, PaletteItem item) {
        if (item != null) {
            item.setPalette(model);
            // Redraws every row, not just the changed one.
            paletteAdapter.notifyDataSetChanged();
        }
    }

    void applyPatternColors(Pattern2 pattern, List<Integer> colorIndexes) {
        PaletteItem item = getCurrentHolder();
        if (item == null) {
            return;
        }
        // The pattern's data is cast to PatternData to get the id used for the intensity lookups.
        String primitiveId = ((YMKPrimitiveData.PatternData) pattern.getPatternData()).getPatternId();
        PaletteHolder holder = item.copyState();
        String paletteId = holder.getPalette().getId();

        // Given values are only used for customized palettes; otherwise the defaults are loaded.
        if (!holder.getPalette().isCustomItem() || colorIndexes == null) {
            if (!TextUtils.isEmpty(holder.getPalette().getColorMapping())) {
                colorIndexes =
                        PanelDataCenter.getMappedPatternPaletteIntensities(primitiveId, paletteId, holder.getPalette().getColorMapping()).getIntensities();
            } else {
                // blockingGet waits on the calling thread until the lookup completes.
                colorIndexes = PanelDataCenter.getColorIntensities(primitiveId, paletteId).blockingGet();
            }
        }
        holder.setColorIndexes(colorIndexes);
        item.setColorState(holder);
        // After the new values are stored the colour widgets are hidden and swatch selections
        // cleared.
        hidePanel();
    }

    void setPaletteColors(Palette palette, List<YMKPrimitiveData.ColorData> colors) {
        PaletteItem item = getCurrentHolder();
        if (item != null) {
            PaletteHolder paletteHolder = item.copyState();
            paletteHolder.mergeColors(colors);
            // Colours are merged using the current holder's palette mapping; the new holder then
            // takes the row's palette as origin and the given palette as current, keeping the
            // merged colours and the selected index.
            item.setColorState(new PaletteHolder(item.getPalette(), palette, paletteHolder));
        }
    }

    private void updateColors(List<YMKPrimitiveData.ColorData> colors) {
        PaletteItem item = getCurrentHolder();
        if (item != null) {
            PaletteHolder paletteHolder = item.copyState();
            paletteHolder.mergeColors(colors);
            item.setColorState(paletteHolder);
        }
    }

    void hidePanel() {
        if (paletteAdapter != null) {
            // Swatch selections are cleared before hiding, so reopening starts with none marked.
            paletteAdapter.clearSwatchSelections();
        }
        setPanelVisibility(View.INVISIBLE);
    }

    private void applyShimmerState(boolean active) {
        PaletteItem holder = getCurrentHolder();
        if (holder != null) {
            PaletteHolder paletteHolder = holder.copyState();
            paletteHolder.setShimmerActive(active);
            holder.setColorState(paletteHolder);
        }
        // The strip is updated even with no selected row, so its look still follows the switch.
        colorAdapter.setShimmerActive(active);
    }

    private void setWidgetsVisibility(int visibility) {
        View panelView = getPanelView();
        panelView.setVisibility(visibility);
    }

    private void setPanelVisibility(int visibility) {
        // The colour strip and seek bar always share one visibility; the listener hears every
        // call, even when the value is unchanged.
        colorWidgets.setVisibility(visibility);
        seekBarUnit.setVisibility(visibility);

        if (visibilityListener != null) {
            visibilityListener.onVisibilityChanged(visibility);
        }
    }

    void applyFavoriteState(int visibility, boolean activated) {
        PaletteItem item = getCurrentHolder();

        if (item == null || paletteAdapter == null) {
            return;
        }
        // The visibility is the favourite button's (the panel's reset-button state) and
        // activated its favourite state. The visibility is kept only while the current palette is
        // still its origin palette (same id); a replaced (saved) palette gets View.VISIBLE.
        if (Preconditions2.equal(item.getPalette().getId(), item.copyState().getPalette().getId())) {
            item.setFavoriteVisibility(visibility);
        } else {
            item.setFavoriteVisibility(View.VISIBLE);
        }
        item.setFavoriteActivated(activated);
        // Redraws all rows so the favourite button of the changed row reflects the new values.
        paletteAdapter.notifyDataSetChanged();
    }

    void resetPalette() {
        PaletteItem item = getCurrentHolder();

        if (item == null || paletteAdapter == null) {
            return;
        }
        // Only the favourite flag is cleared; colours, selection and favourite visibility stay as
        // they are.
        item.setFavoriteActivated(false);

        paletteAdapter.notifyDataSetChanged();
    }

    /** The picked colour of the current palette (the colour picker's). */
    void setSelectedColorIndex(int colorIndex) {
        PaletteItem item = getCurrentHolder();
        if (item != null) {
            PaletteHolder holder = item.copyState();
            holder.setSelectedIndex(colorIndex);
            item.setColorState(holder);
        }
    }

    PaletteHolder getCurrentPaletteState() {
        PaletteItem item = getCurrentHolder();
        // Returns PaletteHolder.EMPTY, never null, when no row is selected.
        return item == null ? PaletteHolder.EMPTY : item.copyState();
    }

    void syncIntensity(int intensity) {
        colorSync.applyIntensity(intensity);
    }

    void syncColors(List<YMKPrimitiveData.ColorData> colors) {
        colorSync.applyColors(colors);
    }

    private final class ColorSyncHelper {
        /**
         * The argument is stored as the selected index, then the shimmer switch, colour strip and
         * seek bar are set from the colour at that index; unlike applyPaletteState it leaves
         * visibility, scrolling and listeners alone.
         */
        void applyIntensity(int intensity) {
            PaletteItem item = getCurrentHolder();
            if (item == null) {
                return;
            }
            PaletteHolder paletteHolder = item.copyState();
            paletteHolder.setSelectedIndex(intensity);
            item.setColorState(paletteHolder);
            colorAdapter.setShimmerActive(paletteHolder.isShimmerActive());
            shimmerSwitcher.setActivated(paletteHolder.isShimmerActive());
            seekBarUnit.setProgress(paletteHolder.getSelectedLevel());
            // The selected colour's getColor value is the id the strip searches by; a miss yields
            // a position passed straight to setSelectedPosition.
            int position = colorAdapter.findPositionById((paletteHolder.getSelectedAlphaValue()));
            colorAdapter.setSelectedPosition(position);
        }

        /**
         * paletteHolder is read before updateColors, so its selected index is the one in force
         * when the call began. Whenever the color list has a selection and that index is 0 or
         * more, the given colors must have an entry at that index; a short list throws.
         */
        void applyColors(List<YMKPrimitiveData.ColorData> colors) {
            PaletteItem item = getCurrentHolder();
            if (item == null) {
                return;
            }
            PaletteHolder paletteHolder = item.copyState();
            updateColors(colors);
            int position = colorAdapter.getSelectedPosition();
            if (position >= 0 && paletteHolder.getSelectedIndex() >= 0) {
                colors = Lists.newArrayList(colors);
                colorAdapter.setColorItem(position,
                        new EyeShadowColorAdapter.ColorItem(colors.get(paletteHolder.getSelectedIndex())));
                colorAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows or hides the colour widgets by active, selects colorIndex, syncs shimmer, seek bar and
     * strip to that colour, and scrolls the strip to it. With no row it only hides the widgets and
     * returns before the intensity listener.
     */
    void applyPaletteState(int colorIndex, boolean active) {
        PaletteItem item = getCurrentHolder();
        if (item == null) {
            setPanelVisibility(View.INVISIBLE);
            return;
        }
        setPanelVisibility(active ? View.VISIBLE : View.INVISIBLE);
        PaletteHolder paletteHolder = item.copyState();
        paletteHolder.setSelectedIndex(colorIndex);
        item.setColorState(paletteHolder);
        colorAdapter.setShimmerActive(paletteHolder.isShimmerActive());
        shimmerSwitcher.setActivated(paletteHolder.isShimmerActive());
        seekBarUnit.setProgress(paletteHolder.getSelectedLevel());
        int position = colorAdapter.findPositionById(paletteHolder.getSelectedAlphaValue());
        colorAdapter.setSelectedPosition(position);
        if (position >= 0) {
            // Posting defers the scroll to a later turn of the UI thread's message queue, after
            // the selection change above has been queued.
            colorRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    colorRecyclerView.smoothScrollToPosition(position);
                }
            });
        }
        // The widgets were already synced to colorIndex; an inactive call then stores index -1, so
        // the stored state shows no selection while the strip still shows the last colour.
        if (!active) {
            PaletteHolder paletteHolder2 = item.copyState();
            paletteHolder2.clearSelection();
            item.setColorState(paletteHolder2);
        }
        // Called for active and inactive calls alike, with no null check, so setIntensityListener
        // must have run before this method.
        intensityListenerField.onIntensityChanged(colorIndex);
    }

    void hideColorWidgets() {
        setPanelVisibility(View.INVISIBLE);
    }

    void notifyPaletteClick(View view, PaletteItem item) {
        // A click is dropped when no click listener is set.
        if (clickListener != null) {
            clickListener.onPaletteClick(view, item);
        }
    }

    public SeekBarUnit getSeekBarUnit() {
        return seekBarUnit;
    }

    /**
     * Each listener below sits in one nullable field; its setter replaces any earlier one.
     */
    interface VisibilityListener {
        void onVisibilityChanged(int visibility);
    }

    interface PaletteChangeListener {
        void onPaletteChanged(PaletteHolder paletteHolder);
    }

    interface SelectionListener {
        void onSelectionChanged(PaletteHolder holder, boolean byUser, boolean changeLevel);
    }

    interface IntensityListener {
        void onIntensityChanged(int colorIndex);
    }

    interface PaletteClickListener {
        void onPaletteClick(View view, PaletteItem item);
    }

    static final class PaletteHolder {
        /**
         * Both palettes are Palette.EMPTY and the index is -1; getCurrentPaletteState returns it
         * when no row is selected.
         */
        static final PaletteHolder EMPTY =
                new PaletteHolder(Palette.EMPTY, Palette.EMPTY);

        private final Palette originPalette;
        private final Palette palette;
        private final List<YMKPrimitiveData.ColorData> colors = new ArrayList<>();
        private int selectedIndex;

        /**
         * Starts from the palette's own colours with no selection, index -1.
         */
        PaletteHolder(Palette originPalette, Palette palette) {
            this.originPalette = originPalette;
            this.palette = palette;
            this.selectedIndex = -1;
            setColors(palette.getColors());
        }

        /**
         * Takes selection and colours from fromHolder but the two palettes from the arguments,
         * which lets setPaletteColors swap the current palette while keeping the edits.
         */
        PaletteHolder(Palette originPalette, Palette palette, PaletteHolder fromHolder) {
            this.originPalette = originPalette;
            this.palette = palette;
            this.selectedIndex = fromHolder.getSelectedIndex();
            setColors(fromHolder.getColors());
        }

        /**
         * Keeps the same palettes, index and colours as the given holder.
         */
        PaletteHolder(PaletteHolder holder) {
            this(holder.getOrigin(), holder.getPalette(), holder);
        }

        private void setColors(List<YMKPrimitiveData.ColorData> colors) {
            // Clearing first requires the argument to be a separate list; mergeColors and the
            // constructors pass fresh lists, so the source is never emptied mid-copy.
            this.colors.clear();
            for (YMKPrimitiveData.ColorData color : colors) {
                this.colors.add(new YMKPrimitiveData.ColorData(color));
            }
        }

        // With a color mapping, the given colors only replace the mapped positions.
        private void mergeColors(List<YMKPrimitiveData.ColorData> colors) {
            if (TextUtils.isEmpty(palette.getColorMapping())) {
                setColors(colors);
                return;
            }

            List<YMKPrimitiveData.ColorData> mergeColors =
                    new ArrayList<>(this.colors);
            // Example: mapping indexes [2, 0], three stored colours, given [A, B]: slot 2 becomes
            // A, slot 0 becomes B, slot 1 is kept. Mapping entries at or past the stored size, or
            // past the given list, are skipped.
            List<Integer> index = palette.getColorMappingIndexes();
            for (int i = 0; i < index.size(); i++) {
                if (index.get(i) < this.colors.size() && i < colors.size()) {
                    mergeColors.set(index.get(i), colors.get(i));
                }
            }
            setColors(mergeColors);
        }

        Palette getOrigin() {
            return originPalette;
        }

        Palette getPalette() {
            return palette;
        }

        void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }

        /** The intensities of the holder's colours, in order. */
        List<Integer> getIntensities() {
            List<Integer> intensities = new ArrayList<>();
            for (YMKPrimitiveData.ColorData color : colors) {
                intensities.add(color.getIntensity());
            }
            return intensities;
        }

        int getSelectedIndex() {
            return selectedIndex;
        }

        void clearSelection() {
            selectedIndex = -1;
        }

        int getColorIndex() {
            // Example: mapping indexes [4, 2] and selectedIndex 1 give 2; without a mapping, or
            // with an index outside the mapping list, selectedIndex is returned as is, including
            // -1.
            if (!TextUtils.isEmpty(palette.getColorMapping()) && selectedIndex >= 0 &&
                    selectedIndex < palette.getColorMappingIndexes().size()) {
                return palette.getColorMappingIndexes().get(selectedIndex);
            } else {
                return selectedIndex;
            }
        }

        @NonNull
        public List<YMKPrimitiveData.ColorData> getColors() {
            List<YMKPrimitiveData.ColorData> copy = new ArrayList<>();
            for (YMKPrimitiveData.ColorData it : colors) {
                copy.add(new YMKPrimitiveData.ColorData(it));
            }
            return copy;
        }

        @NonNull
        public List<YMKPrimitiveData.ColorData> getSelectedColors() {
            // Without a mapping this is the full copied list; with one it follows mapping order
            // and skips indexes past the end.
            if (TextUtils.isEmpty(palette.getColorMapping())) {
                return getColors();
            }

            List<YMKPrimitiveData.ColorData> copy = new ArrayList<>();
            for (int index : palette.getColorMappingIndexes()) {
                if (index < colors.size()) {
                    // These entries are the stored instances themselves, not new ColorData
                    // objects.
                    copy.add(colors.get(index));
                }
            }
            return copy;
        }

        private void setShimmerActive(boolean active) {
            // Shine intensity is tied to the flag: 100 when active, 0 when not.
            getSelectedColor().setShine(active);
            getSelectedColor().setShineIntensity(active ? 100 : 0);
        }

        private boolean isShimmerActive() {
            return getSelectedColor().isShine();
        }

        private void setIntensity(int intensity) {
            // Rebuilds the list with only the slot at getColorIndex given the new intensity, then
            // stores it through setColors.
            List<YMKPrimitiveData.ColorData> newColors = new ArrayList<>();

            for (int i = 0; i < colors.size(); i++) {
                YMKPrimitiveData.ColorData color = colors.get(i);
                if (getColorIndex() == i) {
                    color = new YMKPrimitiveData.ColorData(color, intensity);
                }
                newColors.add(new YMKPrimitiveData.ColorData(color));
            }
            setColors(newColors);
        }

        private int getSelectedAlphaValue() {
            // This getColor value is what the colour strip's findPositionById searches for.
            return getSelectedColor().getColor();
        }

        @NonNull
        private YMKPrimitiveData.ColorData getSelectedColor() {
            try {
                // Out-of-range indexes, such as -1 with no selection, are logged along with the
                // palette id, index and colour count, and a new ColorData(0) outside the list is
                // returned, so setters called on it leave the stored colours unchanged.
                return colors.get(getColorIndex());
            } catch (Throwable tr) {
                YmkDatabase.logDiagnostics();
                Log.wtf("Eyeshadow#PerfectStyleUnit",
                        "paletteHolder id:" + palette.getId() + ", index:" +
                                selectedIndex + ", makeupColors.size():" +
                                colors.size(), tr);
            }
            return new YMKPrimitiveData.ColorData(0);
        }

        private void setSelectedColorValue(int value) {
            // Feeds getSelectedLevel, which seeds the seek bar's progress.
            getSelectedColor().setIntensity(value);
        }

        private void setColorIndexes(List<Integer> indexes) {
            // Without a mapping every stored colour is handed to fillColors with the indexes; with
            // one only the mapped entries, in mapping order and as the stored instances, are
            // handed over.
            if (TextUtils.isEmpty(palette.getColorMapping())) {
                EyeShadowPanel.fillColors(colors, indexes);
                return;
            }
            List<YMKPrimitiveData.ColorData> colorList =
                    new ArrayList<>();
            for (int index : palette.getColorMappingIndexes()) {
                if (index < colors.size()) {
                    colorList.add(colors.get(index));
                }
            }
            EyeShadowPanel.fillColors(colorList, indexes);
        }

        private int getSelectedLevel() {
            return getSelectedColor().getIntensity();
        }

        @NonNull
        public List<Integer> getColorIndexes() {
            if (TextUtils.isEmpty(palette.getColorMapping())) {
                // Guava's transform gives a live view, so later changes to colors show through it;
                // the mapped branch below builds a fixed list. Example: mapping [0, 5] with three
                // colours yields one intensity.
                return Lists.transform(colors, c -> Preconditions2.checkNotNull(c).getIntensity());
            } else {
                List<Integer> indexes = new ArrayList<>();
                for (int index : palette.getColorMappingIndexes()) {
                    if (index < colors.size()) {
                        indexes.add(colors.get(index).getIntensity());
                    }
                }
                return indexes;
            }
        }
    }
}
