/*
 * Shows a hair-dye palette chooser: a horizontal strip of slots where slot 0 is a default slot
 * that clears the look and each later slot shows one palette's colors as swatches. Opening a
 * swatch shows a color list, loaded in the background from the panel data, and picking a color
 * there replaces that swatch's color in the slot's selection. The slots list and selectedIndex are
 * the shared state, and the slots list is kept in step with the children of the chooser container
 * by index. setPalettes must run before slots can be selected; it builds the slots and then fills
 * their colors once an asynchronous sync completes. Listeners always receive copies of a
 * selection, never the slot's own object.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.hairdye;

import io.reactivex.android.schedulers.AndroidSchedulers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;

import com.pf.common.PfCommon;
import com.pf.common.glide.transformation.RectFTransformation;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.rx.RxConsumers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DisplayUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.HairDyeCache;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.EditViewActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.ColorSwatchPanel;

final class HairDyePanel2 {

  /**
   * Inset fraction passed to RectFTransformation on all four sides, so swatch images are cropped
   * by 0.135 of their size at each edge.
   */
  private final float ratio;
  private final RectFTransformation transformation;
  /**
   * Index 0 always holds the DefaultSlot and indices 1..n hold palette slots, matching
   * chooserContainer's child at the same index.
   */
  private final List<PaletteSlot> slots = new ArrayList<>();
  /**
   * -1 means no slot is selected, in which case getCurrentSlot builds a throwaway slot instead of
   * reading the list.
   */
  private int selectedIndex;
  /**
   * Makes the chooser's left margin apply only on the first animated show, not on every call.
   */
  private boolean marginApplied;
  private final EditViewActivity.EditHost host;
  private final View rootView;
  private HorizontalScrollView chooserScroll;
  private ViewGroup chooserContainer;
  private RecyclerView colorRecycler;
  private View colorWidgets;
  private View colorSwitchButton;
  private HairDyeColorAdapter colorAdapter;
  private final Drawable shineDrawable;
  private final Drawable colorDrawable;
  private OnSelectionChangeListener selectionListener;
  private OnIndexChangeListener indexListener;
  private OnSwitchListener switchListener;

  /**
   * The init calls depend on their order: bindViews sets chooserScroll, which initChooserContainer
   * reads, and initColorAdapter creates the adapter before initRecyclerView attaches it.
   */
  HairDyePanel2(final EditViewActivity.EditHost host, View fakeRoot) {
    selectedIndex = -1;
    ratio = .135f;
    transformation = new RectFTransformation(new RectF(ratio, ratio, ratio, ratio));
    this.host = host;
    // Every later view lookup searches inside this subtree rather than the whole fakeRoot.
    this.rootView = fakeRoot.findViewById(R.id.perfectStyleWidgets);

    Resources res = fakeRoot.getResources();
    shineDrawable = res.getDrawable(R.drawable.colorbtn_eyeshadow_color_shine);
    colorDrawable = res.getDrawable(R.drawable.colorbtn_eyeshadow_color);
    bindViews();
    initChooserContainer();
    initColorAdapter();
    initRecyclerView();
  }

  private View getRootView() {
    return rootView;
  }

  private void bindViews() {
    chooserScroll = getRootView().findViewById(R.id.chooserWidgets);
    colorWidgets = getRootView().findViewById(R.id.colorWidgets);
    colorSwitchButton = getRootView().findViewById(R.id.colorSwitchButton);
    colorSwitchButton.setOnClickListener( this::onSwitchClicked);
    getRootView().findViewById(R.id.colorWidgetsCloseBtn).setOnClickListener(this::onCloseClicked);
  }

  private void onSwitchClicked( View view) {
    if (switchListener != null) {
      switchListener.onSwitch(getCurrentSelection());
    }
  }

  /**
   * Reselecting the current index clears that slot's swatch selection through setSelected and
   * recenters it; hiding the color panel then drops pending colors and shows the switch button
   * again.
   */
  private void onCloseClicked( View view) {
    selectSlot(selectedIndex);
    setColorPanelVisibility(View.INVISIBLE);
  }

  private void initChooserContainer() {
    chooserContainer = (ViewGroup) chooserScroll.getChildAt(0);
  }

  private void initColorAdapter() {
    colorAdapter =
        new HairDyeColorAdapter(host.getActivity(), colorDrawable, shineDrawable);
    // Only items of the COLOR view type respond to taps.
    colorAdapter.setClickListener(HairDyeColorAdapter.ViewType.COLOR.ordinal(), this::onColorClicked);
    // The palette colors are read on the database scheduler and handed to the adapter on the main
    // thread, since applyColors touches views.
    Single.fromCallable(HairDyePanel2::loadHairDyeColors)
        .subscribeOn(YmkDatabase.scheduler)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(RxConsumers.of(this::applyColors));
  }

  /**
   * Always returns true; tapping the color that is already selected changes nothing and sends no
   * notification.
   */
  private boolean onColorClicked(SelectableAdapter.SelectableViewHolder holder) {
    int position = holder.getAdapterPosition();
    if (position == colorAdapter.getFirstSelectedPosition()) {
      return true;
    }
    colorAdapter.selectSingle(position);
    HairDyeColorAdapter.HairDyeColorItem item = (HairDyeColorAdapter.HairDyeColorItem) colorAdapter.getItem(position);
    // replaceColor writes into the swatch at the selection's colorIndex, which ColorSelectListener
    // set when the swatch was opened.
    getCurrentSlot().getSelection().replaceColor(item.getColor());
    refreshCurrentSlotColors();
    notifySelectionChanged();
    return true;
  }

  private void applyColors( List<YMKPrimitiveData.ColorData> colors) throws Exception {
    colorAdapter.setColors(colors);
  }

  private static List<YMKPrimitiveData.ColorData> loadHairDyeColors() {
    return PanelDataCenter.getColors(BeautyMode.HAIR_DYE);
  }

  private void initRecyclerView() {
    colorRecycler = getRootView().findViewById(R.id.colorRecyclerView);
    colorRecycler.setAdapter(colorAdapter);
  }

  /**
   * With no selection, returns a new ColorSlot on a freshly inflated view whose selection is a
   * copy of EMPTY; anything written to it is lost, because it is never added to slots.
   */
  private PaletteSlot getCurrentSlot() {
    return selectedIndex == -1
        ? new PaletteSlot.ColorSlot(createSlotPanel(
            LayoutInflater.from(getRootView().getContext()).inflate(R.layout.item_palette_color_chooser_hair_dye,
                null), selectedIndex))
        : slots.get(selectedIndex);
  }

  /**
   * Clearing every slot first keeps at most one slot activated; selectedIndex is stored even when
   * slots is empty or index is -1, but scrolling happens only for a real slot.
   */
  private void selectSlot(int index) {
    deselectAllSlots();
    selectedIndex = index;
    if (!slots.isEmpty() && index > -1) {
      slots.get(index).setSelected(true);
      scrollToChild(index);
    }
  }

  /**
   * Centers the child in the scroll view: for left 300, width 100 and a 400-wide scroller, scrollX
   * = 300 + 50 - 200 = 150. The values are only meaningful after layout.
   */
  private void scrollToChild(int slot) {
    View view = chooserContainer.getChildAt(slot);
    int left = view.getLeft();
    int width = view.getWidth();
    int container = chooserScroll.getWidth();
    int scrollX = (int) (left + width * .5 - container * .5);
    chooserScroll.smoothScrollTo(scrollX, 0);
  }

  private void deselectAllSlots() {
    for (PaletteSlot slot : slots) {
      slot.setSelected(false);
    }
  }

  /**
   * The switch button is shown exactly when the color panel is not VISIBLE, and any pending colors
   * are discarded whenever the panel is hidden.
   */
  private void setColorPanelVisibility(int visibility) {
    colorWidgets.setVisibility(visibility);
    if (visibility != View.VISIBLE) {
      colorAdapter.removePendingColors();
    }
    setSwitchVisibility((visibility == View.VISIBLE) ? View.INVISIBLE : View.VISIBLE);
  }

  private void setSwitchVisibility(int visibility) {
    colorSwitchButton.setVisibility(visibility);
  }

  /**
   * This runs after setColorPanelVisibility has shown the switch, so for the default slot the
   * switch is hidden again here.
   */
  private void notifySelectionChanged() {
    if (isFirstSlotSelected()) {
      setSwitchVisibility(View.INVISIBLE);
    }
    if (selectionListener != null) {
      selectionListener.onChange(new HairDyeSelection(getCurrentSlot().getSelection()));
    }
  }

  void setSelectionListener( OnSelectionChangeListener listener) {
    this.selectionListener = listener;
  }

  void setIndexListener( OnIndexChangeListener listener) {
    this.indexListener = listener;
  }

  void setSwitchListener( OnSwitchListener listener) {
    this.switchListener = listener;
  }

  /**
   * The final call overrides the VISIBLE switch state that setColorPanelVisibility just applied.
   */
  void reset() {
    selectSlot(0);
    setColorPanelVisibility(View.INVISIBLE);
    setSwitchVisibility(View.INVISIBLE);
  }

  boolean isFirstSlotSelected() {
    return selectedIndex == 0;
  }

  /**
   * The default slot is skipped when resetting because it has no swatch panel; the margin is set
   * at most once, and only when animate is true.
   */
  public void show(boolean animate) {
    setPanelVisibility(View.VISIBLE);
    setChooserVisibility(View.VISIBLE);
    if (selectedIndex > -1 && selectedIndex != 0) {
      slots.get(selectedIndex).getPanel().reset();
    }
    setColorPanelVisibility(View.INVISIBLE);
    if (!marginApplied && animate) {
      marginApplied = true;
      setChooserMargin(DisplayUtils.getDimensionPixelSize(R.dimen.t117dp));
    }
  }

  /**
   * Only the left margin changes; the top, right and bottom margins are kept.
   */
  private void setChooserMargin(int margin){
    RelativeLayout.LayoutParams lp =  (RelativeLayout.LayoutParams) chooserScroll.getLayoutParams();
    lp.setMargins(margin, lp.topMargin,lp.rightMargin, lp.bottomMargin);
    chooserScroll.setLayoutParams(lp);
  }

  /**
   * The switch is hidden last, because hiding the color panel would otherwise leave it visible.
   */
  public void hide() {
    setPanelVisibility(View.INVISIBLE);
    setColorPanelVisibility(View.INVISIBLE);
    setSwitchVisibility(View.INVISIBLE);
  }

  /**
   * The search starts at 1 to skip the default slot. If there is no match, the result is index 1
   * when defaultIfNotFound is true and at least one palette slot exists, otherwise -1; for
   * example, with 3 slots and no match, true gives 1 and false gives -1.
   */
  void selectPalette( SkuUnit2.Palette paletteToSelect, boolean defaultIfNotFound) {
    String id = paletteToSelect.getId();
    int index = defaultIfNotFound && slots.size() > 1 ? 1 : -1;

    for (int i = 1; i < slots.size(); i++) {
      String paletteId = slots.get(i).getSelection().getPalette().getId();
      if (id.equals(paletteId)) {
        index = i;
        break;
      }
    }

    selectSlot(index);
  }

  /**
   * Ignored on the default slot, whose selection is the shared EMPTY instance.
   */
  public void setCurrentColors( Iterable<YMKPrimitiveData.ColorData> colors) {
    if (isFirstSlotSelected()) {
      return;
    }
    getCurrentSlot().getSelection().setColors(colors);
    refreshCurrentSlotColors();
  }

  /**
   * The input is copied so that dropping the leading palette, when its primitive has an empty id,
   * leaves the caller's list unchanged.
   */
  void setPalettes(List<SkuUnit2.Palette> palettes, io.reactivex.functions.Action callback) {
    List<SkuUnit2.Palette> buckets = new ArrayList<>(palettes);
    slots.clear();
    if (!CollectionUtils.isEmpty(buckets) && TextUtils.isEmpty(((YMKPrimitiveData.ColorDescriptor) buckets.get(0)
        .getPrimitive()).getId())) {
      buckets.remove(0);
    }

    final int total = buckets.size();
    // The default slot reuses the container's existing first child; all other children are removed
    // before inflating, so child i stays paired with slots entry i.
    PaletteSlot.DefaultSlot defaultSlot = new PaletteSlot.DefaultSlot(chooserContainer.getChildAt(0));
    defaultSlot.view.setOnClickListener(resetClickListener);
    slots.add(0, defaultSlot);

    LayoutInflater inflater = (LayoutInflater) PfCommon.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Returning here leaves only the default slot in place.
    if (inflater == null) {
      return;
    }

    ViewGroup chooserContainer = this.chooserContainer;
    chooserContainer.removeViews(1, chooserContainer.getChildCount() - 1);

    // Slot indices start at 1: for 3 buckets, slots 1, 2 and 3 are created and later map to
    // buckets 0, 1 and 2.
    for(int index = 1; index < total + 1; ++index) {
      View testView = inflater.inflate(R.layout.item_palette_color_chooser_hair_dye, this.chooserContainer, false);
      this.chooserContainer.addView(testView);
      ColorSwatchPanel panel = createSlotPanel(testView, index);
      PaletteSlot.ColorSlot slot = new PaletteSlot.ColorSlot(panel);
      slot.cover.setOnClickListener(new PositionClickListener(index));
      slots.add(slot);
    }

    //noinspection ResultOfMethodCallIgnored
    HairDyePaletteAdapter.syncPaletteColors(buckets).doFinally(callback).subscribe(() -> applyPaletteColors(total, buckets),
        LogErrorConsumer.INSTANCE);
  }

  /**
   * index - 1 skips the default slot when reading buckets; colorIndex -1 marks that no swatch is
   * open.
   */
  private void applyPaletteColors(int total,  List<SkuUnit2.Palette> buckets) throws Exception {
    for (int index = 1; index < total + 1; index++) {
      HairDyeSelection selection = slots.get(index).getSelection();
      selection.setPalette(buckets.get(index - 1));
      selection.setColorIndex(-1);
      selection.setColors(buckets.get(index - 1).getColors());
      refreshSlot(index);
    }
  }

  /**
   * Index 0 is skipped because DefaultSlot.getPanel returns null.
   */
  private void refreshSlot(int index) {
    if (index != 0) {
      slots.get(index).getPanel().reset();
      refreshSlotColors(index);
    }
    setColorPanelVisibility(View.INVISIBLE);
  }

  /**
   * Turns the current selection's colors into thumbnail paths and binds them as textures on the
   * current slot's panel.
   */
  private void refreshCurrentSlotColors() {
    List<String> colorPaths = toThumbPaths(getCurrentSlot().getSelection().getColors());
    getCurrentSlot().getPanel().bindTextures(getRootView().getContext(), colorPaths);
  }

  private void refreshSlotColors(int slot) {
    List<String> colorPaths = toThumbPaths(slots.get(slot).getSelection().getColors());
    slots.get(slot).getPanel().bindTextures(getRootView().getContext(), colorPaths);
  }

  /**
   * Produces one thumbnail path per color in the same order, so swatch positions match color
   * indices; empty input gives an empty list.
   */
  private static List<String> toThumbPaths( Iterable<YMKPrimitiveData.ColorData> colors) {
    List<String> pathLst = new ArrayList<>();
    for (YMKPrimitiveData.ColorData color : colors) {
      pathLst.add(HairDyeCache.findThumb(color.getThumbKey(), color.getThumbVariant()));
    }
    return pathLst;
  }

  private void setPanelVisibility(int visibility) {
    getRootView().setVisibility(visibility);
  }

  private void setChooserVisibility(int visibility) {
    chooserScroll.setVisibility(visibility);
  }

  /**
   * Returns a copy, so callers cannot change the slot's stored state.
   */
  HairDyeSelection getCurrentSelection() {
    return new HairDyeSelection(getCurrentSlot().getSelection());
  }

  /**
   * The listener carries the slot index, so swatch events update the right slot; the panel uses
   * the first two chooser ids as arrows and has no fixed swatch ids.
   */
  private ColorSwatchPanel createSlotPanel(View view, int index) {
    return new ColorSwatchPanel.Builder(view)
        .setListener(new ColorSelectListener(index))
        .setArrowIds(ColorSwatchPanel.COLOR_CHOOSER_IDS.subList(0, 2))
        .setSwatchIds(Collections.emptyList())
        .enableLabels()
        .setUnselectedDrawable(colorDrawable)
        .setSelectedDrawable(shineDrawable)
        .setImageTransformation(transformation)
        .build();
  }

  interface OnSwitchListener {
    void onSwitch( HairDyeSelection selection);
  }

  interface OnIndexChangeListener {
    void onChange(int index);
  }

  interface OnSelectionChangeListener {
    void onChange( HairDyeSelection selection);
  }

  /**
   * Holds a palette, the index of the open swatch, and private copies of its colors; both
   * setColors and getColors copy each ColorData.
   */
  static final class HairDyeSelection {
    /**
     * Shared by DefaultSlot and used as the starting point that every ColorSlot copies.
     */
    public static final HairDyeSelection EMPTY =
        new HairDyeSelection(SkuUnit2.Palette.EMPTY);
    private SkuUnit2.Palette palette;
    private int colorIndex = -1;
    private final List<YMKPrimitiveData.ColorData> colors = new ArrayList<>();

    private HairDyeSelection( SkuUnit2.Palette palette) {
      this.palette = palette;
      colorIndex = -1;
      setColors(palette.getColors());
    }

    /**
     * Copies colorIndex and the colors from rhs, but shares the palette reference.
     */
    private HairDyeSelection( SkuUnit2.Palette palette,  HairDyeSelection rhs) {
      this.palette = palette;
      colorIndex = rhs.getColorIndex();
      setColors(rhs.getColors());
    }

    private HairDyeSelection( HairDyeSelection rhs) {
      this(rhs.getPalette(), rhs);
    }

    private void setPalette( SkuUnit2.Palette palette) {
      this.palette = palette;
    }

    public SkuUnit2.Palette getPalette() {
      return palette;
    }

    private void setColorIndex(int index) {
      colorIndex = index;
    }

    private int getColorIndex() {
      return colorIndex;
    }

    private void setColors( Iterable<YMKPrimitiveData.ColorData> colors) {
      this.colors.clear();
      for (YMKPrimitiveData.ColorData color : colors) {
        this.colors.add(new YMKPrimitiveData.ColorData(color));
      }
    }

    /**
     * Changes to the returned list or its items do not reach this selection.
     */
    public List<YMKPrimitiveData.ColorData> getColors() {
      List<YMKPrimitiveData.ColorData> clonedColors = new ArrayList<>();
      for (YMKPrimitiveData.ColorData color : colors) {
        clonedColors.add(new YMKPrimitiveData.ColorData(color));
      }
      return clonedColors;
    }

    /**
     * Requires colorIndex to be a valid position in colors; otherwise List.get throws.
     */
    private boolean isSelected() {
      return getSelectedColor().isSelected();
    }

    /**
     * Rebuilds the list with only the entry at colorIndex replaced: [A, B, C] with colorIndex 1
     * and X gives [A, X, C]. With colorIndex -1, the result is an unchanged copy.
     */
    private void replaceColor( YMKPrimitiveData.ColorData selectedColor) {
      Collection<YMKPrimitiveData.ColorData> colors = new ArrayList<>();
      for (int i = 0; i < this.colors.size(); i++) {
        YMKPrimitiveData.ColorData color = this.colors.get(i);
        if (colorIndex == i) {
          color = new YMKPrimitiveData.ColorData(selectedColor);
        }
        colors.add(new YMKPrimitiveData.ColorData(color));
      }
      setColors(colors);
    }

    private String getSelectedColorId() {
      return getSelectedColor().getId();
    }

    private YMKPrimitiveData.ColorData getSelectedColor() {
      return colors.get(colorIndex);
    }
  }

  /**
   * Common view of a chooser entry: either a default slot or a palette slot with swatches.
   */
  abstract static class PaletteSlot {

    abstract HairDyeSelection getSelection();

    abstract void setSelected(boolean selected);

    abstract ColorSwatchPanel getPanel();

    static final class ColorSlot extends PaletteSlot {

      private final View cover;
      private final ColorSwatchPanel panel;
      /**
       * Each slot gets its own copy, so later setPalette and setColors calls never touch the
       * shared EMPTY.
       */
      private final HairDyeSelection selection = new HairDyeSelection(HairDyeSelection.EMPTY);

      ColorSlot( ColorSwatchPanel panel) {
        this.panel = panel;
        this.cover = panel.getView().findViewById(R.id.colorChooserCover);
      }

      @Override
      HairDyeSelection getSelection() {
        return selection;
      }

      @Override
      ColorSwatchPanel getPanel() {
        return panel;
      }

      /**
       * A selected slot's cover is not clickable, so tapping it again sends no click; its swatches
       * are cleared whether it is selected or deselected.
       */
      @Override
      void setSelected(boolean selected) {
        cover.setActivated(selected);
        cover.setClickable(!selected);
        panel.deselectAll();
      }
    }

    static final class DefaultSlot extends PaletteSlot {

      private final View view;
      DefaultSlot( View view) {
        this.view = view;
      }

      @Override
      HairDyeSelection getSelection() {
        return HairDyeSelection.EMPTY;
      }

      @Override
      void setSelected(boolean selected) {
        view.setActivated(selected);
      }

      @Override
      ColorSwatchPanel getPanel() {
        return null;
      }
    }
  }

  /**
   * Does nothing when the default slot is already selected, so repeated taps do not send duplicate
   * notifications.
   */
  private final View.OnClickListener resetClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (selectedIndex != 0) {
        selectSlot(0);
        setColorPanelVisibility(View.INVISIBLE);
        notifySelectionChanged();
      }
    }
  };

  /**
   * Bound to a slot's cover; since a selected cover is not clickable, this fires only when
   * switching to another slot.
   */
  private final class PositionClickListener implements View.OnClickListener {

    private final int position;

    PositionClickListener(final int position) {
      this.position = position;
    }

    @Override
    public void onClick( View view) {
      selectSlot(position);
      setColorPanelVisibility(View.INVISIBLE);
      notifySelectionChanged();
    }
  }

  private final class ColorSelectListener implements ColorSwatchPanel.SwatchListener {
    private final int slotIndex;

    ColorSelectListener(int index) {
      slotIndex = index;
    }

    /**
     * colorIndex is set before isSelected and getSelectedColorId read colors.get(colorIndex), so
     * index must be a valid swatch position. indexListener must be set before any swatch is
     * tapped.
     */
    @Override
    public void onSwatchSelected(int index, boolean isClosed) {
      boolean isOpen = !isClosed;
      if (isOpen) {
        slots.get(slotIndex).getPanel().select(index);
      }
      setColorPanelVisibility(isOpen ? View.VISIBLE : View.INVISIBLE);
      HairDyeSelection selection = slots.get(slotIndex).getSelection();
      selection.setColorIndex(index);
      colorAdapter.setInPreSelectedMode(selection.isSelected());
      // The adapter receives a copy of the slot's colors, and the selected color's id is then
      // looked up in that list.
      colorAdapter.setColors(slots.get(slotIndex).getSelection().getColors());
      int colorToSelect = colorAdapter.indexOfColor(slots.get(slotIndex).getSelection().getSelectedColorId());
      colorAdapter.selectSingle(colorToSelect);
      // indexOfColor gives a negative value when the id is missing, and then no scroll happens;
      // the scroll is posted so it runs after the adapter's new items are laid out.
      if (colorToSelect >= 0) {
        colorRecycler.post(() -> this.scrollTo(colorToSelect));
      }
      indexListener.onChange(index);
    }

    private void scrollTo(int index) {
      colorRecycler.scrollToPosition(index);
    }
  }
}
