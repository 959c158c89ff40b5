/*
 * Adapter for a vertical brand-logo list framed by two blank spacer rows. The item list is always
 * the top spacer, one BRAND row per brand, then the bottom spacer. The row type is the ViewType
 * ordinal, and the enum constants act as the view-holder factories handed to the base adapter. The
 * constructor derives the spacer heights from LayoutMetrics and the screen height and stores them
 * in static fields. The factories read those fields when they create spacer views. A brand row
 * loads its logo, shows an indicator when its position is the first selected one, and picks a
 * border drawable from the row's score.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.skincare.unit;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.pf.common.utility.DisplayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BaseRecyclerAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;

public final class SkinDiaryBrandListingAdapter
        extends BaseRecyclerAdapter<SkinDiaryBrandListingAdapter.ListItem, SkinDiaryBrandListingAdapter.ItemViewHolder> {
    /**
     * Static, so all adapter instances share these values. A spacer view takes the value current
     * when it is created, and later constructor calls do not resize spacers that already exist.
     */
    private static int paddingTop;
    private static int paddingBottom;

    public static class LayoutMetrics {

        int topOffset;

        int headerHeight;

        int footerHeight;

        public LayoutMetrics(
                final int topOffset, final int headerHeight, final int footerHeight) {

            this.topOffset = topOffset;
            this.headerHeight = headerHeight;
            this.footerHeight = footerHeight;
        }
    }

    @Override
    public final void onBindViewHolder(final ItemViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);

        // Compares against the base adapter's first selected position. Only one brand row at a
        // time shows the indicator, and spacer rows ignore the flag.
        holder.bind(getActivity(), getItem(position), getFirstSelectedPosition() == position);
    }

    public SkinDiaryBrandListingAdapter(
            final Activity activity, final Iterable<SkinCareBrand> brands,
            final LayoutMetrics metrics, final SkinCareDaily.Score score) {

        super(activity, Arrays.asList(ViewType.values()));

        // The top spacer fills the gap between the header and the list's top offset. For example,
        // topOffset 400 and headerHeight 150 give 250 px.
        paddingTop = metrics.topOffset - metrics.headerHeight;

        final int height = Globals.getInstance().getResources().getDisplayMetrics().heightPixels;
        final float navigatorHeight = DisplayUtils.getDimensionPixelSize(R.dimen.t70dp);

        // The bottom spacer is the screen height minus the top offset, the R.dimen.t70dp dimension
        // and the footer, rounded to whole pixels. For example, 1920 − 400 − 210 − 300 gives 1010
        // px.
        paddingBottom = Math.round(
                height - metrics.topOffset - navigatorHeight - metrics.footerHeight);

        buildItems(brands, score);
    }

    @Override
    public int getItemViewType(final int position) {
        // Ordinals index ViewType.values(), the same list handed to the base constructor, so each
        // row type maps back to its own factory.
        return getItem(position).type.ordinal();
    }

    private void buildItems(final Iterable<SkinCareBrand> brands, final SkinCareDaily.Score score) {

        final List<ListItem> items = new ArrayList<>();

        // The two spacers are shared static items, so every rebuild places the same objects at
        // both ends.
        items.add(ListItem.topPadding);
        brands.forEach(b -> items.add(new ListItem(ViewType.BRAND, b, score)));
        items.add(ListItem.bottomPadding);

        replaceItems(items);
    }

    /**
     * Rebuilds the whole list, spacers included, rather than patching the existing rows. The
     * spacer heights keep the values set by the last constructor call.
     */
    public void setBrands(final Iterable<SkinCareBrand> brands, final SkinCareDaily.Score score) {

        buildItems(brands, score);
    }

    public enum ViewType implements SelectableAdapter.ViewHolderFactory<ItemViewHolder> {
        PADDING_TOP {
            @Override
            public ItemViewHolder createViewHolder(
                    final LayoutInflater inflater, final ViewGroup parent) {

                return createHolder(inflater, parent);
            }

            public ItemViewHolder createHolder(
                    final LayoutInflater inflater, final ViewGroup parent) {

                final View itemView = new View(parent.getContext());

                // The height is read from the static field at creation time, so a recycled spacer
                // keeps its original height.
                itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, paddingTop));

                return new PaddingViewHolder(itemView);
            }
        },

        BRAND {
            @Override
            public ItemViewHolder createViewHolder(
                    final LayoutInflater inflater, final ViewGroup parent) {

                return createHolder(inflater, parent);
            }

            public ItemViewHolder createHolder(
                    final LayoutInflater inflater, final ViewGroup parent) {

                // The view is inflated with attachToRoot false because RecyclerView attaches item
                // views itself.
                final View itemView = LayoutInflater
                        .from(parent.getContext())
                        .inflate(
                                R.layout.item_skin_care_brand_image, parent, false);

                return new BrandViewHolder(itemView);
            }
        },

        PADDING_BOTTOM {
            @Override
            public ItemViewHolder createViewHolder(
                    final LayoutInflater inflater, final ViewGroup parent) {

                return createHolder(inflater, parent);
            }

            public ItemViewHolder createHolder(
                    final LayoutInflater inflater, final ViewGroup parent) {

                final View itemView = new View(parent.getContext());

                itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, paddingBottom));

                return new PaddingViewHolder(itemView);
            }
        }
    }

    public static class ListItem implements BaseRecyclerAdapter.ListItem {
        /**
         * Spacer items carry SkinCareBrand.nullBrand and a null score. They bind through
         * ItemViewHolder's empty bind, so the null score never reaches applyBorder.
         */
        private static final ListItem topPadding =
                new ListItem(ViewType.PADDING_TOP, SkinCareBrand.nullBrand, null);

        private static final ListItem bottomPadding =
                new ListItem(ViewType.PADDING_BOTTOM, SkinCareBrand.nullBrand, null);

        private final SkinCareBrand brand;

        private final SkinCareDaily.Score score;

        private final ViewType type;

        private ListItem(
                final ViewType viewType, final SkinCareBrand brand,
                final SkinCareDaily.Score score) {

            type = viewType;
            this.brand = brand;
            this.score = score;
        }

        /**
         * Returns the brand tag, which BrandViewHolder parses as the image Uri for the logo.
         */
        public String getBrandId() {
            return brand.getBrandTag();
        }

        public SkinCareBrand getBrand() {
            return brand;
        }

        public SkinCareDaily.Score getScore() {
            return score;
        }

        public ViewType getType() {

            return type;
        }
    }

    static class PaddingViewHolder extends ItemViewHolder {

        PaddingViewHolder(final View itemView) {
            super(itemView);
        }
    }

    static class BrandViewHolder extends ItemViewHolder {
        /**
         * Field initializers run after super(itemView), so the holder's view already exists when
         * findView runs.
         */
        final ImageView iconView = (ImageView) findView(R.id.brandIcon);

        final View indicatorView = findView(R.id.brandIndicator);

        final View borderView = findView(R.id.brandBorder);

        BrandViewHolder(final View itemView) {
            super(itemView);
        }

        @Override
        public void bind(final Activity activity, final ListItem item, final boolean isSelected) {
            Glide.with(activity)
                    .load(Uri.parse(item.getBrandId()))
                    .into(iconView);

            indicatorView.setVisibility(isSelected ? View.VISIBLE : View.GONE);

            applyBorder(item);
        }

        private void applyBorder(final ListItem item) {
            // Any score outside the five listed cases leaves the border's current background
            // unchanged. A recycled row can therefore keep the border from its previous brand.
            switch (item.getScore()) {
                case ALL:
                    borderView.setBackgroundResource(
                            R.drawable.unit_skincare_light_green_border);
                    break;

                case SPOT:
                    borderView.setBackgroundResource(
                            R.drawable.unit_skincare_brand_border);
                    break;

                case TEXTURE:
                    borderView.setBackgroundResource(
                            R.drawable.unit_skincare_texture_border);
                    break;

                case WRINKLE:
                    borderView.setBackgroundResource(
                            R.drawable.unit_skincare_wrinkles_border);
                    break;

                case DARK_CIRCLE:
                    borderView.setBackgroundResource(
                            R.drawable.unit_skincare_darkcircle_border);
                    break;

                default:
                    // no-op
                    break;
            }
        }
    }

    static class ItemViewHolder extends SelectableAdapter.SelectableViewHolder {

        ItemViewHolder(final View itemView) {
            super(itemView);
        }

        /**
         * The base bind does nothing, so spacer rows need no binding.
         */
        public void bind(
                final Activity activity, final ListItem item, final boolean isSelected) {

            // no-op
        }
    }
}
