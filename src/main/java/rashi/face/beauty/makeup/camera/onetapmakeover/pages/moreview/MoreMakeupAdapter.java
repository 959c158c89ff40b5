/*
 * Supplies a RecyclerView list of makeup categories in which each row is a MakeupListItem tagged
 * with a ViewType. buildItems turns the given categories into that flat list, sometimes preceded
 * by title and premium rows, and hands it to replaceItems, both in the constructor and from
 * updateItems. The ViewType constants also act as view holder factories. getItemViewType returns a
 * constant's ordinal, the superclass receives values() in the same order, and each constant
 * inflates a layout and builds a holder whose bind fills the row from its item.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.pages.moreview;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pf.common.PfCommon;
import com.pf.common.utility.DisplayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.setting.StoreProvider;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BaseRecyclerAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;

public class MoreMakeupAdapter extends BaseRecyclerAdapter<MoreMakeupAdapter.MakeupListItem, MoreMakeupAdapter.BaseViewHolder> {
    /**
     * One row of the list: a view type plus a title, a category, or neither, depending on which
     * constructor built it.
     */
    public static class MakeupListItem implements BaseRecyclerAdapter.ListItem {
        final private MoreMakeupAdapter.ViewType type;

        //titleView
        private String title;

        //category view
        private Category category;

        private MakeupListItem(MoreMakeupAdapter.ViewType type){
            this.type = type;
        }

        private MakeupListItem(MoreMakeupAdapter.ViewType type, String title) {
            this.type = type;
            this.title = title;
        }

        private MakeupListItem(MoreMakeupAdapter.ViewType type, Category category) {
            this.type = type;
            this.category = category;
        }

        /**
         * Returns empty text rather than null for rows built without a title, such as the premium
         * row.
         */
        public String getTitle() {
            return TextUtils.isEmpty(this.title) ? "" : this.title;
        }

        public Category getCategory() {
            return this.category;
        }
    }

    public MoreMakeupAdapter(Activity activity, List<Category> categories) {
        super(activity, Arrays.asList(MoreMakeupAdapter.ViewType.values()));
        buildItems(categories);
    }

    @Override
    public void onBindViewHolder(final BaseViewHolder holder, int position) {
        // The superclass bind runs first, then the holder fills its views from the item at this
        // position.
        super.onBindViewHolder(holder, position);
        holder.bind(getItem(position));
        // Stores the adapter position on the row view, so code reading the tag gets the position
        // bound last.
        holder.itemView.setTag(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Example: a TITLE row yields 3, its index in values() and in the list the constructor
        // gives the superclass.
        return getItem(position).type.ordinal();
    }

    /**
     * Rebuilds the whole list, title and premium rows included, and replaces the current items.
     */
    public void updateItems(final Iterable<Category> categories) {
        buildItems(categories);
    }

    private void buildItems(final Iterable<Category> categories) {
        List<MakeupListItem> newItems = new ArrayList();
        // The two title rows and the premium row are added only outside the China store while
        // quick launch is off; otherwise the list holds categories alone.
        if(!StoreProvider.CURRENT.isChina() && !QuickLaunchPreferenceHelper.QuickLaunchState.isEnabled()) {
            newItems.add(new MakeupListItem(ViewType.TITLE, PfCommon.getContext().getString(R.string.premium_collections)));
            newItems.add(new MakeupListItem(ViewType.PREMIUM_COLLECTIONS));
            newItems.add(new MakeupListItem(ViewType.TITLE, PfCommon.getContext().getString(R.string.free_template)));
        }
        for(Category category : categories){
            // this one category is laid out in a single column
            if(category.getId() == 1420059L)
                newItems.add(new MakeupListItem(ViewType.ONE_COLUMN_CATEGORY, category));
            else
                newItems.add(new MakeupListItem(ViewType.TWO_COLUMN_CATEGORY, category));
        }

        // The new list replaces the old one in a single call, so the rows are never left partly
        // rebuilt.
        replaceItems(newItems);

    }

    /**
     * Each constant's createViewHolder delegates to its own createHolder, which inflates from the
     * parent's context rather than using the given inflater.
     */
    public enum ViewType implements SelectableAdapter.ViewHolderFactory<BaseViewHolder> {
        /**
         * Both category types inflate the same layout and build the same holder; only their view
         * type number differs.
         */
        ONE_COLUMN_CATEGORY {
            @Override
            public MoreMakeupAdapter.BaseViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                return createHolder(layoutInflater, parent);
            }

            public MoreMakeupAdapter.BaseViewHolder createHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.makeup_download_category_item, parent, false);
                return new CategoryViewHolder(view);
            }
        },
        TWO_COLUMN_CATEGORY {
            @Override
            public MoreMakeupAdapter.BaseViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                return createHolder(layoutInflater, parent);
            }

            public MoreMakeupAdapter.BaseViewHolder createHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.makeup_download_category_item, parent, false);
                return new CategoryViewHolder(view);
            }
        },
        PREMIUM_COLLECTIONS {
            @Override
            public MoreMakeupAdapter.BaseViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                return createHolder(layoutInflater, parent);
            }

            public MoreMakeupAdapter.BaseViewHolder createHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_premium_collection_view, parent, false);
                return new PremiumViewHolder(view);
            }
        },
        TITLE {
            @Override
            public MoreMakeupAdapter.BaseViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                return createHolder(layoutInflater, parent);
            }

            public MoreMakeupAdapter.BaseViewHolder createHolder(final LayoutInflater layoutInflater, final ViewGroup parent) {
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_store_title_view, parent, false);
                return new TitleViewHolder(view);
            }
        }
    }

    static class BaseViewHolder extends SelectableAdapter.SelectableViewHolder {
        BaseViewHolder(View view) {
            super(view);
        }

        /**
         * Does nothing by default, so a holder that ignores its item needs no override.
         */
        public void bind(MakeupListItem item) {

        }
    }

    static class CategoryViewHolder extends BaseViewHolder {
        final ImageView newIconView;
        final ImageView imageView;
        final TextView nameView;
        Category category;

        CategoryViewHolder(View view) {
            super(view);
            imageView = findView(R.id.categoryImage);
            nameView = findView(R.id.categoryName);
            newIconView = findView(R.id.categoryNewIcon);
        }

        @Override
        public void bind(MakeupListItem item) {
            category = item.getCategory();
            // Hidden categories collapse with GONE, while a category that is not new keeps the
            // icon's space with INVISIBLE.
            itemView.setVisibility(category.isVisible() ? View.VISIBLE : View.GONE);
            imageView.setImageDrawable(DisplayUtils.getDrawable(category.getImage()));
            nameView.setText(category.getName());
            newIconView.setVisibility(category.isNew() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    static class PremiumViewHolder extends BaseViewHolder {
        final ImageView badgeView;

        PremiumViewHolder(View view) {
            super(view);
            badgeView = findView(R.id.categoryNewIcon);
        }

        @Override
        public void bind(MakeupListItem item) {
            // The badge depends only on a stored preference, not on the item passed in.
            badgeView.setVisibility(PreferenceHelper.isPremiumNewIconHidden() ? View.GONE : View.VISIBLE);
        }
    }

    static class TitleViewHolder extends BaseViewHolder {
        final TextView titleView;

        TitleViewHolder(View view) {
            super(view);
            titleView = (TextView) findView(R.id.title);
        }

        @Override
        public void bind(MakeupListItem item) {
            // Forces the title row visible on every bind before setting its text, which is empty
            // when the item has no title.
            itemView.setVisibility(View.VISIBLE);
            titleView.setText(item.getTitle());
        }
    }
}
