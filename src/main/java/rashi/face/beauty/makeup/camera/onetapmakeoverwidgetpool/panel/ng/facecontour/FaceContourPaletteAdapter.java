/*
 * Feeds the face contour palette list and maps the chosen row to makeup patterns. `setPalettes`
 * flattens the palettes into a default row, then a `PALETTE` header row the first time each
 * palette guid appears, then one row per palette from `createItem`. Binding sets the name text
 * and, for `SUB_PALETTE` rows, builds a swatch panel from the row's colors with markers and a
 * spoken description. Sub palette colors can be replaced by `setSubPaletteColors`, restored by
 * `resetSubPalette` and compared by `isItemModified`. `getPatterns` looks up pattern guids for the
 * selected row's color descriptor and falls back to the sku's own patterns.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.facecontour;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.pf.common.cache.BitmapCache;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BaseColorAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.ColorSwatchPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorCache;

public class FaceContourPaletteAdapter extends BaseColorAdapter<FaceContourPaletteAdapter.PaletteItem, FaceContourPaletteAdapter.PaletteViewHolder> {
    /**
     * Static cache keyed by drawable resource id and shared by all holders. `loadBitmap` tries the
     * base cache's `create`, then decodes the resource, and finally returns a 1x1 blank bitmap, so
     * `get` yields a bitmap even when decoding fails.
     */
    public static final BitmapCache<Integer> bitmapCache = new BitmapCache<Integer>(64) {
        @Override
        protected Bitmap create(Integer key) {

            return loadBitmap(key);
        }

        protected Bitmap loadBitmap(Integer id) {
            Bitmap bitmap = super.create(id);
            if (Bitmaps.isUsable(bitmap)) {
                return bitmap;
            }

            bitmap = BitmapFactory.decodeResource(Globals.getInstance().getResources(), id);
            if (Bitmaps.isUsable(bitmap)) {
                return bitmap;
            }

            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
    };

    public FaceContourPaletteAdapter(Activity activity) {
        this(activity, Arrays.asList(ViewType.values()));
    }

    public FaceContourPaletteAdapter(Activity activity, List<? extends SelectableAdapter.ViewHolderFactory<PaletteViewHolder>> types) {
        super(activity, types, false);
    }

    @Override
    public void onBindViewHolder(PaletteViewHolder baseHolderWithColors, int position) {
        super.onBindViewHolder(baseHolderWithColors, position);
        // Only the first selected row can hide its name; others fall through to the non-empty
        // label check below.
        int firstSelectedPosition = getFirstSelectedPosition();
        boolean isFirstSelectedItem = position == firstSelectedPosition;

        PaletteViewHolder holder = baseHolderWithColors;
        holder.itemView.setActivated(isSelected(position));
        PaletteItem item = getItem(position);
        //check if the item is pure color item.
        boolean isPureColorItem = item.getPalette().isPureColor();
        // With quick launch on, a name is hidden only for a pure color item while the brand is in
        // preview mode; otherwise any pure color item hides it. The single `&` evaluates both
        // sides, so the brand setting is read even for non-pure items.
        boolean hidesName = QuickLaunchPreferenceHelper.QuickLaunchState.isEnabled() ? isPureColorItem & ConsultationModeUnit.getBrandSetting().isPreviewMode() : isPureColorItem;

        holder.setTitle(FaceContourPaletteAdapter.primaryLabel(item));
        // The secondary label is set after the primary one, so it is the text left on the view.
        holder.setTitle((CharSequence) FaceContourPaletteAdapter.secondaryLabel(item));
        // Example: quick launch off, a pure color item at the first selected position gives GONE
        // even when its secondary label is non-empty; the same item at any other position stays
        // VISIBLE.
        holder.setNameVisibility(!TextUtils.isEmpty(FaceContourPaletteAdapter.secondaryLabel(item)) && !(isFirstSelectedItem && hidesName) ? View.VISIBLE : View.GONE);

        if (item.type == ViewType.SUB_PALETTE) {
            // The adapter loads the colours after the first bind: the swatches read them now.
            if (item.getColors() == null) {
                item.setColors(item.getPanelColors());
            }
            // With no color indexes the row shows all its colors. Otherwise swatch i shows the
            // color at index `pos[i]`, so indexes [2, 0] put color 2 first. Only two marker ids
            // exist, so `pos` must hold at most two entries.
            List<Integer> pos = item.getPalette().getColorIndexes();
            List<YMKPrimitiveData.ColorData> colors = new ArrayList<>();
            if (CollectionUtils.isEmpty(pos)) {
                colors = item.getColors();
            } else {
                for (int i = 0; i < pos.size(); ++i) {
                    int index = pos.get(i);
                    colors.add(item.getColors().get(index));
                    holder.updateMarker(i, item, index);
                }
            }
            // The list size must not exceed the number of swatch ids in `COLOR_CHOOSER_IDS`,
            // because `bindColors` takes a sublist of that length.
            holder.bindColors(colors);

            // Accessibility description: palette name, sub palette count and offset inside the palette
            int firstPosition = indexOfPalette(item.getPalette().getPaletteGuid());
            // The first row with this guid is the palette's header, so the sub palette row
            // directly after it gets an offset of 1.
            int offsetPostion = position - firstPosition;
            SkuUnit2.Palette palette = item.getPalette();
            // If the accessibility name is empty, the secondary name is used instead.
            String deepSubState = SkuManager2.getInstance().getAccessibilityName(palette.getSkuGuid(), palette.getPaletteGuid(), SkuUnit2.isWhiteListed(palette.getSkuGuid()));
            if (TextUtils.isEmpty(deepSubState)) {
                deepSubState = SkuManager2.getInstance().getSecondaryName(palette.getSkuGuid(), palette.getPaletteGuid(), SkuUnit2.isWhiteListed(palette.getSkuGuid()));
            }
            String subPaletteDefaultSoundPrefix = colors.size() + Globals.getInstance().getString(R.string.accessibility_sub_palette);
            // Example: two colors at offset 1 give "2", the sub palette text, then "1".
            String subPaletteDefaultSound = subPaletteDefaultSoundPrefix + offsetPostion;
            holder.setContentDescription(deepSubState + " " + subPaletteDefaultSound + Globals.getInstance().getString(R.string.accessibility_button));
        }
    }

    @Override
    public void setPalettes(Iterable<SkuUnit2.Palette> palettes) {
        List<PaletteItem> paletteItems = new ArrayList<>();
        List<String> paletteIds = new ArrayList<>();

        paletteItems.add(defaultItem);
        for (SkuUnit2.Palette palette : palettes) {
            if (!paletteIds.contains(palette.getPaletteGuid())) {
                paletteItems.add(new PaletteItem(palette, ViewType.PALETTE));
                paletteIds.add(palette.getPaletteGuid());
            }
            PaletteItem item = createItem(palette);
            paletteItems.add(item);
        }
        replaceItems(paletteItems);
    }

    @Override
    public int getItemViewType(int position) {
        // The default position always uses the `NONE` layout, whatever type its item holds.
        if (isDefaultPosition(position)) {
            return ViewType.NONE.ordinal();
        }

        return getItem(position).type.ordinal();
    }

    protected PaletteAdapter.ActivatedItem createPaletteItem(SkuUnit2.Palette palette) {
        return createItem(palette);
    }

    protected PaletteItem createItem(SkuUnit2.Palette palette) {
        // Compares by identity with the `NONE` constant, so only that instance gets the none
        // layout.
        if (palette == SkuUnit2.Palette.NONE) {
            return new PaletteItem(palette, ViewType.NONE);
        }

        return new PaletteItem(palette, ViewType.SUB_PALETTE);
    }

    enum ViewType implements SelectableAdapter.ViewHolderFactory<PaletteViewHolder> {
        NONE {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                final View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_template_face_contour_none, parent, false);
                return new PaletteViewHolder(itemView);
            }
        },
        PALETTE {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                final View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_template_face_contour, parent, false);
                return new PaletteViewHolder(itemView);
            }
        },
        SUB_PALETTE {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                final View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_template_face_contour_sub_palette, parent, false);
                return new PaletteViewHolder(itemView);
            }
        }
    }

    public static class PaletteViewHolder extends PaletteAdapter.ColorHolder {
        /**
         * Marker views for the first and second swatch, looked up by swatch index in
         * `updateMarker`.
         */
        private static final List<Integer> markerIndexIds = ImmutableList.of(
            R.id.colorPickerAdjustMarkerIndex1,
            R.id.colorPickerAdjustMarkerIndex2
        );
        private final TextView itemNameView;
        private ColorSwatchPanel subPalette;
        private View multiColorView;

        public PaletteViewHolder(View itemView) {
            this(itemView, true);
        }

        public PaletteViewHolder(View itemView, boolean isFocusable) {
            super(itemView, isFocusable);

            itemNameView = findView(R.id.itemName);
            multiColorView = findView(R.id.paletteMultiColor);
        }

        public void updateColors(List<YMKPrimitiveData.ColorData> colors) {
        }

        /**
         * An empty or null title makes the view INVISIBLE, keeping its layout space.
         * `setNameVisibility` can still change this afterwards.
         */
        public void setTitle(CharSequence title) {
            if (TextUtils.isEmpty(title)) {
                itemNameView.setVisibility(View.INVISIBLE);
            } else {
                itemNameView.setVisibility(View.VISIBLE);
                itemNameView.setText(title);
            }
        }

        public void setNameVisibility(int visibility) {
            if (itemNameView != null) {
                itemNameView.setVisibility(visibility);
            }
        }

        /**
         * The marker is shown only when `ColorCache` holds a color for this sku, palette and color
         * index; otherwise it keeps its space as INVISIBLE.
         */
        private void updateMarker(int indexOfViewWithMarker, PaletteItem item, int indexOfSelectedColor) {
            int markerId = markerIndexIds.get(indexOfViewWithMarker);
            View markerIndex = findView(markerId);
            markerIndex.setVisibility(ColorCache.getInstance().hasColorAt(item.getPalette().getSkuGuid(), item.getPalette().getPaletteGuid(), indexOfSelectedColor) ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * Each call builds a new swatch panel over `multiColorView` using the first
         * `colors.size()` swatch ids and the two cached eyeshadow button bitmaps.
         */
        public void bindColors(List<YMKPrimitiveData.ColorData> colors) {
            subPalette = new ColorSwatchPanel.Builder(multiColorView)
                .setSwatchIds(ColorSwatchPanel.COLOR_CHOOSER_IDS.subList(0, colors.size()))
                .setArrowIds(Collections.<Integer>emptyList())
                .setUnselectedDrawable(new BitmapDrawable(Globals.getInstance().getResources(), bitmapCache.get(R.drawable.colorbtn_eyeshadow_color)))
                .setSelectedDrawable(new BitmapDrawable(Globals.getInstance().getResources(), bitmapCache.get(R.drawable.colorbtn_eyeshadow_color_shine)))
                .enableLabels()
                .build();
            if (multiColorView != null) {
                multiColorView.setVisibility(View.VISIBLE);
            }
            if (subPalette != null) {
                subPalette.bindColors(colors);
                // With a single color, the second swatch and its marker are GONE; nothing in this
                // method shows them again.
                if (colors.size() == 1) {
                    subPalette.getView().findViewById(R.id.colorChooser2).setVisibility(View.GONE);
                    findView(R.id.colorPickerAdjustMarkerIndex2).setVisibility(View.GONE);
                }
            }
        }
    }

    public static final class PaletteItem extends PaletteAdapter.ActivatedItem {
        /**
         * Decides the row's layout and whether binding treats it as a sub palette.
         */
        private final ViewType type;

        public PaletteItem(SkuUnit2.Palette skuPalette, ViewType type) {
            super(skuPalette);
            this.type = type;
        }
    }

    /**
     * Returns the first index whose palette guid equals `paletteId`, or -1. The item's guid is the
     * receiver of `equals`, so a null `paletteId` simply never matches.
     */
    public int indexOfPalette(String paletteId) {
        for (final PaletteItem item : listItems) {
            if (item.getPalette().getPaletteGuid().equals(paletteId)) {
                return listItems.indexOf(item);
            }
        }
        return -1;
    }

    /**
     * Looks the name up by sku guid and palette id, not palette guid; `skuName` is not used.
     */
    public static String primaryLabel(PaletteAdapter.ActivatedItem item) {
        String skuName = (SkuBeautyMode.FeatureType.FACE_CONTOUR_PATTERN.toString());
        String skuTypeGuid = item.getPalette().getSkuGuid();
        String paletteId = item.getPalette().getPaletteId();
        return SkuManager2.getInstance().getPrimaryName(skuTypeGuid, paletteId, SkuUnit2.isWhiteListed(skuTypeGuid));
    }

    public static String secondaryLabel(PaletteAdapter.ActivatedItem item) {
        String skuName = (SkuBeautyMode.FeatureType.FACE_CONTOUR_PATTERN.toString());
        String skuTypeGuid = item.getPalette().getSkuGuid();
        String paletteId = item.getPalette().getPaletteId();
        return SkuManager2.getInstance().getSecondaryName(skuTypeGuid, paletteId, SkuUnit2.isWhiteListed(skuTypeGuid));
    }

    /**
     * Only `SUB_PALETTE` rows with this guid take the colors, while header rows are left as they
     * are. `paletteId` must be non-null, and the list is rebound even when no row matched.
     */
    void setSubPaletteColors(List<YMKPrimitiveData.ColorData> colors, String paletteId) {
        for (int i = 0; i < getItemCount(); ++i) {
            PaletteItem item = getItem(i);

            if (item.type == ViewType.SUB_PALETTE && paletteId.equals(item.getPalette().getPaletteGuid())) {
                item.setColors(colors);
            }
        }

        notifyDataSetChanged();
    }

    /** Whether the list shows sub palette rows. */
    boolean isSubPaletteShown() {
        for (int i = 0; i < getItemCount(); ++i) {
            if (getItem(i).type == ViewType.SUB_PALETTE) {
                return true;
            }
        }
        return false;
    }

    /** The sub palette rows show their palettes' own colors again (the picker's edits are dropped). */
    void resetSubPalette() {
        for (int i = 0; i < getItemCount(); ++i) {
            final PaletteItem item = getItem(i);
            // Rows whose palette has no colors keep whatever colors they currently hold.
            if (item.type == ViewType.SUB_PALETTE && !CollectionUtils.isEmpty(item.getPalette().getColors())) {
                item.setColors(item.getPalette().getColors());
            }
        }
        notifyDataSetChanged();
    }

    /** Whether the row's colors are not its palette's own colors (the picker changed them). */
    boolean isItemModified(int position) {
        if (!isValidPosition(position)) {
            return false;
        }
        final PaletteItem item = getItem(position);
        // Rows whose colors were never loaded count as unmodified. Otherwise the lists are
        // compared with `List.equals`, element by element.
        return item.getColors() != null && !item.getColors().equals(item.getPalette().getColors());
    }

    /** Shows the rows at the positions as selected together (a palette row and its sub palette row). */
    void setExpandedPositions(List<Integer> positions) {
        setSelectedPositions(positions);
        // Binding reads `isSelected` for the activated state, so all rows must be rebound to show
        // the new selection.
        notifyDataSetChanged();
    }

    @Override
    public List<SkuUnit2.Pattern2> getPatterns(SkuUnit2 sku) {
        // No selection means no patterns, rather than falling back to the sku's own patterns.
        int selectedPosition = getSelectedPosition();
        if (selectedPosition == -1) {
            return Collections.emptyList();
        }

        List<SkuUnit2.Pattern2> ret = new ArrayList<>();

        // The sku's subtypes choose the `HIGHLIGHT` or `CONTOUR` position. The mask also accepts
        // the combined value of both, so patterns stored for both positions match as well.
        int position = (sku.getSubTypes().contains(ItemSubType.HIGHLIGHT) ?
            TemplateConsts.PatternPosition.HIGHLIGHT :
            TemplateConsts.PatternPosition.CONTOUR).getPosition();
        int combine = TemplateConsts.PatternPosition.combine(TemplateConsts.PatternPosition.CONTOUR,
            TemplateConsts.PatternPosition.HIGHLIGHT);
        List<Integer> positionMask = Arrays.asList(position, combine);

        // Casts the descriptor to `YMKPrimitiveData.ColorDescriptor`. `blockingGet` then holds the
        // calling thread until the guid query finishes.
        YMKPrimitiveData.ColorDescriptor cd = (YMKPrimitiveData.ColorDescriptor) getItem(selectedPosition).getPalette().getColorDescriptor();
        List<String> recoverPatterns = PanelDataCenter.getPatternGuids(cd.getGuid(), getItem(selectedPosition).getPalette().getSubPaletteGuid(), positionMask, null).blockingGet();
        if (!CollectionUtils.isEmpty(recoverPatterns)) {
            for (String guid : recoverPatterns) {
                ret.add(new SkuUnit2.Pattern2(sku.getSelectedSku(), guid));
            }
        }
        // If the lookup returns no guids, the sku's own pattern list is used.
        return ret.isEmpty() ? sku.getPatterns() : ret;
    }

}
