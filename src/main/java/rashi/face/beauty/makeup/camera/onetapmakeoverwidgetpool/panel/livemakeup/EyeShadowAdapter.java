/*
 * Builds the list behind an eye shadow palette picker: a "none" entry at position 0, then palettes
 * grouped by how many colors they hold, five-color palettes first and single-color ones last. The
 * constructor loads everything once through PanelDataCenter. If no listed palette shares the key
 * of the palette currently registered in BeautyRegistry, that palette is added to its group.
 * getView draws position 0 with a NoneEyeShadowView and the rest with MultiColorPaletteView, and
 * uses the color count as the view type so that recycled views match. The checked flag lives on
 * each item and, for downloaded palettes, is also stored through PanelDataCenter.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.pf.common.utility.CollectionUtils;
import com.pf.makeupcam.camera.BeautyRegistry;
import com.pf.makeupcam.camera.MakeupSettingList;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;

public final class EyeShadowAdapter extends BaseAdapter {
    /**
     * Flat list in display order, filled only by loadItems from the constructor, so later palette
     * changes are not seen by this adapter.
     */
    private final List<MakeupItem> items = new ArrayList<>();
    private final Context context;
    /**
     * 0, the none entry, is both the starting value and the fallback that setSelectedIndex uses
     * for out-of-range input.
     */
    private int selectedIndex;

    public EyeShadowAdapter(final Context context) {
        this.context = context;
        loadItems();
    }

    private void loadItems() {
        List<List<MakeupItem>> groups = new ArrayList<>();
        // Position 0 is the none entry, which getView and getItemViewType rely on.
        items.add(MakeupItem.EMPTY);
        // One group per color count (1..5); groups are listed from the largest count down
        for (int i = 0; i < 5; ++i) {
            List<MakeupItem> group = new ArrayList<>();
            group.addAll(collectLevelItems(i + 1));
            groups.add(group);
        }
        // Runs before flattening, so the current palette lands at the end of its color-count group
        // rather than at the end of the whole list.
        addSelectedItem(groups);
        // Walks the groups from index 4 (five colors) down to index 0 (one color); e.g. with group
        // sizes [2,0,1,0,3] the list becomes none, three 5-color items, one 3-color item, then two
        // 1-color items.
        for (int i = 5; i > 0; --i)
            items.addAll(groups.get(i - 1));
    }

    private static void addSelectedItem(final List<List<MakeupItem>> groups) {
        // The name of the eye shadow look currently registered; only a key with an available
        // palette is considered.
        String key = BeautyRegistry.getCurrent().getName(BeautyMode.EYE_SHADOW);
        if (PanelDataCenter.isPaletteAvailable(key)) {
            YMKPrimitiveData.ColorDescriptor desc = PanelDataCenter.getPalette(key);
            List<YMKPrimitiveData.ColorData> colors = BeautyRegistry.getCurrent().getEffects(BeautyMode.EYE_SHADOW);
            // The group is chosen by how many colors the current effect has; three colors select
            // groups.get(2).
            List<MakeupItem> group = groups.get(colors.size() - 1);
            // A palette already collected under the same key is not added a second time.
            for (int i = 0; i < group.size(); ++i)
                if (group.get(i).key.equals(key))
                    return;

            String title = null;
            MakeupSettingList setting = (MakeupSettingList) BeautyRegistry.getCurrent().getExtra(BeautyMode.EYE_SHADOW);
            if (setting != null) {
                List<MakeupSettingList.MakeupSetting> settings = setting.getSettings();
                if (!CollectionUtils.isEmpty(settings)) {
                    // Joins each setting's colors with ", " into one string and compares it with
                    // the color strings of the first setting's category; a match becomes the
                    // title, otherwise title stays null and getTitle returns "".
                    String value = Joiner.on(", ").join(Lists.transform(settings, MakeupSettingList.MakeupSetting::getColors));
                    for (String s : PanelDataCenter.getColorInfo(settings.get(0).getCategory(), null).getColorStrings()) {
                        if (value.equals(s))
                            title = s;
                    }
                }
            }
            // Uses the registry's current colors rather than PanelDataCenter.getColors, so the
            // item shows what is actually applied.
            final MakeupItem item = new MakeupItem(desc.getGuid(), colors, title, desc.isChecked());
            groups.get(item.colors.size() - 1).add(item);
        }
    }

    /**
     * Collects the palettes with exactly colorCount colors: custom ones in the order returned,
     * then downloaded ones, then default ones, with each of the last two lists reversed. The items
     * get no title.
     */
    private static Collection<MakeupItem> collectLevelItems(final int colorCount) {
        Collection<YMKPrimitiveData.ColorDescriptor> descriptors = new ArrayList<>();
        descriptors.addAll(PanelDataCenter.getPalettes(BeautyMode.EYE_SHADOW, YMKPrimitiveData.SourceType.CUSTOM, colorCount));

        List<YMKPrimitiveData.ColorDescriptor> downloads = PanelDataCenter.getPalettes(BeautyMode.EYE_SHADOW, YMKPrimitiveData.SourceType.DOWNLOAD, colorCount);
        java.util.Collections.reverse(downloads);
        descriptors.addAll(downloads);

        List<YMKPrimitiveData.ColorDescriptor> defaults = PanelDataCenter.getPalettes(BeautyMode.EYE_SHADOW, YMKPrimitiveData.SourceType.DEFAULT, colorCount);
        java.util.Collections.reverse(defaults);
        descriptors.addAll(defaults);

        Collection<MakeupItem> itemList = new ArrayList<>();
        for (YMKPrimitiveData.ColorDescriptor d : descriptors) {
            List<YMKPrimitiveData.ColorData> colors = PanelDataCenter.getColors(d);
            // Colors come from PanelDataCenter for the descriptor, and the checked state from the
            // descriptor's own flag.
            final MakeupItem item = new MakeupItem(d.getGuid(), colors, null, d.isChecked());
            itemList.add(item);
        }

        return itemList;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public static final class MakeupItem {
        /**
         * Empty key, no colors and no title: the value used for the none entry at position 0.
         */
        public static final MakeupItem EMPTY = new MakeupItem("", Collections.emptyList(), null, false);
        public final String key;
        public final List<YMKPrimitiveData.ColorData> colors;
        public final String title;
        /**
         * The only mutable item field; changed through setItemChecked.
         */
        public boolean checked;
        /** The sub palette the item's pattern list is narrowed to; none (null) is set, so all patterns of the palette list. */
        private String patternFilter;

        public MakeupItem(final String key, final List<YMKPrimitiveData.ColorData> colors, final String title, final boolean checked) {
            this.key = key;
            this.colors = colors;
            this.title = title;
            this.checked = checked;
        }

        public String getPatternFilter() {
            return patternFilter;
        }

        public void setPatternFilter(final String patternFilter) {
            this.patternFilter = patternFilter;
        }

        public String getTitle() {
            // Turns a null or empty title into "", so callers can display it directly.
            return TextUtils.isEmpty(title) ? "" : title;
        }
    }

    @Override
    public Object getItem(final int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(final int position) {
        // The position doubles as the id, since the list does not change after construction.
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        CheckableItemView v;
        // A view is only created when none is offered for reuse; the class chosen here has to
        // agree with getItemViewType so that a recycled view is of the right class.
        if (convertView == null) {
            if (position == 0)
                v = new NoneEyeShadowView(context);
            else
                v = new MultiColorPaletteView(context);
        } else
            v = (CheckableItemView) convertView;

        v.setColors(getItemAt(position).colors);
        // The highlight follows the item's checked flag, not selectedIndex.
        v.setHighlighted(isItemChecked(position));
        return v;
    }

    @Override
    public int getViewTypeCount() {
        // One type for the none entry plus one per color count from 1 to 5.
        return 6;
    }

    @Override
    public int getItemViewType(final int position) {
        // E.g. a three-color palette gives type 3, and position 0 gives 0.
        return position == 0 ? 0 : getItemAt(position).colors.size();
    }

    public MakeupItem getItemAt(final int index) {
        // Throws IndexOutOfBoundsException for an index below 0 or not below getCount().
        int i = Preconditions.checkElementIndex(index, getCount());
        return items.get(i);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(final int index) {
        // Index 0 or any index outside the list selects the none entry; e.g. with 10 items, both
        // 12 and -1 give 0.
        if (index > 0 && index < getCount())
            this.selectedIndex = index;
        else
            this.selectedIndex = 0;
    }

    private boolean isItemChecked(final int index) {
        return getItemAt(index).checked;
    }

    public void setItemChecked(final int index, final boolean checked) {
        final MakeupItem item = getItemAt(index);
        item.checked = checked;

        // Looks the palette up by key; only downloaded palettes get the flag persisted, and all
        // others keep it only on the item.
        YMKPrimitiveData.ColorDescriptor palette = PanelDataCenter.getPalette(item.key);
        if (palette.getSourceType() == YMKPrimitiveData.SourceType.DOWNLOAD)
            PanelDataCenter.setPaletteFlag(palette.getGuid(), checked);
    }
}
