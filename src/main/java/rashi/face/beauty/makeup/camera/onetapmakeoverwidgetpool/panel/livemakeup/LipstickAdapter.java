/*
 * Color grid adapter for lipstick that draws holographic swatches while the selected type is
 * HOLOGRAPHIC. In that mode, each item's shimmer color comes from makeup params that are loaded
 * once per palette guid and cached, and a gloss bitmap is laid over the swatch. Any other type
 * clears the gloss and uses the base drawing.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.pf.common.utility.StringUtils2;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PatternRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.AssetImageLoader;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;

final class LipstickAdapter extends BeautyToolPanelAdapter {
    private YMKPrimitiveData.LipstickType selectedType;
    private static PatternRecord.MakeupParams loadTemplate(String guid) {
        return PanelDataCenter.getMakeupParams(YMKPrimitiveData.LipstickType.HOLOGRAPHIC.getGuid(), guid);
    }

    /**
     * Unbounded cache holding one entry per palette guid for the adapter's lifetime; Guava does
     * not cache a failed load, so the load is retried on the next bind.
     */
    private final LoadingCache<String, PatternRecord.MakeupParams> templateCache;

    LipstickAdapter(Context context, BeautyMode beautyMode) {
        super(context, beautyMode);
        // Starts as NONE, so swatches draw plainly until setLipstickType is called.
        this.selectedType = YMKPrimitiveData.LipstickType.NONE;
        this.templateCache = CacheBuilder.newBuilder().build(CacheLoader.from((v) -> LipstickAdapter.loadTemplate(v)));
    }

    /**
     * Only stores the type; the caller must call notifyDataSetChanged to redraw, as LipColorPanel
     * does.
     */
    void setLipstickType(YMKPrimitiveData.LipstickType lipstickType) {
        this.selectedType = lipstickType;
    }

    @Override
    protected void applyImage(ColorPaletteItemView itemView, int position) {
        String assetKey = this.getItemKey(position);
        if (YMKPrimitiveData.LipstickType.HOLOGRAPHIC == this.selectedType && !StringUtils2.isEmpty(assetKey)) {
            PatternRecord.MakeupParams makeupParams = getCachedTemplate(assetKey, this.templateCache);
            // An EMPTY template, including one returned after a failed load, gives the default
            // shimmer color.
            int color = makeupParams != PatternRecord.EMPTY ? makeupParams.parseShimmerColor() : YMKPrimitiveData.DEFAULT_SHIMMER_COLOR;
            itemView.setMaskBitmap(this.image, color);
            BitmapDrawable drawable = AssetImageLoader.getManagerForView(itemView).getDrawable(YMKPrimitiveData.getHolographicPath());
            // A missing holographic drawable shows the gloss with a null bitmap.
            itemView.showGloss(drawable != null ? drawable.getBitmap() : null);
        } else {
            // Clearing the gloss stops a view bound earlier in holographic mode from keeping its
            // overlay.
            itemView.hideGloss();
            super.applyImage(itemView, position);
        }
    }


    /**
     * Position 0 has no key, and position n maps to names[n - 1], e.g. position 1 gives the first
     * name; the result is null when names is null.
     */
    private String getItemKey(int position) {
        return this.names != null && position > 0 ? this.names.get(position - 1) : null;
    }


    private static PatternRecord.MakeupParams getCachedTemplate(String guid, LoadingCache<String, PatternRecord.MakeupParams> templateCache) {
        try {
            return templateCache.get(guid);
        } catch (Throwable ignored) {
            // Any Throwable from the loader becomes PatternRecord.EMPTY.
            return PatternRecord.EMPTY;
        }
    }
}
