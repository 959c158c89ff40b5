/*
 * Shows the eyelash choices of a single-brand consultation panel as a selectable palette strip
 * with a none entry in front. setPalettes converts the palettes with toItems, puts the default
 * item at index 0 and replaces the adapter's items. On each bind a row gets its thumbnail, its
 * name, its selected state and, for the first row, a spoken description. The thumbnail is found by
 * taking the first pattern guid stored for the palette in the database and fetching that pattern
 * from PanelDataCenter. View types come from isDefaultPosition: NONE for the default row, COLOR
 * for every other row.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.consultationmode;

import android.app.Activity;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pf.common.PfCommon;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Arrays;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PanelRecordStore;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BaseColorAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;

class OneBrandLiveEyelashesPaletteAdapter extends BaseColorAdapter<PaletteAdapter.ActivatedItem, OneBrandLiveEyelashesPaletteAdapter.PaletteViewHolder> {

    OneBrandLiveEyelashesPaletteAdapter(final Activity fragment) {
        super(fragment, Arrays.asList(ViewType.values()));
    }

    /**
     * Keeps the name label and hides the close and new icons once, when the holder is built.
     */
    static class PaletteViewHolder extends PaletteAdapter.ColorHolder {

        private final TextView nameView;
        private final View closeIcon;
        private final View newIcon;

        public PaletteViewHolder(final View itemView) {
            super(itemView);
            nameView = (TextView) findView(R.id.panel_beautify_template_name);
            closeIcon = findView(R.id.panel_beautify_template_close_icon);
            closeIcon.setVisibility(View.GONE);
            newIcon = findView(R.id.panel_beautify_template_new_icon);
            newIcon.setVisibility(View.GONE);
        }

        public void setName(final CharSequence name) {
            Log.d("eyelash", "itemName: " + name);
            nameView.setText(name);
        }

        private void setNameVisibility(final int visibility) {
            // The null check lets this run on a layout that has no name view.
            if (nameView != null) {
                nameView.setVisibility(visibility);
            }
        }
    }

    /**
     * The constants are passed to super in declaration order, so NONE has ordinal 0 and COLOR
     * ordinal 1, matching the ids returned by getItemViewType.
     */
    enum ViewType implements SelectableAdapter.ViewHolderFactory<PaletteViewHolder> {
        NONE {
            @Override
            public PaletteViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                final int layoutId = ConsultationModeUnit.hasLuxuryPage() ? R.layout.item_color_none_accessibility : R.layout.item_color_none;
                return new PaletteViewHolder(inflater.inflate(layoutId, parent, false));
            }

        },
        COLOR {
            @Override
            public PaletteViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                final int resId = ConsultationModeUnit.hasLuxuryPage() ? R.layout.item_live_sku_eyelash_accessibility_palette : R.layout.item_live_sku_eyelash_palette;
                return new PaletteViewHolder(inflater.inflate(resId, parent, false));
            }
        };
    }

    @Override
    public void setPalettes(final Iterable<SkuUnit2.Palette> items) {
        final List<PaletteAdapter.ActivatedItem> patches = toItems(items);
        // the "none" entry always comes first
        patches.add(0, defaultItem);
        replaceItems(patches);
    }

    @Override
    public void onBindViewHolder(final PaletteViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);

        final PaletteAdapter.ActivatedItem item = getItem(position);
        // The thumbnail lookup queries the readable database on every bind, on whichever thread
        // binds the row.
        holder.loadThumbnail(getPatternData(item.getPalette()).getThumbnail());
        holder.setName(item.getDisplayName());
        // Rows with a null or empty display name hide the label instead of showing an empty one.
        holder.setNameVisibility(TextUtils.isEmpty(item.getDisplayName()) ? View.GONE : View.VISIBLE);
        holder.itemView.setSelected(position == getSelectedPosition());
        // Position 0 holds the none entry because setPalettes always inserts it there. Its
        // description joins three strings with no separator between them.
        if (position == 0) {
            final Resources res = PfCommon.getContext().getResources();
            final String accessibilityText = res.getString(R.string.accessibility_turn_off) +res.getString(R.string.accessibility_eye_lashes) + res.getString(R.string.accessibility_button);
            holder.itemView.setContentDescription(accessibilityText);
        }
    }

    @Override
    protected PaletteAdapter.ActivatedItem createItem(final SkuUnit2.Palette item) {
        return new PaletteAdapter.ActivatedItem(item);
    }

    @Override
    public int getItemViewType(final int position) {
        // Rows reported by isDefaultPosition use the none layout; all other rows use the eyelash
        // color layout.
        return (isDefaultPosition(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
    }

    private static YMKPrimitiveData.PatternData getPatternData(final SkuUnit2.Palette p) {
        // Casting null to SourceType selects that overload of getPatternGuids.
        final List<String> guids = PanelRecordStore.getPatternGuids(YmkDatabase.getReadableDb(), p.getGuid(), (YMKPrimitiveData.SourceType) null);
        // Only the first guid is used, so for [g1, g2] the thumbnail comes from g1. When the
        // lookup yields no guid, an empty guid is passed to getPattern.
        final String guid = CollectionUtils.isEmpty(guids) ? "" : guids.get(0);
        return PanelDataCenter.getPattern(guid);
    }
}
