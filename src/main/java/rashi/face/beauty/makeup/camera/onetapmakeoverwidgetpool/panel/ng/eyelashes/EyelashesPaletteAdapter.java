/*
 * Drives the eyelash palette list. The constructor puts the default item ahead of the items made
 * from the palettes. getItemViewType sends the default position to the NONE layout and every other
 * position to PATTERN, and ViewType builds the matching holder. Binding a row looks up the
 * palette's colour descriptor GUID in the pattern record store and takes the first pattern found
 * as the thumbnail. It also shows or hides the item name depending on whether the row is activated
 * and which options the palette has.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyelashes;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pf.common.utility.Lists2;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PanelRecordStore;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BaseColorAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;

class EyelashesPaletteAdapter extends BaseColorAdapter<PaletteAdapter.ActivatedItem, EyelashesPaletteAdapter.PaletteItemHolder> {
    EyelashesPaletteAdapter(@NonNull Activity activity, List<SkuUnit2.Palette> palettes) {
        super(activity, Arrays.asList(ViewType.values()));
        // The default item is placed before the palette items, so it takes the first position and
        // every palette shifts one position later.
        replaceItems(Lists2.concat(Collections.singletonList(defaultItem), toItems(palettes)));
    }

    /**
     * Casts the palette's data to a ColorDescriptor and queries the pattern GUIDs stored for its
     * GUID with no source type. It returns the first one, or PatternData.DEFAULT when none is
     * stored. Each row bind runs this query on the readable database.
     */
    private static YMKPrimitiveData.PatternData resolveTemplate(SkuUnit2.Palette palette) {
        List<String> availablePattern = PanelRecordStore.queryPatternGuids(YmkDatabase.getReadableDb(),
                ((YMKPrimitiveData.ColorDescriptor) palette.getData()).getGuid(), (YMKPrimitiveData.SourceType) null);
        // Starting from the default GUID means an empty query result still yields a pattern to
        // fetch.
        String patternId = YMKPrimitiveData.PatternData.DEFAULT.getGuid();

        if (!availablePattern.isEmpty()) {
            patternId = availablePattern.get(0);
        } else {
            // The new Throwable records the call stack in the log, and execution carries on with
            // the default pattern.
            Log.wtf("EyelashesPaletteAdapter", "no available pattern for the palette: " + palette, new Throwable());
        }
        return PanelDataCenter.getPattern(patternId);
    }

    @Override
    public void onBindViewHolder(PaletteItemHolder holder, int position) {
        // The visibility test below reads itemView.isActivated() after this call, so it sees the
        // state the base binding leaves on the view.
        super.onBindViewHolder(holder, position);
        PaletteAdapter.ActivatedItem item = getItem(position);

        SkuUnit2.Palette palette = item.getPalette();
        holder.loadThumbnail(resolveTemplate(palette).getThumbnail());
        holder.setItemName(item.getDisplayName());
        // The name shows only when it is non-empty and either the row is not activated or the
        // palette has no colour, intensity or style option. Because && binds tighter than ||, the
        // three negated checks group together. For example, an activated row whose palette has an
        // intensity option hides its name, while the same row shows it when not activated.
        int visibility = !TextUtils.isEmpty(item.getDisplayName()) && (!holder.itemView.isActivated() || !palette.hasColorOption() && !palette.hasIntensityOption() && !palette.hasStyleOption()) ? View.VISIBLE : View.GONE;
        holder.setNameVisibility(visibility);
    }

    @Override
    public int getItemViewType(int position) {
        // The ordinal matches the factory's index in the list passed to super, because that list
        // is ViewType.values() in declaration order.
        ViewType viewType = isDefaultPosition(position) ? ViewType.NONE : ViewType.PATTERN;
        return viewType.ordinal();
    }

    @Override
    public PaletteAdapter.ActivatedItem createItem(SkuUnit2.Palette palette) {
        return new PaletteAdapter.ActivatedItem(palette);
    }

    /**
     * A colour holder that adds a name label, a close icon and a new icon, and hides both icons as
     * soon as it is built.
     */
    public static class PaletteItemHolder extends PaletteAdapter.ColorHolder {
        @NonNull
        private final TextView nameView = findView(R.id.panel_beautify_template_name);
        @NonNull
        private final View closeIcon = findView(R.id.panel_beautify_template_close_icon);
        @NonNull
        private final View newIcon;

        /**
         * The initialisers for nameView and closeIcon run right after super(itemView), so
         * closeIcon is already assigned when the next line hides it.
         */
        public PaletteItemHolder(View itemView) {
            super(itemView);
            closeIcon.setVisibility(View.GONE);
            newIcon = findView(R.id.panel_beautify_template_new_icon);
            newIcon.setVisibility(View.GONE);
        }


        public void setItemName(@Nullable CharSequence itemName) {
            Log.d("eyelash", "itemName: " + itemName);
            nameView.setText(itemName);
        }

        final void setNameVisibility(int visibility) {
            // When no name view was found, the call is skipped.
            if (nameView != null) {
                nameView.setVisibility(visibility);
            }
        }
    }

    /**
     * NONE inflates item_color_feature_none with the inflater it is given. PATTERN inflates
     * item_template_eyelash_sku_feature with an inflater taken from the parent's context. Both
     * pass attachToRoot as false and leave attaching to the RecyclerView.
     */
    enum ViewType implements SelectableAdapter.ViewHolderFactory<PaletteItemHolder> {
        NONE {
            @Override
            public PaletteItemHolder createViewHolder(@NonNull LayoutInflater layoutInflater, @NonNull ViewGroup parent) {
                return new PaletteItemHolder(layoutInflater.inflate(R.layout.item_color_feature_none, parent, false));
            }
        }, PATTERN {
            @NonNull
            @Override
            public PaletteItemHolder createViewHolder(@NonNull LayoutInflater unused, @NonNull ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_template_eyelash_sku_feature, parent, false);
                return new PaletteItemHolder(view);
            }
        }
    }
}
