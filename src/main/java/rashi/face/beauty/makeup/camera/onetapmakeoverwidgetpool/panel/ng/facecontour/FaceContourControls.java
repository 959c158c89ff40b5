/*
 * Binds the face contour panel's tool area, whose views are looked up from the panel at
 * construction. A ViewFlipper shows a product image and vendor text in child 0, while children 1
 * and 2 hold one- and two-swatch color palettes; two more fixed two-swatch palettes serve the
 * perfect-brand views. bindSku fills child 0 from the selected SKU, bindPalettes switches to the
 * child matching the color count, and setSkuViewVisible swaps the SKU palette with the tool image.
 * The panel is held weakly, so showShimmer does nothing once it is gone, and subclasses receive
 * palette taps through onPaletteClick.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.facecontour;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.common.collect.ImmutableList;
import com.pf.common.base.Preconditions2;
import com.pf.common.utility.HangupFilters;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.AssetImageLoader;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.SkuTemplateUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuPanel;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.EditingSessionPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.ColorSwatchPanel;

/** The UI controls for face contour and face highlight */
abstract class FaceContourControls {
    final private String featureType = BeautyMode.FACE_CONTOUR.getFeatureType().toString();

    /**
     * Weak so these controls do not keep the panel alive; only showShimmer reads it, and it
     * returns early when the reference has been cleared.
     */
    private final WeakReference<EditingSessionPanel> panelRef;
    private final AssetImageLoader imageLoader;

    private final ViewFlipper toolFlipper;
    private final ImageView paletteImage;
    private final TextView paletteText;

    private final View brandIndicator;
    private final TextView brandNumberText;
    private final List<ColorSwatchPanel> brandPalettes;

    private final ColorSwatchPanel perfectBrandPalette;
    private final View perfectBrandSkuView;
    private final ColorSwatchPanel perfectBrandSkuPalette;
    private final View toolViewImage;

    /**
     * Text height ratios: the brand palettes take entries by loop index, 0 and 1, and both
     * perfect-brand palettes take entry 1.
     */
    private static final List<Float> alphas = ImmutableList.of(0.4f, 0.4f, 0.6f, 0.7f, 0.8f);
    private final View shimmerView;

