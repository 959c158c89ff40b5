/*
 * Lists lipstick palettes as color swatches, using a "none" row at the default position and a
 * color row everywhere else. setColor stores a shimmer drawable and a selected tag, then redraws
 * every row. Each bind copies that tag onto the palette, binds its gradient and hands the shared
 * drawable and cache to bindColorItem, which chooses between a tinted shimmer mask with gloss and
 * a plain mask. colorCache loads makeup params per palette GUID on first use, and refreshColor
 * reloads one entry. getPatterns builds patterns from the selected palette's stored pattern GUIDs,
 * or falls back to the SKU's own patterns.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.lipstick;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PanelRecordStore;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PatternRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.AssetImageLoader;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BaseColorAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;

public class LipstickPaletteAdapter extends BaseColorAdapter<PaletteAdapter.ActivatedItem, PaletteAdapter.ColorHolder> {

    /**
     * Shimmer drawable from the last setColor call, or null before any call; bindColorItem uses it
     * as the mask unless the palette's stored pattern gives a shimmer path.
     */
    private BitmapDrawable colorDrawable;
    /**
     * Copied onto each palette at bind time; stays empty until setColor runs.
     */
    private String selectedTag = "";

    /**
     * Unbounded cache keyed by palette GUID; a miss calls loadColorData, and any load failure is
     * turned into PatternRecord.EMPTY by fetchFromCache.
     */
    private final LoadingCache<String, PatternRecord.MakeupParams> colorCache = CacheBuilder.newBuilder().build(CacheLoader.from((String guid) -> loadColorData(guid)));

    LipstickPaletteAdapter(Activity activity, List<SkuUnit2.Palette> palettes) {
        super(activity, Arrays.asList(ViewType.values()));
        setPalettes(palettes);
    }

    /**
     * Always looks params up under the holographic lipstick type key, whatever the palette's own
     * type.
     */
    private static PatternRecord.MakeupParams loadColorData(String colorGUID) {
        return PanelDataCenter.getMakeupParams(YMKPrimitiveData.LipstickType.HOLOGRAPHIC.getKey(), colorGUID);
    }

    @Override
    public void onBindViewHolder(PaletteAdapter.ColorHolder holder, int position) {
        SkuUnit2.Palette item = getItem(position).getPalette();
        // The palette object is changed in place, so the tag stays on it after this bind.
        item.setSelectedTag(selectedTag);
        super.onBindViewHolder(holder, position);
        holder.bindGradient(item);
        bindColorItem(holder, item, colorDrawable, colorCache);
    }

    @Override
    public int getItemViewType(int position) {
        // View type is the enum ordinal, which matches the order of the ViewType list given to the
        // base constructor.
        return isDefaultPosition(position) ? ViewType.NONE.ordinal() : ViewType.COLOR.ordinal();
    }

    /**
     * Redraws every row because all rows read the shared drawable and tag.
     */
    public void setColor(String shimmer, String color) {
        colorDrawable = AssetImageLoader.getManager(getActivity()).getDrawable(shimmer);
        selectedTag = color;
        notifyDataSetChanged();
    }

    /**
     * Static and driven only by its arguments. A palette with its own pattern uses its pattern
     * GUID and the given drawable. Otherwise the first stored pattern GUID for the palette picks
     * both the color and the shimmer path. With no stored patterns the color is "" and the given
     * drawable is kept.
     */
    public static void bindColorItem(PaletteAdapter.ColorHolder holder, SkuUnit2.Palette item, BitmapDrawable shimmerBitmap, LoadingCache<String, PatternRecord.MakeupParams> colorCache) {
        String shimmer = null;
        String color = item.getPatternGuid();
        if (!item.hasOwnPattern()) {
            List<String> shimmers = PanelRecordStore.getPatternGuids(YmkDatabase.getReadableDb(), item.getGuid(), null);
            if (!shimmers.isEmpty()) {
                shimmer = YMKPrimitiveData.LipstickType.fromPattern(shimmers.get(0)).getShimmerPath();
            }
            color = !shimmers.isEmpty() ? shimmers.get(0) : "";
        }
        if (shimmer != null) {
            shimmerBitmap = AssetImageLoader.getManagerForView(holder.itemView).getDrawable(shimmer);
        }
        // Shimmer colors get a tinted mask plus a gloss overlay; other colors clear the gloss and
        // use the untinted mask.
        if (YMKPrimitiveData.isShimmerPattern(color)) {
            // Keyed by the palette GUID, not the pattern GUID; a failed or empty load keeps
            // DEFAULT_SHIMMER_COLOR.
            PatternRecord.MakeupParams colorData = fetchFromCache(item.getGuid(), colorCache);
            int shimmerColor = YMKPrimitiveData.DEFAULT_SHIMMER_COLOR;
            if (colorData != PatternRecord.EMPTY) {
                shimmerColor = colorData.parseShimmerColor();
            }
            holder.setMaskBitmapTinted(shimmerBitmap != null ? shimmerBitmap.getBitmap() : null, shimmerColor);
            BitmapDrawable bitmapDrawable = AssetImageLoader.getManagerForView(holder.itemView).getDrawable(YMKPrimitiveData.getShimmerMaskPath());
            holder.setGlossBitmap(bitmapDrawable != null ? bitmapDrawable.getBitmap() : null);
        } else {
            holder.clearGloss();
            holder.setMaskBitmap(shimmerBitmap != null ? shimmerBitmap.getBitmap() : null);
        }
    }

    /**
     * Catches every Throwable from the load, including loader exceptions, so a bad record gives
     * EMPTY instead of an exception during binding.
     */
    private static PatternRecord.MakeupParams fetchFromCache(String guid, LoadingCache<String, PatternRecord.MakeupParams> colorCache) {
        try {
            return colorCache.get(guid);
        } catch (Throwable decodeError) {
            return PatternRecord.EMPTY;
        }
    }

    void refreshColor(String guid) {
        // Reloads the params for this palette GUID so later binds see the changed record.
        colorCache.refresh(guid);
    }

    @Override
    public PaletteAdapter.ActivatedItem createItem(SkuUnit2.Palette palette) {
        return new PaletteAdapter.ActivatedItem(palette);
    }

    @Override
    public List<SkuUnit2.Pattern2> getPatterns(SkuUnit2 sku) {
        int index = getSelectedPosition();
        // No selection gives an empty list, not the SKU's patterns.
        if (index == -1) return Collections.emptyList();
        List<SkuUnit2.Pattern2> patterns = new ArrayList<>();
        // Only a palette without its own pattern reads stored GUIDs, keyed by the GUID of its
        // ColorDescriptor data; a palette with its own pattern gets an empty list and so falls
        // back.
        List<String> patternGuids = !getItem(index).getPalette().hasOwnPattern() ? PanelRecordStore.getPatternGuids(YmkDatabase.getReadableDb(), ((YMKPrimitiveData.ColorDescriptor) getItem(index).getPalette().getData()).getGuid(), null) : Collections.emptyList();
        if (!CollectionUtils.isEmpty(patternGuids)) {
            for (String guid : patternGuids) {
                patterns.add(new SkuUnit2.Pattern2(sku.getSelectedSku(), guid));
            }
        }
        // Example: two stored GUIDs give two Pattern2 objects tied to the selected SKU; none gives
        // sku.getPatterns().
        return patterns.isEmpty() ? sku.getPatterns() : patterns;
    }

    enum ViewType implements SelectableAdapter.ViewHolderFactory<PaletteAdapter.ColorHolder> {

        NONE {
            @Override
            public PaletteAdapter.ColorHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new PaletteAdapter.ColorHolder(inflater.inflate(R.layout.item_color_feature_none_ex, parent, false));
            }
        },

        COLOR {
            @Override
            public PaletteAdapter.ColorHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                // COLOR inflates through the parent's context instead of the passed inflater,
                // which NONE uses.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_feature_ex, parent, false);
                return new PaletteAdapter.ColorHolder(view);
            }
        }
    }
}
