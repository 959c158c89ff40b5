/*
 * Builds the rows of a detail list for a cloud album look: a products section and a look-details
 * section, each headed by a section row. The constructor fetches SKU records for the metadata's
 * SKU ids over the network. It then builds one feature object per makeup or accessory category on
 * an IO thread and hands the combined list to setItems on the main thread. Each row's ViewType
 * picks the row's view holder through its create factory, and its ordinal serves as the
 * RecyclerView view type. Feature objects read the metadata and a shared SKU map and parse SKU
 * JSON for names, images and links; view holders fill their views from them and load images
 * through Glide.
 */
package com.torletro.beautycircle.controller.adapter.cloudalbumdetailadapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.request.RequestOptions;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.activity.CloudAlbumDetailActivity;
import com.torletro.beautycircle.model.Cloud;
import com.torletro.beautycircle.model.CloudAlbumDetailMetadata;
import com.torletro.beautycircle.model.network.ApiUrls;
import com.torletro.beautycircle.model.network.CloudNetwork;
import com.torletro.beautycircle.utility.SafetyChecks;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.pf.common.PfCommon;
import com.pf.common.glide.transformation.RatioTransformation;
import com.pf.common.utility.AssetUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Lists2;
import com.pf.common.utility.Locales;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.StringUtils2;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import w.ColorChooser;
import w.MultiColorView;
import w.RoundedColorView;
import w.TwoColorGradientView;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rows are FeatureItems from two lists: FEATURE_ORDER for the products section and detailItems for
 * the look section. Both are filled once by loadFeatures and kept after setItems, because
 * isLastInSection and the two empty queries read them rather than the adapter's item list.
 */
public class DetailAdapter extends ListRecyclerViewAdapter<DetailAdapter.FeatureItem, DetailAdapter.FeatureViewHolder> {
    private static final String TAG = "DetailAdapter";

    /**
     * Each constant's create inflates the layout for one row kind and wraps it in the matching
     * holder. The constructor passes values() in declaration order as the factory list, and
     * getItemViewType reports a row's ordinal, so both follow the same constant order. Several
     * constants share a layout and differ only in holder class.
     */
    public enum ViewType implements SelectableRecyclerAdapter.ViewHolderFactory<FeatureViewHolder> {
        SECTION_PRODUCT {
            @Override
            public FeatureViewHolder create(LayoutInflater inflater, ViewGroup parent) {
                return new FeatureViewHolder.SectionViewHolder(inflater.inflate(R.layout.view_item_detail_section, parent, false));
            }
        },
        /**
         * Built exactly like SECTION_PRODUCT; loadFeatures uses this constant only for the header
         * it inserts at the top of the look-details list.
         */
        SECTION_DETAIL {
            @Override
            public FeatureViewHolder create(LayoutInflater inflater, ViewGroup parent) {
                return new FeatureViewHolder.SectionViewHolder(inflater.inflate(R.layout.view_item_detail_section, parent, false));
            }
        },

        /**
         * Chosen by loadFeatures for any feature whose SKU id is a key of the fetched SKU map,
         * whatever the feature's own view type. It gives a brand, product and shade row with
         * purchase or more-info buttons.
         */
        PRODUCT {
            @Override
            public FeatureViewHolder create(LayoutInflater inflater, ViewGroup parent) {
                return new FeatureViewHolder.ProductViewHolder(inflater.inflate(R.layout.view_item_detail_product, parent, false));
            }
        },
        /**
         * Chosen instead of PRODUCT for a hair dye whose metadata holds a SKU set; its holder
         * lists one nested row per metadata item.
         */
        PRODUCTS {
            @Override
            public FeatureViewHolder create(LayoutInflater inflater, ViewGroup parent) {
                return new FeatureViewHolder.ProductsViewHolder(inflater.inflate(R.layout.view_item_detail_products, parent, false));
            }
        },
        /**
         * Binds through the plain ParameterViewHolder with no per-category additions.
         */
        GENERAL_FEATURE {
            @Override
            public FeatureViewHolder create(LayoutInflater inflater, ViewGroup parent) {
                return new FeatureViewHolder.ParameterViewHolder(inflater.inflate(R.layout.view_item_detail_parameter, parent, false));
            }
        },
        /**
         * Eye shadow gets a ColorChooser-based holder that can show each color's intensity on its
         * own label.
         */
        EYE_SHADOW {
            @Override
            public FeatureViewHolder create(LayoutInflater inflater, ViewGroup parent) {
                return new FeatureViewHolder.EyeShadowViewHolder(inflater.inflate(R.layout.view_item_detail_parameter_eyeshadow, parent, false));
            }
        },
        EYE_BROW {
            @Override
            public FeatureViewHolder create(LayoutInflater inflater, ViewGroup parent) {
                return new FeatureViewHolder.EyeBrowViewHolder(inflater.inflate(R.layout.view_item_detail_parameter_eyebrow, parent, false));
            }
        },
        /**
         * Eye contact uses the shape layout, whose holder adds a shape image and a shape-intensity
         * text.
         */
        EYE_CONTACT {
            @Override
            public FeatureViewHolder create(LayoutInflater inflater, ViewGroup parent) {
                return new FeatureViewHolder.EyeContactViewHolder(inflater.inflate(R.layout.view_item_detail_parameter_shape, parent, false));
            }
        },
        /**
         * Eye lines, eye lashes, foundation, hair dye, blush and double eyelid all inflate the
         * plain parameter layout; only the holder class that binds it differs.
         */
        EYE_LINES {
            @Override
            public FeatureViewHolder create(LayoutInflater inflater, ViewGroup parent) {
                return new FeatureViewHolder.EyeLinesViewHolder(inflater.inflate(R.layout.view_item_detail_parameter, parent, false));
            }
        },
        EYE_LASHES {
            @Override
            public FeatureViewHolder create(LayoutInflater inflater, ViewGroup parent) {
                return new FeatureViewHolder.EyeLashesViewHolder(inflater.inflate(R.layout.view_item_detail_parameter, parent, false));
            }
        },
        FOUNDATION {
            @Override
            public FeatureViewHolder create(LayoutInflater inflater, ViewGroup parent) {
                return new FeatureViewHolder.FoundationViewHolder(inflater.inflate(R.layout.view_item_detail_parameter, parent, false));
            }
        },
        WIG {
            @Override
            public FeatureViewHolder create(LayoutInflater inflater, ViewGroup parent) {
                return new FeatureViewHolder.WigViewHolder(inflater.inflate(R.layout.view_item_detail_parameter_wig, parent, false));
            }
        },
        FACE_ART {
            @Override
            public FeatureViewHolder create(LayoutInflater inflater, ViewGroup parent) {
                return new FeatureViewHolder.FaceArtViewHolder(inflater.inflate(R.layout.view_item_detail_parameter_face_art, parent, false));
            }
        },
        /**
         * Shared by the face contour and face highlight features, both bound by
         * FaceContourViewHolder.
         */
        FACE_CONTOUR_PATTERN {
            @Override
            public FeatureViewHolder create(LayoutInflater inflater, ViewGroup parent) {
                return new FeatureViewHolder.FaceContourViewHolder(inflater.inflate(R.layout.view_item_detail_parameter_face_contour, parent, false));
            }
        },
        HAIR_DYE {
            @Override
            public FeatureViewHolder create(LayoutInflater inflater, ViewGroup parent) {
                return new FeatureViewHolder.HairDyeViewHolder(inflater.inflate(R.layout.view_item_detail_parameter, parent, false));
            }
        },
        /**
         * Shared by every accessory feature (eyewear, hair band, necklace, earrings, hat), since
         * AccessoryFeatureBase returns it.
         */
        ACCESSORY {
            @Override
            public FeatureViewHolder create(LayoutInflater inflater, ViewGroup parent) {
                return new FeatureViewHolder.AccessoryViewHolder(inflater.inflate(R.layout.view_item_detail_parameter_accessory, parent, false));
            }
        },
        BLUSH {
            @Override
            public FeatureViewHolder create(LayoutInflater inflater, ViewGroup parent) {
                return new FeatureViewHolder.BlushViewHolder(inflater.inflate(R.layout.view_item_detail_parameter, parent, false));
            }
        },
        DOUBLE_EYELID {
            @Override
            public FeatureViewHolder create(LayoutInflater inflater, ViewGroup parent) {
                return new FeatureViewHolder.DoubleEyelidViewHolder(inflater.inflate(R.layout.view_item_detail_parameter, parent, false));
            }
        },
        LIPSTICK {
            @Override
            public FeatureViewHolder create(LayoutInflater inflater, ViewGroup parent) {
                return new FeatureViewHolder.LipstickViewHolder(inflater.inflate(R.layout.view_item_detail_parameter_lipstick, parent, false));
            }
        },
    }

    /**
     * Base holder for every row of this adapter. bind and setDividerVisible do nothing here, so
     * bindItem can call both on any row, and a holder without content or divider simply ignores
     * them.
     */
    public static class FeatureViewHolder extends SelectableRecyclerAdapter.ViewHolder {

        public FeatureViewHolder(View itemView) {
            super(itemView);
        }

        void bind(FeatureItem item) {
        }

        void setDividerVisible(boolean visible) {
        }

        /**
         * Header row that shows only the section title.
         */
        static class SectionViewHolder extends FeatureViewHolder {

            public SectionViewHolder(View itemView) {
                super(itemView);
                title = (TextView) itemView.findViewById(R.id.details_section_title);
            }

            final TextView title;

            /**
             * Section rows carry a null feature, so this bind reads only the title and must not
             * touch item.feature.
             */
            @Override
            void bind(FeatureItem item) {
                title.setText(item.title);
            }
        }

        /**
         * Adds the divider and feature-name views shared by content rows. Field initialisers run
         * after super(itemView) returns, so these lookups happen once the base holder is built.
         */
        static class DividedViewHolder extends FeatureViewHolder {

            DividedViewHolder(View itemView) {
                super(itemView);
            }

            final View divider = findView(R.id.details_divider);
            final TextView featureName = (TextView) findView(R.id.details_feature_name);

