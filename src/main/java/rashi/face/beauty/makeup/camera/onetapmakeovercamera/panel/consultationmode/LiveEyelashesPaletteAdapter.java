/*
 * Shows eyelash palettes in consultation mode as a none row at the default position followed by
 * colour rows, all held by EyelashViewHolder. getItemViewType picks NONE or COLOR, and each
 * factory inflates an accessibility or a standard layout by ConsultationModeUnit.hasLuxuryPage().
 * On bind the parent fills the holder first, then this class sets the label, hides it when the
 * label is empty, marks the row selected only at the first selected position and gives the none
 * row a spoken turn-off description. createItem wraps each palette in an ActivatedItem, and
 * resolvePanelData looks up a palette's pattern through the panel database.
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
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PatternRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BaseColorAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;

public class LiveEyelashesPaletteAdapter extends BaseColorAdapter<PaletteAdapter.ActivatedItem, LiveEyelashesPaletteAdapter.EyelashViewHolder>
{
    /**
     * getItemViewType returns these ordinals, so reordering the constants changes the view type
     * each row reports.
     */
    public enum ViewType implements SelectableAdapter.ViewHolderFactory<EyelashViewHolder> {
        NONE {
            @Override
            public EyelashViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new EyelashViewHolder(inflater.inflate(ConsultationModeUnit.hasLuxuryPage() ? R.layout.item_color_none_accessibility : R.layout.item_color_none, parent, false));
            }
        },
        COLOR {
            @Override
            public EyelashViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new EyelashViewHolder(inflater.inflate(ConsultationModeUnit.hasLuxuryPage() ? R.layout.item_live_sku_eyelash_accessibility_palette : R.layout.item_live_sku_eyelash_palette, parent, false));
            }
        }
    }

    LiveEyelashesPaletteAdapter(Activity activity) {
        super(activity, Arrays.asList(ViewType.values()));
    }

    /**
     * Extends ColorHolder with a name label; the close and new icons are hidden once at
     * construction and this class never shows them again.
     */
    static class EyelashViewHolder extends PaletteAdapter.ColorHolder {

        private final TextView itemNameView;
        private final View closeIcon;
        private final View newIcon;

        public EyelashViewHolder(View itemView) {
            super(itemView);

            // The cast assumes both layouts give this id to a TextView.
            itemNameView = (TextView) findView(R.id.panel_beautify_template_name);
            closeIcon = findView(R.id.panel_beautify_template_close_icon);
            closeIcon.setVisibility(View.GONE);
            newIcon = findView(R.id.panel_beautify_template_new_icon);
            newIcon.setVisibility(View.GONE);
        }

        public void setItemName(CharSequence text) {
            // Every call logs the text under the "eyelash" tag, including the call made with the
            // resolved pattern name.
            Log.d("eyelash", "itemName: " + text);
            itemNameView.setText(text);
        }
        public final void setNameVisibility(int visibility) {
            // When the layout has no name view this does nothing.
            if (itemNameView != null) {
                itemNameView.setVisibility(visibility);
            }
        }

    }

    @Override
    public void onBindViewHolder(EyelashViewHolder holder, int position) {

        super.onBindViewHolder(holder, position);

        PaletteAdapter.ActivatedItem item = getItem(position);

        // resolvePanelData queries the database on every bind, and the name it yields is set and
        // then replaced at once by the label on the next line, so the label is what stays shown.
        final String itemName = resolvePanelData(item.getPalette()).getName().get();
        holder.setItemName(itemName);
        holder.setItemName(item.getLabel());
        // TextUtils.isEmpty treats null and "" alike, so a missing label hides the name view.
        holder.setNameVisibility(TextUtils.isEmpty(item.getLabel()) ? View.GONE : View.VISIBLE);
        // Only the first selected position is drawn as selected, even if more positions are
        // selected.
        holder.itemView.setSelected(position == getFirstSelectedPosition());
        if (isDefaultPosition(position)) {
            Resources resources = PfCommon.getContext().getResources();
            String eyelash = resources.getString(R.string.accessibility_eye_lashes);
            String turnOff = resources.getString(R.string.accessibility_turn_off);
            String button = resources.getString(R.string.accessibility_button);
            // Joined with no separator, so spacing must come from the strings themselves.
            holder.setContentDescription(turnOff + eyelash + button);
        }
    }

    @Override
    protected PaletteAdapter.ActivatedItem createItem(SkuUnit2.Palette palette) {
        return new PaletteAdapter.ActivatedItem(palette);
    }

    @Override
    public int getItemViewType(int position) {
        // Every position except the default one is a COLOR row.
        final boolean isOrigin = isDefaultPosition(position);
        return (isOrigin ? ViewType.NONE : ViewType.COLOR).ordinal();
    }

    /**
     * Reads the palette's pattern GUIDs with a null source type and uses the first; with none
     * stored it passes an empty id to PanelDataCenter.getPattern.
     */
    public static YMKPrimitiveData.PatternData resolvePanelData(SkuUnit2.Palette palette) {
        List<String> ids = PanelRecordStore.getPatternGuids(YmkDatabase.getReadableDb(),
                palette.getGuid(), (YMKPrimitiveData.SourceType) null);

        return PanelDataCenter.getPattern(CollectionUtils.isEmpty(ids) ? "" : ids.get(0));
    }
}
