/*
 * Supplies the RecyclerView adapters for the live camera's makeup palette strips. The outer
 * adapter adds shared behaviour on top of BaseColorAdapter: intent flags read in the constructor,
 * a data listener run after palettes are set, and serial-number styling while in a meeting. Nested
 * subclasses cover face contour, eye shadow, eyelashes, lipstick, hair dye and plain colour lists.
 * Each subclass passes its own ViewType enum as the holder factories and returns that enum's
 * ordinals from getItemViewType. The SKU variants flatten palettes into a none row, one header row
 * per palette guid and a sub-palette row per palette. The "perfect" variants overlay the colours
 * currently applied in BeautyRegistry onto the matching palette.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Runnables;
import com.pf.common.cache.BitmapCache;
import com.pf.common.concurrent.NamedThreadFactory;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ViewChain;
import com.pf.makeupcam.camera.BeautyRegistry;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PanelRecordStore;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PatternRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.AssetImageLoader;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.HairDyeCache;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.RecyclerViewScrollUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VideoConsultationUtility;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraCtrl;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode.LiveEyelashesPaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BaseColorAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.EditingSessionAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter.ActivatedItem;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter.ColorHolder;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter.ViewHolderFactory;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.ColorSwatchPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorCache;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyeshadow.EyeShadowPaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.facecontour.FaceContourPaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.hairdye2.TwoColorDrawable;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.lipstick.LipstickPaletteAdapter;

/**
 * Base for the camera palette adapters. The constructor fixes the layout flags, setPalettes runs
 * the registered data listener after the items change, and onBindViewHolder styles the serial
 * number after the base class has bound the row. Subclasses replace the item type, the view types
 * or the palette-to-row mapping.
 */
class CameraPaletteAdapter extends BaseColorAdapter<ActivatedItem, ColorHolder> {

  /**
   * Static, so each constructor overwrites it for every adapter in the process. The ViewType
   * factories are enum constants with no adapter reference and read it when they inflate none
   * rows, so they use the flags of the most recently constructed adapter.
   */
  private static boolean isVideo;
  /**
   * Read only by the hair dye COLOR and TWO_COLORS factories to choose their large layouts.
   */
  private static boolean isLargeLayout;

  /**
   * Never null: the default is a no-op and setDataListener maps null back to a no-op, so callers
   * can run it without a check.
   */
  private Runnable dataListener = Runnables.doNothing();
  /**
   * Taken from the activity intent per instance; when set, every serial number this adapter binds
   * is drawn white.
   */
  private boolean useWhiteText;

  /**
   * Subclasses pass their ViewType values in declaration order and return those same ordinals from
   * getItemViewType, which keeps factory position and view type in step.
   */
  CameraPaletteAdapter(
      @NonNull final Activity activity,
      @NonNull List<? extends ViewHolderFactory<ColorHolder>> viewTypes,
      final boolean isVideoMode) {
    super(activity, viewTypes);
    isLargeLayout = CameraCtrl.isLargeLayout(activity.getIntent());
    // Any one of the three conditions makes the none rows use video layouts. For example,
    // isVideoMode false, not in a meeting and a large layout still gives isVideo true.
    isVideo = isVideoMode || VideoConsultationUtility.isInMeeting() || isLargeLayout;
    useWhiteText = CameraCtrl.isWhiteText(activity.getIntent());
  }

  /**
   * Returns the current data listener. LiveColorPaletteAdapter uses it to run the listener after
   * its own setPalettes, which skips this class's override.
   */
  public Runnable getPrimaryAction() {
    return dataListener;
  }

  /** Whether the adapter lists a SKU's palettes (the face contour SKU adapter) rather than the perfect ones. */
  boolean isSkuAdapter() {
    return false;
  }

  void setDataListener(@Nullable final Runnable listener) {
    // Keeps the non-null invariant of dataListener, so passing null simply stops notifications.
    this.dataListener = listener == null ? Runnables.doNothing() : listener;
  }

  @Override
  public void setPalettes(@NonNull final Iterable<SkuUnit2.Palette> palettes) {
    // The base class loads the items first, so the listener runs only after the new data is in
    // place.
    super.setPalettes(palettes);
    // Notify the listener once the data is set.
    dataListener.run();
  }

  @Override
  protected ActivatedItem createItem(@NonNull final SkuUnit2.Palette palette) {
    // Plain rows wrap the palette unchanged. Subclasses override this to attach a view type or to
    // change how colours are read.
    return new ActivatedItem(palette);
  }

  @Override
  public void onBindViewHolder(final ColorHolder holder, final int position) {
    // The base binding runs first; the lines below only adjust the serial-number label it has set
    // up.
    super.onBindViewHolder(holder, position);

    // Adjust text size
    if (VideoConsultationUtility.isInMeeting()) {
      holder.setSerialNumberTextSize(DisplayUtils.getDimensionPixelSize(R.dimen.t9dp));
      holder.setSerialNumberVisibility(View.VISIBLE);
      holder.setSerialNumberTypeface(Typeface.DEFAULT_BOLD);
    } else {
      // The else branch matters because holders are recycled: without it, a holder last bound
      // during a meeting would keep showing its serial number.
      holder.setSerialNumberVisibility(View.GONE);
    }
    // The flag is fixed for this adapter's lifetime, so all of its holders get the same text
    // colour.
    if (useWhiteText) {
      holder.setSerialNumberTextColor(DisplayUtils.getColor(R.color.white));
    }
  }

  /**
   * Face contour list built from SKU palettes. setPalettes flattens the palettes into a none row,
   * a PALETTE header the first time each palette guid appears, and a SUB_PALETTE row for every
   * palette. Binding then shows the sub-palette colours chosen by the palette's colour indexes. It
   * also keeps a marker on each colour slot that has an entry in ColorCache.
   */
  static final class FaceContourSkuPaletteAdapter extends CameraPaletteAdapter {

    @Override
    boolean isSkuAdapter() {
      // Marks this adapter as listing a SKU's palettes, for callers that branch on isSkuAdapter.
      return true;
    }

    @Override
    protected ActivatedItem createItem(@NonNull final SkuUnit2.Palette palette) {
      // Items created through the base class's paths become sub-palette rows, so getItemViewType's
      // cast to FaceContourSkuItem holds for them too.
      return createSubPaletteItem(palette);
    }

    /**
     * A palette row tagged with the view type that getItemViewType reports for it. The same
     * palette can appear twice, once as a header and once as a sub-palette.
     */
    static class FaceContourSkuItem extends ActivatedItem {

      final ViewType viewType;

      public FaceContourSkuItem(@Nullable final SkuUnit2.Palette palette, @NonNull final ViewType viewType) {
        super(palette);
        this.viewType = viewType;
      }

    }

    /**
     * One holder class serves all three face contour layouts, so its views are looked up by id and
     * some may be missing in a given layout.
     */
    static class FaceContourSkuViewHolder extends ColorHolder {
      /**
       * Marker slots for updateMarker: index 0 maps to the first marker and 1 to the second, so
       * only those two indexes have a view.
       */
      private static final List<Integer> markerIds =
          ImmutableList.of(
              R.id.colorPickerAdjustMarkerIndex1,
              R.id.colorPickerAdjustMarkerIndex2);
      private final TextView nameView;
      /**
       * Rebuilt on each setColors call, so it always matches the colour count of the latest bind.
       */
      private ColorSwatchPanel swatchPanel;
      /**
       * Null in layouts without a paletteMultiColor view; setColors checks it before changing
       * visibility.
       */
      private View multiColorView;

      FaceContourSkuViewHolder(final View itemView) {
        super(itemView);
        nameView = (TextView) findView(R.id.itemName);
        multiColorView = findView(R.id.paletteMultiColor);
      }

      /**
       * An empty name hides the label with INVISIBLE, so it still takes its space and rows keep
       * the same height.
       */
      void setName(final CharSequence name) {
        if (TextUtils.isEmpty(name)) {
          nameView.setVisibility(View.INVISIBLE);
        } else {
          nameView.setVisibility(View.VISIBLE);
          nameView.setText(name);
        }
      }

      /**
       * Guarded in case a layout has no itemName view.
       */
      void setNameVisibility(int visibility) {
        if (nameView != null) {
          nameView.setVisibility(visibility);
        }
      }

      /**
       * Left empty so the base class's colour binding draws nothing here; colours arrive through
       * setColors from the adapter's onBindViewHolder.
       */
      @Override
      public void bindColors(final List<YMKPrimitiveData.ColorData> colors) {
      }

      /**
       * index picks the marker view; indexInSubPalette is the colour's position in the full
       * palette, which is what ColorCache is keyed by. For example, with colour indexes [2, 0],
       * marker 0 checks colour 2 and marker 1 checks colour 0.
       */
      private void updateMarker(
          final int index, @NonNull final FaceContourSkuItem item, final int indexInSubPalette) {
        findView(markerIds.get(index)).setVisibility(
            ColorCache.getInstance().hasColorAt(item.getPalette().getSkuGuid(), item.getPalette().getPaletteGuid(), indexInSubPalette)
                ? View.VISIBLE : View.INVISIBLE);
      }