            /**
             * GONE also removes the divider's space; bindItem hides it on the last row of each
             * section.
             */
            @Override
            void setDividerVisible(boolean visible) {
                divider.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * Row for one product: brand image and name, product name, shade name, swatches for its
         * colors, and at most one link button.
         */
        static class ProductViewHolder extends DividedViewHolder {

            ProductViewHolder(View itemView) {
                super(itemView);
            }
            final ImageView brandImage = (ImageView) findView(R.id.details_brand_image);
            final TextView brandName = (TextView) findView(R.id.details_brand_name);
            final TextView productName = (TextView) findView(R.id.details_product_long_name);
            final TextView shadeNameTop = (TextView) findView(R.id.details_shade_long_name_top);
            final TextView shadeName = (TextView) findView(R.id.details_shade_long_name);
            final View purchase = findView(R.id.details_purchase);
            final View moreInfo = findView(R.id.details_more_info);

            /**
             * Fills the texts from the feature's own SKU, starts the brand image load, then
             * decides the buttons and swatches. If the feature's SKU is missing, the link lookups
             * log an exception and return empty strings, so both buttons end up hidden.
             */
            @Override
            void bind(FeatureItem item) {
                featureName.setText(item.title);
                brandName.setText(item.feature.getVendor());
                productName.setText(item.feature.getProductName());
                shadeNameTop.setText(item.feature.getShadeName());
                shadeName.setText(item.feature.getShadeName());
                loadBrandImage(item.feature);
                final String purchaseLink = DetailAdapter.getPurchaseLink(item.feature.getSku(), item.feature.getSkuItemId());
                final String moreInfoLink = DetailAdapter.getMoreInfoLink(item.feature.getSku(), item.feature.getSkuItemId());
                // A purchase link takes priority: more-info shows only when there is no purchase
                // link, so at most one button is visible. The row is enabled only if one of them
                // is, which undoes the setEnabled(false) that bindItem applied just before bind.
                final boolean hasPurchaseLink = !TextUtils.isEmpty(purchaseLink);
                final boolean hasMoreInfoLink = !hasPurchaseLink && !TextUtils.isEmpty(moreInfoLink);
                purchase.setVisibility(hasPurchaseLink ? View.VISIBLE : View.GONE);
                moreInfo.setVisibility(hasMoreInfoLink ? View.VISIBLE : View.GONE);
                itemView.setEnabled(purchase.getVisibility() == View.VISIBLE || moreInfo.getVisibility() == View.VISIBLE);

                // Fills the swatch slots named by ColorChooser.presetColors. Slot i shows color i,
                // slots past the color count are hidden, and ids not present in this layout are
                // skipped. For example, with four slot ids and two colors, slots 0 and 1 show and
                // slots 2 and 3 are gone. An empty color list leaves all slots and both shade
                // texts as they were.
                final List<CloudAlbumDetailMetadata.Color> colors = item.feature.getColors();
                if (!CollectionUtils.isEmpty(colors)) {
                    for (int i = 0; i < ColorChooser.presetColors.size(); i++) {
                        final View colorViewWrap = findView(ColorChooser.presetColors.get(i));
                        if (colorViewWrap == null)
                            continue;
                        if (i < colors.size()) {
                            colorViewWrap.setVisibility(View.VISIBLE);
                            final RoundedColorView colorView = (RoundedColorView) colorViewWrap.findViewById(R.id.colorView);
                            // A null color or null rgb keeps the slot visible but does not change
                            // its color.
                            if (colors.get(i) == null || colors.get(i).rgb == null)
                                continue;
                            try {
                                // rgb is stored without the leading '#', so it is prefixed before
                                // parsing; for example "FF8800" becomes "#FF8800". A malformed
                                // value throws IllegalArgumentException, which is logged, and the
                                // slot keeps its previous color.
                                colorView.setColor(Color.parseColor('#' + colors.get(i).rgb));
                            } catch (IllegalArgumentException e) {
                                Log.d(TAG, "Set color " + i + '/' + colors.size() + " with: " + colors.get(i).rgb + " error: ", e);
                            }
                        } else {
                            colorViewWrap.setVisibility(View.GONE);
                        }
                    }

                    // With more than one color the shade name uses the upper text view and hides
                    // the lower one; with exactly one color it does the reverse. Both views
                    // already hold the same shade text.
                    if (colors.size() > 1) {
                        shadeNameTop.setVisibility(View.VISIBLE);
                        shadeName.setVisibility(View.GONE);
                    } else {
                        shadeNameTop.setVisibility(View.GONE);
                        shadeName.setVisibility(View.VISIBLE);
                    }
                }
            }

            /**
             * The image URI is computed in a PromisedTask, and onDone hands it to loadImage with
             * the feature's transformation, so the bitmap may arrive after bind returns.
             */
            void loadBrandImage(final Feature2 feature) {
                feature.getImageUri().then(new PromisedTask.ResultCallback<Uri>() {
                    @Override
                    protected void onDone(Uri result) {
                        DetailAdapter.loadImage(result, brandImage, feature);
                    }
                });
            }
        }

        /**
         * Row for a hair dye with a SKU set: a nested RecyclerView with one product line per
         * metadata item, each line with its own purchase or more-info button.
         */
        static class ProductsViewHolder extends DividedViewHolder {

            ProductsViewHolder(View itemView) {
                super(itemView);
            }

            final RecyclerView recyclerView = (RecyclerView) findView(R.id.details_products_recycler_view);
            /**
             * items and adapter are created on the first bind only and kept for the life of this
             * holder; the nested rows read items directly by position.
             */
            List<ProductsItem> items;
            ListRecyclerViewAdapter<ProductsItem, ProductItemViewHolder> adapter;

            /**
             * Handles a tap on a nested row. It acts only while the adapter's activity passes
             * SafetyChecks.isValid and the tapped row shows one of its two link buttons. In that
             * case it opens the purchase screen and returns true to mark the click handled;
             * otherwise it returns false.
             */
            private final SelectableRecyclerAdapter.ClickHandler clickHandler = new SelectableRecyclerAdapter.ClickHandler() {
                @Override
                public boolean handle(SelectableRecyclerAdapter.ViewHolder viewHolder) {
                    if (SafetyChecks.isValid(adapter.getActivity())) {
                        if (isVisible(viewHolder, R.id.details_purchase) || isVisible(viewHolder, R.id.details_more_info)) {
                            // getAdapterPosition indexes the nested adapter's own item list, the
                            // same list the rows were bound from.
                            final ProductsItem productsItem = adapter.getItem(viewHolder.getAdapterPosition());
                            final String skuId = productsItem.skuId;
                            final String skuItemId = productsItem.skuItemId;
                            final String purchaseLink = DetailAdapter.getPurchaseLink(productsItem.feature.getSku(skuId), skuItemId);
                            final String moreInfoLink = DetailAdapter.getMoreInfoLink(productsItem.feature.getSku(skuId), skuItemId);
                            // Same priority as in bind: the purchase link if non-empty, otherwise
                            // the more-info link, which matches whichever button the row shows.
                            Intent intent = CloudAlbumDetailActivity.createPurchaseIntent(skuId, skuItemId, URI.create(!TextUtils.isEmpty(purchaseLink) ? purchaseLink : moreInfoLink));
                            adapter.getActivity().startActivity(intent);
                            return true;
                        }
                    }
                    return false;
                }

                // A view missing from the row's layout counts as not visible.
                boolean isVisible(SelectableRecyclerAdapter.ViewHolder viewHolder, @IdRes int id) {
                    View view = viewHolder.itemView.findViewById(id);
                    return view != null && view.getVisibility() == View.VISIBLE;
                }
            };

            @Override
            void bind(final FeatureItem item) {
                featureName.setText(item.title);
                // The nested adapter is created here once; later binds skip this block and only
                // reattach it below.
                if (adapter == null) {
                    adapter = new ListRecyclerViewAdapter<ProductsItem, ProductItemViewHolder>(item.adapter.getActivity(),
                            Lists.<SelectableRecyclerAdapter.ViewHolderFactory<ProductItemViewHolder>>newArrayList(new SelectableRecyclerAdapter.ViewHolderFactory<ProductItemViewHolder>() {
                                @Override
                                public ProductItemViewHolder create(LayoutInflater inflater, ViewGroup parent) {
                                    return new ProductItemViewHolder(inflater.inflate(R.layout.detail_product_item, parent, false));
                                }
                            })) {
                        // One view type, matching the single factory in the list above.
                        @Override
                        public int getItemViewType(int position) {
                            return 0;
                        }

                        // Runs the base binding, then fills the row from the outer items list by
                        // its position.
                        @Override
                        public void bindItem(ProductItemViewHolder viewHolder, int position) {
                            super.bindItem(viewHolder, position);
                            viewHolder.bind(position);
                        }
                    };
                    // Every nested row shares clickHandler.
                    adapter.setClickListenerForAll(clickHandler);
                    items = new ArrayList<>();
                    // Only HAIR_DYE produces nested items; any other view type leaves the list
                    // empty. PRODUCTS rows are built only for hair dye, so the cast below matches.
                    switch (item.feature.getViewType()) {
                        case HAIR_DYE:
                            final CloudAlbumDetailMetadata.HairDye hairDye = (CloudAlbumDetailMetadata.HairDye) ((HairDyeFeature) item.feature).getFeature();
                            // No metadata items means an empty nested list.
                            if (hairDye.items == null)
                                break;
                            // One entry per metadata item, each keeping the shared feature plus
                            // the item's own SKU id and SKU item id.
                            for (final CloudAlbumDetailMetadata.Item source : hairDye.items) {
                                items.add(new ProductsItem(item.feature, source.skuId, source.skuItemId));
                            }
                            break;
                        default:
                            break;
                    }
                    adapter.setItems(items);
                }
                // Set on every bind so a recycled RecyclerView gets this holder's adapter back.
                recyclerView.setAdapter(adapter);
            }

            /**
             * Non-static inner class, so bind can read the enclosing holder's items list.
             */
            class ProductItemViewHolder extends SelectableRecyclerAdapter.ViewHolder {
                public ProductItemViewHolder(View itemView) {
                    super(itemView);
                    itemView.setBackgroundResource(R.drawable.image_selector_detail_item);
                }

                final ImageView brandImage = (ImageView) findView(R.id.details_brand_image);
                final TextView brandName = (TextView) findView(R.id.details_brand_name);
                final TextView productName = (TextView) findView(R.id.details_product_long_name);
                final TextView shadeNameTop = (TextView) findView(R.id.details_shade_long_name_top);
                final TextView shadeName = (TextView) findView(R.id.details_shade_long_name);
                final View purchase = findView(R.id.details_purchase);
                final View moreInfo = findView(R.id.details_more_info);
                final View divider = findView(R.id.details_product_divider);

                void bind(int position) {
                    // The divider is hidden only on the last row; with three items, rows 0 and 1
                    // show it and row 2 does not.
                    divider.setVisibility((position != items.size() - 1) ? View.VISIBLE : View.GONE);
                    final ProductsItem productsItem = items.get(position);
                    final String skuId = productsItem.skuId;
                    final String skuItemId = productsItem.skuItemId;
                    // Texts come from the SKU looked up by this item's skuId; a SKU absent from
                    // the map gives an empty vendor and product name.
                    brandName.setText(productsItem.feature.getVendor(skuId));
                    productName.setText(productsItem.feature.getProductName(skuId));
                    shadeNameTop.setText(productsItem.feature.getShadeName(skuId, skuItemId));
                    shadeName.setText(productsItem.feature.getShadeName(skuId, skuItemId));
                    loadBrandImage(productsItem.feature, skuId);

                    // Same link rule as the single-product row: purchase first, more-info only
                    // without a purchase link, and the row is enabled only when a button shows.
                    final String purchaseLink = DetailAdapter.getPurchaseLink(productsItem.feature.getSku(skuId), skuItemId);
                    final String moreInfoLink = DetailAdapter.getMoreInfoLink(productsItem.feature.getSku(skuId), skuItemId);
                    final boolean hasPurchaseLink = !TextUtils.isEmpty(purchaseLink);
                    final boolean hasMoreInfoLink = !hasPurchaseLink && !TextUtils.isEmpty(moreInfoLink);
                    purchase.setVisibility(hasPurchaseLink ? View.VISIBLE : View.GONE);
                    moreInfo.setVisibility(hasMoreInfoLink ? View.VISIBLE : View.GONE);
                    itemView.setEnabled(purchase.getVisibility() == View.VISIBLE || moreInfo.getVisibility() == View.VISIBLE);

                    // Each product row shows only the color at its own position.
                    final List<CloudAlbumDetailMetadata.Color> colors = Collections.singletonList(productsItem.feature.getColors().get(position));
                    // A singleton list always has one element, so only the first swatch slot shows
                    // this row's color and the remaining slots are hidden.
                    if (!CollectionUtils.isEmpty(colors)) {
                        for (int i = 0; i < ColorChooser.presetColors.size(); i++) {
                            final View colorViewWrap = findView(ColorChooser.presetColors.get(i));
                            if (colorViewWrap == null)
                                continue;
                            if (i < colors.size()) {
                                colorViewWrap.setVisibility(View.VISIBLE);
                                final RoundedColorView colorView = (RoundedColorView) colorViewWrap.findViewById(R.id.colorView);
                                if (colors.get(i) == null || colors.get(i).rgb == null)
                                    continue;
                                try {
                                    colorView.setColor(Color.parseColor('#' + colors.get(i).rgb));
                                } catch (IllegalArgumentException e) {
                                    Log.d(TAG, "Set color " + i + '/' + colors.size() + " with: " + colors.get(i).rgb + " error: ", e);
                                }
                            } else {
                                colorViewWrap.setVisibility(View.GONE);
                            }
                        }
                        // With one color the lower shade text is used and the upper one is hidden.
                        shadeNameTop.setVisibility(View.GONE);
                        shadeName.setVisibility(View.VISIBLE);
                    }
                }

                /**
                 * Loads the brand image of this item's SKU and applies the shared feature's
                 * transformation.
                 */
                void loadBrandImage(final Feature2 feature, final String skuId) {
                    feature.getImageUri(skuId).then(new PromisedTask.ResultCallback<Uri>() {
                        @Override
                        protected void onDone(Uri result) {
                            DetailAdapter.loadImage(result, brandImage, feature);
                        }
                    });
                }
            }

            /**
             * Value for one nested row; the feature object is shared by all rows of the same hair
             * dye.
             */
            final static class ProductsItem implements ListRecyclerViewAdapter.ListItem {
                ProductsItem(Feature2 feature, String skuId, String skuItemId) {
                    this.feature = feature;
                    this.skuId = skuId;
                    this.skuItemId = skuItemId;
                }

                private final Feature2 feature;
                private final String skuId;
                private final String skuItemId;
            }
        }

        /**
         * Row for a makeup parameter: a multi-color swatch, the first color's intensity and a
         * pattern image loaded from ID system data. Subclasses override bind, loadPattern or
         * setColors to change parts of this.
         */
        static class ParameterViewHolder extends DividedViewHolder {

            public ParameterViewHolder(final View itemView) {
                super(itemView);
            }

            /**
             * Set by setColors and read by getColor, so getColor is valid only after setColors has
             * run for the current item.
             */
            List<CloudAlbumDetailMetadata.Color> colors;
            final TextView intensity = (TextView) findView(R.id.details_intensity);
            final ImageView patternImage = (ImageView) findView(R.id.details_pattern_image);
            final MultiColorView colorView = (MultiColorView) findView(R.id.details_colors);
            final TwoColorGradientView gradientView = (TwoColorGradientView) findView(R.id.details_gradient_colors);

            /**
             * Binds title, colors, intensity and pattern in that order, so setColors runs before
             * any getColor use.
             */
            @Override
            void bind(FeatureItem item) {
                featureName.setText(item.title);
                setColors(item.feature.getColors());
                intensity.setText(getIntensityText(item.feature));
                loadPattern(item.feature);
            }

            /**
             * Skips the request when there are no pattern GUIDs. Only the first returned item is
             * used, and it is skipped when marked hidden.
             */
            void loadPattern(Feature2 feature) {
                if (!CollectionUtils.isEmpty(feature.getPatternGuids())) {
                    DetailAdapter.getIDSystemData(feature.getPatternGuids()).then(new PromisedTask.ResultCallback<List<PhotoItem>>() {
                        @Override
                        protected void onDone(List<PhotoItem> result) {
                            if (CollectionUtils.isEmpty(result))
                                return;
                            // "1" marks a pattern hidden in the room
                            if ("1".equalsIgnoreCase(result.get(0).getTitle()))
                                return;
                            DetailAdapter.loadImage(result.get(0).getUri(), patternImage);
                        }
                    });
                }
            }

            /**
             * Formats the first color's intensity with a percent sign; for example intensity 60
             * gives "60%", and no colors gives "0%".
             */
            String getIntensityText(Feature2 feature) {
                return new StringBuilder()
                        .append(!feature.getColors().isEmpty() ? feature.getColors().get(0).intensity : 0)
                        .append("%").toString();
            }

            /**
             * An empty rgb yields 0, the fully transparent ARGB value; otherwise rgb gets a '#'
             * prefix before parsing.
             */
            int getColor(int index) {
                final String rgb = colors.get(index).rgb;
                return !TextUtils.isEmpty(rgb) ? Color.parseColor('#' + rgb) : 0;
            }

            /**
             * Chooses the MultiColorView mode by color count: 1 fills the background, and 2, 3 and
             * 4 use the two-, three- and four-color setters. Any other count, zero included, logs
             * through wtf and leaves the view unchanged.
             */
            void setColors(final List<CloudAlbumDetailMetadata.Color> colors) {
                this.colors = colors;
                switch (colors.size()) {
                    case 1:
                        colorView.setBackgroundColor(getColor(0));
                        break;
                    case 2:
                        colorView.setTwoColors(getColor(0), getColor(1));
                        break;
                    case 3:
                        colorView.setThreeColors(getColor(0), getColor(1), getColor(2), 0.7F);
                        break;
                    case 4:
                        colorView.setFourColors(getColor(0), getColor(1), getColor(2), getColor(3));
                        break;
                    default:
                        Log.wtf(TAG, "colors is empty", new IllegalArgumentException());
                        break;
                }
            }

            void setGradientColors(int startColor, int endColor) {
                gradientView.setColors(startColor, endColor);
            }

            /**
             * INVISIBLE keeps the gradient's space in the layout, unlike GONE.
             */
            void setGradientVisible(boolean visible) {
                gradientView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }

            /**
             * Shows a two-color gradient from the first two colors unless there are fewer than two
             * colors or the style GUID is "upper_lower" in any case. For example, colors FF0000
             * and 0000FF with an empty style give a red-to-blue gradient, while the same colors
             * with "UPPER_LOWER" hide it.
             */
            void setGradient(List<CloudAlbumDetailMetadata.Color> colors, String styleGuid) {
                if (colors.size() < 2) {
                    setGradientVisible(false);
                } else if (!"upper_lower".equalsIgnoreCase(styleGuid)) {
                    setGradientColors(Color.parseColor('#' + colors.get(0).rgb), Color.parseColor('#' + colors.get(1).rgb));
                    setGradientVisible(true);
                } else {
                    setGradientVisible(false);
                }
            }
        }

        /**
         * Parameter row with an extra shape image and shape-intensity text; subclasses set the
         * shape image.
         */
        static class ShapeViewHolder extends ParameterViewHolder {

            ShapeViewHolder(final View itemView) {
                super(itemView);
            }

            final ImageView shapeImage = (ImageView) findView(R.id.details_shape_image);
            final TextView shapeIntensity = (TextView) findView(R.id.details_shape_intensity);

            /**
             * Repeats the base binding steps and adds the shape-intensity text between intensity
             * and pattern.
             */
            @Override
            void bind(FeatureItem item) {
                featureName.setText(item.title);
                setColors(item.feature.getColors());
                intensity.setText(getIntensityText(item.feature));
                shapeIntensity.setText(getShapeIntensityText(item.feature));
                loadPattern(item.feature);
            }

            /**
             * Needs a feature that overrides getShapeIntensity, since FeatureBase's version throws
             * UnsupportedOperationException. Among the features shown, only the eyebrow and
             * eye-contact ones override it, and theirs are the only view types that create shape
             * holders.
             */
            static String getShapeIntensityText(Feature2 feature) {
                return feature.getShapeIntensity() + "%";
            }
        }

        /**
         * Parameter row that shows colors through a ColorChooser and up to five per-color
         * intensity labels; subclasses supply the chooser's drawables.
         */
        abstract static class ColorIntensityViewHolder extends ParameterViewHolder {
            /**
             * Five label ids, so at most five colors get an intensity label.
             */
            static final List<Integer> INTENSITY_IDS = ImmutableList.of(
                    R.id.colorIntensity1,
                    R.id.colorIntensity2,
                    R.id.colorIntensity3,
                    R.id.colorIntensity4,
                    R.id.colorIntensity5);

            final List<TextView> intensityTexts = new ArrayList<>();
            final View intensityContainer = findView(R.id.intensity_text_container);
            /**
             * Built during field initialisation, before the subclass's own fields are set.
             * createColorChooserBuilder must therefore use only itemView and base members, as both
             * shown implementations do.
             */
            final ColorChooser colorChooser = createColorChooserBuilder().build();

            ColorIntensityViewHolder(final View itemView) {
                super(itemView);
                // Labels are added in INTENSITY_IDS order, so label i belongs to color i.
                for (Integer id : INTENSITY_IDS) {
                    intensityTexts.add((TextView) findView(id));
                }
            }

            /**
             * Does not call the base bind, so the base MultiColorView and single intensity text
             * are left as they are. For eye shadow or hair dye with a SKU, only the chooser shows
             * the colors and the intensity labels are hidden. Otherwise setColors fills both and
             * the labels show.
             */
            @Override
            void bind(FeatureItem item) {
                featureName.setText(item.title);
                loadPattern(item.feature);
                switch (item.feature.getViewType()) {
                    case HAIR_DYE:
                    case EYE_SHADOW:
                        if (item.feature.getSku() == null) {
                            setColors(item.feature.getColors());
                            intensityContainer.setVisibility(View.VISIBLE);
                            break;
                        }
                        colorChooser.setColors(item.feature.getColors());
                        intensityContainer.setVisibility(View.GONE);
                        break;
                    default:
                        setColors(item.feature.getColors());
                        intensityContainer.setVisibility(View.VISIBLE);
                        break;
                }
            }

            /**
             * Replaces the base version: passes the whole list to the chooser and sets one label
             * per color. With three colors, labels 0 to 2 show texts such as "40%" and labels 3
             * and 4 are hidden. The base colors field is not set here.
             */
            @Override
            void setColors(final List<CloudAlbumDetailMetadata.Color> list) {
                colorChooser.setColors(list);
                for (int i = 0; i < intensityTexts.size(); i++) {
                    intensityTexts.get(i).setVisibility(i < list.size() ? View.VISIBLE : View.GONE);
                    intensityTexts.get(i).setText(new StringBuilder()
                            .append(i < list.size() ? list.get(i).intensity : 0)
                            .append("%").toString());
                }
            }

            /**
             * Called from the field initialiser of colorChooser, before the subclass constructor
             * body runs.
             */
            abstract ColorChooser.Builder createColorChooserBuilder();
        }

        static class LipstickViewHolder extends ParameterViewHolder {

            public LipstickViewHolder(final View itemView) {
                super(itemView);
            }

            /**
             * Adds the gradient after the base binding, driven by the lipstick's style GUID.
             */
            @Override
            void bind(FeatureItem item) {
                super.bind(item);
                setGradient(item.feature.getColors(), item.feature.getStyleGuid());
            }
        }

        static class BlushViewHolder extends ParameterViewHolder {

            public BlushViewHolder(final View itemView) {
                super(itemView);
            }

            @Override
            void bind(FeatureItem item) {
                super.bind(item);
            }
        }

        /**
         * Accessory row that shows only the title and the pattern image; colors and intensity are
         * not bound.
         */
        static class AccessoryViewHolder extends ParameterViewHolder {

            public AccessoryViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            void bind(FeatureItem item) {
                featureName.setText(item.title);
                loadPattern(item.feature);
            }
        }

        static class HairDyeViewHolder extends ParameterViewHolder {

            public HairDyeViewHolder(final View itemView) {
                super(itemView);
                // Rotation is set once per holder, so every hair-dye gradient is drawn at 45
                // degrees.
                gradientView.setRotation(45.0F);
            }

            /**
             * After the base binding, a hair dye with more than one color hides the single
             * intensity text.
             */
            @Override
            void bind(FeatureItem item) {
                super.bind(item);
                final List<CloudAlbumDetailMetadata.Color> colors = item.feature.getColors();
                if (!CollectionUtils.isEmpty(colors)) {
                    if (colors.size() > 1) {
                        intensity.setVisibility(View.GONE);
                    }
                }
            }

            /**
             * Shows a bundled hair image instead of fetching patterns, passed through the
             * feature's transformation; HairDyeFeature opts into the 0.75 ratio.
             */
            @Override
            void loadPattern(Feature2 feature) {
                DetailAdapter.loadImage(Uri.parse("file:///android_asset/sku/img_menu_hair_sku_l.png"), patternImage, feature);
            }

            /**
             * Sets the field first so getColor works. One color fills the MultiColorView through
             * the base method, while two set the gradient colors and leave the gradient's
             * visibility as the layout has it. Any other non-empty count logs through wtf, and an
             * empty list does nothing.
             */
            @Override
            void setColors(final List<CloudAlbumDetailMetadata.Color> colors) {
                this.colors = colors;
                if (!CollectionUtils.isEmpty(colors)) {
                    switch (colors.size()) {
                        case 1:
                            super.setColors(colors);
                            break;
                        case 2:
                            setGradientColors(getColor(0), getColor(1));
                            break;
                        default:
                            Log.wtf(TAG, "HairDye colors is empty", new IllegalArgumentException());
                            break;
                    }
                }
            }
        }

        static class FoundationViewHolder extends ParameterViewHolder {

            public FoundationViewHolder(final View itemView) {
                super(itemView);
            }

            /**
             * The base loadPattern fetches nothing here because FoundationFeature returns no
             * pattern GUIDs; the pattern image is then set from a bundled asset.
             */
            @Override
            void bind(FeatureItem item) {
                super.bind(item);
                patternImage.setImageBitmap(AssetUtils.decodeAsset("assets://makeup/skintoner/pattern_foundation.png"));
            }
        }

        static class EyeLashesViewHolder extends ParameterViewHolder {

            EyeLashesViewHolder(final View itemView) {
                super(itemView);
            }

            @Override
            void bind(FeatureItem item) {
                super.bind(item);
            }
        }

        static class EyeLinesViewHolder extends ParameterViewHolder {

            EyeLinesViewHolder(final View itemView) {
                super(itemView);
            }

            @Override
            void bind(FeatureItem item) {
                super.bind(item);
            }
        }

        static class EyeContactViewHolder extends ShapeViewHolder {

            EyeContactViewHolder(final View itemView) {
                super(itemView);
            }

            /**
             * Sets the shape image from a bundled asset after the shape-row binding.
             */
            @Override
            void bind(FeatureItem item) {
                super.bind(item);
                shapeImage.setImageBitmap(AssetUtils.decodeAsset("assets://makeup/misc/strenth_eyecontact.png"));
            }
        }

        /**
         * Eyebrow row: besides the shape-row views it has arch, shape and thickness labels and a
         * pattern text used for the general eyebrow.
         */
        static class EyeBrowViewHolder extends ShapeViewHolder {

            EyeBrowViewHolder(final View itemView) {
                super(itemView);
            }

            final TextView patternText = (TextView) findView(R.id.details_pattern_text);
            final TextView archIntensity = (TextView) findView(R.id.arch_intensity);
            final TextView browShapeIntensity = (TextView) findView(R.id.shape_intensity);
            final TextView thickIntensity = (TextView) findView(R.id.thick_intensity);

            /**
             * Binds the shape row first, then the three brow labels, then decides between 2D and
             * 3D display from a second ID system request.
             */
            @SuppressLint("SetTextI18n")
            @Override
            void bind(FeatureItem item) {
                super.bind(item);
                // Only EyeBrowFeature returns EYE_BROW, so this cast matches.
                final EyeBrowFeature feature = (EyeBrowFeature) item.feature;
                shapeImage.setImageBitmap(AssetUtils.decodeAsset("assets://makeup/misc/strenth_eyebrowahape.png"));
                // Each label reads as the localized name, a space and the value with a percent
                // sign; a curvature of 30 gives the arch name followed by " 30%".
                archIntensity.setText(PfCommon.getContext().getString(R.string.detail_eyebrow_arch) + " "
                        + feature.getBrowCurvature() + "%");
                browShapeIntensity.setText(PfCommon.getContext().getString(R.string.detail_eyebrow_shape) + " "
                        + feature.getBrowDefinition() + "%");
                thickIntensity.setText(PfCommon.getContext().getString(R.string.detail_eyebrow_thickness) + " "
                        + feature.getBrowThickness() + "%");
                // Uses the tag of the first result, which getIDSystemData fills from
                // attr_texture_supported_mode.
                DetailAdapter.getIDSystemData(item.feature.getPatternGuids()).then(new PromisedTask.ResultCallback<List<PhotoItem>>() {
                    @Override
                    protected void onDone(List<PhotoItem> result) {
                        if (CollectionUtils.isEmpty(result))
                            return;
                        // 3D brows show the separate arch, shape and thickness values
                        final boolean isThreeD = "ALL".equalsIgnoreCase(result.get(0).getTag())
                                || "3D".equalsIgnoreCase(result.get(0).getTag());
                        // 3D hides the shape image and shape intensity and shows the three brow
                        // labels; any other tag does the opposite.
                        shapeImage.setVisibility(isThreeD ? View.GONE : View.VISIBLE);
                        shapeIntensity.setVisibility(isThreeD ? View.GONE : View.VISIBLE);
                        archIntensity.setVisibility(isThreeD ? View.VISIBLE : View.GONE);
                        browShapeIntensity.setVisibility(isThreeD ? View.VISIBLE : View.GONE);
                        thickIntensity.setVisibility(isThreeD ? View.VISIBLE : View.GONE);
                        if (isThreeD) {
                            // In 3D mode the shape-intensity text is replaced by the bare
                            // definition value, for example 40 rather than "40%".
                            shapeIntensity.setText("" + feature.getBrowDefinition());
                        }
                    }
                });
            }

            /**
             * When the first pattern GUID is "Eyebrow_general", the image is cleared and the
             * localized "original" text is shown instead of fetching. Every other case uses the
             * base fetch.
             */
            @Override
            void loadPattern(Feature2 feature) {
                if (!feature.getPatternGuids().isEmpty() && "Eyebrow_general".equals(feature.getPatternGuids().get(0))) {
                    patternImage.setImageBitmap(null);
                    patternText.setText(PfCommon.getContext().getString(R.string.common_original));
                } else {
                    super.loadPattern(feature);
                }
            }
        }

        /**
         * Eye-shadow colors are drawn with a normal drawable and a shimmer drawable.
         */
        static class EyeShadowViewHolder extends ColorIntensityViewHolder {

            public EyeShadowViewHolder(final View itemView) {
                super(itemView);
            }

            @Override
            ColorChooser.Builder createColorChooserBuilder() {
                final Drawable shineDrawable = itemView.getResources().getDrawable(R.drawable.colorbtn_eyeshadow_color_shine);
                final Drawable colorDrawable = itemView.getResources().getDrawable(R.drawable.colorbtn_eyeshadow_color);
                return new ColorChooser.Builder(itemView).setNormalDrawable(colorDrawable).setShimmerDrawable(shineDrawable);
            }
        }

        /**
         * Hair row that shows either colors or a placeholder, depending on the wig mode read from
         * the first pattern's ID system data.
         */
        static class WigViewHolder extends ParameterViewHolder {

            public WigViewHolder(View itemView) {
                super(itemView);
            }

            private final View colorsContainer = findView(R.id.details_colors_container);
            private final View intensityPlaceHolder = findView(R.id.details_intensity_place_holder);

            /**
             * The intensity text is set by the base bind and again here with the same format; the
             * wig mode then loads asynchronously.
             */
            @Override
            void bind(FeatureItem item) {
                super.bind(item);
                intensity.setText(getIntensityText(item.feature));
                loadWigMode(item);
            }

            @Override
            String getIntensityText(Feature2 feature) {
                return (!feature.getColors().isEmpty() ? feature.getColors().get(0).intensity : 0) + "%";
            }

            /**
             * "colored" in any case hides the colors and shows the placeholder; any other value,
             * an empty one included, shows the colors.
             */
            private void setWigMode(String mode) {
                final boolean colored = "colored".equalsIgnoreCase(mode);
                colorsContainer.setVisibility(colored ? View.GONE : View.VISIBLE);
                intensityPlaceHolder.setVisibility(colored ? View.VISIBLE : View.GONE);
            }

            /**
             * Reads the first result's description, which getIDSystemData fills from
             * attr_wig_model_mode; empty or hidden results leave the mode unchanged.
             */
            private void loadWigMode(FeatureItem item) {
                DetailAdapter.getIDSystemData(item.feature.getPatternGuids()).then(new PromisedTask.ResultCallback<List<PhotoItem>>() {
                    @Override
                    protected void onDone(List<PhotoItem> result) {
                        if (CollectionUtils.isEmpty(result))
                            return;
                        if ("1".equalsIgnoreCase(result.get(0).getTitle()))
                            return;
                        setWigMode(result.get(0).getDescription());
                    }
                });
            }
        }

        /**
         * Face-art row with three pattern slots instead of the single pattern image.
         */
        static class FaceArtViewHolder extends ParameterViewHolder {

            public FaceArtViewHolder(final View itemView) {
                super(itemView);
            }

            final ImageView patternImage1 = (ImageView) findView(R.id.details_pattern_image1);
            final ImageView patternImage2 = (ImageView) findView(R.id.details_pattern_image2);
            final ImageView patternImage3 = (ImageView) findView(R.id.details_pattern_image3);
            /**
             * Index i here matches index i of the ID system results.
             */
            final List<ImageView> patternImages = Arrays.asList(patternImage1, patternImage2, patternImage3);

            /**
             * Shows only the title and the pattern slots; colors are not bound.
             */
            @Override
            void bind(FeatureItem item) {
                featureName.setText(item.title);
                loadPattern(item.feature);
            }

            /**
             * Fills up to three slots from the results in order. Results past the third are
             * ignored, and hidden ones (title "1") are skipped, leaving that slot's visibility
             * unchanged. With four results where the second is hidden, slots 0 and 2 load and the
             * fourth result is dropped.
             */
            @Override
            void loadPattern(Feature2 feature) {
                DetailAdapter.getIDSystemData(feature.getPatternGuids()).then(new PromisedTask.ResultCallback<List<PhotoItem>>() {
                    @Override
                    protected void onDone(List<PhotoItem> result) {
                        Log.d("loadPatternImages done");
                        if (CollectionUtils.isEmpty(result))
                            return;
                        for (int i = 0; i < result.size() && i < patternImages.size(); i++) {
                            if (!"1".equalsIgnoreCase(result.get(i).getTitle())) {
                                showPatternImage(i, result.get(i).getUri());
                            }
                        }
                    }
                });
            }

            /**
             * Makes the slot visible and loads the image without a transformation.
             */
            void showPatternImage(int index, Uri uri) {
                patternImages.get(index).setVisibility(View.VISIBLE);
                DetailAdapter.loadImage(uri, patternImages.get(index));
            }
        }

        static class DoubleEyelidViewHolder extends ParameterViewHolder {

            public DoubleEyelidViewHolder(final View itemView) {
                super(itemView);
            }

            @Override
            void bind(FeatureItem item) {
                super.bind(item);
            }
        }

        /**
         * Face contour and highlight use only the shimmer drawable.
         */
        static class FaceContourViewHolder extends ColorIntensityViewHolder {

            FaceContourViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            ColorChooser.Builder createColorChooserBuilder() {
                final Drawable shineDrawable = itemView.getResources().getDrawable(R.drawable.colorbtn_eyeshadow_color_shine);
                return new ColorChooser.Builder(itemView).setShimmerDrawable(shineDrawable);
            }
        }
    }