    FaceContourControls(FaceContourPanel panel) {
        panelRef = new WeakReference<EditingSessionPanel>(panel);
        imageLoader = AssetImageLoader.getManager(Preconditions2.checkNotNull(panel.getActivity()));

        toolFlipper = panel.findView(R.id.customToolView);
        paletteImage = toolFlipper.findViewById(R.id.palette_image);
        paletteText = toolFlipper.findViewById(R.id.palette_text);

        brandIndicator = toolFlipper.findViewById(R.id.brandNumberIndicator);
        brandNumberText = toolFlipper.findViewById(R.id.brandNumberIndicatorText);

        // One selected-state drawable is shared by all four palettes.
        final Drawable selectedDrawable = panel.getResources().getDrawable(R.drawable.colorbtn_eyeshadow_color_shine);

        ImmutableList.Builder<ColorSwatchPanel> builder = ImmutableList.builder();
        // Builds two palettes: flipper child 1 gets one swatch id and child 2 gets two, so
        // brandPalettes.get(n - 1) sits on child n; the flipper needs at least three children.
        for (int i = 0; i < 2; i++) {
            final int swatchNum = i + 1;
            View toolView = toolFlipper.getChildAt(swatchNum);
            builder.add(new ColorSwatchPanel.Builder(toolView)
                    .setSwatchIds(ColorSwatchPanel.COLOR_CHOOSER_IDS.subList(0, swatchNum))
                    .setArrowIds(Collections.<Integer>emptyList())
                    .enableLabels()
                    .setTextHeightRatio(alphas.get(i))
                    .setSelectedDrawable(selectedDrawable)
                    .build());
        }

        brandPalettes = builder.build();

        View toolView2 = panel.findView(R.id.perfectBrandPalette);
        perfectBrandPalette = new ColorSwatchPanel.Builder(toolView2)
                .setSwatchIds(ColorSwatchPanel.COLOR_CHOOSER_IDS.subList(0, 2))
                .setArrowIds(Collections.<Integer>emptyList())
                .enableLabels()
                .setTextHeightRatio(alphas.get(1))
                .setSelectedDrawable(selectedDrawable)
                .build();
        // Taps on the perfect-brand palette go to the subclass through onPaletteClick.
        toolView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPaletteClick();
            }
        });

        perfectBrandSkuView = panel.findView(R.id.perfectBrandPaletteWithSku);
        perfectBrandSkuPalette = new ColorSwatchPanel.Builder(perfectBrandSkuView)
                .setSwatchIds(ColorSwatchPanel.COLOR_CHOOSER_IDS.subList(0, 2))
                .setArrowIds(Collections.<Integer>emptyList())
                .enableLabels()
                .setTextHeightRatio(alphas.get(1))
                .setSelectedDrawable(selectedDrawable)
                .build();

        toolViewImage = panel.findView(R.id.toolViewImage);

        shimmerView = toolView2.findViewById(R.id.shimmer_animation);
        // Hidden until showShimmer makes it visible and starts the pulse.
        shimmerView.setVisibility(View.INVISIBLE);
    }

    abstract void onPaletteClick();

    final void bindSku(SkuUnit2 skuPanel) {
        // Child 0 is the product image view, shown for every SKU bound here.
        toolFlipper.setDisplayedChild(0);
        SkuMetadata skuMetadata = skuPanel.getSelectedSku();
        String guid = skuMetadata.getSkuGuid();
        String palette;
        // For the SKU palette the name is the template id of the guid's template, or an empty
        // string when none is found; any other palette uses its own name.
        if (SkuUnit2.Palette.SKU == skuPanel.getPalette()) {
            palette = SkuTemplateUtils.findTemplate(guid) != null
                    ? Preconditions2.checkNotNull(SkuTemplateUtils.findTemplate(guid)).getTemplateId()
                    : "";
        } else {
            palette = skuPanel.getPalette().getName();
        }

        String primaryImageUrl = SkuManager2.getInstance().getPrimaryImageUrl(guid, palette, SkuUnit2.isWhiteListed(guid));
        // Falls back when the primary URL is null or empty; whatever the fallback returns is
        // displayed as is.
        if (TextUtils.isEmpty(primaryImageUrl)) {
            primaryImageUrl = SkuManager2.getInstance().getFallbackImageUrl(guid, palette, SkuUnit2.isWhiteListed(guid));
        }
        imageLoader.displayImage(primaryImageUrl, paletteImage);
        paletteImage.setVisibility(View.VISIBLE);
        // Vendor text is hidden when empty, through setTextOrHide.
        setTextOrHide(paletteText, skuMetadata.getDisplayVendor());

        updateBrandNumber(skuPanel);
    }

    final void updateBrandNumber(SkuUnit2 skuPanel) {
        // Shows the panel size as the brand count while the SKU panel is visible; otherwise both
        // views go INVISIBLE, keeping their layout space.
        if (skuPanel.isPanelVisible()) {
            brandNumberText.setVisibility(View.VISIBLE);
            brandIndicator.setVisibility(View.VISIBLE);
            brandNumberText.setText(String.valueOf(skuPanel.getPanelSize()));
        } else {
            brandNumberText.setVisibility(View.INVISIBLE);
            brandIndicator.setVisibility(View.INVISIBLE);
        }
    }

    // [1-2] ==> [0-1]
    final void bindPalettes(List<YMKPrimitiveData.ColorData> colorDatas) {
        final int size = colorDatas.size();
        // Zero or more than two colors fall back to child 0 with the image and text hidden and no
        // palette rebound; one or two colors select the matching child, e.g. two colors show child
        // 2 and bind brandPalettes.get(1).
        if (colorDatas.isEmpty() || size > 2) {
            paletteImage.setVisibility(View.GONE);
            toolFlipper.setDisplayedChild(0);
            setTextOrHide(paletteText, "");
        } else {
            toolFlipper.setDisplayedChild(size);
            brandPalettes.get(size - 1).bindColors(colorDatas);

            // The perfect-brand palettes are rebound only in the one- or two-color case.
            perfectBrandPalette.bindColors(colorDatas);
            perfectBrandSkuPalette.bindColors(colorDatas);
        }
    }

    private static void setTextOrHide(TextView tv, CharSequence text) {
        // INVISIBLE rather than GONE keeps the view's space; the text is set either way, so an
        // empty value clears old text.
        tv.setVisibility(TextUtils.isEmpty(text) ? View.INVISIBLE : View.VISIBLE);
        tv.setText(text);
    }

    final void setSkuViewVisible(boolean visible) {
        // Exactly one of the SKU palette view and the tool image is visible after each call.
        perfectBrandSkuView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        toolViewImage.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
    }

    /** The perfect style (default SKU) shows the tool image; a brand SKU shows its palette. */
    final void setPerfectStyleMode(boolean perfectStyle) {
        setSkuViewVisible(!perfectStyle);
    }

    final void showShimmer() {
        EditingSessionPanel panel = panelRef.get();
        if (panel == null) {
            return;
        }

        shimmerView.setVisibility(View.VISIBLE);
        // Each call makes a new animator on the shimmer view, given a filter built from the live
        // panel.
        final SkuPanel.PulseAnimator pulseAnimator = new SkuPanel.PulseAnimator(shimmerView, HangupFilters.forFragment(panel));
        pulseAnimator.start();
    }
}
