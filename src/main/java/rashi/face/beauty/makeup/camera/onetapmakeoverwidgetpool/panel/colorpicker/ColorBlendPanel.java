/*
 * Drives a hair-dye color blend panel. bind loads the edit session's hair dye item into a list of
 * palette colors, two seek bars and a per-color list, and user edits write straight back into that
 * same session item. Colors are listed in reverse session order when the item's reverse flag is
 * set, so every write maps a row position back to a session index. The first two listed colors
 * feed the coverage preview: a gradient track, two swatches and a thumb in the mixed color.
 * Finishing a drag, a picker edit or a swap notifies the ColorChangeListener.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DisplayUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.colorpicker.widget.OnValueChangeListener;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.colorpicker.widget.ScrollableNumberPicker;

import w.RoundedColorView;

class ColorBlendPanel {
    private final SeekBar coverageRatioSeekBar;
    private final SeekBar strengthSeekBar;
    private final View coverageColor1View;
    private final View coverageColor2View;
    private final TextView coverageColor1Text;
    private final TextView coverageColor2Text;
    private final TextView strengthText;
    private final FlexibleAdapter<ColorItem> adapter;
    private final View root;

    /**
     * Null until bind is called; every write-back path checks it and its hair dye item before
     * touching the session.
     */
    private MakeupState editSession;
    /**
     * Replaced by a new list on each bind; the adapter was built on the first list, so bind must
     * hand the new one over through updateDataSet.
     */
    private List<ColorItem> colorItems = new ArrayList<>();
    /**
     * Starts as the no-op EMPTY so callbacks can fire before setListener is called; setListener
     * rejects null.
     */
    private ColorChangeListener listener = ColorChangeListener.EMPTY;
    /**
     * Mirrors the session's color order flag.
     */
    private boolean reversed;

    ColorBlendPanel(final View root) {
        this.root = root;
        coverageRatioSeekBar = root.findViewById(R.id.color_blend_coverage_ratio_seek_bar);
        strengthSeekBar = root.findViewById(R.id.color_blend_strength_seek_bar);
        coverageColor1Text = root.findViewById(R.id.color_blend_coverage_ratio_color1);
        coverageColor2Text = root.findViewById(R.id.color_blend_coverage_ratio_color2);
        strengthText = root.findViewById(R.id.color_blend_strength_text);
        final RecyclerView colorList = root.findViewById(R.id.color_picker_colors);
        coverageColor1View=root.findViewById(R.id.coverage_color1);
        coverageColor2View=root.findViewById(R.id.coverage_color2);

        coverageRatioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Nothing is shown or stored until bind has filled the color list with at least two
                // colors; the mix below reads the first two items.
                if (colorItems.size() > 1) {
                    // Color 1 gets the remainder: with max 100 and progress 25 the labels read 75%
                    // and 25%.
                    coverageColor1Text.setText(String.format(Locale.getDefault(), "%d%%", coverageRatioSeekBar.getMax() - progress));
                    coverageColor2Text.setText(String.format(Locale.getDefault(), "%d%%", progress));

                    // Thumb shows the two colors mixed in the current coverage proportion
                    int red = colorItems.get(0).colorData.getRed() * (seekBar.getMax() - seekBar.getProgress()) / seekBar.getMax() +
                            colorItems.get(1).colorData.getRed() * seekBar.getProgress() / seekBar.getMax();
                    int green = colorItems.get(0).colorData.getGreen() * (seekBar.getMax() - seekBar.getProgress()) / seekBar.getMax() +
                            colorItems.get(1).colorData.getGreen() * seekBar.getProgress() / seekBar.getMax();
                    int blue = colorItems.get(0).colorData.getBlue() * (seekBar.getMax() - seekBar.getProgress()) / seekBar.getMax() +
                            colorItems.get(1).colorData.getBlue() * seekBar.getProgress() / seekBar.getMax();
                    // Each channel is a weighted sum with integer division per term: red 200 and
                    // 100 at progress 25 of 100 gives 200*75/100 + 100*25/100 = 150 + 25 = 175.
                    final int thumbColor = Color.rgb(red, green, blue);

                    ColorSeekBars.setThumbColor(seekBar, thumbColor, true);
                    // Progress 25 of 100 stores (100 - 25) / 50 - 1 = 0.5; progress 0 stores 1,
                    // matching the 100% label of color 1, and full progress stores -1.
                    if (editSession != null && editSession.getHairDye() != null) {
                        // Maps the progress range onto a coverage ratio from -1 to 1
                        editSession.getHairDye().setCoverageRatio(((seekBar.getMax() - progress) / (seekBar.getMax() / 2f) - 1));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Fired on release rather than on each progress step, so the listener sees one
                // event per drag.
                listener.onEditEnd();
            }
        });

        strengthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                strengthText.setText(String.format(Locale.getDefault(), "%d%%", progress));
                if (editSession != null && editSession.getHairDye() != null) {
                    // Strength is stored as the fraction progress / max, e.g. 40 of 100 stores
                    // 0.4; bind maps it back by multiplying by max and truncating.
                    editSession.getHairDye().setStrength(progress / (float) seekBar.getMax());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.onEditEnd();
            }
        });

        adapter = new FlexibleAdapter<>(colorItems);
        colorList.setAdapter(adapter);
    }

    public MakeupState getEditSession() {
        return editSession;
    }

    void setListener(final ColorChangeListener listener) {
        this.listener = Objects.requireNonNull(listener);
    }

    /**
     * Rebuilds the rows only when the session has a hair dye item; otherwise only the session
     * reference changes and the previous rows and bar positions stay. editSession must not be
     * null, since getHairDye is called on it directly.
     */
    void bind(final MakeupState editSession) {
        this.editSession = editSession;
        final MakeupState.ContourItem ci = editSession.getHairDye();

        if (ci != null) {
            reversed = ci.isColorReversed();
            colorItems = new ArrayList<>();

            // Copy, so reversing for display leaves the session's name list untouched.
            List<String> sourcePaletteIds = new ArrayList<>(ci.getNames());
            if(reversed) {
                Collections.reverse(sourcePaletteIds);
            }
            for(int i = 0; i < sourcePaletteIds.size(); i++) {
                YMKPrimitiveData.Palette palette = PanelDataCenter.getPalette(sourcePaletteIds.get(i));
                // Only the first color of each palette is used; the palette must be found and hold
                // at least one color, as neither is checked.
                final YMKPrimitiveData.PaletteColor color = PanelDataCenter.<YMKPrimitiveData.PaletteColor>getPaletteColors(palette).get(0);
                // Maps the display row back to the session index: with names [A, B, C] reversed,
                // row 0 shows C and reads index 2 of both intensity lists.
                final int sourceIndex = reversed ? sourcePaletteIds.size() - 1 - i : i;
                // These setters change the palette color object returned above, and that object
                // becomes the row's colorData.
                color.setIntensity(ci.getColorIntensities().get(sourceIndex));
                color.setShineIntensity(ci.getShineIntensities().get(sourceIndex));

                // The palette id is the row's name, used later to find the row's slot in the
                // session; the label numbers rows from 1 in display order.
                colorItems.add(new ColorItem(palette.getPaletteId(),"Color "+(i+1),color));
            }

            // Runs after colorItems is rebuilt, since setting progress can invoke the listeners
            // above, which read colorItems and write back into the session. A stored ratio of 0.5
            // with max 100 gives (1 - 0.5) / 2 * 100 = 25, the inverse of the listener's mapping.
            coverageRatioSeekBar.setProgress((int) ((1 - ci.getCoverageRatio()) / 2F * coverageRatioSeekBar.getMax()));
            strengthSeekBar.setProgress((int) (ci.getStrength() * strengthSeekBar.getMax()));
            // Refreshes the preview here too, because setProgress does not notify the listener
            // when the bar is already at that value.
            updateBlendPreview();
            adapter.updateDataSet(colorItems);
        }
    }

    /**
     * Does nothing with fewer than two colors, so any earlier preview stays as it was; otherwise
     * shows the blender row, paints both swatches and the track gradient from the first two items
     * and repeats the listener's thumb mix for the current progress.
     */
    private void updateBlendPreview() {
        if(colorItems.size()>1){
            final View colorBlender = root.findViewById(R.id.color_picker_multi_color_blender);
            colorBlender.setVisibility(View.VISIBLE);
            ((RoundedColorView)coverageColor1View.findViewById(R.id.colorView)).setColor(colorItems.get(0).colorData.getColor());
            ((RoundedColorView)coverageColor2View.findViewById(R.id.colorView)).setColor(colorItems.get(1).colorData.getColor());
            int[] colors={colorItems.get(0).colorData.getColor(),colorItems.get(1).colorData.getColor()};
            ColorSeekBars.setGradientColors(coverageRatioSeekBar, colors, true);
            int red = colorItems.get(0).colorData.getRed() * (coverageRatioSeekBar.getMax() - coverageRatioSeekBar.getProgress()) / coverageRatioSeekBar.getMax() +
                    colorItems.get(1).colorData.getRed() * coverageRatioSeekBar.getProgress() / coverageRatioSeekBar.getMax();
            int green = colorItems.get(0).colorData.getGreen() * (coverageRatioSeekBar.getMax() - coverageRatioSeekBar.getProgress()) / coverageRatioSeekBar.getMax() +
                    colorItems.get(1).colorData.getGreen() * coverageRatioSeekBar.getProgress() / coverageRatioSeekBar.getMax();
            int blue = colorItems.get(0).colorData.getBlue() * (coverageRatioSeekBar.getMax() - coverageRatioSeekBar.getProgress()) / coverageRatioSeekBar.getMax() +
                    colorItems.get(1).colorData.getBlue() * coverageRatioSeekBar.getProgress() / coverageRatioSeekBar.getMax();
            final int thumbColor = Color.rgb(red, green, blue);
            ColorSeekBars.setThumbColor(coverageRatioSeekBar, thumbColor, true);

        }
    }

    /**
     * One row per palette color; as an inner class its row code reaches the panel's session, list,
     * adapter and listener. Equality is by identity while the hash uses the palette id.
     */
    private final class ColorItem extends eu.davidea.flexibleadapter.items.AbstractFlexibleItem {
        private final String name;
        private final String label;
        private final YMKPrimitiveData.PaletteColor colorData;

        ColorItem(String name, String label, YMKPrimitiveData.PaletteColor colorData) {
            this.name = name;
            this.label = label;
            this.colorData = colorData;
        }

        @Override
        public boolean equals(final Object o) {
            return this == o;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(name);
        }

        @Override
        public int getLayoutRes() {
            return R.layout.item_color_picker_hair_dye_color_with_switch;
        }

        @Override
        public void bindViewHolder(final FlexibleAdapter adapter, final RecyclerView.ViewHolder holder, final int position, final List payloads) {
            bind(adapter, (ColorItemViewHolder) holder, position, payloads);
        }

        public ColorItemViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
            return new ColorItemViewHolder(view, adapter);
        }

        /**
         * Sets every view state on each call, since recycled holders keep the state of the row
         * they showed before.
         */
        public void bind(FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter, ColorItemViewHolder holder, int position, List<Object> payloads) {
            // Rows after the first get a t_10dp top gap; the first row's top margin is set back to
            // zero.
            if (position != 0) {
                ViewGroup.MarginLayoutParams paramsViewGroup = (ViewGroup.MarginLayoutParams) holder.getContentView().getLayoutParams();
                paramsViewGroup.setMargins(paramsViewGroup.leftMargin, DisplayUtils.getDimensionPixelSize(R.dimen.t_10dp), paramsViewGroup.rightMargin, paramsViewGroup.bottomMargin);
                holder.getContentView().setLayoutParams(paramsViewGroup);
            } else {
                ViewGroup.MarginLayoutParams paramsViewGroup = (ViewGroup.MarginLayoutParams) holder.getContentView().getLayoutParams();
                paramsViewGroup.setMargins(paramsViewGroup.leftMargin, 0, paramsViewGroup.rightMargin, paramsViewGroup.bottomMargin);
                holder.getContentView().setLayoutParams(paramsViewGroup);
            }
            // The last row has no next color to swap with, so its switch is hidden.
            if (position == colorItems.size() - 1) {
                holder.switchView.setVisibility(View.GONE);
            } else {
                holder.switchView.setVisibility(View.VISIBLE);
            }
            // The lambda keeps the position passed to this bind call.
            holder.switchView.setOnClickListener(view -> swapWithNext(position, view));
            // Values are set before the new listeners are attached and again at the end; the
            // listeners act only on changes made by the user, so these calls do not write into the
            // session.
            holder.intensityPicker.setValue(colorData.getIntensity(), false);
            holder.intensityPicker.setListener(new OnValueChangeListener() {
                @Override
                public void onValueChanged(int newVal, boolean byUser) {
                    if (byUser) {
                        colorData.setIntensity(newVal);
                        if (editSession != null && editSession.getHairDye() != null) {
                            // Finds the session slot by palette id rather than row position, so
                            // reversed order needs no mapping here; the id is expected in the
                            // names list, as indexOf gives -1 otherwise and get(-1) throws.
                            int index = editSession.getHairDye().getNames().indexOf(name);
                            // The value goes into both the session's color object and its parallel
                            // intensity list, which must stay in step.
                            editSession.getHairDye().getColors().get(index).setIntensity(newVal);
                            editSession.getHairDye().getColorIntensities().set(index, newVal);
                        }
                    }
                }

                @Override
                public void onValueChangeFinished() {
                    // Reports the edited color once the picker edit ends.
                    listener.onColorEditEnd(colorData);
                }
            });
            holder.shinePicker.setValue(colorData.getShineIntensity(), false);
            holder.shinePicker.setListener(new OnValueChangeListener() {
                @Override
                public void onValueChanged(int newVal, boolean byUser) {
                    if (byUser) {
                        colorData.setShineIntensity(newVal);
                        if (editSession != null && editSession.getHairDye() != null) {
                            // Same lookup and double write as for intensity, applied to shine.
                            int index = editSession.getHairDye().getNames().indexOf(name);
                            editSession.getHairDye().getColors().get(index).setShineIntensity(newVal);
                            editSession.getHairDye().getShineIntensities().set(index, newVal);
                        }
                    }
                }

                @Override
                public void onValueChangeFinished() {
                    listener.onColorEditEnd(colorData);
                }
            });
            holder.colorView.setBackgroundColor(colorData.getColor());
            holder.valueText.setText(colorData.getColorCode());
            holder.nameText.setText(label);
            holder.intensityPicker.setValue(colorData.getIntensity(), false);
            holder.shinePicker.setValue(colorData.getShineIntensity(), false);
        }

        // Moves the item one place down and swaps it with the next color in the edit session
        private void swapWithNext(int position, View view) {
            if (position != colorItems.size() - 1) {
                if (editSession != null && editSession.getHairDye() != null) {
                    // Session indexes of this row and the next; bind lists the session reversed when
                    // flagged.
                    final MakeupState.ContourItem ci = editSession.getHairDye();
                    // With three rows reversed, row 0 is session index 2 and the next row is index
                    // 1, so from is 2 and to is 1; unreversed, row 0 swaps index 0 with 1.
                    final int from = reversed ? colorItems.size() - 1 - position : position;
                    final int to = reversed ? from - 1 : from + 1;
                    // Names are swapped on a copy and set back, while colors and both intensity
                    // lists are swapped in place; all four must move together to stay parallel.
                    final List<String> names = new ArrayList<>(ci.getNames());
                    Collections.swap(names, from, to);
                    ci.setNames(names);
                    Collections.swap(ci.getColors(), from, to);
                    Collections.swap(ci.getColorIntensities(), from, to);
                    Collections.swap(ci.getShineIntensities(), from, to);
                    // Notified only when the session was changed; the row list below is reordered
                    // either way.
                    listener.onEditEnd();
                }
                // Moving by remove and add keeps display order in step with the session swap
                // above.
                ColorItem selectedItem = colorItems.get(position);
                colorItems.remove(selectedItem);
                colorItems.add(position + 1, selectedItem);
                updateBlendPreview();
                adapter.updateDataSet(colorItems);
            }
        }
    }

    /**
     * Looks up the row views once per inflated row.
     */
    private static final class ColorItemViewHolder extends eu.davidea.viewholders.FlexibleViewHolder {
        private final TextView nameText;
        private final View colorView;
        private final TextView valueText;
        private final ScrollableNumberPicker intensityPicker;
        private final ScrollableNumberPicker shinePicker;
        private final View switchView;

        ColorItemViewHolder(View view, FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter) {
            super(view, adapter);
            nameText = view.findViewById(R.id.color_name);
            colorView = view.findViewById(R.id.color_view);
            valueText = view.findViewById(R.id.color_text);
            intensityPicker = view.findViewById(R.id.color_intensity_number);
            shinePicker = view.findViewById(R.id.shine_intensity_number);
            switchView = view.findViewById(R.id.picker_switch);
        }
    }

    /**
     * Callbacks for finished edits: onEditEnd after seek bar drags and swaps, onColorEditEnd with
     * the edited color after picker changes.
     */
    interface ColorChangeListener {
        /**
         * No-op default so the panel can call the listener without a null check.
         */
        ColorChangeListener EMPTY = new ColorChangeListener() {
            @Override
            public void onEditEnd() {

            }

            @Override
            public void onColorEditEnd(final YMKPrimitiveData.PaletteColor selectedColorData) {

            }
        };

        void onEditEnd();

        void onColorEditEnd(final YMKPrimitiveData.PaletteColor selectedColorData);
    }
}