      void setColors(List<YMKPrimitiveData.ColorData> colors) {
        // Uses the first colors.size() swatch ids, so one colour gives one swatch and two give
        // two. The drawables come from the shared bitmap cache in FaceContourPaletteAdapter.
        swatchPanel = new ColorSwatchPanel.Builder(multiColorView)
            .setSwatchIds(ColorSwatchPanel.COLOR_CHOOSER_IDS.subList(0, colors.size()))
            .setArrowIds(Collections.emptyList())
            .setUnselectedDrawable(new BitmapDrawable(Globals.getInstance().getResources(), FaceContourPaletteAdapter.bitmapCache.get(
                R.drawable.colorbtn_eyeshadow_color)))
            .setSelectedDrawable(new BitmapDrawable(Globals.getInstance().getResources(), FaceContourPaletteAdapter.bitmapCache.get(
                R.drawable.colorbtn_eyeshadow_color_shine)))
            .build();
        if (multiColorView != null) {
          multiColorView.setVisibility(View.VISIBLE);
        }

        if (swatchPanel != null) {
          swatchPanel.bindColors(colors);
          // Only a single swatch applies, so its adjust marker is hidden along with the second
          // chooser.
          if (colors.size() == 1) { // hide the second color
            swatchPanel.getView().<View>findViewById(R.id.colorChooser2).setVisibility(View.GONE);
            findView(R.id.colorPickerAdjustMarkerIndex2).setVisibility(View.GONE);
          }
        }
      }
    }

    /**
     * All three face contour view types are registered, in enum order.
     */
    FaceContourSkuPaletteAdapter(final Activity activity, final boolean isVideoMode) {
      super(activity, Arrays.asList(ViewType.values()), isVideoMode);
    }

    /**
     * Replaces the base class's loading completely. Unlike CameraPaletteAdapter.setPalettes, it
     * does not run the data listener.
     */
    @Override
    public void setPalettes(@NonNull final Iterable<SkuUnit2.Palette> palettes) {
      List<ActivatedItem> data = new ArrayList<>();
      // Palette guids that already have a header. A guid that comes back later, after other guids,
      // gets no second header.
      Collection<String> skus = new ArrayList<>();

      // The default item becomes position 0, the none row.
      data.add(defaultItem);

      for (SkuUnit2.Palette palette : palettes) {
        // For example, palettes A/s1, A/s2, B/s1 give [none, A header, A/s1, A/s2, B header,
        // B/s1].
        if (!skus.contains(palette.getPaletteGuid())) {
          data.add(new FaceContourSkuItem(palette, ViewType.PALETTE));
          skus.add(palette.getPaletteGuid());
        }

        // The sub-palette row is added for every palette, including the one that just produced its
        // header.
        data.add(createSubPaletteItem(palette));
      }

      replaceItems(data);
    }

    @NonNull
    protected FaceContourSkuItem createSubPaletteItem(@NonNull SkuUnit2.Palette palette) {
      return new FaceContourSkuItem(palette, ViewType.SUB_PALETTE);
    }

    /**
     * The none position is resolved before the cast. Rows built by setPalettes and createItem here
     * are FaceContourSkuItem, whose stored type gives the ordinal.
     */
    @Override
    public int getItemViewType(final int position) {
      if (isDefaultPosition(position)) {
        return ViewType.NONE.ordinal();
      }

      final FaceContourSkuItem item = (FaceContourSkuItem) getItem(position);
      return item.viewType.ordinal();
    }

    /**
     * Returns the position of the first row whose palette guid equals skuKey, which in this layout
     * is the header row, or -1 when none matches.
     */
    public int indexOfSku(final String skuKey) {
      for (ActivatedItem item : listItems) {
        if (item.getPalette().getPaletteGuid().equals(skuKey)) {
          return listItems.indexOf(item);
        }
      }
      return -1;
    }

    @Override
    public void onBindViewHolder(final ColorHolder holder, final int position) {
      super.onBindViewHolder(holder, position);
      // itemSelected compares against the single selected position and drives the name rule;
      // itemActivated uses isSelected and drives the activated background.
      final boolean itemSelected = position == getSelectedPosition();
      final boolean itemActivated = isSelected(position);

      holder.itemView.setActivated(itemActivated);

      final FaceContourSkuItem item = (FaceContourSkuItem) getItem(position);
      // A palette counts as having badge content if it is new, hot or featured.
      boolean hasContent = item.getPalette().isNew() || item.getPalette().isHot() || item.getPalette().isFeatured();
      // In quick launch mode the badge also needs the brand setting enabled. The non-short-circuit
      // & still evaluates both sides.
      if (QuickLaunchPreferenceHelper.QuickLaunchState.isEnabled()){
        hasContent = hasContent & ConsultationModeUnit.getBrandSetting().isEnabled();
      }
      final boolean hasName = hasContent;
      final FaceContourSkuViewHolder skuHolder = (FaceContourSkuViewHolder)holder;
      // Binds the item's full colours first; sub-palette rows then rebind below with their
      // filtered list.
      skuHolder.setColors(getColors(item));
      skuHolder.setName(FaceContourPaletteAdapter.secondaryLabel(item));
      // The name shows unless the label is empty or the row is selected and has badge content. For
      // example, a selected new palette hides its name with GONE.
      skuHolder.setNameVisibility(
          !(TextUtils.isEmpty(FaceContourPaletteAdapter.secondaryLabel(item)) || (itemSelected && hasName)) ? View.VISIBLE : View.GONE);
      // Sub-palette rows show only the colours listed in the palette's colour indexes, in that
      // order. For example, colours [c0, c1, c2] with indexes [2, 0] give [c2, c0], with markers 0
      // and 1 checking colours 2 and 0.
      if (item.viewType == ViewType.SUB_PALETTE) {
        final List<Integer> indexes = item.getPalette().getColorIndexes();
        final List<YMKPrimitiveData.ColorData> useColors = new ArrayList<>();
        // Without indexes all colours are shown and the markers are left as they are.
        if (CollectionUtils.isEmpty(indexes)) {
          useColors.addAll(item.getColors());
        } else {
          for (int i = 0; i < indexes.size(); i += 1) {
            final int realIndex = indexes.get(i);
            useColors.add(item.getColors().get(realIndex));
            skuHolder.updateMarker(i, item, realIndex);
          }
        }
        skuHolder.setColors(useColors);
      }
    }

    /**
     * Declaration order fixes the ordinals: NONE 0, PALETTE 1, SUB_PALETTE 2.
     */
    enum ViewType implements ViewHolderFactory<ColorHolder> {
      NONE {
        @Override
        public ColorHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
          return inflateHolder(inflater, parent);
        }

        public ColorHolder inflateHolder(final LayoutInflater inflater,
                                         final ViewGroup parent) {
          // isVideo is read at inflation time, so rows created after another adapter's constructor
          // runs follow that adapter's flag.
          return new FaceContourSkuViewHolder(inflater.inflate(isVideo ?
              R.layout.item_color_none_video : R.layout.item_color_none_camera, parent, false));
        }
      },
      PALETTE {
        @Override
        public ColorHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
          return inflateHolder(inflater, parent);
        }

        public ColorHolder inflateHolder(final LayoutInflater inflater,
                                         final ViewGroup parent) {
          final View view = LayoutInflater.from(parent.getContext())
                  .inflate(R.layout.item_template_live_face_contour, parent, false);
          return new FaceContourSkuViewHolder(view);
        }
      },
      SUB_PALETTE {
        @Override
        public ColorHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
          return inflateHolder(inflater, parent);
        }

