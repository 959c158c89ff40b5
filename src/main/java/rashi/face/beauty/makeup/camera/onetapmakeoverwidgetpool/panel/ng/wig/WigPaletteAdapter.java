/*
 * Shows wig palettes with one COLOR row type at every position, wrapping each palette in an
 * ActivatedItem. Its holder lays a hair texture image over the swatch and draws only the palette's
 * first color, as a solid background with a fixed alpha of 204 over that color's RGB.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.wig;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;

class WigPaletteAdapter extends PaletteAdapter<PaletteAdapter.ActivatedItem, WigPaletteAdapter.WigColorViewHolder> {

    WigPaletteAdapter(Activity activity) {
        super(activity, Arrays.asList(ViewType.values()));
    }

    @Override
    public int getItemViewType(int position) {
        // No default row; every position uses the COLOR layout.
        return ViewType.COLOR.ordinal();
    }

    @Override
    public ActivatedItem createItem(SkuUnit2.Palette palette) {
        return new ActivatedItem(palette);
    }

    public static class WigColorViewHolder extends PaletteAdapter.ColorHolder {

        public WigColorViewHolder(View view) {
            super(view);
            ((ImageView) findView(R.id.colorItemColorTexture)).setImageResource(R.drawable.texture_hair);
        }

        @Override
        public final void bindColors(List<YMKPrimitiveData.ColorData> colors) {
            // An empty list leaves the views as the previous bind left them.
            if (!colors.isEmpty()) {
                YMKPrimitiveData.ColorData color = colors.get(0);
                super.bindColors(Collections.singletonList(color));
                // Alpha 204 of 255 is about 80% opacity; for example, RGB (120, 60, 30) becomes
                // 0xCC783C1E.
                colorView.setBackgroundColor(Color.argb(204, color.getRed(), color.getGreen(), color.getBlue()));
            }
        }
    }

    enum ViewType implements SelectableAdapter.ViewHolderFactory<WigPaletteAdapter.WigColorViewHolder> {
        COLOR {
            @Override
            public WigPaletteAdapter.WigColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new WigPaletteAdapter.WigColorViewHolder(inflater.inflate(R.layout.item_color_feature, parent, false));
            }
        }
    }
}
