/*
 * Supplies vendor entries to a RecyclerView in two adapter variants that share item and holder
 * types, and both use the static sortVendors to put catalog vendors first. Edit builds a vertical
 * list: an optional default header, then vendors marked as luxury or plain. Luxury status comes
 * from the product catalog or, when there is none, from cached luxury customer ids held in a
 * static list. Live builds a paged grid padded to whole pages with one shared invisible
 * placeholder, and routes binding, view types and indexOfVendor through toDisplayPosition. Its
 * holders size themselves to one column of the parent's width.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.collect.Ordering;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.AssetImageLoader;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.ExclusiveModeUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.CustomerLogoFetcher;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ModifiedDateCacheUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ProductCatalog;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VideoConsultationUtility;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BaseRecyclerAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.EditingSessionAdapter.ItemData;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter.SelectableViewHolder;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter.ViewHolderFactory;

abstract class SkuVendorAdapter extends BaseRecyclerAdapter<SkuVendorAdapter.VendorItem, SkuVendorAdapter.VendorHolder> {
    /**
     * Reorders the given collection in place, so it must support clear and addAll: labels found in
     * the catalog come first in catalog order, then all others by label ignoring case. Example:
     * catalog [Y, X] with labels z, X, a, Y gives Y, X, a, z.
     */
    static void sortVendors(Collection<SkuStyle> vendors) {
        List<SkuStyle> luxuries = new ArrayList<>();
        List<SkuStyle> others = new ArrayList<>();
        List<String> productList = ProductCatalog.getInstance().getNames();
        for (SkuStyle sku : vendors) {
            if (productList.contains(sku.getLabel())) {
                luxuries.add(sku);
            } else {
                others.add(sku);
            }
        }
        // Clearing is safe here because the two partitions already hold every element.
        vendors.clear();
        luxuries = sortByExplicitOrder(luxuries, productList);
        sortByName(others);
        vendors.addAll(luxuries);
        vendors.addAll(others);
    }

    /**
     * Guava's explicit ordering ranks each label by its index in the order list. It rejects
     * duplicate names in that list and throws on a label not in it, which the caller avoids by
     * passing only matching labels. It returns a new immutable list, so the caller must reassign.
     */
    private static List<SkuStyle> sortByExplicitOrder(List<SkuStyle> vendors, List<String> order) {
        return Ordering.explicit(order)
                .onResultOf(new Function<SkuStyle, String>() {
                    @Override
                    public String apply(SkuStyle vendor) {
                        return vendor.getLabel();
                    }
                })
                .immutableSortedCopy(vendors);
    }

    /**
     * Sorts in place; Collections.sort is stable, so labels that are equal ignoring case keep
     * their input order.
     */
    private static void sortByName(List<SkuStyle> vendors) {
        Collections.sort(vendors, new Comparator<SkuStyle>() {
            @Override
            public int compare(SkuStyle o1, SkuStyle o2) {
                return o1.getLabel().compareToIgnoreCase(o2.getLabel());
            }
        });
    }

    private SkuVendorAdapter(Activity activity, List<? extends ViewHolderFactory<VendorHolder>> viewTypes) {
        super(activity, viewTypes);
    }

    /**
     * Scans in list order and returns the index of the first item whose label equals the name
     * exactly, or -1 if none does; Live overrides this to report display positions.
     */
    public int indexOfVendor(String vendorName) {
        for (int i = 0; i < getListItemCount(); ++i) {
            if (getItem(i).getVendor().getLabel().equals(vendorName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Lets callers read by the position a subclass exposes: Edit uses list order, and Live maps
     * the position through its page layout.
     */
    public abstract VendorItem getItemAt(int position);

    /**
     * Marks the default header entry; getItemViewType picks its layout by this class.
     */
    private static class PerfectItem extends VendorItem {
        PerfectItem(SkuStyle vendor) {
            super(vendor);
        }
    }

    /**
     * Marks highlighted vendors; besides choosing the layout, this type drives the bold font in
     * VendorHolder.bind.
     */
    private static class LuxuryItem extends VendorItem {
        LuxuryItem(SkuStyle vendor) {
            super(vendor);
        }
    }

    static class VendorItem extends ItemData {
        private final SkuStyle vendor;

        VendorItem(SkuStyle vendor) {
            this.vendor = vendor;
        }

        public SkuStyle getVendor() {
            return vendor;
        }
    }

    /**
     * Field initializers run after super(itemView), so findView can already resolve the name and
     * divider views; the checkmark may be missing from a layout and is null-checked before use.
     */
    static class VendorHolder extends SelectableViewHolder {
        final Typeface defaultTypeface;
        final TextView nameView = (TextView) findView(R.id.skuItemVendorName);
        final View dividerView = findView(R.id.skuVendorItemBottomDivider);
        final View checkmarkView;

        VendorHolder(View itemView) {
            super(itemView);
            // Keeps the layout's own typeface so bind can restore it when a recycled holder moves
            // from a luxury row to a plain one.
            defaultTypeface = (null != nameView ? nameView.getTypeface() : null);
            checkmarkView = findView(R.id.checkmarkIcon);
        }

        /**
         * hasNext hides the divider under the last row; INVISIBLE rather than GONE keeps the
         * divider's space.
         */
        public void bind(VendorItem item, boolean hasNext) {
            nameView.setText(item.getVendor().getLabel());
            nameView.setTypeface(isLuxuryItem(item) ? Typeface.DEFAULT_BOLD : defaultTypeface);
            dividerView.setVisibility(hasNext ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * Bold requires both the luxury item type and the row view being activated.
         */
        private boolean isLuxuryItem(VendorItem item) {
            return item instanceof LuxuryItem && itemView.isActivated();
        }

        /**
         * GONE frees the checkmark's space while it is hidden.
         */
        void setCheckmarkVisible(boolean visible) {
            if (null != checkmarkView) {
                checkmarkView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * The list variant: an optional default header first, then every vendor as either a luxury or
     * a plain item.
     */
    static class Edit extends SkuVendorAdapter {
        private final String luxuryKey = "luxuryCustomerIds";
        /**
         * This list is static, so all Edit instances share it; the constructor clears and reloads
         * it, and splitByLuxury reads it.
         */
        static List<Long> luxuryCustomerIds = new ArrayList<>();

        /**
         * Adds nothing when no cached JSON exists. A missing key or a non-array value throws
         * JSONException from getJSONArray, which is logged and leaves the list empty. Each entry
         * is parsed from its string form, so numeric and quoted ids both parse.
         */
        private void loadLuxuryIds() {
            final JSONObject brandsJson = ModifiedDateCacheUtils.LUXURY_STATUS.getCachedJson();
            if ((brandsJson == null)) return;
            try {
                JSONArray jIds = brandsJson.getJSONArray(luxuryKey);
                if ((jIds != null) && (jIds.length() > 0)) {
                    for (int index = 0; index < jIds.length(); index++) {
                        String t = jIds.get(index).toString();
                        luxuryCustomerIds.add(Long.parseLong(t));

                    }
                }
            } catch (JSONException jex) {
                Log.e("getLuxuryBrands", "error: " + jex);
            }
        }

        /**
         * getItemViewType returns a constant's ordinal, which is also that factory's index in the
         * list passed to super, so reordering the constants changes both together.
         */
        enum ViewType implements ViewHolderFactory<VendorHolder> {
            PERFECT {
                @Override
                public VendorHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    // Each factory ignores the inflater argument and inflates from the parent's
                    // context without attaching; only the layout differs between them.
                    final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sku_vendor_perfect, parent, false);
                    return new VendorHolder(itemView);
                }
            },
            LUXURY {
                @Override
                public VendorHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new VendorHolder(
                            LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sku_vendor_luxury, parent, false));
                }
            },
            VENDOR {
                @Override
                public VendorHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new VendorHolder(
                            LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sku_vendor, parent, false));
                }
            }
        }

        /**
         * Order matters: the shared id list must be cleared and reloaded before buildItems, whose
         * no-catalog branch reads it.
         */
        public Edit(Activity activity, List<SkuStyle> vendors) {
            super(activity, Arrays.asList(ViewType.values()));
            luxuryCustomerIds.clear();
            loadLuxuryIds();
            buildItems(vendors);
        }

        @Override
        public final void onBindViewHolder(VendorHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            // Example: with 5 items, positions 0 to 3 get a divider and position 4 does not.
            boolean hasNext = (position < (getListItemCount() - 1));
            holder.bind(getItem(position), hasNext);
        }

        @Override
        public VendorItem getItemAt(int position) {
            return getItem(position);
        }

        /**
         * With a non-empty catalog, vendors are sorted catalog-first and marked luxury when their
         * label is an enabled catalog name. Catalog vendors that are not enabled therefore stay at
         * the front but render as plain items. Without a catalog, the cached ids decide luxury
         * status and each group is sorted by name. In both cases the header comes first and the
         * result replaces the adapter's items.
         */
        private void buildItems(final Collection<SkuStyle> vendors) {
            final List<SkuStyle> luxuries = new ArrayList<>();
            final List<SkuStyle> others = new ArrayList<>();
            final List<VendorItem> items = new ArrayList<>();
            List<String> productList = ProductCatalog.getInstance().getNames();
            List<String> showedProccucts = ProductCatalog.getInstance().getEnabledNames();
            if (!CollectionUtils.isEmpty(productList)) {
                // This reorders the caller's collection in place.
                sortVendors(vendors);
                items.addAll(createHeaderItems());
                for (SkuStyle sku : vendors) {
                    if (showedProccucts.contains(sku.getLabel())) {
                        items.add(new LuxuryItem(sku));
                    } else {
                        items.add(new VendorItem(sku));
                    }
                }
            } else {

                splitByLuxury(vendors, luxuries, others);

                items.addAll(createHeaderItems());
                items.addAll(toLuxuryItems(luxuries));
                items.addAll(toVendorItems(others));
            }
            replaceItems(items);
        }

        /**
         * A vendor joins luxuries at its first matching id, so duplicate ids cannot add it twice;
         * with no ids loaded, every vendor lands in others.
         */
        private static void splitByLuxury(Iterable<SkuStyle> vendors, List<SkuStyle> luxuries, List<SkuStyle> others) {
            for (SkuStyle vendor : vendors) {
                boolean added = false;
                for (Long lux : luxuryCustomerIds) {
                    if (vendor.getId() == lux) {
                        luxuries.add(vendor);
                        added = true;
                        break;
                    }
                }
                if (!added) {
                    others.add(vendor);
                }
            }
            sortByName(luxuries);
            sortByName(others);
        }

        /**
         * Yields at most one default header. In consultation mode it appears only when the brand
         * setting is enabled. Otherwise it is omitted while exclusive mode is active or a video
         * meeting is running.
         */
        private static Collection<VendorItem> createHeaderItems() {
            Collection<VendorItem> item = new ArrayList<>();
            if (QuickLaunchPreferenceHelper.QuickLaunchState.isConsultationMode()) {
                if (ConsultationModeUnit.getBrandSetting().isEnabled()) {
                    item.add(new PerfectItem(SkuStyle.DEFAULT));
                }
            } else {
                if (ExclusiveModeUnit.isActive()) {
                    return item;
                }
                if (VideoConsultationUtility.isInMeeting()) {
                    return item;
                }
                item.add(new PerfectItem(SkuStyle.DEFAULT));
            }
            return item;
        }

        private static Collection<VendorItem> toLuxuryItems(Iterable<SkuStyle> vendors) {
            final Collection<VendorItem> items = new ArrayList<>();
            for (SkuStyle vendor : vendors) {
                items.add(new LuxuryItem(vendor));
            }
            return items;
        }

        private static Collection<VendorItem> toVendorItems(Iterable<SkuStyle> vendors) {
            final Collection<VendorItem> items = new ArrayList<>();
            for (SkuStyle vendor : vendors) {
                items.add(new VendorItem(vendor));
            }
            return items;
        }

        /**
         * PerfectItem is checked first; any item that is neither a header nor luxury falls back to
         * the plain vendor layout.
         */
        @Override
        public int getItemViewType(int position) {
            VendorItem item = getItem(position);
            if (item instanceof PerfectItem) {
                return ViewType.PERFECT.ordinal();
            }
            if (item instanceof LuxuryItem) {
                return ViewType.LUXURY.ordinal();
            }
            return ViewType.VENDOR.ordinal();
        }
    }

    /**
     * The grid variant: items are padded to whole pages, and positions are remapped within each
     * page.
     */
    static class Live extends SkuVendorAdapter {

        /**
         * Both constants are fixed when the class initializes, so a later change of consultation
         * mode or layout type does not affect them. Layout type 1 gives one row of 4 per page;
         * otherwise each page has two rows of 3.
         */
        private static final int columnCount = resolveColumnCount();
        private static final int pageCapacity = resolvePageCapacity();
        private final int pageSize;

        private static int resolveColumnCount() {
            final boolean qm = QuickLaunchPreferenceHelper.QuickLaunchState.isConsultationMode();
            if (qm) {
                return (1 == ConsultationModeUnit.getBrandSetting().getVendorLayoutType()) ? 4 : 3;
            } else {
                return 3;
            }
        }

        private static int resolvePageCapacity() {
            final boolean qm = QuickLaunchPreferenceHelper.QuickLaunchState.isConsultationMode();
            if (qm) {
                return (1 == ConsultationModeUnit.getBrandSetting().getVendorLayoutType()) ? 4 : 6;
            } else {
                return 6;
            }
        }

        enum ViewType implements ViewHolderFactory<VendorHolder> {
            VENDOR {
                @Override
                public LiveVendorHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    final View itemView = LayoutInflater
                            .from(parent.getContext())
                            .inflate(ConsultationModeUnit.hasLuxuryPage() ? R.layout.item_sku_vendor_live_accessibility
                                    : R.layout.item_sku_vendor_live, parent, false);
                    return new LiveVendorHolder(itemView, parent);
                }
            },
            DUMMY {
                @Override
                public VendorHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    final ViewGroup itemView = (ViewGroup)
                            LayoutInflater
                                    .from(parent.getContext())
                                    .inflate((ConsultationModeUnit.hasLuxuryPage()
                                                    ? R.layout.item_sku_vendor_live_accessibility
                                                    : R.layout.item_sku_vendor_live),
                                            parent, false);
                    // Inflates the same layout as a real tile and hides it with GONE; the holder
                    // is still bound, against the placeholder vendor.
                    itemView.setVisibility(View.GONE);
                    return new LiveVendorHolder(itemView, parent);
                }
            }
        }

        /**
         * A single shared placeholder; getItemViewType recognizes it by identity, so a real vendor
         * with equal-looking fields is never treated as a dummy.
         */
        private static final VendorItem dummyItem = new VendorItem(
                new SkuStyle("", -1L, "", ""));

        public Live(Activity activity, List<SkuStyle> vendors) {
            super(activity, Arrays.asList(ViewType.values()));
            // With enough vendors this is the full capacity; otherwise it is the count rounded up
            // to whole rows, at least one row. Example with 3 columns and capacity 6: 0 vendors
            // give 3, 2 give 3, 4 give 6, and 9 give 6. Below capacity the items fit on a single
            // page.
            this.pageSize = (vendors.size() >= pageCapacity) ?
                    pageCapacity : Math.max(columnCount * (int) Math.ceil((double) vendors.size() / (double) columnCount), columnCount);
            loadVendors(vendors);
        }

        private void loadVendors(List<SkuStyle> vendors) {
            // Sorting reorders the caller's list in place, but its size, which pageSize was
            // derived from, is unchanged.
            sortVendors(vendors);
            List<VendorItem> items = new ArrayList<>();
            for (SkuStyle sku : vendors) {
                items.add(new VendorItem(sku));
            }
            // pad the last page with invisible placeholders
            final int dummyCount = (this.pageSize - vendors.size() % this.pageSize) % this.pageSize;
            for (int i = 0; i < dummyCount; ++i) {
                items.add(dummyItem);
            }
            replaceItems(items);
        }

        /**
         * Maps an adapter position to a list index within the same page, filling each column from
         * the bottom row up. Example with pageSize 6 and 3 columns (rowCount 2): positions 0 to 5
         * map to 3, 0, 4, 1, 5, 2, and position 6 maps to 9. With one row the mapping is the
         * identity.
         */
        public int toDisplayPosition(int position) {
            final int rowCount = this.pageSize / columnCount;
            final int pageNumber = position / this.pageSize;
            final int posWithinPage = position % this.pageSize;
            return pageNumber * pageSize + columnCount * (rowCount - 1 - (posWithinPage % rowCount)) + (posWithinPage / rowCount);
        }

        @Override
        public VendorItem getItemAt(int position) {
            return getItem(toDisplayPosition(position));
        }

        /**
         * The division is exact because loadVendors pads the item count to a multiple of pageSize.
         */
        public int getPageCount() {
            return getListItemCount() / pageSize;
        }

        public int getRowCount() {
            return pageSize / columnCount;
        }

        /**
         * Being static, these use pageCapacity, not pageSize; the two agree whenever there is more
         * than one page, since pageSize falls below capacity only for a single page.
         */
        public static boolean isPageStart(int position) {
            return (position % pageCapacity == 0);
        }

        public static int pageIndexOf(int position) {
            return position / pageCapacity;
        }


        @Override
        public final void onBindViewHolder(VendorHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            holder.bind(getItemAt(position), false);
            // Only the first selected position shows the checkmark, compared in adapter positions.
            holder.setCheckmarkVisible(position == getFirstSelectedPosition());
        }

        @Override
        public int getItemViewType(int position) {
            // The item is looked up through the page mapping so the view type matches what binding
            // shows at this position.
            VendorItem item = getItemAt(position);
            return ((item != Live.dummyItem) ? ViewType.VENDOR : ViewType.DUMMY).ordinal();
        }

        /**
         * Returns the adapter position whose mapped item matches, not the list index, so the
         * result pairs with getItemAt and with binding.
         */
        @Override
        public int indexOfVendor(String vendorName) {
            for (int i = 0; i < getListItemCount(); ++i) {
                if (getItemAt(i).getVendor().getLabel().equals(vendorName)) {
                    return i;
                }
            }
            return -1;
        }

        static class LiveVendorHolder extends VendorHolder {
            /**
             * A one-shot listener: at the first layout change of the observed view it removes
             * itself, then sizes the item from that view's width.
             */
            View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(
                        View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    v.removeOnLayoutChangeListener(this);
                    applyColumnWidth(v);
                }
            };
            private final ImageView logoView;
            private final TextView vendorText;

            /**
             * The listener field is initialized before this body runs, so applyColumnWidth can
             * register it if the parent has no width yet.
             */
            LiveVendorHolder(View itemView, ViewGroup parent) {
                super(itemView);
                applyColumnWidth(parent);
                logoView = (ImageView) findView(R.id.sku_vendor_image);
                vendorText = (TextView) findView(R.id.sku_vendor_text);
            }

            @Override
            public void bind(VendorItem item, boolean hasNext) {
                if (null != itemView) {
                    itemView.setContentDescription(
                            item.getVendor().getLabel() + Globals.getInstance().getString(R.string.accessibility_button));
                }
                String path = "";
                if (!TextUtils.isEmpty(item.getVendor().getCategory())) {
                    path = orEmpty(CustomerLogoFetcher.getSkuSeriesImagePath(CustomerLogoFetcher.SkuSeriesType.CONSULTATION,
                            item.getVendor().getCategory(),
                            QuickLaunchPreferenceHelper.QuickLaunchState.getSkuSeriesLogoSetting()));
                }
                final File file = pickExistingFile(path,
                        orEmpty(CustomerLogoFetcher.getImagePath(CustomerLogoFetcher.Type.CONSULTATION, item.getVendor().getId(),
                                QuickLaunchPreferenceHelper.QuickLaunchState.getCustomerLogoSetting())));
                vendorText.setVisibility((file != null) ? View.INVISIBLE : View.VISIBLE);
                logoView.setVisibility((file != null) ? View.VISIBLE : View.INVISIBLE);
                if (null != file) {
                    AssetImageLoader.displayImage(logoView, file.getPath());
                } else {
                    vendorText.setText(item.getVendor().name);
                }

            }

            private static String orEmpty(String path) {
                return (null == path) ? "" : path;
            }

            /**
             * Checks the disk at bind time; the first existing path wins, and the result is null
             * when neither exists.
             */
            private static File pickExistingFile(String p1, String p2) {
                final File f1 = new File(p1);
                final File f2 = new File(p2);
                return f1.exists() ? f1 : (f2.exists() ? f2 : null);
            }

            /**
             * Until the observed view has a width, this defers to the listener. After that it sets
             * the item width to the inner width split over columnCount, using integer division.
             * Example: 1080 wide with 24 padding on each side and 3 columns gives 344. The cast
             * expects RecyclerView layout params on the item.
             */
            void applyColumnWidth(View v) {
                if (v.getWidth() == 0) {
                    v.addOnLayoutChangeListener(layoutListener);
                } else {
                    RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) itemView.getLayoutParams();
                    lp.width = (v.getWidth() - v.getPaddingLeft() - v.getPaddingRight()) / columnCount;
                    itemView.setLayoutParams(lp);
                }
            }

        }
    }
}
