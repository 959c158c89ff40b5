/*
 * Binds a row of color swatch views inside a container to a list of colors. The Builder picks the
 * container, an optional selection listener and whether the swatches show their 1-based position.
 * The constructor then looks up one child view per id and wraps it. updateColors and
 * updateColorNames fill the swatches from a ColorData list by position and hide the ones left
 * over. Selection lives only in each swatch's activated flag, which getSelectedIndex scans. A
 * click clears every flag before it reports the index, so the flag stays cleared unless
 * activateItem is called afterwards.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

public final class ColorPickerRow {
    /**
     * These five swatch ids are the Builder's default, and each must resolve to a child of the
     * container, since ColorItem reads views from whatever findViewById returns.
     */
    static final List<Integer> colorViewIds = ImmutableList.of(R.id.colorPicker1, R.id.colorPicker2,
            R.id.colorPicker3, R.id.colorPicker4, R.id.colorPicker5);
    /**
     * Value that getSelectedIndex returns when no swatch is activated.
     */
    public static int noSelection = -1;
    private final View container;
    private final Drawable activeDrawable;
    private final Drawable inactiveDrawable;
    private final List<ColorItem> colorItems;
    private final boolean activationEnabled;

    private ColorPickerRow(Builder builder) {
        this.container = builder.container;
        this.activeDrawable = builder.activeDrawable;
        this.inactiveDrawable = builder.inactiveDrawable;
        this.colorItems = createItems(builder);
        this.activationEnabled = builder.activationEnabled;
    }

    /** Whether the builder asked for items to show an activated state; kept, read by no caller yet. */
    public boolean isActivationEnabled() {
        return activationEnabled;
    }

    /**
     * Item i wraps the view for the i-th id, so the positions used by updateColors, selectItem and
     * activateItem follow the id order; the returned list can't be changed.
     */
    private List<ColorItem> createItems(Builder builder) {
        List<ColorItem> linkedList = new ArrayList<>();
        for (int i = 0; i < builder.colorIds.size(); i++) {
            linkedList.add(createItem(this.container.findViewById(((Integer) builder.colorIds.get(i)).intValue()), i, builder));
        }
        return Collections.unmodifiableList(linkedList);
    }

    private ColorItem createItem(View view, int index, Builder builder) {
        // Without a listener the swatch gets no click handler, so neither taps nor selectItem have
        // any effect on it.
        ColorItem colorItem = new ColorItem(view, builder.listener != null ? createClickListener(index, builder.listener) : null);
        if (builder.showIndexes) {
            // Labels are 1-based, so index 0 shows "1"; a later updateColorNames overwrites them,
            // since both write to the same text view.
            colorItem.setText(String.valueOf(index + 1));
        }
        return colorItem;
    }

    private View.OnClickListener createClickListener(final int index, final OnColorSelectListener listener) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read before deselectAll clears this view's flag too, so the listener learns
                // whether the tapped swatch was the selected one; nothing here activates it again.
                boolean wasActive = view.isActivated();
                deselectAll();
                listener.onSelect(index, wasActive);
            }
        };
    }

    public void selectItem(int index) {
        // An index out of range is ignored; a valid one goes through the same click path as a tap,
        // clearing every flag and calling the listener.
        if (index >= 0 && index < colorItems.size()) {
            colorItems.get(index).root.callOnClick();
        }
    }

    public void updateColors(List<YMKPrimitiveData.ColorData> list) {
        // Null or empty input leaves every swatch as it was. With 3 colors and 5 swatches,
        // swatches 0 to 2 are shown and colored and swatches 3 and 4 are hidden with GONE; any
        // colors past the fifth are ignored.
        if (list != null && !list.isEmpty()) {
            for (int i = 0; i < colorItems.size(); i++) {
                ColorItem colorItem = colorItems.get(i);
                if (i < list.size()) {
                    YMKPrimitiveData.ColorData colorData = list.get(i);
                    colorItem.show();
                    colorItem.setColor(colorData.getColor());
                } else {
                    colorItem.hide();
                }
            }
        }
    }

    public void updateColorNames(List<YMKPrimitiveData.ColorData> list) {
        if (list != null && !list.isEmpty()) {
            for (int i = 0; i < colorItems.size(); i++) {
                ColorItem colorItem = colorItems.get(i);
                if (i < list.size()) {
                    YMKPrimitiveData.ColorData colorData = list.get(i);
                    colorItem.show();
                    // Drops the first two characters of the hex string, prefixes '#', and
                    // lowercases with a fixed locale so the text doesn't depend on the device
                    // language.
                    colorItem.setText(("#" + colorData.getHexString().substring(2)).toLowerCase(Locale.US));
                } else {
                    colorItem.hide();
                }
            }
        }
    }

    public void activateItem(int index) {
        // There is no bounds check, unlike selectItem, so an index outside 0..size-1 throws.
        // Clearing first leaves exactly one swatch activated, and no listener is called.
        deselectAll();
        ColorItem item = colorItems.get(index);
        item.setActivated(true);
    }

    public int getSelectedIndex() {
        for (int i = 0; i < colorItems.size(); i++) {
            if (colorItems.get(i).isActivated()) {
                return i;
            }
        }
        return noSelection;
    }

    private void deselectAll() {
        for (ColorItem colorItem : colorItems) {
            colorItem.setActivated(false);
        }
    }

    public interface OnColorSelectListener {
        void onSelect(int index, boolean wasActive);
    }

    public static final class Builder {
        private final View container;
        private List<Integer> colorIds = colorViewIds;
        private Drawable activeDrawable;
        private Drawable inactiveDrawable;
        private OnColorSelectListener listener;
        private boolean showIndexes;
        private boolean activationEnabled;

        public Builder(View view) { container = view; }

        public Builder setOnSelectListener(OnColorSelectListener onColorSelectListener) {
            listener = onColorSelectListener;
            return this;
        }

        public Builder withIndexes() {
            showIndexes = true;
            return this;
        }

        public Builder enableActivation() {
            activationEnabled = true;
            return this;
        }

        public ColorPickerRow build() { return new ColorPickerRow(this); }
    }

    private static final class ColorItem {
        private final View root;
        private final View colorView;
        private final TextView colorText;

        /**
         * colorText is optional, since setText checks it for null, but setColor uses colorView
         * unchecked, so each swatch layout needs a colorView child.
         */
        public ColorItem(View root, View.OnClickListener listener) {
            this.root = root;
            if (listener != null) {
                this.root.setOnClickListener(listener);
            }
            this.colorView = root.findViewById(R.id.colorView);
            this.colorText = root.findViewById(R.id.colorText);
        }

        public void setActivated(boolean activated) {
            this.root.setActivated(activated);
        }

        public boolean isActivated() {
            return this.root.isActivated();
        }

        public void show() { this.root.setVisibility(View.VISIBLE); }

        public void hide() { this.root.setVisibility(View.GONE); }

        public void setColor(int color) { this.colorView.setBackgroundColor(color); }

        public void setText(String text) {
            if (this.colorText != null) {
                this.colorText.setText(text);
            }
        }
    }
}