        public ColorHolder inflateHolder(final LayoutInflater inflater,
                                         final ViewGroup parent) {
          final View view = LayoutInflater.from(parent.getContext())
                  .inflate(R.layout.item_template_face_contour_sub_palette, parent, false);
          return new FaceContourSkuViewHolder(view);
        }
      };
    }

    /**
     * Finds the pattern guids for the first selected row's palette. It asks for patterns at the
     * highlight position when the unit has a HIGHLIGHT subtype, otherwise at the contour position,
     * plus the combined contour-and-highlight position. With nothing selected the result is empty;
     * when the lookup finds nothing it falls back to the unit's own patterns.
     */
    @Override
    public List<SkuUnit2.Pattern2> getPatternsForSelection(final SkuUnit2 unit) {
      final int index = getFirstSelectedPosition();
      if (index == -1) {
        return Collections.emptyList();
      }

      final List<SkuUnit2.Pattern2> usePatterns = new ArrayList<>();
      final Integer patternPosition = unit.getSubTypes().contains(ItemSubType.HIGHLIGHT) ?
          TemplateConsts.PatternPosition.HIGHLIGHT.getPosition() :
          TemplateConsts.PatternPosition.CONTOUR.getPosition();
      final Integer highLightPosition = TemplateConsts.PatternPosition.combine(
          TemplateConsts.PatternPosition.CONTOUR, TemplateConsts.PatternPosition.HIGHLIGHT);
      final List<Integer> combine = Arrays.asList(patternPosition, highLightPosition);
      // Get pattern depend on palette.
      final List<String> patterns = PanelDataCenter.getPatternGuids(
          getItem(index).getPalette().getColorDescriptor().getTypeId(),
          getItem(index).getPalette().getSubPaletteGuid(), combine, null).blockingGet();

      if (!CollectionUtils.isEmpty(patterns)) {
        for (final String p : patterns) {
          // Each guid found is paired with the unit's currently selected SKU.
          usePatterns.add(new SkuUnit2.Pattern2(unit.getSelectedSku(), p));
        }
      }

      return usePatterns.isEmpty() ? unit.getPatterns() : usePatterns;
    }

    /**
     * Sets the new colours on each sub-palette row whose palette guid equals sku; header rows keep
     * their own colours. sku must not be null, since equals is called on it.
     */
    void updateSubPalette(List<YMKPrimitiveData.ColorData> colors, String sku) {
      for (int i = 0; i < getItemCount(); i += 1) {
        FaceContourSkuItem item = (FaceContourSkuItem) getItem(i);
        if (item.viewType == ViewType.SUB_PALETTE && sku.equals(item.getPalette().getPaletteGuid())) {
          item.setColors(colors);
        }
      }

      // A full redraw is used because several rows anywhere in the list may have changed.
      notifyDataSetChanged();
    }
  }

  /**
   * Face contour list for the perfect (non-SKU) palettes: a none row, then one two-swatch row per
   * palette. The palette that BeautyRegistry currently has applied shows the live effect colours
   * instead of its stored ones.
   */
  static final class FaceContourPerfectPaletteAdapter extends CameraPaletteAdapter {

    /**
     * Used as-is for the none row, which needs no extra binding.
     */
    static class PerfectViewHolder extends ColorHolder {
      PerfectViewHolder(final View itemView) {
        super(itemView);
      }

      /**
       * Palette row with two colour swatches bound through a ColorSwatchPanel.
       */
      static final class PerfectTwoColorViewHolder extends PerfectViewHolder {

        private final ColorSwatchPanel swatchPanel;

        PerfectTwoColorViewHolder(final View itemView) {
          super(itemView);
          // Takes the first two chooser ids, matching the two-colour layout.
          swatchPanel = new ColorSwatchPanel.Builder(itemView)
              .setSwatchIds(ColorSwatchPanel.COLOR_CHOOSER_IDS.subList(0, 2))
              .setArrowIds(Collections.emptyList())
              .setUnselectedDrawable(new BitmapDrawable(Globals.getInstance().getResources(), FaceContourPaletteAdapter.bitmapCache.get(
                  R.drawable.colorbtn_eyeshadow_color)))
              .setSelectedDrawable(new BitmapDrawable(Globals.getInstance().getResources(), FaceContourPaletteAdapter.bitmapCache.get(
                  R.drawable.colorbtn_eyeshadow_color_shine)))
              .build();
          // The close icon stays hidden but keeps its space.
          findView(R.id.panel_beautify_template_close_icon).setVisibility(View.INVISIBLE);
        }

        @Override
        public void bindColors(final List<YMKPrimitiveData.ColorData> colors) {
          // The row is made visible again once colours are bound.
          swatchPanel.bindColors(colors);
          this.itemView.setVisibility(View.VISIBLE);
        }
      }
    }

    static class PerfectSkuItem extends ActivatedItem {
      public PerfectSkuItem(@NonNull SkuUnit2.Palette palette) {
        super(palette);
      }

      /**
       * When the face contour entry in BeautyRegistry names this palette (case-insensitive) and
       * has effects, returns a read-only view of those effect colours; otherwise returns the
       * palette's own colours.
       */
      @NonNull
      @Override
      public List<YMKPrimitiveData.ColorData> getColors() {
        @Nullable final String perfectSkuKey = BeautyRegistry.getCurrent().getName(
            BeautyMode.FACE_CONTOUR);
        final SkuUnit2.Palette palette = getPalette();
        // True only when the registered name is non-empty and equals this palette's guid ignoring
        // case; for example, name "abc" matches guid "ABC".
        if (!(TextUtils.isEmpty(perfectSkuKey) || !palette.getPaletteGuid().equalsIgnoreCase(perfectSkuKey))) {
          List<YMKPrimitiveData.ColorData> effects = BeautyRegistry.getCurrent().getEffects(BeautyMode.FACE_CONTOUR);

          // A null or empty effect list falls back to the stored colours, so the row is never
          // drawn from an empty list on this path.
          return effects != null && !effects.isEmpty()
              ? Collections.unmodifiableList(effects) : super.getColors();
        }
        return super.getColors();
      }
    }

    FaceContourPerfectPaletteAdapter(final Activity activity, final boolean isVideoMode) {
      super(activity, Arrays.asList(ViewType.values()), isVideoMode);
    }

    @NonNull
    @Override
    protected List<YMKPrimitiveData.ColorData> getColors(ActivatedItem item) {
      return item.getColors();
    }

    @Override
    protected ActivatedItem createItem(@NonNull final SkuUnit2.Palette palette) {
      return new PerfectSkuItem(palette);
    }

    @Override
    public int getItemViewType(final int position) {
      // Every row other than the default one uses the two-colour palette layout.
      return (isDefaultPosition(position) ? ViewType.NONE : ViewType.PALETTE).ordinal();
    }

    private enum ViewType implements ViewHolderFactory<ColorHolder> {
      NONE {
        @Override
        public ColorHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
          return inflateHolder(inflater, parent);
        }

        public ColorHolder inflateHolder(final LayoutInflater inflater,
                                         final ViewGroup parent) {
          return new PerfectViewHolder(inflater.inflate(isVideo ?
              R.layout.item_color_none_video : R.layout.item_color_none_camera, parent, false));
        }
      },
      PALETTE {
        @Override
        public ColorHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
          return inflateHolder(inflater, parent);
        }

        public ColorHolder inflateHolder(final LayoutInflater inflater,
                                         final ViewGroup parent) {
          return new PerfectViewHolder.PerfectTwoColorViewHolder(inflater.inflate(
              R.layout.item_live_palette_color_previewer_two_color, parent, false));
        }
      }
    }

    /**
     * Same pattern lookup as in the SKU face contour adapter: highlight or contour position plus
     * the combined one, from the first selected palette. It falls back to the unit's patterns when
     * nothing is found.
     */
    @Override
    public List<SkuUnit2.Pattern2> getPatternsForSelection(final SkuUnit2 unit) {
      final int index = getFirstSelectedPosition();
      if (index == -1) {
        return Collections.emptyList();
      }

      final List<SkuUnit2.Pattern2> usePatterns = new ArrayList<>();
      final Integer patternPosition = unit.getSubTypes().contains(ItemSubType.HIGHLIGHT) ?
          TemplateConsts.PatternPosition.HIGHLIGHT.getPosition() :
          TemplateConsts.PatternPosition.CONTOUR.getPosition();
      final Integer highLightPosition = TemplateConsts.PatternPosition.combine(
          TemplateConsts.PatternPosition.CONTOUR, TemplateConsts.PatternPosition.HIGHLIGHT);
      final List<Integer> combine = Arrays.asList(patternPosition, highLightPosition);
      // Get pattern depend on palette.
      final List<String> patterns = PanelDataCenter.getPatternGuids(
          getItem(index).getPalette().getColorDescriptor().getTypeId(),
          getItem(index).getPalette().getSubPaletteGuid(), combine, null).blockingGet();

      if (!CollectionUtils.isEmpty(patterns)) {
        for (final String p : patterns) {
          usePatterns.add(new SkuUnit2.Pattern2(unit.getSelectedSku(), p));
        }
      }

      return usePatterns.isEmpty() ? unit.getPatterns() : usePatterns;
    }
  }

  /**
   * Eye shadow list built from SKU palettes, with the same header and sub-palette flattening as
   * the face contour SKU adapter. Each sub-palette row picks a layout for one to five colours.
   * onBindViewHolder fills the swatches and markers and shows a gap after the last sub-palette of
   * each group.
   */
  static final class EyeShadowSkuPaletteAdapter extends CameraPaletteAdapter {

    /**
     * Holder for the one- to five-colour sub-palette layouts; it fills up to five swatches and
     * toggles five adjust markers.
     */
    public static class EyeShadowSkuMultiColorViewHolder extends EyeShadowSkuViewHolder {
      private static final List<Integer> markerIds =
          ImmutableList.of(
              R.id.colorPickerAdjustMarker1,
              R.id.colorPickerAdjustMarker2,
              R.id.colorPickerAdjustMarker3,
              R.id.colorPickerAdjustMarker4,
              R.id.colorPickerAdjustMarker5);

      /**
       * Fixed at five entries whatever the layout's colour count; setColors updates only as many
       * as there are colours.
       */
      private final List<EyeShadowPaletteAdapter.ColorSwatch> swatches;
      private final View gapView;

      EyeShadowSkuMultiColorViewHolder(final View itemView) {
        super(itemView);
        this.swatches = ImmutableList.<EyeShadowPaletteAdapter.ColorSwatch>of(
            new EyeShadowPaletteAdapter.ColorSwatch(itemView.findViewById(R.id.color1)),
            new EyeShadowPaletteAdapter.ColorSwatch(itemView.findViewById(R.id.color2)),
            new EyeShadowPaletteAdapter.ColorSwatch(itemView.findViewById(R.id.color3)),
            new EyeShadowPaletteAdapter.ColorSwatch(itemView.findViewById(R.id.color4)),
            new EyeShadowPaletteAdapter.ColorSwatch(itemView.findViewById(R.id.color5)));
        gapView = findView(R.id.color_gap);
      }

      @Override
      void updateMarker(
          final int index, @NonNull final EyeShadowSkuItem item, final int indexInSubPalette) {
        // Marker slots run 0 to 4; any higher index is ignored.
        if (index >= markerIds.size()) {
          return;
        }
        ViewChain.withView(itemView, markerIds.get(index)).setVisibility(
            ColorCache.getInstance().hasColorAt(item.getPalette().getSkuGuid(), item.getPalette().getPaletteGuid(), indexInSubPalette)
                ? View.VISIBLE : View.INVISIBLE);
      }

      @Override
      public void setColors(List<YMKPrimitiveData.ColorData> colors) {
        // A null or empty list leaves the swatches as they were.
        if(CollectionUtils.isEmpty(colors)) {
          return;
        }

        // Swatches past the colour count are not touched. For example, three colours update
        // swatches 0 to 2 and leave 3 and 4 as they were.
        for (int i = 0; i < swatches.size(); ++i) {
          if (i < colors.size()) {
            final YMKPrimitiveData.ColorData color = colors.get(i);
            final EyeShadowPaletteAdapter.ColorSwatch swatch = swatches.get(i);
            swatch.colorView.setColor(color.getColor());
            // Shimmer colours show the shimmer overlay and hide the texture; other colours show
            // the reverse.
            swatch.textureView.setVisibility(color.isShimmer() ? View.INVISIBLE : View.VISIBLE);
            swatch.shimmerView.setVisibility(color.isShimmer() ? View.VISIBLE : View.INVISIBLE);
          }
        }
      }

      @Override
      void setGapVisible(final boolean visible) {
        gapView.setVisibility(visible ? View.VISIBLE : View.GONE);
      }
    }

    /**
     * Holder for the none and header rows. Its sub-palette hooks are no-ops, so onBindViewHolder
     * can call them on any eye shadow holder, and only the multi-colour subclass acts on them.
     */
    static class EyeShadowSkuViewHolder extends ColorHolder {
      private final TextView nameView;

      EyeShadowSkuViewHolder(final View itemView) {
        super(itemView);
        nameView = (TextView) findView(R.id.itemName);
      }

      /**
       * An empty name hides the label with INVISIBLE, so the row keeps its height.
       */
      void setName(final CharSequence name) {
        if (TextUtils.isEmpty(name)) {
          nameView.setVisibility(View.INVISIBLE);
        } else {
          nameView.setVisibility(View.VISIBLE);
          nameView.setText(name);
        }
      }

      void updateMarker(
          final int index, @NonNull final EyeShadowSkuItem item, final int indexInSubPalette) {
      }

      void setColors(List<YMKPrimitiveData.ColorData> colors) {
      }

      /**
       * Guarded in case the inflated layout has no itemName view.
       */
      void setNameVisibility(int visibility) {
        if(nameView != null) {
          nameView.setVisibility(visibility);
        }
      }

      @Override
      public void bindColors(final List<YMKPrimitiveData.ColorData> colors) {
      }

      void setGapVisible(final boolean visible) {
      }
    }

    /**
     * Eye shadow row tagged with the view type that getItemViewType reports for it.
     */
    public static final class EyeShadowSkuItem extends ActivatedItem {

      private final ViewType viewType;

      public EyeShadowSkuItem(@Nullable final SkuUnit2.Palette palette, @NonNull final ViewType viewType) {
        super(palette);
        this.viewType = viewType;
      }

    }

    /**
     * Ordinals follow declaration order: NONE 0, PALETTE 1, then SUB_PALETTE_COLOR_1 to _5 as 2 to
     * 6.
     */
    enum ViewType implements ViewHolderFactory<ColorHolder> {
      NONE {
        @Override
        public ColorHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
          return inflateHolder(inflater, parent);
        }

        public ColorHolder inflateHolder(final LayoutInflater inflater,
                                         final ViewGroup parent) {
          return new EyeShadowSkuViewHolder(inflater.inflate(isVideo ?
              R.layout.item_color_none_video : R.layout.item_color_none_camera, parent, false));
        }
      },
      PALETTE {
        @Override
        public ColorHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
          return inflateHolder(inflater, parent);
        }

        public ColorHolder inflateHolder(final LayoutInflater inflater,
                                         final ViewGroup parent) {
          View view = LayoutInflater.from(parent.getContext())
                  .inflate(R.layout.item_template_eye_shadow, parent, false);
          // The meeting check runs only when the view is inflated, so a recycled header keeps
          // whichever backgrounds it was created with.
          if (VideoConsultationUtility.isInMeeting()) {
            // Consultation backgrounds for the name and border
            view.findViewById(R.id.itemName).setBackgroundResource(R.drawable.item_text_background_rounded_sku_ba);
            view.findViewById(R.id.item_border).setBackgroundResource(R.drawable.eye_shadow_item_border_sku_ba);
          }
          return new EyeShadowSkuViewHolder(view);
        }
      },
      SUB_PALETTE_COLOR_1 {
        @Override
        public ColorHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
          return inflateHolder(inflater, parent);
        }

        public ColorHolder inflateHolder(final LayoutInflater inflater,
                                         final ViewGroup parent) {
          final View view = LayoutInflater.from(parent.getContext())
              .inflate(R.layout.item_palette_sku_1_color, parent, false);
          return new EyeShadowSkuMultiColorViewHolder(view);
        }
      },
      SUB_PALETTE_COLOR_2 {
        @Override
        public ColorHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
          return inflateHolder(inflater, parent);
        }

        public ColorHolder inflateHolder(final LayoutInflater inflater,
                                         final ViewGroup parent) {
          final View view = LayoutInflater.from(parent.getContext())
              .inflate(R.layout.item_palette_sku_2_color, parent, false);
          return new EyeShadowSkuMultiColorViewHolder(view);
        }
      },
      SUB_PALETTE_COLOR_3 {
        @Override
        public ColorHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
          return inflateHolder(inflater, parent);
        }

        public ColorHolder inflateHolder(final LayoutInflater inflater,
                                         final ViewGroup parent) {
          final View view = LayoutInflater.from(parent.getContext())
              .inflate(R.layout.item_palette_sku_3_color, parent, false);
          return new EyeShadowSkuMultiColorViewHolder(view);
        }
      },
      SUB_PALETTE_COLOR_4 {
        @Override
        public ColorHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
          return inflateHolder(inflater, parent);
        }

        public ColorHolder inflateHolder(final LayoutInflater inflater,
                                         final ViewGroup parent) {
          final View view = LayoutInflater.from(parent.getContext())
              .inflate(R.layout.item_palette_sku_4_color, parent, false);
          return new EyeShadowSkuMultiColorViewHolder(view);
        }
      },
      SUB_PALETTE_COLOR_5 {
        @Override
        public ColorHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
          return inflateHolder(inflater, parent);
        }

        public ColorHolder inflateHolder(final LayoutInflater inflater,
                                         final ViewGroup parent) {
          final View view = LayoutInflater.from(parent.getContext())
              .inflate(R.layout.item_palette_sku_5_color, parent, false);
          return new EyeShadowSkuMultiColorViewHolder(view);
        }
      };
    }

    @Override
    protected ActivatedItem createItem(@NonNull final SkuUnit2.Palette palette) {
      // Rows made through the base class's paths get the same colour-count view type as those
      // built in setPalettes.
      return createSubPaletteItem(palette);
    }

    EyeShadowSkuPaletteAdapter(final Activity activity, final boolean isVideoMode) {
      super(activity, Arrays.asList(ViewType.values()), isVideoMode);
    }

    /**
     * Builds the same none, header and sub-palette layout as the face contour SKU adapter. Like
     * that one, it does not run the data listener.
     */
    @Override
    public void setPalettes(@NonNull final Iterable<SkuUnit2.Palette> palettes) {
      List<ActivatedItem> data = new ArrayList<>();
      Collection<String> skus = new ArrayList<>();

      data.add(defaultItem);

      for (SkuUnit2.Palette palette : palettes) {
        if (!skus.contains(palette.getPaletteGuid())) {
          data.add(new EyeShadowSkuItem(palette, ViewType.PALETTE));
          skus.add(palette.getPaletteGuid());
        }

        data.add(createSubPaletteItem(palette));
      }

      replaceItems(data);
    }

    /**
     * Chooses the sub-palette layout from the number of colours shown. With a sub-palette guid
     * that is the smaller of the colour indexes' size and the descriptor's colour count; without
     * one it is the full colour count. For example, indexes [0, 2, 4] and a count of 5 give 3, so
     * SUB_PALETTE_COLOR_3. A size of 0 or above 5 gives NONE, and such a row is bound without
     * sub-palette colours.
     */
    protected EyeShadowSkuItem createSubPaletteItem(@NonNull SkuUnit2.Palette palette) {
      final ViewType viewType;
      final int size;
      if (!TextUtils.isEmpty(palette.getSubPaletteGuid())) {
        // This branch expects getColorIndexes to be non-null whenever a sub-palette guid is set.
        size = Math.min(palette.getColorIndexes().size(), palette.getColorDescriptor().getColorCount());
      } else {
        size = palette.getColorDescriptor().getColorCount();
      }

      switch (size) {
        case 1:
          viewType = ViewType.SUB_PALETTE_COLOR_1;
          break;
        case 2:
          viewType = ViewType.SUB_PALETTE_COLOR_2;
          break;
        case 3:
          viewType = ViewType.SUB_PALETTE_COLOR_3;
          break;
        case 4:
          viewType = ViewType.SUB_PALETTE_COLOR_4;
          break;
        case 5:
          viewType = ViewType.SUB_PALETTE_COLOR_5;
          break;
        default:
          viewType = ViewType.NONE;
          break;
      }
      return new EyeShadowSkuItem(palette, viewType);
    }

    @Override
    public int getItemViewType(final int position) {
      if (isDefaultPosition(position)) {
        return ViewType.NONE.ordinal();
      }

      // Rows built by setPalettes and createItem here are EyeShadowSkuItem; the none position is
      // answered before the cast.
      final EyeShadowSkuItem item = (EyeShadowSkuItem) getItem(position);
      return item.viewType.ordinal();
    }

    /**
     * Returns the first row whose palette guid equals skuKey, which is the header in this layout,
     * or -1 when none matches.
     */
    public int indexOfSku(final String skuKey) {
      for (ActivatedItem item : listItems) {
        if (item.getPalette().getPaletteGuid().equals(skuKey)) {
          return listItems.indexOf(item);
        }
      }
      return -1;
    }

    void updateSubPalette(List<YMKPrimitiveData.ColorData> colors, String sku) {
      for (int i = 0; i < getItemCount(); i += 1) {
        EyeShadowSkuItem item = (EyeShadowSkuItem) getItem(i);

        // Only the one- to five-colour sub-palette rows are updated. A palette whose size mapped
        // to NONE keeps its colours, as do header rows.
        if (sku.equals(item.getPalette().getPaletteGuid())
                && (item.viewType == ViewType.SUB_PALETTE_COLOR_1
                || item.viewType == ViewType.SUB_PALETTE_COLOR_2
                || item.viewType == ViewType.SUB_PALETTE_COLOR_3
                || item.viewType == ViewType.SUB_PALETTE_COLOR_4
                || item.viewType == ViewType.SUB_PALETTE_COLOR_5)) {
          item.setColors(colors);
        }
      }

      // A full redraw, since matching rows can sit anywhere in the list.
      notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final ColorHolder holder, final int position) {
      super.onBindViewHolder(holder, position);

      // Here activation alone decides both the background and the name rule below.
      final boolean itemActivated = isSelected(position);
      holder.itemView.setActivated(itemActivated);

      final EyeShadowSkuItem item = (EyeShadowSkuItem) getItem(position);
      // A palette has badge content if it is new, hot or featured; quick launch mode also needs
      // the brand setting enabled.
      final boolean hasPattern = item.getPalette().isNew()
          || item.getPalette().isHot()
          || item.getPalette().isFeatured();
      boolean hasName = hasPattern;
      if (QuickLaunchPreferenceHelper.QuickLaunchState.isEnabled()){
        hasName = hasName & ConsultationModeUnit.getBrandSetting().isEnabled();
      }

      final EyeShadowSkuViewHolder skuHolder = (EyeShadowSkuViewHolder)holder;
      skuHolder.setColors(getColors(item));
      skuHolder.setName(EyeShadowPaletteAdapter.skuName(item));
      // For example, an activated hot palette with a name hides the name with GONE, while an
      // inactive one shows it.
      boolean needShow = !TextUtils.isEmpty(EyeShadowPaletteAdapter.skuName(item)) && !(itemActivated && hasName);
      skuHolder.setNameVisibility(needShow ? View.VISIBLE : View.GONE);
      // Only the SUB_PALETTE_COLOR rows reach this branch, so their holders are the multi-colour
      // type.
      if (item.viewType != ViewType.NONE && item.viewType != ViewType.PALETTE) {
        final List<Integer> indexes = item.getPalette().getColorIndexes();
        final List<YMKPrimitiveData.ColorData> useColors;
        // Without indexes every colour is shown and marker i follows colour i. Colours past the
        // five markers get none.
        if (CollectionUtils.isEmpty(indexes)) {
          useColors = item.getColors();
          for (int i = 0, colorsSize = useColors.size(); i < colorsSize; i += 1) {
            skuHolder.updateMarker(i, item, i);
          }
        } else {
          // Indexes past the colour list are skipped, but each marker slot still follows its
          // position in indexes. For example, four colours with indexes [1, 7, 3] give [c1, c3],
          // update marker 0 from colour 1 and marker 2 from colour 3, and leave marker 1
          // unchanged.
          useColors = new ArrayList<>();
          for (int i = 0; i < indexes.size(); i += 1) {
            final int realIndex = indexes.get(i);
            if (realIndex < item.getColors().size()) {
              useColors.add(item.getColors().get(realIndex));
              skuHolder.updateMarker(i, item, realIndex);
            }
          }
        }
        skuHolder.setColors(useColors);
        // The gap shows when the next row is a header, so it falls after the last sub-palette of
        // each group but not after the final row of the list.
        skuHolder.setGapVisible(position + 1 < getItemCount() &&
                ((EyeShadowSkuItem) getItem(position + 1)).viewType == ViewType.PALETTE);
      }
    }

    @Override
    protected EditingSessionAdapter.ItemViewHolder resolvePreselectedHolder(
        @NonNull final Activity activity,
        @NonNull final ActivatedItem sessionItem,
        @NonNull final EditingSessionAdapter.ItemViewHolder holder) {
      // For a header holder, this scrolls to the row after the header, the group's first
      // sub-palette, and returns that row's holder. An unknown sku gives -1 + 1 = 0, the none row.
      // onAttachedToRecyclerView must already have run.
      if (holder.getItemViewType() == ViewType.PALETTE.ordinal()) {
        // findViewHolderForAdapterPosition returns null when no holder is laid out at that
        // position yet, so the caller can get null back.
        final int position = indexOfSku(sessionItem.getSkuKey()) + 1;
        final RecyclerView recyclerView = webViewRef.get();
        if (recyclerView != null) {
          RecyclerViewScrollUtils.scrollToPosition(recyclerView, position);
          return (EditingSessionAdapter.ItemViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
        }
      }
      return holder;
    }

    /**
     * Held weakly so the adapter does not keep a detached RecyclerView alive; filled in by
     * onAttachedToRecyclerView.
     */
    private WeakReference<RecyclerView> webViewRef;

    /**
     * For a non-header holder, this scrolls to indexOfSku's position and returns the holder there.
     * Because setPalettes puts each header before its sub-palettes, that position is the header
     * row for the sku. An unknown sku (-1) or a cleared reference returns the holder unchanged.
     */
    @Override
    protected EditingSessionAdapter.ItemViewHolder resolveActivatedHolder(@NonNull final Activity activity, @NonNull final ActivatedItem sessionItem, @NonNull final EditingSessionAdapter.ItemViewHolder holder) {
      if (holder.getItemViewType() != ViewType.PALETTE.ordinal()) {
        final int position = indexOfSku(sessionItem.getSkuKey());
        final RecyclerView recyclerView = webViewRef.get();
        if (position != -1 && recyclerView != null) {
          RecyclerViewScrollUtils.scrollToPosition(webViewRef.get(), position);
          return (EditingSessionAdapter.ItemViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
        }
      }
      return holder;
    }

    /**
     * The two resolve methods read this reference, so it must be set before they are called.
     */
    @Override
    public void onAttachedToRecyclerView(@NonNull final RecyclerView view) {
      this.webViewRef = new WeakReference<>(view);
    }
  }

  /**
   * Eye shadow list for the perfect palettes: a none row, then one five-swatch row per palette.
   * The palette currently applied in BeautyRegistry shows the live effect colours, placed into the
   * sub-palette's slots when it has one.
   */
  static final class EyeShadowPerfectPaletteAdapter extends CameraPaletteAdapter {

    static class EyeShadowPerfectViewHolder extends ColorHolder {
      static final class EyeShadowPerfectMultiColorViewHolder extends EyeShadowPerfectViewHolder {
        /**
         * Resource bitmaps keyed by drawable id, shared by every multi-colour holder.
         */
        private static final BitmapCache<Integer> bitmapCache = new BitmapCache<Integer>(64) {
          @Override
          protected Bitmap create(Integer resourceId) {
            return decodeBitmap(resourceId);
          }

          protected Bitmap decodeBitmap(final Integer resourceId) {
            // Tries the parent cache's own creation first, then a direct resource decode, and
            // finally a 1x1 ARGB bitmap, so the BitmapDrawables built from it never receive a null
            // bitmap.
            Bitmap bitmap = super.create(resourceId);
            if (Bitmaps.isUsable(bitmap)) {
              return bitmap;
            }
            bitmap = BitmapFactory.decodeResource(Globals.getInstance().getResources(), resourceId);
            return Bitmaps.isUsable(bitmap)
                ? bitmap : Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
          }
        };
        private final ColorSwatchPanel swatchPanel;

        EyeShadowPerfectMultiColorViewHolder(final View itemView) {
          super(itemView);
          // Five chooser ids, matching the multi-colour layout.
          swatchPanel = new ColorSwatchPanel.Builder(itemView)
              .setSwatchIds(ColorSwatchPanel.COLOR_CHOOSER_IDS.subList(0, 5))
              .setArrowIds(Collections.emptyList())
              .setUnselectedDrawable(new BitmapDrawable(Globals.getInstance().getResources(), bitmapCache.get(
                  R.drawable.colorbtn_eyeshadow_color)))
              .setSelectedDrawable(new BitmapDrawable(Globals.getInstance().getResources(), bitmapCache.get(
                  R.drawable.colorbtn_eyeshadow_color_shine)))
              .build();
          // The close icon stays hidden but keeps its space.
          findView(R.id.panel_beautify_template_close_icon).setVisibility(View.INVISIBLE);
        }

        @Override
        void setColors(List<YMKPrimitiveData.ColorData> colors) {
          // This is the path that draws colours; bindColors below is empty, so the base class's
          // binding leaves the swatches alone.
          swatchPanel.bindColors(colors);
        }

        @Override
        public void bindColors(final List<YMKPrimitiveData.ColorData> colors) {
        }

      }

      EyeShadowPerfectViewHolder(final View itemView) {
        super(itemView);
      }

      /**
       * No-op for the none row, which lets onBindViewHolder call setColors on every holder.
       */
      void setColors(List<YMKPrimitiveData.ColorData> colors) {}
    }

    /**
     * Row whose colours follow the live eye shadow effect while its palette is the one applied.
     */
    static class EyeShadowPerfectItem extends ActivatedItem {
      public EyeShadowPerfectItem(@Nullable SkuUnit2.Palette palette) {
        super(palette);
      }

      @NonNull
      @Override
      public List<YMKPrimitiveData.ColorData> getColors() {
        // The palette is matched against the registry's eye shadow name ignoring case; an empty
        // name means no match.
        @Nullable final String perfectSkuKey = BeautyRegistry.getCurrent().getName(BeautyMode.EYE_SHADOW);
        final SkuUnit2.Palette palette = getPalette();
        if (!(TextUtils.isEmpty(perfectSkuKey) || !palette.getPaletteGuid().equalsIgnoreCase(perfectSkuKey))) {
          List<YMKPrimitiveData.ColorData> effects = BeautyRegistry.getCurrent().getEffects(BeautyMode.EYE_SHADOW);
          // With a sub-palette, the effects replace only the slots named by the colour indexes in
          // a copy of the full palette. For example, colours [a, b, c, d], indexes [1, 3] and
          // effects [x, y] give [a, x, c, y]. Slots past either list are skipped.
          if(!TextUtils.isEmpty(palette.getSubPaletteGuid())) {
            List<YMKPrimitiveData.ColorData> mirrorColors = new ArrayList<>(super.getColors());
            List<Integer> effectIndex = palette.getColorIndexes();
            for(int i = 0; i < effectIndex.size(); i++) {
              if(effectIndex.get(i) < mirrorColors.size() && i < effects.size()) {
                mirrorColors.set(effectIndex.get(i), effects.get(i));
              }
            }
            effects = mirrorColors;
          }
          // Writes the merged list back into the palette's colour descriptor, so the palette
          // itself now carries these colours.
          palette.getColorDescriptor().setColors(effects);

          return !CollectionUtils.isEmpty(effects) ? Collections.unmodifiableList(effects) : super.getColors();
        }
        return super.getColors();
      }
    }

    private enum ViewType implements ViewHolderFactory<ColorHolder> {
      NONE {
        @Override
        public ColorHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
          return inflateHolder(inflater, parent);
        }

        public ColorHolder inflateHolder(final LayoutInflater inflater,
                                         final ViewGroup parent) {
          return new EyeShadowPerfectViewHolder(inflater.inflate(isVideo ?
              R.layout.item_color_none_video : R.layout.item_color_none_camera, parent, false));
        }
      },
      PALETTE {
        @Override
        public ColorHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
          return inflateHolder(inflater, parent);
        }

        public ColorHolder inflateHolder(final LayoutInflater inflater,
                                         final ViewGroup parent) {
          return new EyeShadowPerfectViewHolder.EyeShadowPerfectMultiColorViewHolder(inflater.inflate(
              R.layout.item_live_palette_color_previewer_multi_color, parent, false));
        }
      }
    }

    EyeShadowPerfectPaletteAdapter(final Activity activity,final boolean isVideoMode) {
      super(activity, Arrays.asList(ViewType.values()), isVideoMode);
    }

    /**
     * For sub-palette rows, picks the colours at the palette's colour indexes and skips any index
     * past the list. Continuing the item example, [a, x, c, y] with indexes [1, 3] binds [x, y].
     * Other rows bind all colours. The none row's holder ignores setColors.
     */
    @Override
    public void onBindViewHolder(final ColorHolder holder, final int position) {
      super.onBindViewHolder(holder, position);

      ColorHolder singleHolder = holder;
      List<YMKPrimitiveData.ColorData> colors;
      if (!TextUtils.isEmpty(getItem(position).getPalette().getSubPaletteGuid())) {
        List<YMKPrimitiveData.ColorData> contentColors = getItem(position).getColors();
        List<Integer> effectIndex = getItem(position).getPalette().getColorIndexes();
        colors = new ArrayList<>();
        for(int i = 0; i < effectIndex.size(); i++) {
          if(effectIndex.get(i) < contentColors.size()) {
            colors.add(contentColors.get(effectIndex.get(i)));
          }
        }
      } else {
        colors = getItem(position).getColors();
      }
      ((EyeShadowPerfectViewHolder)singleHolder).setColors(colors);
    }

    @Override
    protected ActivatedItem createItem(@NonNull final SkuUnit2.Palette palette) {
      return new EyeShadowPerfectItem(palette);
    }

    @Override
    public int getItemViewType(final int position) {
      return (isDefaultPosition(position) ? ViewType.NONE : ViewType.PALETTE).ordinal();
    }
  }

  /**
   * Eyelash list with a none row and one named row per palette; both factories create
   * EyelashViewHolder, which onBindViewHolder relies on for its cast.
   */
  static class EyelashesAdapter extends CameraPaletteAdapter {

    static class EyelashViewHolder extends ColorHolder {

      private final TextView nameView;
      private final View closeIcon;
      private final View newIcon;

      /**
       * The close and new icons are hidden once, at creation, and binding never shows them again.
       */
      EyelashViewHolder(final View itemView) {
        super(itemView);
        nameView = (TextView) findView(R.id.panel_beautify_template_name);
        closeIcon = findView(R.id.panel_beautify_template_close_icon);
        closeIcon.setVisibility(View.GONE);
        newIcon = findView(R.id.panel_beautify_template_new_icon);
        newIcon.setVisibility(View.GONE);
      }

      void setName(final CharSequence name) {
        nameView.setText(name);
      }

      final void setNameVisibility(int visibility) {
        if (this.nameView != null) {
          this.nameView.setVisibility(visibility);
        }
      }

      void bindItem(final ActivatedItem item) {
        setName(LiveEyelashesPaletteAdapter.resolvePanelData(item.getPalette()).getName().getLocalized());
        setName(item.getDisplayName());
        // The label is hidden when the display name is empty and shown otherwise.
        setNameVisibility(TextUtils.isEmpty(item.getDisplayName())? View.GONE : View.VISIBLE);
      }
    }

    public enum ViewType implements ViewHolderFactory<ColorHolder> {
      NONE {
        @Override
        public ColorHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
          return inflateHolder(inflater, parent);
        }

        // The none row also uses EyelashViewHolder, so every position can be cast in
        // onBindViewHolder.
        public EyelashViewHolder inflateHolder(final LayoutInflater inflater,
                                               final ViewGroup parent) {
          return new EyelashViewHolder(inflater.inflate(isVideo ?
              R.layout.item_color_none_video : R.layout.item_color_none_camera, parent, false));
        }
      },
      PALETTE {
        @Override
        public ColorHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
          return inflateHolder(inflater, parent);
        }

        public EyelashViewHolder inflateHolder(final LayoutInflater inflater,
                                               final ViewGroup parent) {
          return new EyelashViewHolder(inflater.inflate(
              R.layout.item_template_eyelash_sku, parent, false));
        }
      }
    }

    EyelashesAdapter(final Activity activity, final boolean isVideoMode) {
      super(activity, Arrays.asList(ViewType.values()), isVideoMode);
    }

    @Override
    public int getItemViewType(final int position) {
      return (isDefaultPosition(position) ? ViewType.NONE : ViewType.PALETTE).ordinal();
    }

    @Override
    public void onBindViewHolder(final ColorHolder holder, final int position) {
      super.onBindViewHolder(holder, position);

      // Both view types produce EyelashViewHolder, so the cast holds for the none row too.
      final EyelashViewHolder simpleHolder = (EyelashViewHolder) holder;
      final ActivatedItem item = getItem(position);
      simpleHolder.bindItem(item);
    }
  }

  /**
   * Lipstick list on the "ex" layouts. Each row is marked with the selected pattern's name, then
   * gets a gradient and colour binding that uses the selected drawable and cached holographic
   * makeup parameters.
   */
  static class LipstickPaletteExAdapter extends LivePaletteExAdapter {
    /**
     * Keyed by sku key and loaded through PanelDataCenter with the holographic lipstick type. It
     * is built with no size or time limit, so entries stay until they are refreshed.
     */
    private final LoadingCache<String, PatternRecord.MakeupParams> colorCache
        = CacheBuilder.newBuilder().build(
        CacheLoader.from(
            skuKey -> PanelDataCenter.getMakeupParams(YMKPrimitiveData.LipstickType.HOLOGRAPHIC.getValue(), skuKey)));
    /**
     * Null until selectLipstick runs; passed to bindColorItem for each row.
     */
    BitmapDrawable selectedDrawable;
    /**
     * Starts empty and is written onto every bound palette as its selected tag.
     */
    String selectedName = "";

    LipstickPaletteExAdapter(final Activity activity, final boolean isVideoMode) {
      super(activity, isVideoMode);
    }

    @Override
    public void onBindViewHolder(final ColorHolder holder, final int position) {
      // The tag is set before the base binding so that binding sees the current selection.
      getItem(position).getPalette().setSelectedTag(selectedName);
      super.onBindViewHolder(holder, position);

      holder.bindGradient(getItem(position).getPalette());
      LipstickPaletteAdapter.bindColorItem(
          holder, getItem(position).getPalette(), selectedDrawable, colorCache);
    }

    /**
     * Looks up the selected drawable by pattern key and stores the zip path as the name to tag
     * rows with. It then redraws every row, since any row's selection tag may have changed.
     */
    public void selectLipstick(final String patternKey, final String zipPath) {
      this.selectedDrawable = AssetImageLoader.getManager(getActivity()).getDrawable(
          patternKey);
      this.selectedName = zipPath;
      notifyDataSetChanged();
    }

    void loadThumbnail(final String skuKey) {
      // Reloads the entry for this sku so the next bind sees fresh parameters; if the reload
      // fails, Guava keeps the previous value.
      this.colorCache.refresh(skuKey);
    }
  }

  /**
   * Palette list with a none row and colour rows on the "ex" layouts, choosing video or camera
   * variants from isVideo.
   */
  static class LivePaletteExAdapter extends CameraPaletteAdapter {

    enum ViewType implements ViewHolderFactory<ColorHolder> {
      NONE {
        @Override
        public ColorHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
          return inflateHolder(inflater, parent);
        }

        public ColorHolder inflateHolder(final LayoutInflater inflater,
                                         final ViewGroup parent) {
          return new ColorHolder(inflater.inflate(isVideo ?
              R.layout.item_color_none_ex_video : R.layout.item_color_none_ex_camera, parent, false));
        }
      },
      COLOR {
        @Override
        public ColorHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
          return inflateHolder(inflater, parent);
        }

        public ColorHolder inflateHolder(final LayoutInflater inflater,
                                         final ViewGroup parent) {
          return new ColorHolder(inflater.inflate(isVideo ?
              R.layout.item_color_ex_video : R.layout.item_color_ex_camera, parent, false));
        }
      };
    }

    LivePaletteExAdapter(final Activity activity, final boolean isVideoMode) {
      super(activity, Arrays.asList(ViewType.values()), isVideoMode);
    }

    @Override
    public int getItemViewType(final int position) {
      return (isDefaultPosition(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
    }
  }

  /**
   * Colour list with no none row: palettes are set without the default item and every position
   * reports COLOR.
   */
  protected static final class LiveColorPaletteAdapter extends LivePaletteAdapter {
    LiveColorPaletteAdapter(final Activity activity, final boolean isVideoMode) {
      super(activity, isVideoMode);
    }

    @Override
    public int getItemViewType(final int position) {
      return ViewType.COLOR.ordinal();
    }

    @Override
    public void setPalettes(final Iterable<SkuUnit2.Palette> palettes) {
      setPalettesWithoutDefault(palettes);
      // Runs the data listener directly, because this override does not go through
      // CameraPaletteAdapter.setPalettes.
      getPrimaryAction().run();
    }
  }

  /**
   * Hair dye list. Single-colour rows load a thumbnail with Glide. Two-colour rows build a
   * TwoColorDrawable from two thumbnail files on a shared background pool and set it on the main
   * thread. Pending builds are tracked so they can be cancelled on rebind or detach.
   */
  static class LiveHairPaletteAdapter extends CameraPaletteAdapter {

    enum ViewType implements ViewHolderFactory<ColorHolder> {
      NONE {
        @Override
        public ColorHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
          return inflateHolder(inflater, parent);
        }

        public LiveHairViewHolder inflateHolder(final LayoutInflater inflater,
                                                final ViewGroup parent) {
          // isVideo chooses between the two none layouts when the view is inflated.
          return new LiveHairViewHolder.NoneHairViewHolder(inflater.inflate(
              isVideo
                  ? R.layout.item_color_none_hair
                  : R.layout.item_color_none_hair_dye_camera,
              parent,
              false));
        }
      },
      COLOR {
        @Override
        public ColorHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
          return inflateHolder(inflater, parent);
        }

        public LiveHairViewHolder inflateHolder(final LayoutInflater inflater,
                                                final ViewGroup parent) {
          // Large layouts are chosen from the static isLargeLayout flag when the view is inflated.
          return new LiveHairViewHolder.ColorHairViewHolder(inflater.inflate(
              isLargeLayout
                  ? R.layout.item_color_hair_dye_large
                  : R.layout.item_color_hair_dye_camera,
              parent,
              false));
        }
      },
      TWO_COLORS {
        @Override
        public ColorHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
          return inflateHolder(inflater, parent);
        }

        public LiveHairViewHolder inflateHolder(final LayoutInflater inflater,
                                                final ViewGroup parent) {
          return new LiveHairViewHolder.TwoColorHairViewHolder(inflater.inflate(
              isLargeLayout
                  ? R.layout.item_two_colors_hair_dye_large
                  : R.layout.item_two_colors_hair_dye_camera,
              parent,
              false));
        }
      };
    }

    /**
     * Subscriptions for the two-colour drawable builds that are still running; each one removes
     * itself when it finishes or is disposed.
     */
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    LiveHairPaletteAdapter(final Activity activity, final boolean isVideoMode) {
      super(activity, Arrays.asList(ViewType.values()), isVideoMode);
    }

    @Override
    @SuppressLint("CheckResult")
    public void setPalettes(@NonNull final Iterable<SkuUnit2.Palette> palettes) {
      // The none item goes first, before the palettes (as BaseColorAdapter.setPalettes puts it).
      // This override does not run the data listener.
      final List<ActivatedItem> data = toItems(palettes);
      // toItems must return a mutable list, since the default item is inserted at its head.
      data.add(0, defaultItem);
      replaceItems(data);
    }

    @Override
    public int getItemViewType(final int position) {
      // The none position is checked first; other rows are TWO_COLORS only when their colour count
      // is exactly 2.
      return isDefaultPosition(position) ? ViewType.NONE.ordinal()
          : (isTwoColorItem(position) ? ViewType.TWO_COLORS : ViewType.COLOR).ordinal();
    }

    @Override
    public void onBindViewHolder(final ColorHolder holder, final int position) {
      super.onBindViewHolder(holder, position);

      // Before rebinding, clearDrawable disposes any build still running for this recycled view
      // and blanks its background, so the previous row's drawable never shows while the new one
      // loads.
      if (getItemViewType(position) == ViewType.TWO_COLORS.ordinal()) {
        final LiveHairViewHolder viewHolder = (LiveHairViewHolder) holder;
        viewHolder.clearDrawable();
        viewHolder.bindTwoColors(this, getItem(position).getColors());
      } else {
        ((LiveHairViewHolder)holder).bindSingle(this, getItem(position));
      }
    }

    /**
     * Exactly two colours qualify; for example, a three-colour palette falls back to the
     * single-colour layout.
     */
    private boolean isTwoColorItem(final int position) {
      return getItem(position).getColorCount() == 2;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull final RecyclerView recyclerView) {
      super.onDetachedFromRecyclerView(recyclerView);
      // CompositeDisposable.clear disposes every pending build, and each dispose cancels its
      // FutureTask and interrupts the decode.
      disposables.clear();
    }

    /**
     * Base hair holder; its bind hooks are no-ops, so the none row ignores them and the subclasses
     * fill in the colour rows.
     */
    static class LiveHairViewHolder extends ColorHolder {
      public LiveHairViewHolder(final View itemView) {
        super(itemView);
        // The row is counter-rotated to match the display rotation: 1 gives 90 degrees, 3 gives
        // 270 and any other value gives 0.
        if (1 == EditingSessionAdapter.getDisplayRotation()){
          itemView.setRotation(90);
        } else if (3 == EditingSessionAdapter.getDisplayRotation()){
          itemView.setRotation(270);
        } else {
          itemView.setRotation(0);
        }
      }

      void bindTwoColors(final LiveHairPaletteAdapter adapter,
                         final List<YMKPrimitiveData.ColorData> colors) {
      }

      void bindSingle(final CameraPaletteAdapter adapter, final ActivatedItem item) {
      }

      void clearDrawable() {

      }

      private static class ColorHairViewHolder extends LiveHairViewHolder {
        final ImageView textureView;

        public ColorHairViewHolder(final View itemView) {
          super(itemView);
          textureView = (ImageView) itemView.findViewById(R.id.colorItemColorTexture);
        }

        @Override
        void bindSingle(final CameraPaletteAdapter adapter, final ActivatedItem item) {
          // Clears the old image first, so a recycled row with no colours shows nothing rather
          // than the previous thumbnail.
          textureView.setImageBitmap(null);
          if (item.getPalette().getColorList().isEmpty()) { // Show nothing if there are no colors.
            return;
          }
          final YMKPrimitiveData.ColorData firstColor = item.getPalette().getColorList().get(0);

          // The thumbnail path comes from the first colour's pattern guid and colour number, and
          // Glide cross-fades it in.
          Glide.with(adapter.getActivity())
              .load(HairDyeCache.findThumb(firstColor.getPatternGuid(), firstColor.getColorNumber()))
              .transition(new com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions().crossFade())
              .into(textureView);
        }
      }

      private static class TwoColorHairViewHolder extends LiveHairViewHolder {
        /**
         * One background scheduler shared by every two-colour holder, backed by the pool from
         * createExecutor.
         */
        private final static Scheduler scheduler
            = Schedulers.from(createExecutor());

        private final View twoColorView;

        TwoColorHairViewHolder(final View itemView) {
          super(itemView);
          this.twoColorView = findView(R.id.twoColorView);
        }

        @Override
        void clearDrawable() {
          // Cancel the previous drawable task.
          final Object taskObject = twoColorView.getTag(R.id.LiveHairDyeSkuSetDrawableTask);
          // The tag holds the Disposable stored by the last bindTwoColors on this view.
          if (taskObject != null) {
            ((io.reactivex.disposables.Disposable) taskObject).dispose();
          }
          twoColorView.setBackground(null);
        }

        @Override
        void bindTwoColors(final LiveHairPaletteAdapter adapter,
                           final List<YMKPrimitiveData.ColorData> colors) {
          // Wraps the bitmap work in a FutureTask so that disposing the subscription can cancel it
          // with an interrupt. The task runs on the shared scheduler; an absent result is filtered
          // out, so no background is set. A finished drawable becomes the view's background on the
          // main thread, and failures go to logPrepareError.
          final FutureTask<Optional<TwoColorDrawable>> prepareDrawableTask
              = new FutureTask<>(new BitmapLoadTask(colors));
          // A one-slot holder, because doFinally is written before subscribe returns the
          // disposable it has to remove from the adapter's set.
          final io.reactivex.disposables.Disposable[] self = new io.reactivex.disposables.Disposable[1];
          final io.reactivex.disposables.Disposable disposable =
              io.reactivex.Observable.fromCallable(
                  (Callable<Optional<TwoColorDrawable>>) () -> runTask(prepareDrawableTask))
                  .subscribeOn(scheduler)
                  .filter(Optional::isPresent)
                  .map(Optional::get)
                  .doOnDispose(() -> cancelTask(prepareDrawableTask))
                  .observeOn(AndroidSchedulers.mainThread())
                  .doFinally(() -> {
                    if (self[0] != null) {
                      adapter.disposables.delete(self[0]);
                    }
                  })
                  .subscribe(twoColorView::setBackground,
                      error -> logPrepareError(prepareDrawableTask, error));
          // delete only removes the earlier subscription from the set without disposing it;
          // onBindViewHolder has already disposed it through clearDrawable.
          final Object previousTask = twoColorView.getTag(R.id.LiveHairDyeSkuSetDrawableTask);
          if (previousTask != null) {
            adapter.disposables.delete((io.reactivex.disposables.Disposable) previousTask);
          }
          twoColorView.setTag(R.id.LiveHairDyeSkuSetDrawableTask, disposable);
          self[0] = disposable;
          adapter.disposables.add(disposable);
        }

        private static Optional<TwoColorDrawable> runTask(
            final FutureTask<Optional<TwoColorDrawable>> task) throws Exception {
          // Runs the FutureTask on the scheduler thread. A cancelled task yields absent, while a
          // failure in the callable is rethrown by get wrapped in an ExecutionException and
          // reaches onError.
          task.run();
          if (task.isCancelled()) {
            return Optional.absent();
          }
          return task.get();
        }

        private static void cancelTask(final FutureTask<?> task) throws Exception {
          // cancel(true) interrupts the thread running the task, which checkInterrupted then
          // reports.
          task.cancel(true);
        }

        private static void logPrepareError(
            final FutureTask<?> task, final Throwable error) throws Exception {
          // ignore error if cancelled.
          if (task.isCancelled()) {
            return;
          }

          // log error
          Log.e("LiveHairPaletteAdapter", "Prepare drawable failed", error);
        }

        private static Executor createExecutor() {
          // Twice the processor count minus one; for example, 4 cores give 7 threads and 1 core
          // gives 1.
          final int threadCount
              = Runtime.getRuntime().availableProcessors() * 2 - 1;
          final TimeUnit timeUnit = TimeUnit.SECONDS;
          final int autoDisposeTime = 10;
          final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
          // Core and maximum sizes are equal and the queue is unbounded, so extra tasks wait in
          // the queue rather than adding threads.
          final ThreadPoolExecutor executor = new ThreadPoolExecutor(
              threadCount, threadCount, autoDisposeTime, timeUnit, queue,
              new NamedThreadFactory() {
                @NonNull
                @Override
                protected String nextName() {
                  return "LiveHairDyeSkuSetDrawableExecutor#";
                }
              });
          // Idle threads, core ones included, end after 10 seconds, so the pool drops to no
          // threads when the list is idle.
          executor.allowCoreThreadTimeOut(true);
          return executor;
        }

        /**
         * Decodes the first two colours' thumbnail files and combines them into one drawable,
         * checking for interruption between each slow step.
         */
        private static final class BitmapLoadTask implements Callable<Optional<TwoColorDrawable>> {
          private final List<YMKPrimitiveData.ColorData> colors;

          BitmapLoadTask(final List<YMKPrimitiveData.ColorData> colors) {
            this.colors = colors;
          }

          /**
           * isInterrupted does not clear the flag, so every later check on the same thread sees it
           * too.
           */
          private static void checkInterrupted() throws InterruptedException {
            if (Thread.currentThread().isInterrupted()) {
              throw new InterruptedException("Task might be canceled.");
            }
          }

          @Override
          public Optional<TwoColorDrawable> call() throws Exception {
            // Check interrupted at first.
            checkInterrupted();

            // An empty or null list yields absent, which the stream filters out, so the background
            // stays cleared.
            if (CollectionUtils.isEmpty(colors)) {
              Log.d("LiveHairPaletteAdapter", "No color can be used.");
              return Optional.absent();
            }

            // It can't run on main thread.
            final Bitmap bitmap1 = BitmapFactory.decodeFile(
                HairDyeCache.findThumb(colors.get(0).getPatternGuid(), colors.get(0).getColorNumber()));
            // Check interrupted after first file was loaded.
            checkInterrupted();
            // Reads the second colour, which holds because the adapter sends only items whose
            // colour count is 2 to the two-colour holder.
            final Bitmap bitmap2 = BitmapFactory.decodeFile(
                HairDyeCache.findThumb(colors.get(1).getPatternGuid(), colors.get(1).getColorNumber()));
            // Check interrupted after second file was loaded.
            checkInterrupted();
            return Optional.of(new TwoColorDrawable(bitmap1, bitmap2));
          }
        }
      }

      /**
       * Holder for the none row; it keeps the base no-op bind hooks.
       */
      private static class NoneHairViewHolder extends LiveHairViewHolder {
        public NoneHairViewHolder(final View itemView) {
          super(itemView);
        }
      }
    }
  }

  /**
   * Simple palette list: a none row at the default position and a plain colour row for each
   * palette, using video or camera layouts.
   */
  protected static class LivePaletteAdapter extends CameraPaletteAdapter {

    enum ViewType implements ViewHolderFactory<ColorHolder> {
      NONE {
        @Override
        public ColorHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
          return inflateHolder(inflater, parent);
        }

        public ColorHolder inflateHolder(final LayoutInflater inflater,
                                         final ViewGroup parent) {
          return new ColorHolder(inflater.inflate(isVideo ?
              R.layout.item_color_none_video : R.layout.item_color_none_camera, parent, false));
        }
      },
      COLOR {
        @Override
        public ColorHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
          return inflateHolder(inflater, parent);
        }

        public ColorHolder inflateHolder(final LayoutInflater inflater,
                                         final ViewGroup parent) {
          return new ColorHolder(inflater.inflate(isVideo ?
              R.layout.item_color_video : R.layout.item_color_camera, parent, false));
        }
      };
    }

    public LivePaletteAdapter(final Activity activity, final boolean isVideoMode) {
      super(activity, Arrays.asList(ViewType.values()), isVideoMode);
    }

    @Override
    public int getItemViewType(final int position) {
      return (isDefaultPosition(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
    }
  }

  /**
   * SKU colour list that loads the palettes themselves as items; it inserts no default item and
   * does not run the data listener.
   */
  static class LiveSkuPaletteAdapter extends LivePaletteAdapter {
    LiveSkuPaletteAdapter(final Activity activity, final boolean isVideoMode) {
      super(activity, isVideoMode);
    }

    @Override
    public void setPalettes(@NonNull final Iterable<SkuUnit2.Palette> palettes) {
      replaceItems(toItems(palettes));
    }

    @Override
    public int getItemViewType(final int position) {
      return (isDefaultPosition(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
    }
  }

}
