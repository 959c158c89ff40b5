/*
 * Feeds a RecyclerView of colour swatches, one per entry of a ColoredMaskList, and leaves
 * selection and click handling to SelectableAdapter. On bind, the superclass supplies the click
 * listener for the row's view type, and ColorViewHolder.setColors paints the row with that entry's
 * colours. The single ViewType builds every row. The same ColoredMaskList answers the item count,
 * the colours per position and mask colour lookups, so its count and colours must agree whenever a
 * row is bound.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.accessory;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Arrays;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.TemplateUtils;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;

import w.MultiColorView;

final class AccessoryColorAdapter extends SelectableAdapter<AccessoryColorAdapter.ColorViewHolder> {
    private final PanelDataCenter.ColoredMaskList colorMasks;


    AccessoryColorAdapter(Activity activity, PanelDataCenter.ColoredMaskList coloredMaskList) {
        // The factories are passed in ordinal order, which matches the ordinal that
        // getItemViewType returns.
        super(activity, Arrays.asList(ViewType.values()));

        this.colorMasks = coloredMaskList;
    }

    @Override
    public void onBindViewHolder(ColorViewHolder viewHolder, int position) {
        super.onBindViewHolder(viewHolder, position);

        // The superclass picks the click listener by view type; with one type, every row gets the
        // COLOR listener.
        viewHolder.setClickTrigger(getClickListener(viewHolder.getItemViewType()));

        viewHolder.setColors(colorMasks.getColors(position));
    }

    /**
     * Resolves a mask's colour against this adapter's mask list through TemplateUtils.
     */
    int getMaskColor(YMKPrimitiveData.Mask mask) {
        return TemplateUtils.getMaskColor(colorMasks, mask);
    }

    @Override
    public int getItemCount() {
        return colorMasks.getCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row is a colour swatch, so the position is ignored.
        return ViewType.COLOR.ordinal();
    }

    public PanelDataCenter.ColoredMaskList getDataCenter() {
        return colorMasks;
    }

    enum ViewType implements SelectableAdapter.ViewHolderFactory<ColorViewHolder> {
        COLOR {
            @Override
            public ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return createColorHolder(inflater, parent);
            }

            public ColorViewHolder createColorHolder(LayoutInflater inflater, ViewGroup parent) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_color_feature, parent, false);
                return new ColorViewHolder(itemView);
            }
        }
    }

    public static class ColorViewHolder extends SelectableAdapter.SelectableViewHolder {
        private final MultiColorView colorView;

        public ColorViewHolder(View view) {
            super(view);
            colorView = view.findViewById(R.id.colorItemColor);
            // The swatch layout carries a hot badge, which is hidden for every row built here.
            View hotIcon = itemView.findViewById(R.id.colorItemHotIcon);
            hotIcon.setVisibility(View.GONE);
        }

        /**
         * Draws one to four colours in list order. One colour fills the background, and two, three
         * or four use the MultiColorView call for that count. An empty list, or one of five or
         * more, leaves the swatch transparent. For example, three colours go to setThreeColors
         * with the fixed 0.8F argument, while five colours draw nothing.
         */
        public final void setColors(List<YMKPrimitiveData.ColorData> colors) {
            if(colors.size() == 1) {
                YMKPrimitiveData.ColorData data = colors.get(0);
                this.colorView.setBackgroundColor(data.getColor());
            } else if(colors.size() == 2) {
                YMKPrimitiveData.ColorData data = colors.get(0);
                YMKPrimitiveData.ColorData second = colors.get(1);
                this.colorView.setTwoColors(data.getColor(), second.getColor());
            } else if(colors.size() == 3) {
                YMKPrimitiveData.ColorData data = colors.get(0);
                YMKPrimitiveData.ColorData second = colors.get(1);
                YMKPrimitiveData.ColorData third = colors.get(2);
                this.colorView.setThreeColors(data.getColor(), second.getColor(), third.getColor(), 0.8F);
            } else if(colors.size() == 4) {
                YMKPrimitiveData.ColorData data = colors.get(0);
                YMKPrimitiveData.ColorData second = colors.get(1);
                YMKPrimitiveData.ColorData third = colors.get(2);
                YMKPrimitiveData.ColorData fourth = colors.get(3);
                this.colorView.setFourColors(data.getColor(), second.getColor(), third.getColor(), fourth.getColor());
            } else {
                this.colorView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }
}
