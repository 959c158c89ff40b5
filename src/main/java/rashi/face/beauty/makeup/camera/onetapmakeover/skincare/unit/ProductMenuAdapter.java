/*
 * Lists skincare products in a RecyclerView, with one of ten layouts per row. setProducts wraps
 * each Product in a ProductItem and hands the rows to the base adapter. getItemViewType picks a
 * ViewType ordinal from the score filter, or from the item's own major type when the filter is
 * ALL, combined with the detail flag. Holders come from the ViewType factories and get both click
 * listeners in createProductViewHolder. They are then filled by ProductViewHolder.bind, which
 * loads the image, wires clicks and shows or hides the label, cart and more controls by type and
 * mode.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.skincare.unit;

import android.app.Activity;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.pf.common.PfCommon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BaseRecyclerAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;

public final class ProductMenuAdapter extends BaseRecyclerAdapter {
    private final OnProductClickListener productClickListener;
    private final OnMoreClickListener moreClickListener;
    private final boolean detailMode;
    /**
     * ALL lets each item's major type choose its layout; any other value forces the same layout
     * type for every row.
     */
    private final SkinCareDaily.Score scoreFilter;
    private final Activity activity;

    public ProductMenuAdapter(Activity activity, Iterable<Product> products, boolean detailMode, SkinCareDaily.Score scoreFilter,
                              OnProductClickListener detailClickListener, OnMoreClickListener moreClickListener) {
        // The factory list is in ordinal order, the same ordinals that getItemViewType returns.
        super(activity, Arrays.asList(ViewType.values()));
        this.activity = activity;
        this.detailMode = detailMode;
        this.scoreFilter = scoreFilter;
        // Null listeners are replaced with NO_OP ones, so holders can call them without checks.
        this.productClickListener = detailClickListener == null ? OnProductClickListener.NO_OP : detailClickListener;
        this.moreClickListener = moreClickListener == null ? OnMoreClickListener.NO_OP : moreClickListener;
        setProducts(products);
    }

    /**
     * Both framework bind entry points cast the holder and funnel into the final overload below.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder((ProductViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(SelectableAdapter.SelectableViewHolder holder, int position) {
        onBindViewHolder((ProductViewHolder) holder, position);
    }

    /**
     * Both creation paths go through createProductViewHolder, so every holder gets the listeners.
     */
    @Override
    public SelectableAdapter.SelectableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createProductViewHolder(parent, viewType);
    }

    @Override
    public SelectableAdapter.SelectableViewHolder createHolder(ViewGroup parent, int viewType) {
        return createProductViewHolder(parent, viewType);
    }

    public ProductViewHolder createProductViewHolder(ViewGroup parent, int viewType) {
        ProductViewHolder holder = (ProductViewHolder) super.createHolder(parent, viewType);
        holder.setDetailListener(productClickListener);
        holder.setMoreListener(moreClickListener);
        return holder;
    }

    public final void onBindViewHolder(ProductViewHolder holder, int position) {
        // The base adapter binds first, then the product data is applied.
        super.onBindViewHolder(holder, position);
        holder.bind((ProductItem) getItem(position), detailMode, activity);
    }

    @Override
    public int getItemViewType(int position) {
        // Example: filter WRINKLE with detailMode true gives WRINKLES_DETAIL, ordinal 6. With
        // filter ALL, an item whose major type is NONE reaches default and throws, so under ALL
        // every product needs a type from the copy constructor.
        switch (getScoreType(position)) {
            case SPOT:
                return detailMode ? ViewType.SPOTS_DETAIL.ordinal() : ViewType.SPOTS.ordinal();
            case TEXTURE:
                return detailMode ? ViewType.TEXTURE_DETAIL.ordinal() : ViewType.TEXTURE.ordinal();
            case WRINKLE:
                return detailMode ? ViewType.WRINKLES_DETAIL.ordinal() : ViewType.WRINKLES.ordinal();
            case DARK_CIRCLE:
                return detailMode ? ViewType.DARK_CIRCLE_DETAIL.ordinal() : ViewType.DARK_CIRCLE.ordinal();
            case ACNE:
                return detailMode ? ViewType.ACNE_DETAIL.ordinal() : ViewType.ACNE.ordinal();
            default:
                throw new IllegalArgumentException();
        }
    }

    private Product.Type getScoreType(int position) {
        // toMajorType is reached only for filters other than ALL.
        return scoreFilter == SkinCareDaily.Score.ALL ? ((ProductItem) getItem(position)).majorType : toMajorType(scoreFilter);
    }

    private void setProducts(Iterable<Product> products) {
        final List<BaseRecyclerAdapter.ListItem> items = new ArrayList<>();
        for (Product item : products) {
            items.add(new ProductItem(item));
        }
        // Replaces all current rows with the new list.
        replaceItems(items);
    }

    /**
     * Maps a non-ALL filter to the matching product type; a filter with no case here, ALL
     * included, throws.
     */
    private static Product.Type toMajorType(SkinCareDaily.Score scoreFilter) {
        switch (scoreFilter) {
            case SPOT:
                return Product.Type.SPOT;
            case WRINKLE:
                return Product.Type.WRINKLE;
            case TEXTURE:
                return Product.Type.TEXTURE;
            case DARK_CIRCLE:
                return Product.Type.DARK_CIRCLE;
            case ACNE:
                return Product.Type.ACNE;
            default:
                throw new IllegalArgumentException();
        }
    }

    public boolean isDetailMode() {
        return detailMode;
    }

    /**
     * Each constant inflates its own layout with the root's context. The first five are list rows
     * and the last five their detail forms, and getItemViewType relies on these constant names.
     */
    public enum ViewType implements SelectableAdapter.ViewHolderFactory<ProductViewHolder> {
        SPOTS {
            @Override
            public ProductViewHolder inflateViewHolder(LayoutInflater inflater, ViewGroup root) {
                View view = LayoutInflater.from(root.getContext()).inflate(R.layout.skincare_product_red_view, root, false);

                return new ProductViewHolder(view);
            }
        }, WRINKLES {
            @Override
            public ProductViewHolder inflateViewHolder(LayoutInflater inflater, ViewGroup root) {
                View view = LayoutInflater.from(root.getContext()).inflate(R.layout.skincare_product_wrinkles_view, root, false);

                return new ProductViewHolder(view);
            }
        }, TEXTURE {
            @Override
            public ProductViewHolder inflateViewHolder(LayoutInflater inflater, ViewGroup root) {
                View view = LayoutInflater.from(root.getContext()).inflate(R.layout.skincare_product_texture_view, root, false);

                return new ProductViewHolder(view);
            }
        }, DARK_CIRCLE {
            @Override
            public ProductViewHolder inflateViewHolder(LayoutInflater inflater, ViewGroup root) {
                View view = LayoutInflater.from(root.getContext()).inflate(R.layout.skincare_product_darkcircle_view, root, false);

                return new ProductViewHolder(view);
            }
        }, ACNE {
            @Override
            public ProductViewHolder inflateViewHolder(LayoutInflater inflater, ViewGroup root) {
                final View view = LayoutInflater.from(root.getContext()).inflate(R.layout.acne_product_view, root, false);

                return new ProductViewHolder(view);
            }
        },
        SPOTS_DETAIL {
            @Override
            public ProductViewHolder inflateViewHolder(LayoutInflater inflater, ViewGroup root) {
                View view = LayoutInflater.from(root.getContext()).inflate(R.layout.skincare_product_red_detail_view, root, false);

                return new ProductViewHolder(view);
            }
        }, WRINKLES_DETAIL {
            @Override
            public ProductViewHolder inflateViewHolder(LayoutInflater inflater, ViewGroup root) {
                View view = LayoutInflater.from(root.getContext()).inflate(R.layout.skincare_product_wrinkles_detail_view, root, false);

                return new ProductViewHolder(view);
            }
        }, TEXTURE_DETAIL {
            @Override
            public ProductViewHolder inflateViewHolder(LayoutInflater inflater, ViewGroup root) {
                View view = LayoutInflater.from(root.getContext()).inflate(R.layout.skincare_product_texture_detail_view, root, false);

                return new ProductViewHolder(view);
            }
        }, DARK_CIRCLE_DETAIL {
            @Override
            public ProductViewHolder inflateViewHolder(LayoutInflater inflater, ViewGroup root) {
                View view = LayoutInflater.from(root.getContext()).inflate(R.layout.skincare_product_darkcircle_detail_view, root, false);

                return new ProductViewHolder(view);
            }
        }, ACNE_DETAIL {
            @Override
            public ProductViewHolder inflateViewHolder(LayoutInflater inflater, ViewGroup root) {
                final View view = LayoutInflater.from(root.getContext()).inflate(R.layout.acne_product_detail_view, root, false);

                return new ProductViewHolder(view);
            }
        }
        ;

        @Override
        public ProductViewHolder createViewHolder(LayoutInflater inflater, ViewGroup group) {
            return inflateViewHolder(inflater, group);
        }

        public abstract ProductViewHolder inflateViewHolder(LayoutInflater inflater, ViewGroup root);
    }

    public static class ProductItem implements BaseRecyclerAdapter.ListItem {
        private final Product product;
        /**
         * Taken from the product when it is wrapped, and read by getScoreType and bind.
         */
        private final Product.Type majorType;

        private ProductItem(Product product) {
            this.product = product;
            this.majorType = product.getMajorType();
        }

        public Product getProduct() {
            return product;
        }
    }

    static class ProductViewHolder extends SelectableAdapter.SelectableViewHolder {
        private final TextView typeTextView;
        private final ImageView productImageView;
        private final View shopcartButton;
        private final View productIconView;
        private OnProductClickListener detailListener = OnProductClickListener.NO_OP;
        private OnMoreClickListener moreListener = OnMoreClickListener.NO_OP;
        private TextView moreButton;
        private TextView descriptionView;
        private TextView titleView;

        ProductViewHolder(View itemView) {
            super(itemView);
            // These four views are looked up once per holder; the detail-only views are looked up
            // in bind.
            this.typeTextView = (TextView) findView(R.id.typeText);
            this.shopcartButton = findView(R.id.shopcartBtn);
            this.productImageView = (ImageView) findView(R.id.productImage);
            this.productIconView = findView(R.id.productIcon);

        }

        public void bind(ProductItem item, boolean detailMode, Activity activity) {
            // The placeholder shows until Glide finishes loading the product image.
            Glide.with(activity).load(Uri.parse(item.getProduct().getImageUrl()))
                    .apply(new RequestOptions().placeholder(R.drawable.image_product_default))
                    .into(productImageView);
            // A new listener is set on each bind and reads the adapter position at click time,
            // which is RecyclerView.NO_POSITION if the row is being removed.
            productIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    detailListener.onProductClick(getAdapterPosition());
                }
            });
            // Title, description and more button are found and filled only in detail mode, on
            // every bind.
            if (detailMode){
                titleView = (TextView) findView(R.id.productTitle);
                descriptionView= (TextView) findView(R.id.productDescription);
                moreButton = (TextView) findView(R.id.moreBtn);
                titleView.setText(item.getProduct().getProductName());
                descriptionView.setText(item.getProduct().getProductDesc());
                moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        moreListener.onMoreClick(getAdapterPosition());

                    }
                });
            }
            // For the four score types, the detail layout hides the type label and shows the cart
            // button; the list layout does the reverse.
            switch (item.majorType) {
                case SPOT:
                case TEXTURE:
                case WRINKLE:
                case DARK_CIRCLE:
                    typeTextView.setVisibility(detailMode ? View.GONE : View.VISIBLE);
                    shopcartButton.setVisibility(detailMode ? View.VISIBLE : View.GONE);
                    break;
                // ACNE and NONE rows never show the cart. The type label appears only in detail
                // mode and holds the "more" text only when a detail URL exists, otherwise it is
                // blank. The R.id.more view appears only outside detail mode.
                case ACNE:
                case NONE:
                default:
                    typeTextView.setText(TextUtils.isEmpty(item.getProduct().getDetailUrl()) ? "" : PfCommon.getContext().getText(R.string.text_more));
                    typeTextView.setVisibility(detailMode ? View.VISIBLE : View.GONE);
                      shopcartButton.setVisibility(View.GONE);
                      findView(R.id.more).setVisibility(detailMode ? View.GONE : View.VISIBLE);
                    break;
            }
        }

        /**
         * Called by the adapter right after creation; the NO_OP default covers the time before
         * that.
         */
        private void setDetailListener(OnProductClickListener detailListener) {
            this.detailListener = detailListener;
        }

        private void setMoreListener(OnMoreClickListener moreListener) {
            this.moreListener = moreListener;
        }
    }

    /**
     * Both listeners receive the adapter position of the clicked row, and NO_OP stands in when the
     * adapter is given none.
     */
    @FunctionalInterface
    public interface OnMoreClickListener {
        OnMoreClickListener NO_OP = new OnMoreClickListener() {
            @Override
            public void onMoreClick(int position) {
                // no-op
            }
        };
        void onMoreClick(int position);
    }
    @FunctionalInterface
    public interface OnProductClickListener {
        OnProductClickListener NO_OP = new OnProductClickListener() {
            @Override
            public void onProductClick(int position) {
                // no-op
            }
        };

        void onProductClick(int position);
    }
}