    /**
     * Products-section rows, with a header at index 0 once the list is non-empty. It is written on
     * the IO thread by loadFeatures and read on the main thread afterwards, and it stays empty
     * until loading finishes.
     */
    private final List<FeatureItem> FEATURE_ORDER = new ArrayList<>();
    /**
     * Look-details rows, built the same way as FEATURE_ORDER and with their own header.
     */
    private final List<FeatureItem> detailItems = new ArrayList<>();

    /**
     * Loading starts right away; the adapter has no items until the SKU fetch and feature build
     * finish and setItems runs on the main thread.
     */
    public DetailAdapter(final Activity activity, final CloudAlbumDetailMetadata metadata) {
        super(activity, Arrays.asList(ViewType.values()));
        loadSkus(metadata);
    }

    /**
     * Builds all feature rows and publishes them; the order of the list below is the row order
     * within each section.
     */
    private void loadFeatures(final CloudAlbumDetailMetadata metadata, final Map<String, Cloud.Sku> skus) {
        // The build runs on an IO thread because some isAvailable checks, such as face art's,
        // block on a network request. The result is observed on the main thread. The error
        // consumer ignores errors, which the callable already catches.
        io.reactivex.Single.fromCallable(new Callable<List<FeatureItem>>(){
            @Override
            public List<FeatureItem> call() throws Exception {
                return doInBackground();
            }

            List<FeatureItem> doInBackground() throws Exception {
                try {
                    for (Feature2 feature : ImmutableList.<Feature2>of(
                            new EyeShadowFeature(metadata, skus),
                            new EyeLinesFeature(metadata, skus),
                            new EyeLashesFeature(metadata, skus),
                            new EyeBrowFeature(metadata, skus),
                            new EyeContactFeature(metadata, skus),
                            new LipstickFeature(metadata, skus),
                            new BlushFeature(metadata, skus),
                            new FoundationFeature(metadata, skus),
                            new FaceContourFeature(metadata, skus),
                            new FaceHighlightFeature(metadata, skus),
                            new WigFeature(metadata, skus),
                            new HairDyeFeature(metadata, skus),

                            new EyeLidFeature(metadata, skus),
                            new FaceArtFeature(metadata, skus),
                            new EyeWearFeature(metadata, skus),
                            new HairBandFeature(metadata, skus),
                            new NecklaceFeature(metadata, skus),
                            new EarringsFeature(metadata, skus),
                            new HatFeature(metadata, skus))
                    ) {
                        // A feature goes to the products section when its SKU id is a key of the
                        // SKU map, or when it is a hair dye with a SKU set. It then also goes to
                        // the look section if available, unless skipDetail says otherwise. For
                        // example, an eye shadow with a fetched SKU appears in both sections,
                        // earrings with a fetched SKU appear only under products, and an
                        // unavailable feature without a SKU appears nowhere.
                        if (skus.containsKey(feature.getSkuId()) || isProductsFeature(feature)) {
                            if (isProductsFeature(feature))
                                FEATURE_ORDER.add(new FeatureItem(feature.getTitle(), feature, ViewType.PRODUCTS, DetailAdapter.this));
                            else
                                FEATURE_ORDER.add(new FeatureItem(feature.getTitle(), feature, ViewType.PRODUCT, DetailAdapter.this));
                            if (feature.skipDetail())
                                continue;
                        }
                        if (feature.isAvailable())
                            detailItems.add(new FeatureItem(feature.getTitle(), feature, feature.getViewType(), DetailAdapter.this));
                    }
                    // Each header is inserted at index 0 only when its section has rows, so an
                    // empty section has no header; headers carry a null feature.
                    if (!FEATURE_ORDER.isEmpty())
                        FEATURE_ORDER.add(0, new FeatureItem(PfCommon.getContext().getString(R.string.details_product), null, ViewType.SECTION_PRODUCT, DetailAdapter.this));
                    if (!detailItems.isEmpty())
                        detailItems.add(0, new FeatureItem(PfCommon.getContext().getString(R.string.details_look), null, ViewType.SECTION_DETAIL, DetailAdapter.this));
                    // Products come first, then look details.
                    return Lists2.concat(FEATURE_ORDER, detailItems);
                } catch (Throwable e) {
                    Log.e(TAG, "doAfterDone", e);
                }
                return Collections.emptyList();
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<FeatureItem>>() {
            // Replaces the adapter's items on the main thread.
            @Override
            public void accept(List<FeatureItem> result) throws Exception {
                DetailAdapter.this.setItems(result);
            }
        }, io.reactivex.internal.functions.Functions.emptyConsumer());
    }

    /**
     * A hair dye with several products is listed as a products row.
     */
    private static boolean isProductsFeature(final Feature2 feature) {
        // hasSkuSet decides the case; the cast holds because only HairDyeFeature reports HAIR_DYE.
        return feature.getViewType() == ViewType.HAIR_DYE && CloudAlbumDetailMetadata.hasSkuSet(((HairDyeFeature) feature).getFeature());
    }

    /**
     * Fetches SKU records for every SKU id in the metadata, then builds features with them. With
     * no ids it builds at once with an empty map, so only a hair dye with a SKU set can enter the
     * products section.
     */
    private void loadSkus(final CloudAlbumDetailMetadata metadata) {
        final Map<String, Cloud.Sku> skus = new HashMap<>();
        final List<String> skuIds = metadata.collectSkuIds();
        if (CollectionUtils.isEmpty(skuIds)) {
            loadFeatures(metadata, skus);
            return;
        }
        CloudNetwork.getSkus(skuIds).then(new PromisedTask.ResultCallback<Cloud.GetSkuResponse>() {
            @Override
            protected void onDone(Cloud.GetSkuResponse result) {
                // Records are keyed by skuGUID. Records without one are dropped, and a repeated
                // GUID keeps the last record.
                if (!CollectionUtils.isEmpty(result.skus)) {
                    for (Cloud.Sku sku : result.skus) {
                        if (sku.skuGUID != null)
                            skus.put(sku.skuGUID, sku);
                    }
                }
                // The map passed here is the one every feature object shares.
                DetailAdapter.this.loadFeatures(metadata, skus);
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // The ordinal of the row's ViewType serves as the RecyclerView view type.
        return getItem(position).viewType.ordinal();
    }

    /**
     * Each row starts disabled, and only holders that find a link (the product rows) enable
     * themselves inside bind. The divider is then hidden on the last row of each section.
     */
    @Override
    public void bindItem(FeatureViewHolder viewHolder, int position) {
        super.bindItem(viewHolder, position);
        viewHolder.itemView.setEnabled(false);
        viewHolder.bind(getItem(position));
        viewHolder.setDividerVisible(!isLastInSection(position));
    }

    /**
     * True before loading finishes and when no feature has a product row.
     */
    public boolean isProductsEmpty() {
        return FEATURE_ORDER.isEmpty();
    }

    public boolean isDetailsEmpty() {
        return detailItems.isEmpty();
    }

    /**
     * Compares by reference against the last element of each section list. The adapter's rows are
     * those same FeatureItem objects, so this finds the end of either section. A header is never
     * last, since it is only added to a non-empty section.
     */
    private boolean isLastInSection(int position) {
        final FeatureItem feature = getItem(position);
        if (!FEATURE_ORDER.isEmpty() && feature == FEATURE_ORDER.get(FEATURE_ORDER.size() - 1))
            return true;
        if (!detailItems.isEmpty() && feature == detailItems.get(detailItems.size() - 1))
            return true;
        return false;
    }

    /**
     * Loads the URI into the view as a bitmap decoded in ARGB_8888, without a transformation.
     */
    private static void loadImage(final Uri uri, final ImageView view) {
        Glide.with(PfCommon.getContext())
                .asBitmap()
                .load(uri)
                .apply(new RequestOptions().format(DecodeFormat.PREFER_ARGB_8888))
                .into(view);
    }

    /**
     * Uses the feature's transformation when it has one, otherwise falls back to the plain load.
     */
    private static void loadImage(final Uri uri, final ImageView view, final Feature2 feature) {
        final Transformation<Bitmap> transformation = feature.getTransformation();
        if (transformation != null) {
            Glide.with(PfCommon.getContext())
                    .asBitmap()
                    .load(uri)
                    .apply(new RequestOptions().transform(transformation).format(DecodeFormat.PREFER_ARGB_8888))
                    .into(view);
        } else {
            loadImage(uri, view);
        }
    }

    /**
     * Try to find Room JSON object.
     *
     * @param sku SKU to find JSON data
     * @return room JSON object or Null if error or cannot find.
     */
    @Nullable
    private static JSONObject findRoomJson(final Cloud.Sku sku) {
        // Walks room.skus[i].sku[j] and returns the first entry whose attr_guid equals the SKU's
        // skuGUID.
        if (TextUtils.isEmpty(sku.info))
            return null;
        try {
            final JSONObject rootJSON = new JSONObject(sku.info);
            final JSONObject roomJSON = rootJSON.optJSONObject("room");
            if (roomJSON == null)
                return null;
            final JSONArray skusJSONs = roomJSON.optJSONArray("skus");
            if (skusJSONs == null)
                return null;
            for (int i = 0; i < skusJSONs.length(); i++) {
                final JSONArray skuJSONs = skusJSONs.optJSONObject(i) != null ? skusJSONs.optJSONObject(i).optJSONArray("sku") : null;
                if (skuJSONs == null)
                    return null;
                for (int j = 0; j < skuJSONs.length(); j++) {
                    final JSONObject skuJSON = skuJSONs.optJSONObject(j);
                    if (skuJSON == null)
                        continue;
                    final String skuGUID = skuJSON.optString("attr_guid");
                    // requireNonNull makes a null skuGUID throw; the catch below logs it and the
                    // method returns null.
                    if (!Objects.requireNonNull(sku.skuGUID).equals(skuGUID))
                        continue;
                    return skuJSON;
                }
            }
        } catch (final Throwable e) {
            Log.e(TAG, "findRoomJson", e);
        }
        return null;
    }

    /**
     * Searches all SKU items for the itemContent.pattern entry whose attr_guid equals patternGUID
     * and returns its thumbnail URI with the domain placeholder filled. Items without info or
     * without that section are skipped, and no match or any parse error gives Uri.EMPTY.
     */
    private static Uri getBrandImageUri(final Cloud.Sku sku, final String patternGUID) {
        try {
            if (CollectionUtils.isEmpty(sku.items))
                return Uri.EMPTY;
            for (final Cloud.SkuItem item : sku.items) {
                if (item == null)
                    continue;
                if (TextUtils.isEmpty(item.info))
                    continue;
                final JSONObject rootJSON = new JSONObject(item.info);
                final JSONObject itemContentJSONs = rootJSON.optJSONObject("itemContent");
                if (itemContentJSONs == null)
                    continue;
                final JSONArray paletteJSONs = itemContentJSONs.optJSONArray("pattern");
                if (paletteJSONs == null)
                    continue;
                for (int i = 0; i < paletteJSONs.length(); i++) {
                    final JSONObject paletteJSON = paletteJSONs.optJSONObject(i);
                    if (paletteJSON == null)
                        continue;
                    final String patternGUID1 = paletteJSON.optString("attr_guid");
                    if (!patternGUID1.equals(patternGUID))
                        continue;
                    return getHeDomainUri(paletteJSON.optString("attr_thumbnail"));
                }
            }
        } catch (final Throwable e) {
            Log.e(TAG, "getBrandImageUri", e);
        }
        return Uri.EMPTY;
    }

    /**
     * Finds the pattern entry whose attr_guid equals skuItemId and returns its localized name. The
     * name comes from the first object of its name array, keyed by the current LocaleEnum name
     * with def as the fallback key; on a zh_TW device it reads key cht. No match or an empty array
     * gives an empty string.
     */
    private static String findPatternName(final Cloud.Sku sku, final String skuItemId) {
        try {
            if (CollectionUtils.isEmpty(sku.items))
                return "";
            for (final Cloud.SkuItem item : sku.items) {
                if (item == null)
                    continue;
                if (TextUtils.isEmpty(item.info))
                    continue;
                final JSONObject rootJSON = new JSONObject(item.info);
                final JSONObject itemContentJSONs = rootJSON.optJSONObject("itemContent");
                if (itemContentJSONs == null)
                    continue;
                final JSONArray paletteJSONs = itemContentJSONs.optJSONArray("pattern");
                if (paletteJSONs == null)
                    continue;
                for (int i = 0; i < paletteJSONs.length(); i++) {
                    final JSONObject paletteJSON = paletteJSONs.optJSONObject(i);
                    if (paletteJSON == null)
                        continue;
                    final String patternGUID = paletteJSON.optString("attr_guid");
                    if (!patternGUID.equals(skuItemId))
                        continue;
                    JSONArray nameJSONs = paletteJSON.optJSONArray("name");
                    if (nameJSONs != null && nameJSONs.length() != 0) {
                        JSONObject valueJSON = nameJSONs.optJSONObject(0);
                        JSONArray valueJSONs = valueJSON.optJSONArray(LocaleEnum.current().name());
                        if (valueJSONs == null) {
                            valueJSONs = valueJSON.optJSONArray(LocaleEnum.def.name());
                        }
                        if (valueJSONs.length() == 0) {
                            return "";
                        } else {
                            JSONObject nv = valueJSONs.optJSONObject(0);
                            // An empty first object counts as no name.
                            if (nv != null && nv.length() == 0) {
                                return "";
                            }
                            return valueJSONs.optString(0);
                        }
                    } else {
                        return "";
                    }
                }
            }
        } catch (final Throwable e) {
            Log.e(TAG, "findPatternName", e);
        }
        return "";
    }

    /**
     * Finds the itemContent.text entry whose attr_item_guid equals skuItemId and returns its
     * attr_value. It returns an empty string when nothing matches or parsing fails.
     */
    private static String findSkuItemName(final Cloud.Sku sku, final String skuItemId) {
        try {
            if (CollectionUtils.isEmpty(sku.items))
                return "";
            for (final Cloud.SkuItem item : sku.items) {
                if (item == null)
                    continue;
                if (TextUtils.isEmpty(item.info))
                    continue;
                final JSONObject rootJSON = new JSONObject(item.info);
                final JSONObject itemContentJSONs = rootJSON.optJSONObject("itemContent");
                if (itemContentJSONs == null)
                    continue;
                final JSONArray textJSONs = itemContentJSONs.optJSONArray("text");
                if (textJSONs == null)
                    continue;
                for (int i = 0; i < textJSONs.length(); i++) {
                    final JSONObject textJSON = textJSONs.optJSONObject(i);
                    if (textJSON == null)
                        continue;
                    final String skuItemId1 = textJSON.optString("attr_item_guid");
                    if (!skuItemId1.equals(skuItemId))
                        continue;
                    return textJSON.optString("attr_value");
                }
            }
        } catch (final Throwable e) {
            Log.e(TAG, "findSkuItemName", e);
        }
        return "";
    }

    /**
     * Same search over itemContent.palette, matching attr_guid and returning attr_color_number;
     * getShadeName falls back to it when no item name exists.
     */
    private static String findColorNumber(final Cloud.Sku sku, final String skuItemId) {
        try {
            if (CollectionUtils.isEmpty(sku.items))
                return "";
            for (final Cloud.SkuItem item : sku.items) {
                if (item == null)
                    continue;
                if (TextUtils.isEmpty(item.info))
                    continue;
                final JSONObject rootJSON = new JSONObject(item.info);
                final JSONObject itemContentJSONs = rootJSON.optJSONObject("itemContent");
                if (itemContentJSONs == null)
                    continue;
                final JSONArray paletteJSONs = itemContentJSONs.optJSONArray("palette");
                if (paletteJSONs == null)
                    continue;
                for (int i = 0; i < paletteJSONs.length(); i++) {
                    final JSONObject paletteJSON = paletteJSONs.optJSONObject(i);
                    if (paletteJSON == null)
                        continue;
                    final String paletteGUID1 = paletteJSON.optString("attr_guid");
                    if (!paletteGUID1.equals(skuItemId))
                        continue;
                    return paletteJSON.optString("attr_color_number");
                }
            }
        } catch (final Throwable e) {
            Log.e(TAG, "findColorNumber", e);
        }
        return "";
    }

    /**
     * Makes two passes over the room images: a "sku_thumbnail" entry wins wherever it appears, and
     * "menu_popup_n" is used only when there is none. For [menu_popup_n, sku_thumbnail] the second
     * entry's path is returned. A null SKU, missing info or room data, or any parse error gives
     * Uri.EMPTY.
     */
    private static Uri findBrandImage(final Cloud.Sku sku) {
        if (sku == null)
            return Uri.EMPTY;
        if (TextUtils.isEmpty(sku.info))
            return Uri.EMPTY;
        try {
            final JSONObject roomJSON = findRoomJson(sku);
            if (roomJSON == null)
                return Uri.EMPTY;
            final JSONArray imageJSONs = roomJSON.optJSONArray("image");
            if (imageJSONs == null)
                return Uri.EMPTY;
            for (int i = 0; i < imageJSONs.length(); i++) {
                final JSONObject imageJSON = imageJSONs.optJSONObject(i);
                final String imageType = imageJSON.optString("attr_name");
                if (!"sku_thumbnail".equalsIgnoreCase(imageType))
                    continue;
                final String imageUrl = imageJSON.optString("attr_path");
                return getHeDomainUri(imageUrl);
            }
            for (int i = 0; i < imageJSONs.length(); i++) {
                final JSONObject imageJSON = imageJSONs.optJSONObject(i);
                final String imageType = imageJSON.optString("attr_name");
                if (!"menu_popup_n".equalsIgnoreCase(imageType))
                    continue;
                final String imageUrl = imageJSON.optString("attr_path");
                return getHeDomainUri(imageUrl);
            }
        } catch (final Throwable e) {
            Log.e(TAG, "findBrandImage", e);
        }
        return Uri.EMPTY;
    }

    /**
     * Returns the "item_thumbnail" image whose attr_item_guid matches skuItemGUID ignoring case,
     * or Uri.EMPTY.
     */
    private static Uri findItemImage(final Cloud.Sku sku, final String skuItemGUID) {
        if (sku == null)
            return Uri.EMPTY;
        if (TextUtils.isEmpty(sku.info))
            return Uri.EMPTY;
        try {
            final JSONObject roomJSON = findRoomJson(sku);
            if (roomJSON == null)
                return Uri.EMPTY;
            final JSONArray imageJSONs = roomJSON.optJSONArray("image");
            if (imageJSONs == null)
                return Uri.EMPTY;
            for (int i = 0; i < imageJSONs.length(); i++) {
                final JSONObject imageJSON = imageJSONs.optJSONObject(i);
                final String imageType = imageJSON.optString("attr_name");
                final String imageItemGUID = imageJSON.optString("attr_item_guid");
                if (!"item_thumbnail".equalsIgnoreCase(imageType))
                    continue;
                // A null skuItemGUID throws here, and the catch returns Uri.EMPTY.
                if (!skuItemGUID.equalsIgnoreCase(imageItemGUID))
                    continue;
                final String imageUrl = imageJSON.optString("attr_path");
                return getHeDomainUri(imageUrl);
            }
        } catch (final Throwable e) {
            Log.e(TAG, "findBrandImage", e);
        }
        return Uri.EMPTY;
    }

    /**
     * Returns the attr_action of the "room_promo_icon" button, or an empty string when there is
     * none; it decides which link the two getters below may return.
     */
    private static String getButtonAction(final Cloud.Sku sku) {
        try {
            final JSONObject roomJSON = findRoomJson(sku);
            if (roomJSON == null)
                return "";
            final JSONArray buttonJSONs = roomJSON.optJSONArray("button");
            if (buttonJSONs == null)
                return "";
            for (int i = 0; i < buttonJSONs.length(); i++) {
                final JSONObject buttonJSON = buttonJSONs.optJSONObject(i);
                if (buttonJSON == null)
                    continue;
                final String buttonType = buttonJSON.optString("attr_name");
                if (!"room_promo_icon".equalsIgnoreCase(buttonType))
                    continue;
                return buttonJSON.optString("attr_action");
            }
        } catch (final Throwable e) {
            Log.e(TAG, "getButtonAction", e);
        }
        return "";
    }

    /**
     * Returns the trimmed shopping URL of the item whose GUID equals skuItemId, but only when the
     * button action is empty or "shopping"; otherwise it returns an empty string. For action
     * "moreInfo" this returns "" even when a shopping URL exists, and getMoreInfoLink supplies the
     * link instead.
     */
    public static String getPurchaseLink(final Cloud.Sku sku, final String skuItemId) {
        try {
            final String action = getButtonAction(sku);
            for (final Cloud.SkuItem item : Objects.requireNonNull(sku.items)) {
                if (item.itemGUID == null)
                    continue;
                if (!item.itemGUID.equals(skuItemId))
                    continue;
                if (TextUtils.isEmpty(action) || "shopping".equalsIgnoreCase(action))
                    if (!StringUtils2.isBlank(item.shoppingURL))
                        return item.shoppingURL.trim();
            }
        } catch (final Throwable e) {
            Log.e(TAG, "getPurchaseLink", e);
        }
        return "";
    }

    /**
     * For a matching item, returns its more-info URL when the action is empty or "moreInfo",
     * otherwise its free-sample URL when the action is empty or "freeSample". With an empty action
     * and both URLs set, the more-info URL wins. Blank URLs are skipped, and the loop goes on to
     * later items.
     */
    public static String getMoreInfoLink(final Cloud.Sku sku, final String skuItemId) {
        try {
            final String action = getButtonAction(sku);
            for (final Cloud.SkuItem item : Objects.requireNonNull(sku.items)) {
                if (item.itemGUID == null)
                    continue;
                if (!item.itemGUID.equals(skuItemId))
                    continue;
                if (TextUtils.isEmpty(action) || "moreInfo".equalsIgnoreCase(action))
                    if (!StringUtils2.isBlank(item.moreInfoURL))
                        return item.moreInfoURL.trim();
                if (TextUtils.isEmpty(action) || "freeSample".equalsIgnoreCase(action))
                    if (!StringUtils2.isBlank(item.freeSampleURL))
                        return item.freeSampleURL.trim();
            }
        } catch (final Throwable e) {
            Log.e(TAG, "getMoreInfoLink", e);
        }
        return "";
    }

    /**
     * Fetches ID system records for the GUIDs and maps each non-null record's payload.pattern
     * object to a PhotoItem. The uri comes from attr_thumbnail, the title from
     * attr_hidden_in_room, the description from attr_wig_model_mode and the tag from
     * attr_texture_supported_mode. Any parse error turns the whole result into an empty list, not
     * a partial one.
     */
    private static PromisedTask<?, ?, List<PhotoItem>> getIDSystemData(final List<String> guids) {
        return CloudNetwork
                .getIdSystemData(guids.toArray(new String[guids.size()]))
                .then(new PromisedTask<Cloud.GetIDSystemDataResponse, Object, List<PhotoItem>>() {
                    @Override
                    protected List<PhotoItem> run(Cloud.GetIDSystemDataResponse response) throws TaskError {
                        if (CollectionUtils.isEmpty(response.result))
                            return Collections.emptyList();
                        try {
                            List<PhotoItem> result = new ArrayList<>();
                            for (Cloud.SystemDataResult r : response.result) {
                                if (r != null) {
                                    // An empty payload becomes "", which JSONObject rejects, so it
                                    // also ends in an empty result.
                                    JSONObject json = new JSONObject(!TextUtils.isEmpty(r.payload) ? r.payload : "");
                                    Uri uri = getHeDomainUri(json.optJSONObject("pattern").optString("attr_thumbnail"));
                                    String hiddenInRoom = json.optJSONObject("pattern").optString("attr_hidden_in_room");
                                    String category = json.optJSONObject("pattern").optString("attr_wig_model_mode");
                                    String isTexture = json.optJSONObject("pattern").optString("attr_texture_supported_mode");
                                    result.add(new PhotoItem.Builder().setUri(uri).setTitle(hiddenInRoom).setDescription(category).setTag(isTexture).build());
                                }
                            }
                            return result;
                        } catch (Throwable e) {
                            Log.e(TAG, "getIDSystemData", e);
                        }
                        return Collections.emptyList();
                    }
                });
    }

    /**
     * @param imageUrl source image url with a "${DOMAIN}" placeholder
     * @return the URL with the placeholder replaced, or {@link Uri#EMPTY} on error
     */
    private static Uri getHeDomainUri(String imageUrl) {
        try {
            // Replaces every "${DOMAIN}" with ApiUrls.heDomain; for example "${DOMAIN}/p/a.png"
            // with domain "host" becomes "host/p/a.png". A null URL or domain throws and gives
            // Uri.EMPTY.
            return Uri.parse(imageUrl.replace("${DOMAIN}", Objects.requireNonNull(ApiUrls.heDomain)));
        } catch (Throwable e) {
            Log.e(TAG, "getHeDomainUri", e);
            return Uri.EMPTY;
        }
    }

    /**
     * What each look category exposes to the holders and to loadFeatures. The overloads taking
     * skuId serve nested product rows, which read several SKUs through one feature.
     */
    public interface Feature2 {
        String getSkuId();
        String getVendor();
        String getShadeName();

        String getSkuItemId();

        String getProductName();

        Cloud.Sku getSku();
        Cloud.Sku getSku(String skuId);

        String getVendor(String skuId);
        String getProductName(String skuId);

        String getShadeName(String skuId, String skuItemId);

        List<String> getPatternGuids();
        String getStyleGuid();

        List<CloudAlbumDetailMetadata.Color> getColors();

        /**
         * Image lookups return a running PromisedTask, whose result holders take in a then
         * callback.
         */
        PromisedTask<?, ?, Uri> getImageUri();
        PromisedTask<?, ?, Uri> getImageUri(String skuId);
        Transformation<Bitmap> getTransformation();

        boolean skipDetail();

        int getShapeIntensity();

        ViewType getViewType();

        String getTitle();

        boolean isAvailable();
    }

    /**
     * One adapter row. feature is null for section headers, and adapter lets ProductsViewHolder
     * reach the activity.
     */
    public static class FeatureItem implements ListRecyclerViewAdapter.ListItem {
        private final String title;
        public final Feature2 feature;
        public final ViewType viewType;
        private final DetailAdapter adapter;

        private FeatureItem(String title, Feature2 feature, ViewType viewType, DetailAdapter adapter) {
            this.title = title;
            this.feature = feature;
            this.viewType = viewType;
            this.adapter = adapter;
        }
    }

    /**
     * Constant names are the keys findPatternName reads from a pattern's localized name object,
     * and def is the fallback key.
     */
    enum LocaleEnum {
        // 0
        enu,
        cht,
        chs,
        jpn,
        kor,
        // 5
        deu,
        esp,
        fra,
        ita,
        plk,
        // 10
        ptb,
        ptg,
        prt,
        rus,
        nld,
        // 15
        idn,
        mys,
        tha,
        tur,
        def,
        ;
        /**
         * Maps a language, or a language plus '_' plus a country, to a constant.
         */
        public static final Map<String, LocaleEnum> LOCALE_MAP = createLocaleMap();
        private static Map<String, LocaleEnum> createLocaleMap() {
            final Map<String, LocaleEnum> map = new HashMap<>();
            map.put("en", enu);
            map.put("zh_TW", cht);
            map.put("zh_CN", chs);
            map.put("ja", jpn);
            map.put("ko", kor);
            map.put("de", deu);
            map.put("es", esp);
            map.put("fr", fra);
            map.put("it", ita);
            map.put("pl", plk);
            map.put("pt_BR", ptb);
            map.put("pt_PT", ptg);
            map.put("pt", prt);
            map.put("ru", rus);
            map.put("nl", nld);
            map.put("in", idn);
            map.put("ms", mys);
            map.put("th", tha);
            map.put("tr", tur);
            return Collections.unmodifiableMap(map);
        }
        /**
         * Tries language_country first, then the language alone, then treats any other Chinese
         * locale as cht, and otherwise returns def. pt_BR gives ptb, pt_AO falls back to "pt" and
         * gives prt, zh_HK gives cht, and an unlisted language gives def.
         */
        public static LocaleEnum current() {
            final String lang = Locales.getDefaultLocale().getLanguage();
            final String country = Locales.getDefaultLocale().getCountry();
            LocaleEnum le = LOCALE_MAP.get(lang + '_' + country);
            if (le != null) {
                return le;
            }
            le = LOCALE_MAP.get(lang);
            if (le != null) {
                return le;
            }
            if ("zh".equals(lang)) {
                return cht;
            }
            return def;
        }
    }

    /**
     * Common feature logic over the album metadata and the SKU map shared with loadSkus;
     * subclasses supply getFeature, the view type, the title and availability.
     */
    private static abstract class FeatureBase implements DetailAdapter.Feature2 {
        final CloudAlbumDetailMetadata metadata;
        final Map<String, Cloud.Sku> skus;

        FeatureBase(final CloudAlbumDetailMetadata metadata, final Map<String, Cloud.Sku> skus) {
            this.metadata = metadata;
            this.skus = skus;
        }

        protected static String getString(@StringRes final int resId) {
            return PfCommon.getContext().getString(resId);
        }

        public abstract CloudAlbumDetailMetadata.Feature getFeature();

        @Override
        public Transformation<Bitmap> getTransformation() {
            // Subclasses that opt in through useTransformation get a RatioTransformation of 0.75;
            // the others get none.
            return useTransformation() ? new RatioTransformation(0.75) : null;
        }

        protected boolean useTransformation() {
            return false;
        }

        @Override
        public boolean skipDetail() {
            return false;
        }

        @Override
        public Cloud.Sku getSku() {
            return getSku(getSkuId());
        }

        /**
         * A plain map lookup, so an unknown or empty id gives null.
         */
        @Override
        public Cloud.Sku getSku(final String skuId) {
            return skus.get(skuId);
        }

        /**
         * Final, so every feature reports an empty SKU id and item id when unavailable, and
         * loadFeatures then finds no SKU for it.
         */
        @Override
        public final String getSkuId() {
            return isAvailable() ? getFeature().skuId : "";
        }

        @Override
        public final String getSkuItemId() {
            return isAvailable() ? getFeature().skuItemId : "";
        }

        @Override
        public String getVendor() {
            return getVendor(getSkuId());
        }

        /**
         * A missing SKU gives an empty vendor.
         */
        @Override
        public String getVendor(final String skuId) {
            final Cloud.Sku sku = skus.get(skuId);
            return sku != null ? sku.vendor : "";
        }

        @Override
        public String getProductName() {
            // Prefers the long name over the short one. It assumes the SKU is in the map; PRODUCT
            // rows, its only caller here, are built only for features whose SKU id is a map key.
            return !TextUtils.isEmpty(getSku().skuLongName) ? getSku().skuLongName : getSku().skuName;
        }

        @Override
        public String getProductName(final String skuId) {
            // Null-safe version for nested rows: a missing SKU gives an empty string.
            return getSku(skuId) == null ? "" : !TextUtils.isEmpty(getSku(skuId).skuLongName) ? getSku(skuId).skuLongName : getSku(skuId).skuName;
        }

        @Override
        public String getStyleGuid() {
            return "";
        }

        /**
         * Uses the item's text name, falling back to the palette color number when that is empty.
         */
        @Override
        public String getShadeName() {
            final String value = findSkuItemName(getSku(), getSkuItemId());
            return TextUtils.isEmpty(value) ? findColorNumber(getSku(), getSkuItemId()) : value;
        }

        @Override
        public String getShadeName(String skuId, String skuItemId) {
            final String value = findSkuItemName(getSku(skuId), skuItemId);
            return TextUtils.isEmpty(value) ? findColorNumber(getSku(skuId), skuItemId) : value;
        }

        @Override
        public List<String> getPatternGuids() {
            // Callers use this only for available features or after a null check, so getFeature is
            // non-null here.
            final CloudAlbumDetailMetadata.Feature feature = getFeature();
            return feature.patternGuids;
        }

        @Override
        public List<CloudAlbumDetailMetadata.Color> getColors() {
            // Only ColorFeature metadata carries colors. Any other feature reports none, which
            // makes the isAvailable checks that require colors return false.
            final CloudAlbumDetailMetadata.Feature feature = getFeature();
            if (feature instanceof CloudAlbumDetailMetadata.ColorFeature) {
                return ((CloudAlbumDetailMetadata.ColorFeature) feature).colors;
            }
            return Collections.emptyList();
        }

        @Override
        public PromisedTask<?, ?, Uri> getImageUri() {
            return new PromisedTask<Void, Void, Uri>() {
                @Override
                protected Uri run(Void v) throws TaskError {
                    return DetailAdapter.findBrandImage(FeatureBase.this.skus.get(FeatureBase.this.getSkuId()));
                }
            }.execute((Void) null);
        }

        @Override
        public PromisedTask<?, ?, Uri> getImageUri(final String skuId) {
            return new PromisedTask<Void, Void, Uri>() {
                @Override
                protected Uri run(Void v) throws TaskError {
                    return DetailAdapter.findBrandImage(FeatureBase.this.skus.get(skuId));
                }
            }.execute((Void) null);
        }

        @Override
        public int getShapeIntensity() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Shared by all accessories: no colors, image and shade name from the matching pattern entry,
     * and skipDetail true, so an accessory whose SKU was fetched appears only in the products
     * section.
     */
    private abstract static class AccessoryFeatureBase extends FeatureBase {
        AccessoryFeatureBase(CloudAlbumDetailMetadata metadata, Map<String, Cloud.Sku> skus) {
            super(metadata, skus);
        }

        @Override
        public ViewType getViewType() {
            return ViewType.ACCESSORY;
        }

        @Override
        public List<CloudAlbumDetailMetadata.Color> getColors() {
            return Collections.emptyList();
        }

        @Override
        public PromisedTask<?, ?, Uri> getImageUri() {
            return new PromisedTask<Void, Void, Uri>() {
                @Override
                protected Uri run(Void v) throws TaskError {
                    // The SKU item id is the pattern GUID that getBrandImageUri matches.
                    return DetailAdapter.getBrandImageUri(AccessoryFeatureBase.this.skus.get(AccessoryFeatureBase.this.getSkuId()),
                            AccessoryFeatureBase.this.getSkuItemId());
                }
            }.execute((Void) null);
        }

        @Override
        public String getShadeName() {
            return DetailAdapter.findPatternName(getSku(), getSkuItemId());
        }

        @Override
        public boolean skipDetail() {
            return true;
        }
    }

    /**
     * Hair dye is the only feature that isProductsFeature checks for a SKU set, which turns its
     * product row into a PRODUCTS list.
     */
    private static final class HairDyeFeature extends FeatureBase {
        HairDyeFeature(CloudAlbumDetailMetadata metadata, Map<String, Cloud.Sku> skus) {
            super(metadata, skus);
        }

        @Override
        public ViewType getViewType() {
            return ViewType.HAIR_DYE;
        }

        @Override
        public CloudAlbumDetailMetadata.Feature getFeature() {
            return metadata.hair_dye;
        }

        @Override
        public String getTitle() {
            final String name = getString(R.string.details_hair_color);
            // Locale.US keeps the upper-casing of titles independent of the device locale.
            return name.toUpperCase(Locale.US);
        }

        @Override
        public boolean isAvailable() {
            // Needs colors but no pattern GUIDs.
            return this.getFeature() != null && !CollectionUtils.isEmpty(getColors());
        }

        @Override
        protected boolean useTransformation() {
            return true;
        }
    }

    /**
     * Face highlight shares the face-contour view type and holder. Its image and shade name come
     * from the SKU item, and it always uses a RatioTransformation of 0.7.
     */
    private static final class FaceHighlightFeature extends FeatureBase {
        FaceHighlightFeature(CloudAlbumDetailMetadata metadata, Map<String, Cloud.Sku> skus) {
            super(metadata, skus);
        }

        @Override
        public ViewType getViewType() {
            return ViewType.FACE_CONTOUR_PATTERN;
        }

        @Override
        public CloudAlbumDetailMetadata.Feature getFeature() {
            return metadata.face_highlight;
        }

        @Override
        public String getTitle() {
            final String name = getString(R.string.details_highlight_face);
            return name.toUpperCase(Locale.US);
        }

        @Override
        public boolean isAvailable() {
            final CloudAlbumDetailMetadata.Feature feat = this.getFeature();
            return feat != null && !CollectionUtils.isEmpty(getColors()) && !CollectionUtils.isEmpty(feat.patternGuids);
        }

        @Override
        public PromisedTask<?, ?, Uri> getImageUri() {
            return new PromisedTask<Void, Void, Uri>() {
                @Override
                protected Uri run(Void v) throws TaskError {
                    return DetailAdapter.findItemImage(FaceHighlightFeature.this.skus.get(FaceHighlightFeature.this.getSkuId()), FaceHighlightFeature.this.getSkuItemId());
                }
            }.execute((Void) null);
        }

        @Override
        public String getShadeName() {
            return DetailAdapter.findSkuItemName(getSku(), getSkuItemId());
        }

        @Override
        public Transformation<Bitmap> getTransformation() {
            return new RatioTransformation(0.7);
        }
    }

    /**
     * Same lookups and availability rule as face highlight, reading face_contour metadata.
     */
    private static final class FaceContourFeature extends FeatureBase {
        FaceContourFeature(CloudAlbumDetailMetadata metadata, Map<String, Cloud.Sku> skus) {
            super(metadata, skus);
        }

        @Override
        public ViewType getViewType() {
            return ViewType.FACE_CONTOUR_PATTERN;
        }

        @Override
        public CloudAlbumDetailMetadata.Feature getFeature() {
            return metadata.face_contour;
        }

        @Override
        public String getTitle() {
            final String name = getString(R.string.details_contour_face);
            return name.toUpperCase(Locale.US);
        }

        @Override
        public boolean isAvailable() {
            final CloudAlbumDetailMetadata.Feature feat = this.getFeature();
            return feat != null && !CollectionUtils.isEmpty(getColors()) && !CollectionUtils.isEmpty(feat.patternGuids);
        }

        @Override
        public PromisedTask<?, ?, Uri> getImageUri() {
            return new PromisedTask<Void, Void, Uri>() {
                @Override
                protected Uri run(Void v) throws TaskError {
                    return DetailAdapter.findItemImage(FaceContourFeature.this.skus.get(FaceContourFeature.this.getSkuId()), FaceContourFeature.this.getSkuItemId());
                }
            }.execute((Void) null);
        }

        @Override
        public String getShadeName() {
            return DetailAdapter.findSkuItemName(getSku(), getSkuItemId());
        }

        @Override
        public Transformation<Bitmap> getTransformation() {
            return new RatioTransformation(0.7);
        }
    }

    /**
     * Face art has no colors; its availability depends on the ID system reporting at least one
     * pattern that is not hidden.
     */
    private static final class FaceArtFeature extends FeatureBase {
        FaceArtFeature(CloudAlbumDetailMetadata metadata, Map<String, Cloud.Sku> skus) {
            super(metadata, skus);
        }

        @Override
        public ViewType getViewType() {
            return ViewType.FACE_ART;
        }

        @Override
        public CloudAlbumDetailMetadata.Feature getFeature() {
            return metadata.face_art;
        }

        @Override
        public String getTitle() {
            final String name = getString(R.string.details_face_art);
            return name.toUpperCase(Locale.US);
        }

        /**
         * Blocks on the ID system request through get(); loadFeatures calls this on an IO thread.
         * Three hidden patterns give false, while a lookup that fails or is interrupted gives
         * true, so the row still shows. An interruption also restores the thread's interrupt flag.
         */
        @Override
        public boolean isAvailable() {
            final CloudAlbumDetailMetadata.Feature feat = this.getFeature();
            if (feat == null || CollectionUtils.isEmpty(feat.patternGuids))
                return false;
            try {
                List<PhotoItem> photoItems = DetailAdapter.getIDSystemData(feat.patternGuids).get();
                return !CollectionUtils.isEmpty(photoItems) && !allHidden(photoItems);
            } catch (InterruptedException e) {
                Log.d(e);
                Thread.currentThread().interrupt();
            } catch (PromisedTask.TaskError e) {
                Log.d(e);
            } catch (Throwable e) {
                Log.d(e);
            }
            return true;
        }

        /**
         * True when every item's title is "1"; the caller has already ruled out an empty list.
         */
        private boolean allHidden(List<PhotoItem> photoItems) {
            int count = 0;
            for (PhotoItem i : photoItems) {
                if ("1".equalsIgnoreCase(i.getTitle()))
                    count++;
            }
            return count == photoItems.size();
        }

        /**
         * No colors, so face art is judged only by its patterns.
         */
        @Override
        public List<CloudAlbumDetailMetadata.Color> getColors() {
            return Collections.emptyList();
        }
    }

    /**
     * Double-eyelid feature from eye_lid metadata; it needs both colors and pattern GUIDs.
     */
    private static final class EyeLidFeature extends FeatureBase {
        EyeLidFeature(CloudAlbumDetailMetadata metadata, Map<String, Cloud.Sku> skus) {
            super(metadata, skus);
        }

        @Override
        public ViewType getViewType() {
            return ViewType.DOUBLE_EYELID;
        }

        @Override
        public CloudAlbumDetailMetadata.Feature getFeature() {
            return metadata.eye_lid;
        }

        @Override
        public String getTitle() {
            final String name = getString(R.string.details_eyelid);
            return name.toUpperCase(Locale.US);
        }

        @Override
        public boolean isAvailable() {
            final CloudAlbumDetailMetadata.Feature feat = this.getFeature();
            return feat != null && !CollectionUtils.isEmpty(getColors()) && !CollectionUtils.isEmpty(feat.patternGuids);
        }
    }

    /**
     * Accessory availability needs only pattern GUIDs, since accessories have no colors.
     */
    private static final class EyeWearFeature extends AccessoryFeatureBase {
        EyeWearFeature(CloudAlbumDetailMetadata metadata, Map<String, Cloud.Sku> skus) {
            super(metadata, skus);
        }

        @Override
        public String getTitle() {
            final String name = getString(R.string.details_eyewear);
            return name.toUpperCase(Locale.US);
        }

        @Override
        public CloudAlbumDetailMetadata.Feature getFeature() {
            return metadata.eye_wear;
        }

        @Override
        public boolean isAvailable() {
            final CloudAlbumDetailMetadata.Feature feat = this.getFeature();
            return feat != null && !CollectionUtils.isEmpty(feat.patternGuids);
        }
    }

    /**
     * Same rule as eyewear, reading hair_band metadata.
     */
    private static final class HairBandFeature extends AccessoryFeatureBase {
        HairBandFeature(CloudAlbumDetailMetadata metadata, Map<String, Cloud.Sku> skus) {
            super(metadata, skus);
        }

        @Override
        public String getTitle() {
            final String name = getString(R.string.details_hair_band);
            return name.toUpperCase(Locale.US);
        }

        @Override
        public CloudAlbumDetailMetadata.Feature getFeature() {
            return metadata.hair_band;
        }

        @Override
        public boolean isAvailable() {
            final CloudAlbumDetailMetadata.Feature feat = this.getFeature();
            return feat != null && !CollectionUtils.isEmpty(feat.patternGuids);
        }
    }

    /**
     * Same rule as eyewear, reading necklace metadata.
     */
    private static final class NecklaceFeature extends AccessoryFeatureBase {
        NecklaceFeature(CloudAlbumDetailMetadata metadata, Map<String, Cloud.Sku> skus) {
            super(metadata, skus);
        }

        @Override
        public String getTitle() {
            final String name = getString(R.string.details_necklace);
            return name.toUpperCase(Locale.US);
        }

        @Override
        public CloudAlbumDetailMetadata.Feature getFeature() {
            return metadata.necklace;
        }

        @Override
        public boolean isAvailable() {
            final CloudAlbumDetailMetadata.Feature feat = this.getFeature();
            return feat != null && !CollectionUtils.isEmpty(feat.patternGuids);
        }
    }

    /**
     * Same rule as eyewear, reading earrings metadata.
     */
    private static final class EarringsFeature extends AccessoryFeatureBase {
        EarringsFeature(CloudAlbumDetailMetadata metadata, Map<String, Cloud.Sku> skus) {
            super(metadata, skus);
        }

        @Override
        public String getTitle() {
            final String name = getString(R.string.details_earrings);
            return name.toUpperCase(Locale.US);
        }

        @Override
        public CloudAlbumDetailMetadata.Feature getFeature() {
            return metadata.earrings;
        }

        @Override
        public boolean isAvailable() {
            final CloudAlbumDetailMetadata.Feature feat = this.getFeature();
            return feat != null && !CollectionUtils.isEmpty(feat.patternGuids);
        }
    }

    /**
     * Same rule as eyewear, reading hat metadata.
     */
    private static final class HatFeature extends AccessoryFeatureBase {
        HatFeature(CloudAlbumDetailMetadata metadata, Map<String, Cloud.Sku> skus) {
            super(metadata, skus);
        }

        @Override
        public String getTitle() {
            final String name = getString(R.string.details_hat);
            return name.toUpperCase(Locale.US);
        }

        @Override
        public CloudAlbumDetailMetadata.Feature getFeature() {
            return metadata.hat;
        }

        @Override
        public boolean isAvailable() {
            final CloudAlbumDetailMetadata.Feature feat = this.getFeature();
            return feat != null && !CollectionUtils.isEmpty(feat.patternGuids);
        }
    }

    /**
     * Hair feature with a shade name from the localized pattern name, as accessories use, but it
     * requires colors and can also appear in the look section.
     */
    private static final class WigFeature extends FeatureBase {
        WigFeature(CloudAlbumDetailMetadata metadata, Map<String, Cloud.Sku> skus) {
            super(metadata, skus);
        }

        @Override
        public ViewType getViewType() {
            return ViewType.WIG;
        }

        @Override
        public CloudAlbumDetailMetadata.Feature getFeature() {
            return metadata.wig;
        }

        @Override
        public String getTitle() {
            final String name = getString(R.string.details_hair);
            return name.toUpperCase(Locale.US);
        }

        @Override
        public boolean isAvailable() {
            final CloudAlbumDetailMetadata.Feature feat = this.getFeature();
            return feat != null && !CollectionUtils.isEmpty(getColors()) && !CollectionUtils.isEmpty(feat.patternGuids);
        }

        @Override
        public String getShadeName() {
            return DetailAdapter.findPatternName(getSku(), getSkuItemId());
        }
    }

    /**
     * Eye shadow reads its image and shade name from the SKU item and uses a RatioTransformation
     * of 0.7.
     */
    private static final class EyeShadowFeature extends FeatureBase {
        EyeShadowFeature(CloudAlbumDetailMetadata metadata, Map<String, Cloud.Sku> skus) {
            super(metadata, skus);
        }

        @Override
        public ViewType getViewType() {
            return ViewType.EYE_SHADOW;
        }

        @Override
        public CloudAlbumDetailMetadata.Feature getFeature() {
            return metadata.eye_shadow;
        }

        @Override
        public String getTitle() {
            final String name = getString(R.string.details_eye_shadow);
            return name.toUpperCase(Locale.US);
        }

        @Override
        public boolean isAvailable() {
            final CloudAlbumDetailMetadata.Feature feat = this.getFeature();
            return feat != null && !CollectionUtils.isEmpty(getColors()) && !CollectionUtils.isEmpty(feat.patternGuids);
        }

        @Override
        public PromisedTask<?, ?, Uri> getImageUri() {
            return new PromisedTask<Void, Void, Uri>() {
                @Override
                protected Uri run(Void v) throws TaskError {
                    return DetailAdapter.findItemImage(EyeShadowFeature.this.skus.get(EyeShadowFeature.this.getSkuId()), EyeShadowFeature.this.getSkuItemId());
                }
            }.execute((Void) null);
        }

        @Override
        public String getShadeName() {
            return DetailAdapter.findSkuItemName(getSku(), getSkuItemId());
        }

        @Override
        public Transformation<Bitmap> getTransformation() {
            return new RatioTransformation(0.7);
        }
    }

    /**
     * Eyebrow values come from the Eyebrow metadata; getEyebrow casts eye_brow and assumes it is
     * that type.
     */
    private static final class EyeBrowFeature extends FeatureBase {
        EyeBrowFeature(CloudAlbumDetailMetadata metadata, Map<String, Cloud.Sku> skus) {
            super(metadata, skus);
        }

        @Override
        public String getTitle() {
            final String name = getString(R.string.details_eye_brow);
            return name.toUpperCase(Locale.US);
        }

        @Override
        public CloudAlbumDetailMetadata.Feature getFeature() {
            return metadata.eye_brow;
        }

        @Override
        public boolean isAvailable() {
            final CloudAlbumDetailMetadata.Feature feat = this.getFeature();
            return feat != null && !CollectionUtils.isEmpty(getColors()) && !CollectionUtils.isEmpty(feat.patternGuids);
        }

        /**
         * The shape intensity shown is the eyebrow's hiddenIntensity.
         */
        @Override
        public int getShapeIntensity() {
            return getEyebrow().hiddenIntensity;
        }

        public int getBrowDefinition() {
            return getEyebrow().browdefinition;
        }

        public int getBrowCurvature() {
            return getEyebrow().browcurvature;
        }

        public int getBrowThickness() {
            return getEyebrow().browthickness;
        }

        @Override
        public ViewType getViewType() {
            return ViewType.EYE_BROW;
        }

        @Override
        protected boolean useTransformation() {
            return true;
        }

        private CloudAlbumDetailMetadata.Eyebrow getEyebrow() {
            return (CloudAlbumDetailMetadata.Eyebrow) getFeature();
        }
    }

    /**
     * Eye contact reads its shape intensity from the radius, which is 0 when there is no
     * eye-contact metadata.
     */
    private static final class EyeContactFeature extends FeatureBase {
        EyeContactFeature(CloudAlbumDetailMetadata metadata, Map<String, Cloud.Sku> skus) {
            super(metadata, skus);
        }

        @Override
        public String getTitle() {
            final String name = getString(R.string.details_eye_contact);
            return name.toUpperCase(Locale.US);
        }

        @Override
        public CloudAlbumDetailMetadata.Feature getFeature() {
            return metadata.eye_contact;
        }

        @Override
        public boolean isAvailable() {
            final CloudAlbumDetailMetadata.Feature feat = this.getFeature();
            return feat != null && !CollectionUtils.isEmpty(getColors()) && !CollectionUtils.isEmpty(feat.patternGuids);
        }

        @Override
        public int getShapeIntensity() {
            if (metadata.eye_contact == null)
                return 0;
            return metadata.eye_contact.radius;
        }

        @Override
        public ViewType getViewType() {
            return ViewType.EYE_CONTACT;
        }

        /**
         * The shade name is the item text only, without the color-number fallback.
         */
        @Override
        public String getShadeName() {
            return DetailAdapter.findSkuItemName(getSku(), getSkuItemId());
        }

        @Override
        protected boolean useTransformation() {
            return true;
        }
    }

    /**
     * Eye-line feature: colors and pattern GUIDs required, ratio transformation on.
     */
    private static final class EyeLinesFeature extends FeatureBase {
        EyeLinesFeature(CloudAlbumDetailMetadata metadata, Map<String, Cloud.Sku> skus) {
            super(metadata, skus);
        }

        @Override
        public ViewType getViewType() {
            return ViewType.EYE_LINES;
        }

        @Override
        public CloudAlbumDetailMetadata.Feature getFeature() {
            return metadata.eye_line;
        }

        @Override
        public String getTitle() {
            final String name = getString(R.string.details_eye_lines);
            return name.toUpperCase(Locale.US);
        }

        @Override
        public boolean isAvailable() {
            final CloudAlbumDetailMetadata.Feature feat = this.getFeature();
            return feat != null && !CollectionUtils.isEmpty(getColors()) && !CollectionUtils.isEmpty(feat.patternGuids);
        }

        @Override
        protected boolean useTransformation() {
            return true;
        }
    }

    /**
     * Eye-lash feature with the same rules as eye lines, reading eye_lash metadata.
     */
    private static final class EyeLashesFeature extends FeatureBase {
        EyeLashesFeature(CloudAlbumDetailMetadata metadata, Map<String, Cloud.Sku> skus) {
            super(metadata, skus);
        }

        @Override
        public ViewType getViewType() {
            return ViewType.EYE_LASHES;
        }

        @Override
        public CloudAlbumDetailMetadata.Feature getFeature() {
            return metadata.eye_lash;
        }

        @Override
        public String getTitle() {
            final String name = getString(R.string.details_eye_lashes);
            return name.toUpperCase(Locale.US);
        }

        @Override
        public boolean isAvailable() {
            final CloudAlbumDetailMetadata.Feature feat = this.getFeature();
            return feat != null && !CollectionUtils.isEmpty(getColors()) && !CollectionUtils.isEmpty(feat.patternGuids);
        }

        @Override
        protected boolean useTransformation() {
            return true;
        }
    }

    /**
     * Foundation reads skin_toner metadata, needs only colors and reports no pattern GUIDs, so its
     * row's pattern comes from a bundled asset.
     */
    private static final class FoundationFeature extends FeatureBase {
        FoundationFeature(CloudAlbumDetailMetadata metadata, Map<String, Cloud.Sku> skus) {
            super(metadata, skus);
        }

        @Override
        public ViewType getViewType() {
            return ViewType.FOUNDATION;
        }

        @Override
        public CloudAlbumDetailMetadata.Feature getFeature() {
            return metadata.skin_toner;
        }

        @Override
        public String getTitle() {
            final String name = getString(R.string.details_skin_whiten);
            return name.toUpperCase(Locale.US);
        }

        @Override
        public boolean isAvailable() {
            return getFeature() != null && !CollectionUtils.isEmpty(getColors());
        }

        @Override
        public List<String> getPatternGuids() {
            return Collections.emptyList();
        }

        @Override
        protected boolean useTransformation() {
            return true;
        }
    }

    /**
     * Blush reads blush metadata and shows under the complexion title.
     */
    private static final class BlushFeature extends FeatureBase {
        BlushFeature(CloudAlbumDetailMetadata metadata, Map<String, Cloud.Sku> skus) {
            super(metadata, skus);
        }

        @Override
        public ViewType getViewType() {
            return ViewType.BLUSH;
        }

        @Override
        public CloudAlbumDetailMetadata.Feature getFeature() {
            return metadata.blush;
        }

        @Override
        public String getTitle() {
            final String name = getString(R.string.details_complexion);
            return name.toUpperCase(Locale.US);
        }

        @Override
        public boolean isAvailable() {
            final CloudAlbumDetailMetadata.Feature feat = this.getFeature();
            return feat != null && !CollectionUtils.isEmpty(getColors()) && !CollectionUtils.isEmpty(feat.patternGuids);
        }

        @Override
        protected boolean useTransformation() {
            return true;
        }
    }

    /**
     * Lipstick passes its style GUID to LipstickViewHolder.setGradient; getLipstick assumes the
     * lipstick metadata is a Lipstick.
     */
    private static final class LipstickFeature extends FeatureBase {
        LipstickFeature(CloudAlbumDetailMetadata metadata, Map<String, Cloud.Sku> skus) {
            super(metadata, skus);
        }

        @Override
        public ViewType getViewType() {
            return ViewType.LIPSTICK;
        }

        @Override
        public CloudAlbumDetailMetadata.Feature getFeature() {
            return metadata.lipstick;
        }

        @Override
        public String getTitle() {
            final String name = getString(R.string.details_lip_stick);
            return name.toUpperCase(Locale.US);
        }

        @Override
        public String getStyleGuid() {
            return getLipstick().styleGuid;
        }

        @Override
        public boolean isAvailable() {
            final CloudAlbumDetailMetadata.Feature feat = this.getFeature();
            return feat != null && !CollectionUtils.isEmpty(getColors()) && !CollectionUtils.isEmpty(feat.patternGuids);
        }

        private CloudAlbumDetailMetadata.Lipstick getLipstick() {
            return (CloudAlbumDetailMetadata.Lipstick) getFeature();
        }

        @Override
        protected boolean useTransformation() {
            return true;
        }

    }
}
