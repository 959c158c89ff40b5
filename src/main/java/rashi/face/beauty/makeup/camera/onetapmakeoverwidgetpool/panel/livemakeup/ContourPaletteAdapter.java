/*
 * Feeds the contour palette chooser. Each SKU palette is wrapped in a PaletteItem, whose colors
 * come from the live contour effect when that palette is the one currently applied, and from the
 * palette otherwise. The default position renders as a NONE item, and every other position renders
 * as a two-swatch palette holder. The ViewType constants are passed to the base class as
 * view-holder factories, and getItemViewType reports rows by their ordinals. Swatch drawables come
 * from a static bitmap cache shared by all two-color holders.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.cache.BitmapCache;
import com.pf.common.utility.Bitmaps;
import com.pf.makeupcam.camera.BeautyRegistry;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BaseColorAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.ColorSwatchPanel;

public class ContourPaletteAdapter extends BaseColorAdapter<PaletteAdapter.ActivatedItem, PaletteAdapter.ColorHolder> {
    public ContourPaletteAdapter(final Activity activity) {
        // Every ViewType constant is registered as a factory, and getItemViewType answers with the
        // ordinals of these same constants.
        super(activity, Arrays.asList(ViewType.values()));
    }

    @Override
    protected List<YMKPrimitiveData.ColorData> getColors(final PaletteAdapter.ActivatedItem selectedItem) {
        // Delegates to the item, so PaletteItem's live-effect lookup applies here.
        return selectedItem.getColors();
    }

    @Override
    protected PaletteAdapter.ActivatedItem createItem(final SkuUnit2.Palette chooserData) {
        return new ContourPaletteAdapter.PaletteItem(chooserData);
    }

    @Override
    public int getItemViewType(final int rawPosition) {
        // Only the default position gets NONE. A palette at any other raw position gets PALETTE.
        final ViewType vt = isDefaultPosition(rawPosition) ? ViewType.NONE : ViewType.PALETTE;
        return vt.ordinal();
    }

    static class PaletteHolder extends PaletteAdapter.ColorHolder {

        PaletteHolder(final View itemView) {
            super(itemView);
        }

        static final class TwoColorPaletteHolder extends PaletteHolder {

            /**
             * The cache is static, so every two-color holder shares it. It is keyed by drawable
             * resource id, so the two swatch bitmaps are reused across rows while they stay
             * cached.
             */
            private static final BitmapCache<Integer> bitmapCache = new BitmapCache<Integer>(64) {
                @Override
                protected Bitmap create(final Integer resourceId) {
                    return decodeBitmap(resourceId);
                }

                // Falls back in three steps: first the cache base's own creation, then a direct
                // decode from the app resources, then a 1×1 ARGB bitmap. This means the cache is
                // never handed null.
                protected Bitmap decodeBitmap(final Integer id) {
                    final Bitmap bitmap = super.create(id);
                    if (Bitmaps.isUsable(bitmap)) {
                        return bitmap;
                    }

                    final Bitmap decodedBitmap = BitmapFactory.decodeResource(Globals.getInstance().getResources(), id);
                    if (Bitmaps.isUsable(decodedBitmap)) {
                        return decodedBitmap;
                    }

                    // Placeholder when the resource cannot be decoded
                    return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                }
            };
            private final ColorSwatchPanel panel;

            TwoColorPaletteHolder(final View itemView) {
                super(itemView);
                // Only the first two swatch ids are used and no arrows, so the panel shows exactly
                // two colors. Unselected swatches use the plain eyeshadow drawable and selected
                // swatches use the shine drawable.
                this.panel = new ColorSwatchPanel.Builder(itemView).setSwatchIds(ColorSwatchPanel.COLOR_CHOOSER_IDS.subList(0, 2)).setArrowIds(Collections.<Integer>emptyList()).setUnselectedDrawable(new BitmapDrawable(Globals.getInstance().getResources(), bitmapCache.get(R.drawable.colorbtn_eyeshadow_color))).setSelectedDrawable(new BitmapDrawable(Globals.getInstance().getResources(), bitmapCache.get(R.drawable.colorbtn_eyeshadow_color_shine))).build();

                // INVISIBLE hides the close icon but keeps its layout space.
                findView(R.id.panel_beautify_template_close_icon).setVisibility(View.INVISIBLE);

            }

            @Override
            public void bindColors(final List<YMKPrimitiveData.ColorData> svgColors) {
                // The row is made visible again on every bind, after its colors are set.
                this.panel.bindColors(svgColors);

                itemView.setVisibility(View.VISIBLE);
            }
        }
    }

    static class PaletteItem extends PaletteAdapter.ActivatedItem {
        public PaletteItem(final SkuUnit2.Palette data) {
            super(data);
        }
        @Override
        public List<YMKPrimitiveData.ColorData> getColors() {
            // Compares the current contour effect's name with this palette's name, ignoring case.
            // For example, registry "Warm" and palette "warm" match, so the live colors are shown.
            // An empty name or any mismatch returns the palette's stored colors.
            String currentFXName = BeautyRegistry.getCurrent().getName(BeautyMode.FACE_CONTOUR);
            SkuUnit2.Palette palette = getPalette();
            if(TextUtils.isEmpty(currentFXName) || !palette.getName().equalsIgnoreCase(currentFXName)){
                return super.getColors();
            }
            final List<YMKPrimitiveData.ColorData> colorData = BeautyRegistry.getCurrent().getEffects(BeautyMode.FACE_CONTOUR);
            // A null or empty live list also falls back to the palette's colors. Otherwise callers
            // get a read-only view of the registry's list, which reflects any later changes to
            // that list.
            return colorData == null || colorData.isEmpty() ? super.getColors() : Collections.unmodifiableList(colorData);
        }
    }

    protected enum ViewType implements SelectableAdapter.ViewHolderFactory<PaletteAdapter.ColorHolder> {
        NONE {

            @Override
            public PaletteAdapter.ColorHolder createViewHolder(final LayoutInflater inflater, final ViewGroup viewGroup) {
                return new PaletteHolder(inflater.inflate(R.layout.item_color_none_eye_color_video, viewGroup, false));
            }
        },
        PALETTE {

            @Override
            public PaletteAdapter.ColorHolder createViewHolder(final LayoutInflater inflater, final ViewGroup viewGroup) {
                return new PaletteHolder.TwoColorPaletteHolder(inflater.inflate(R.layout.item_live_palette_color_previewer_two_color, viewGroup, false));
            }
        }
    }
}
