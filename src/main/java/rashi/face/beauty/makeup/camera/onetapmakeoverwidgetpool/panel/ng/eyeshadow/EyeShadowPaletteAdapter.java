/*
 * Lists eye shadow palettes as rows. Row 0 is a NONE default item. Each palette id gets a PALETTE
 * header row the first time it appears, and every palette then adds a sub-palette row whose layout
 * is chosen by its colour count, from 1 to 5. Binding sets the row's activated state and label.
 * Sub rows also fill their colour swatches and ColorCache markers, show a gap when the next row
 * starts another palette, and build an accessibility description. showSubPalettes selects a header
 * row together with the sub row after it, and updateSubPaletteColors pushes new colours into
 * matching sub rows before everything is rebound.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyeshadow;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.makeramen.roundedimageview.RoundedImageView;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ViewChain;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BaseColorAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.EditingSessionAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SectionedAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorCache;

import w.RoundedColorView;

public class EyeShadowPaletteAdapter extends BaseColorAdapter {

    /**
     * getItemViewType returns these ordinals, and the constructor passes values() in declaration
     * order. Reordering or inserting constants therefore shifts both together.
     */
    enum ViewType implements SelectableAdapter.ViewHolderFactory<PaletteHolder> {
        NONE {
            @Override
            public PaletteHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                // NONE is the only factory that uses the passed inflater; the others inflate from
                // the parent's context.
                final View itemView = inflater.inflate(R.layout.item_color_feature_none, parent, false);
                return new PaletteHolder(itemView);
            }
        },
        PALETTE {
            @Override
            public PaletteHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_template_eye_shadow, parent, false);
                return new PaletteHolder(itemView);
            }
        },
        SUB_PALETTE_COLOR_1 {
            @Override
            public PaletteHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_sku_1_color, parent, false);
                return new SubPaletteHolder(itemView);
            }
        },
        SUB_PALETTE_COLOR_2 {
            @Override
            public PaletteHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_sku_2_color, parent, false);
                return new SubPaletteHolder(itemView);
            }
        },
        SUB_PALETTE_COLOR_3 {
            @Override
            public PaletteHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_sku_3_color, parent, false);
                return new SubPaletteHolder(itemView);
            }
        },
        SUB_PALETTE_COLOR_4 {
            @Override
            public PaletteHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_sku_4_color, parent, false);
                return new SubPaletteHolder(itemView);
            }
        },
        SUB_PALETTE_COLOR_5 {
            @Override
            public PaletteHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_sku_5_color, parent, false);
                return new SubPaletteHolder(itemView);
            }
        },

    }

    public static final class PaletteItem extends PaletteAdapter.ActivatedItem {
        /**
         * Selects the row layout. It is set once, by setPalettes or createItem.
         */
        private final ViewType type;

        public PaletteItem(SkuUnit2.Palette palette, ViewType type) {
            super(palette);
            this.type = type;

        }
    }

    public static class ColorSwatch {
        public final RoundedColorView colorView;
        public final RoundedImageView textureView;
        public final RoundedImageView shimmerView;

        public ColorSwatch(View view) {
            colorView = view.findViewById(R.id.colorView);
            textureView = view.findViewById(R.id.textureGeneralImageView);
            shimmerView = view.findViewById(R.id.textureShimmerImageView);
        }
    }

    public static class PaletteHolder extends PaletteAdapter.ColorHolder {
        private final TextView nameView;

        public PaletteHolder(View itemView) {
            // Constructs with selected set to true.
            this(itemView, true);
        }

        public PaletteHolder(View itemView, boolean selected) {
            super(itemView, selected);
            nameView = findView(R.id.itemName);
        }

        public void setLabelText(CharSequence text) {
            if (TextUtils.isEmpty(text)) {
                // INVISIBLE rather than GONE, so an empty label still keeps its space in the
                // layout.
                nameView.setVisibility(View.INVISIBLE);
            } else {
                nameView.setVisibility(View.VISIBLE);
                nameView.setText(text);
            }
        }

        public void setLabelVisibility(int labelVisibility) {
            // Guarded in case the inflated layout has no itemName view.
            if (nameView != null) {
                nameView.setVisibility(labelVisibility);
            }
        }

        /**
         * These four are no-ops for NONE and PALETTE holders; only SubPaletteHolder overrides them
         * to bind colours.
         */
        void bindSubItem(final int subItemIndex, final PaletteItem item, final int index) {}
        void setColors(List<YMKPrimitiveData.ColorData> colors) {}

        public void updateColors(List<YMKPrimitiveData.ColorData> colors) {}

        void setColorGapVisible(boolean visible) {}
    }

    public static class SubPaletteHolder extends PaletteHolder {
        private final List<ColorSwatch> swatches;
        /**
         * Indexed by sub-item position. Only five markers exist, as five swatches do, so a sub-item
         * at 5 or more has no marker.
         */
        private static final List<Integer> markerIds = ImmutableList.of(
                R.id.colorPickerAdjustMarker1,
                R.id.colorPickerAdjustMarker2,
                R.id.colorPickerAdjustMarker3,
                R.id.colorPickerAdjustMarker4,
                R.id.colorPickerAdjustMarker5
        );
        private final View colorGap;

        public SubPaletteHolder(View view) {
            super(view);
            // Always five swatches, whichever of the five sub-palette layouts was inflated.
            swatches = ImmutableList.of(
                    new ColorSwatch(view.findViewById(R.id.color1)),
                    new ColorSwatch(view.findViewById(R.id.color2)),
                    new ColorSwatch(view.findViewById(R.id.color3)),
                    new ColorSwatch(view.findViewById(R.id.color4)),
                    new ColorSwatch(view.findViewById(R.id.color5))
                    );
            colorGap = findView(R.id.color_gap);
        }

        @Override
        void bindSubItem(final int subItemIndex, final PaletteItem item, final int colorIndex) {
            // Rows past the fifth have no marker view, so nothing is shown for them.
            if (subItemIndex >= markerIds.size()) {
                return;
            }
            // subItemIndex picks the marker by display slot, while colorIndex looks up the
            // palette's colour in ColorCache. The marker is visible only when the cache holds a
            // colour at that index.
            boolean missed = !ColorCache.getInstance().hasColorAt(item.getPalette().getSkuGuid(), item.getPalette().getPaletteId(), colorIndex);
            ViewChain.withView(itemView, markerIds.get(subItemIndex)).setVisibility(missed ? View.INVISIBLE : View.VISIBLE);
        }

        @Override
        void setColors(List<YMKPrimitiveData.ColorData> colors) {
            // An empty or null list leaves every swatch as it was last bound.
            if (CollectionUtils.isEmpty(colors)) {
                return;
            }

            // Only the first min(5, colors.size()) swatches are updated; any others keep their
            // earlier state.
            for (int i = 0; i < swatches.size(); i++) {
                if (i < colors.size()) {
                    final YMKPrimitiveData.ColorData colorData = colors.get(i);
                    ColorSwatch swatch = swatches.get(i);
                    swatch.colorView.setColor(colorData.getArgb());
                    // A textured colour shows the shimmer overlay and hides the general texture
                    // view; an untextured one does the reverse.
                    swatch.textureView.setVisibility(colorData.hasTexture() ? View.INVISIBLE : View.VISIBLE);
                    swatch.shimmerView.setVisibility(colorData.hasTexture() ? View.VISIBLE : View.INVISIBLE);
                }
            }
        }

        @Override
        void setColorGapVisible(boolean visible){
            // GONE removes the gap's space entirely when it is hidden.
            colorGap.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    EyeShadowPaletteAdapter(Activity activity) {
        this(activity, Arrays.asList(ViewType.values()));
    }

    public EyeShadowPaletteAdapter(Activity activity, List factories) {
        super(activity, factories, false);
    }

    /**
     * Each base-class overload casts to PaletteHolder and routes to the single implementation
     * below. Every factory here creates a PaletteHolder or a subclass of it.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder((PaletteHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(SectionedAdapter.SectionedViewHolder holder, int position) {
        onBindViewHolder((PaletteHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(EditingSessionAdapter.ItemViewHolder holder, int position) {
        onBindViewHolder((PaletteHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(PaletteAdapter.ColorHolder holder, int position) {
        onBindViewHolder((PaletteHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(SelectableAdapter.SelectableViewHolder holder, int position) {
        onBindViewHolder((PaletteHolder) holder, position);
    }

    public void onBindViewHolder(PaletteHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        final boolean selected = isSelected(position);

        holder.itemView.setActivated(selected);
        final PaletteItem item = (PaletteItem) getItem(position);
        // The palette counts as having extra content if it is exclusive, has patterns or has sub
        // colours. Under quick launch this only holds in brand preview mode.
        boolean hasNewStuff = item.getPalette().isExclusive() || item.getPalette().hasPatterns() || item.getPalette().hasSubColors();
        if (QuickLaunchPreferenceHelper.QuickLaunchState.isEnabled()) {
            hasNewStuff &= ConsultationModeUnit.getBrandSetting().isPreviewMode();
        }
        holder.setLabelText(skuName(item));
        holder.setLabelText(skuDescription(item));
        // The label is shown when there is a description, unless the row is selected and has extra
        // content. For example, a selected exclusive palette with a description hides its label
        // (GONE).
        holder.setLabelVisibility(!TextUtils.isEmpty(skuDescription(item)) && (!selected || !hasNewStuff) ? View.VISIBLE : View.GONE);

        // Header and default rows carry no swatches, so binding stops here for them.
        if (item.type == ViewType.NONE || item.type == ViewType.PALETTE) {
            return;
        }

        // The adapter loads the colours after the first bind: the swatches read them now.
        if (item.getColors() == null) {
            item.setColors(item.getPanelColors());
        }
        final List<Integer> colorIndexes = item.getPalette().getColorIndexes();
        final List<YMKPrimitiveData.ColorData> colorList;
        // With no index list, slot i shows colour i for every colour. With an index list, indexes
        // past the end are skipped: for indexes 2, 0, 7 over three colours, the row shows c2 then
        // c0, and 7 is dropped.
        if (CollectionUtils.isEmpty(colorIndexes)) {
            colorList = item.getColors();
            for (int i = 0; i < colorList.size(); i++) {
                holder.bindSubItem(i, item, i);
            }
        } else {
            colorList = new ArrayList<>();

            for (int i = 0; i < colorIndexes.size(); i++) {
                int colorIndex = colorIndexes.get(i);
                if (colorIndex < item.getColors().size()) {
                    colorList.add(item.getColors().get(colorIndex));
                    // The slot is the position in colorIndexes, while the marker lookup uses the
                    // palette colour index.
                    holder.bindSubItem(i, item, colorIndex);
                }
            }
        }
        holder.setColors(colorList);
        // The gap shows when the next row is a PALETTE header, that is, when this row ends a
        // palette's group.
        holder.setColorGapVisible(position + 1 < getItemCount() && ((PaletteItem) getItem(position + 1)).type == ViewType.PALETTE);

        // Accessibility
        final String paletteId = item.getPalette().getPaletteId();

        // Finds the first row with this palette id. setPalettes adds the header before any sub row
        // of that id, so the difference is the sub row's offset: a header at 3 and a sub row at 4
        // gives 1.
        final int parentPosition = indexOfPaletteId(paletteId);

        SkuUnit2.Palette palette = item.getPalette();
        // Prefers the palette title and falls back to the SKU description when the title is empty.
        String name = SkuManager2.getInstance().getPaletteTitle(palette.getSkuGuid(),
                palette.getPaletteId(), SkuUnit2.isWhiteListed(palette.getSkuGuid()));
        if (TextUtils.isEmpty(name)) {
            name = SkuManager2.getInstance().getSkuDescription(palette.getSkuGuid(),
                    palette.getPaletteId(), SkuUnit2.isWhiteListed(palette.getSkuGuid()));
        }

        // Combines the swatch count, the localized sub-palette text and the offset from the header
        // row.
        String subIndex = String.valueOf(colorList.size()) + Globals.getInstance().getString(R.string.accessibility_sub_palette) + (position - parentPosition);

        String s = name + " " + subIndex + Globals.getInstance().getString(R.string.accessibility_button);
        holder.setContentDescription(s);
    }

    @Override
    public void setPalettes(Iterable items) {
        // Output order: the default item, then for each palette a header on the first occurrence
        // of its id, then its sub row. For palettes A, A, B this gives default, A header, A, A, B
        // header, B.
        final List newItems = new ArrayList<>();
        final Collection<String> seenPaletteIds = new ArrayList<>();

        newItems.add(defaultItem);
        for (SkuUnit2.Palette palette : (Iterable<SkuUnit2.Palette>) items) {
            if (!seenPaletteIds.contains(palette.getPaletteId())) {
                newItems.add(new PaletteItem(palette, ViewType.PALETTE));
                seenPaletteIds.add(palette.getPaletteId());
            }

            // Added for every palette, repeated ids included.
            newItems.add(createItem(palette));
        }
        replaceItems(newItems);
    }

    @Override
    public int getItemViewType(int position) {
        // The default position always uses the NONE layout, whatever item sits there.
        if (isDefaultPosition(position)) {
            return ViewType.NONE.ordinal();
        }

        return ((PaletteItem) getItem(position)).type.ordinal();
    }

    @Override
    protected PaletteItem createItem(SkuUnit2.Palette palette) {
        final ViewType viewType;
        // With a series name, the count is the smaller of the index list size and the descriptor's
        // count; otherwise it is the descriptor's count. For example, a series with 3 indexes and
        // a descriptor count of 5 gives 3, which is SUB_PALETTE_COLOR_3.
        final int colorCount = !TextUtils.isEmpty(palette.getSeriesName()) ? Math.min(palette.getColorIndexes().size(), ((YMKPrimitiveData.PaletteDescriptor) palette.getDescriptor()).getColorCount()) : ((YMKPrimitiveData.PaletteDescriptor) palette.getDescriptor()).getColorCount();
        switch (colorCount) {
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
                // A count of 0 or more than 5 gives a NONE row, which onBindViewHolder leaves
                // without swatches.
                viewType = ViewType.NONE;
        }

        return new PaletteItem(palette, viewType);
    }

    public static String skuName(PaletteAdapter.ActivatedItem item) {
        final String skuId = item.getPalette().getSkuGuid();
        final String paletteId = item.getSkuKey();
        // Looks up the name by the palette's SKU guid, the item's SKU key and the whitelist flag
        // for that guid; skuDescription below uses the same key.
        return SkuManager2.getInstance().getSkuDisplayName(skuId, paletteId, SkuUnit2.isWhiteListed(skuId));
    }

    public static String skuDescription(PaletteAdapter.ActivatedItem item) {
        final String skuId = item.getPalette().getSkuGuid();
        final String paletteId = item.getSkuKey();
        return SkuManager2.getInstance().getSkuDescription(skuId, paletteId, SkuUnit2.isWhiteListed(skuId));
    }

    public int indexOfPaletteId(final String paletteId) {
        // Returns the first row whose palette id matches, which for a listed palette is its header
        // row, or -1 if none matches.
        for (final Object listItem : listItems) {
            final PaletteItem item = (PaletteItem) listItem;
            if (item.getPalette().getPaletteId().equals(paletteId)) {
                return listItems.indexOf(item);
            }
        }

        return -1;
    }

    /** Shows the rows at the positions as selected together (a sub palette row and its palette row). */
    void setExpandedPositions(List<Integer> positions) {
        // notifyDataSetChanged rebinds every row, so activated states and label visibility follow
        // the new selection.
        setSelectedPositions(positions);
        notifyDataSetChanged();
    }

    /**
     * The palette's PALETTE row (selected) is shown expanded with the sub palette row after it, as
     * a click on the row expands them. Nothing changes when the palette is not listed.
     */
    @Override
    public void showSubPalettes(String paletteGuid) {
        final int position = indexOfPaletteId(paletteGuid);
        // position > 0 excludes both -1 and the default row, and the second check keeps the
        // following sub row in range.
        if (position > 0 && position + 1 < getItemCount()) {
            setExpandedPositions(Arrays.asList(position, position + 1));
        }
    }

    void updateSubPaletteColors(List<YMKPrimitiveData.ColorData> colors, String paletteId) {
        // Updates every sub row of the palette and skips its header row. Because the colours are
        // set here, the next bind does not reload the panel colours. paletteId must not be null,
        // since equals is called on it.
        for (int position = 0; position < getItemCount(); position++) {
            final PaletteItem item = (PaletteItem) getItem(position);
            if (paletteId.equals(item.getPalette().getPaletteId()) && (item.type == ViewType.SUB_PALETTE_COLOR_1 || item.type == ViewType.SUB_PALETTE_COLOR_2
                    || item.type == ViewType.SUB_PALETTE_COLOR_3 || item.type == ViewType.SUB_PALETTE_COLOR_4
                    || item.type == ViewType.SUB_PALETTE_COLOR_5)) {
                item.setColors(colors);
            }
        }
        // Rebinds all rows so the changed swatches are redrawn.
        notifyDataSetChanged();
    }
}
