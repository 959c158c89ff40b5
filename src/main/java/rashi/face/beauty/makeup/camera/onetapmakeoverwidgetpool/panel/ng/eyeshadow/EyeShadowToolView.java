/*
 * Drives the eye-shadow tool area, a ViewFlipper whose child 0 shows a palette image with vendor
 * text and whose children 1 to 5 each hold a swatch panel sized for that many colors. The
 * constructor builds the five panels once, and all of them share one half-resolution shine
 * drawable as their selected look. bindSku flips to child 0 and loads the palette image for the
 * selected SKU. bindColors flips to the child that matches the color count, or back to a cleared
 * child 0 when the count is 0 or above 5.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyeshadow;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.common.collect.ImmutableList;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.AssetImageLoader;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.ColorSwatchPanel;

final class EyeShadowToolView {
     /**
      * Label text height ratio per panel, indexed by color count minus one: a 3-color panel gets
      * 0.6, and the five entries match the five panels built below.
      */
     private static final List<Float> TEXT_HEIGHT_RATIOS = ImmutableList.of(Float.valueOf(0.4f), Float.valueOf(0.4f), Float.valueOf(0.6f), Float.valueOf(0.7f), Float.valueOf(0.8f));
    private final AssetImageLoader imageLoader;
    private final ImageView paletteImage;
    private final TextView paletteText;
    private final List<ColorSwatchPanel> swatches;
    private final String featureType = BeautyMode.EYE_SHADOW.getFeatureType().toString();
    private final ViewFlipper toolFlipper;

    EyeShadowToolView(EyeShadowPanel eyeShadowPanel) {
        this.imageLoader = AssetImageLoader.getManager(eyeShadowPanel.getActivity());
        this.toolFlipper = eyeShadowPanel.findView(R.id.customToolView);
        this.paletteImage = this.toolFlipper.findViewById(R.id.palette_image);
        this.paletteText = this.toolFlipper.findViewById(R.id.palette_text);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 2 decodes the drawable at half width and half height, a quarter of the
        // pixels; the one resulting drawable is reused by all five panels.
        options.inSampleSize = 2;
        Bitmap bitmap = BitmapFactory.decodeResource(eyeShadowPanel.getResources(), R.drawable.colorbtn_eyeshadow_color_shine, options);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(eyeShadowPanel.getResources(), bitmap);
        ImmutableList.Builder builder = ImmutableList.builder();
        // Child 0 is the palette image; children 1..5 hold 1..5 color swatches
        for (int i = 0; i < 5; i++) {
            int swatchCount = i + 1;
            // Child swatchCount uses the first swatchCount swatch ids, so COLOR_CHOOSER_IDS needs at
            // least five.
            builder.add(new ColorSwatchPanel.Builder(this.toolFlipper.getChildAt(swatchCount)).setSwatchIds(ColorSwatchPanel.COLOR_CHOOSER_IDS.subList(0, swatchCount)).setArrowIds(Collections.emptyList()).enableLabels().setTextHeightRatio(TEXT_HEIGHT_RATIOS.get(i).floatValue()).setSelectedDrawable(bitmapDrawable).build());
        }
        // Index i holds the panel for i + 1 colors, which bindColors relies on when it picks size
        // - 1.
        this.swatches = builder.build();
    }

    public final void bindSku(SkuUnit2 skuUnit2) {
        this.toolFlipper.setDisplayedChild(0);
        SkuMetadata selectedSku = skuUnit2.getSelectedSku();
        String skuGuid = selectedSku.getSkuGuid();
        String paletteGuid = skuUnit2.getPalette().getGuid();
        // With no GUID on the current palette, the first non-empty GUID among all palettes is used
        // instead.
        if (TextUtils.isEmpty(paletteGuid)) {
            paletteGuid = getPaletteName(skuUnit2);
        }
        String imageUrl = SkuManager2.getInstance().getPrimaryImageUrl(skuGuid, paletteGuid, SkuUnit2.isWhiteListed(skuGuid));
        // When no primary image URL exists, a fallback URL is looked up with the same SKU, palette
        // GUID and white-list flag.
        if (TextUtils.isEmpty(imageUrl)) {
            imageUrl = SkuManager2.getInstance().getFallbackImageUrl(skuGuid, paletteGuid, SkuUnit2.isWhiteListed(skuGuid));
        }
        // The image loads through the asset loader into the palette image, and the vendor name is
        // shown only when it is non-empty.
        this.imageLoader.displayImage(imageUrl, this.paletteImage);
        setTextOrHide(this.paletteText, selectedSku.getDisplayVendor());
    }

    /**
     * Scans the palettes in order and returns the first non-empty GUID, or an empty string when
     * none has one.
     */
    private String getPaletteName(SkuUnit2 skuUnit) {
        for (SkuUnit2.Palette palette : skuUnit.getPalettes()) {
            if (!TextUtils.isEmpty(palette.getGuid())) {
                return palette.getGuid();
            }
        }
        return "";
    }

    public final void bindColors(List<YMKPrimitiveData.ColorData> list) {
        int size = list.size();
        // Counts outside 1..5 have no matching panel, so the palette child is shown with its image
        // cleared and its text hidden.
        if (list.isEmpty() || size > 5) {
            this.toolFlipper.setDisplayedChild(0);
            this.paletteImage.setImageDrawable(null);
            setTextOrHide(this.paletteText, "");
            return;
        }
        // For 3 colors, child 3 is shown and swatches.get(2) receives the list.
        this.toolFlipper.setDisplayedChild(size);
        this.swatches.get(size - 1).bindColors(list);
    }

    private static void setTextOrHide(TextView textView, CharSequence charSequence) {
        // INVISIBLE, so empty text still keeps its layout space.
        textView.setVisibility(TextUtils.isEmpty(charSequence) ? View.INVISIBLE : View.VISIBLE);
        textView.setText(charSequence);
    }
}
