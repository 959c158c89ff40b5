/*
 * Shows a list of the products in a look at the bottom of the screen and reports which products
 * have scrolled into view. onActivityCreated decodes either a look or a SKU list from the fragment
 * arguments into lookResponse, productList and lookName. It then fills a FlexibleAdapter with an
 * optional sticky "shop the look" section and a products section of ProductItem rows.
 * ProductVisibilityTracker and sendProductShowEvents together send each shown product id to the
 * consultation session once, on each scroll state change and on pause. Row clicks either add the
 * product to the shared ShoppingCartWidget or open the product's URL.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs;

import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.utility.ShoppingCartWidget;
import com.google.common.base.Objects;
import com.renvivel.model.Model;
import com.renvivel.model.network.store.QueryProductByLookResponse;
import com.renvivel.model.network.store.QueryProductBySkuResponse;
import com.pf.common.base.Preconditions2;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.StringUtils2;
import com.pf.ymk.model.BeautyMode;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.IHeader;
import eu.davidea.flexibleadapter.items.ISectionable;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.ArrayList;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.EventHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKLiveCamEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.RecyclerViewScrollUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ActionUrlHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.clrtc.VideoConsultBaseUI;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.LiveCategoryCtrl;
import ycl.daltarex.controller.decoration.ShoppingListItemDecoration;

public class ProductsBottomBarFragment extends Fragment {

    /**
     * The cart that add-to-cart clicks write into. setConsultationSession replaces it with the
     * session's widget, and each ProductItem keeps the value this field held when the list was
     * built.
     */
    private ShoppingCartWidget shoppingCartWidget;

    /**
     * Read from KEY_IS_BA. When true, add-to-cart is only offered while the session is in preview
     * mode.
     */
    private boolean isBeautyAdvisor;

    private VideoConsultBaseUI consultationSession;

    private List<QueryProductBySkuResponse> productList;

    private QueryProductByLookResponse lookResponse;

    /**
     * Never null, because bindProducts turns a null or empty name into "". This keeps the header
     * span arithmetic in range.
     */
    private String lookName = "";

    /**
     * The look section is added only when this is true and a look, not a bare SKU list, was bound.
     */
    private boolean showLookSection;

    /**
     * Created with the fragment and reused. Items are only added in onActivityCreated.
     */
    private final FlexibleAdapter<AbstractFlexibleItem> adapter = new FlexibleAdapter<>(new ArrayList<>());

    /**
     * Null until onActivityCreated has finished building the list. While it is null,
     * sendProductShowEvents does nothing.
     */
    private ProductVisibilityTracker visibilityTracker;

    /**
     * The highest adapter position whose product id has been sent, with -1 meaning none yet. It
     * only grows, so each position is reported at most once per fragment instance.
     */
    private int lastSentPosition = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.unit_products_bottom_bar, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (consultationSession != null) {
            consultationSession.startPreview();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reports any products that became visible since the last scroll state change, before the
        // fragment leaves the foreground.
        sendProductShowEvents();
    }

    public void setShoppingCartWidget(ShoppingCartWidget widget) {
        shoppingCartWidget = widget;
    }

    public void setConsultationSession(VideoConsultBaseUI session) {
        consultationSession = session;
        // The session is dereferenced here, so it must be non-null. This call also overrides any
        // widget passed earlier to setShoppingCartWidget.
        setShoppingCartWidget(consultationSession.getCartWidget());
    }

    /**
     * Returns true for non-BA users, and for BA users only while the session exists and is in
     * preview mode. It is sampled once per item when the list is built, so a later change of mode
     * doesn't update rows that already exist.
     */
    private boolean isAddToCartEnabled() {
        //auto enabled when it's not BA user
        //BA user need let session on Preview mode
        return (consultationSession != null && consultationSession.isInPreviewMode())
                || !isBeautyAdvisor;
    }

    /**
     * Remembers how far down the list products have been seen, as a high-water mark over adapter
     * positions.
     */
    private static class ProductVisibilityTracker {
        private final RecyclerView recyclerView;
        private int lastVisiblePosition = -1;

        ProductVisibilityTracker(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /**
         * Extends lastVisiblePosition over the unbroken run of shown items that starts just after
         * it, stopping at the first item not shown. Example: starting from -1 with items 0 to 2
         * shown and item 3 off screen, it ends at 2, and the next call resumes checking from 3.
         * The value never moves backward, so scrolling up finds nothing new.
         */
        final void advanceVisiblePosition() {
            if (recyclerView.getAdapter() == null) {
                return;
            }

            int itemCount = recyclerView.getAdapter().getItemCount();
            int position;
            for (position = lastVisiblePosition + 1; position < itemCount; ++position) {
                if (RecyclerViewScrollUtils.isItemShown(recyclerView, position)) {
                    lastVisiblePosition = position;
                } else {
                    break;
                }
            }
        }

        int getLastVisiblePosition() {
            return lastVisiblePosition;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a view or a RecyclerView nothing is built, and the tracker stays null so show
        // events stay disabled.
        if (getView() == null) {
            return;
        }

        RecyclerView recyclerView = getView().findViewById(R.id.recyclerView);
        if (recyclerView == null) {
            return;
        }

        if (getArguments() != null) {
            // When both keys are present, the look takes precedence over the SKU list.
            if (getArguments().containsKey("KEY_LOOK_INFO")) {
                QueryProductByLookResponse lookProductInfo = Model.fromJson(QueryProductByLookResponse.class, getArguments().getString("KEY_LOOK_INFO"));

                // Look JSON that fails to parse leaves lookResponse and productList null, which
                // the check below logs.
                if (lookProductInfo != null) {
                    bindLook(lookProductInfo);
                }

            } else if (getArguments().containsKey("KEY_SKU_PRODUCT_INFO_LIST")) {
                String skuListJson = getArguments().getString("KEY_SKU_PRODUCT_INFO_LIST");
                List<QueryProductBySkuResponse> skuResponseList = Model.listFromJson(QueryProductBySkuResponse.class, skuListJson);
                // A null list from bad JSON is stored as is, and the check below logs it.
                bindProducts(getArguments().getString("KEY_LOOK_NAME"), skuResponseList);

            } else {
                Log.e("ProductsBottomBarFragment", "", new IllegalArgumentException("need put KEY_LOOK_PRODUCT_INFO or KEY_SKU_PRODUCT_INFO_LIST to bundle as parameter"));

                // Returning here leaves the RecyclerView without a layout manager or adapter, and
                // leaves the tracker null.
                return;
            }

            if (lookResponse == null && productList == null) {
                Log.e("ProductsBottomBarFragment", "", new IllegalArgumentException("wrong parameter format"));
            }

            // These flags are read before any ProductItem is built, because isAddToCartEnabled
            // depends on isBeautyAdvisor. When there are no arguments at all, both keep their
            // defaults and an empty list is built.
            isBeautyAdvisor = getArguments().getBoolean("KEY_IS_BA");

            showLookSection = getArguments().getBoolean("KEY_SHOW_LOOK_SECTION", false);
        }

        // checkNotNull requires the fragment to be attached to an activity at this point.
        recyclerView.setLayoutManager(new SmoothScrollLinearLayoutManager(Preconditions2.checkNotNull(getActivity())));
        recyclerView.addItemDecoration(new ShoppingListItemDecoration(getActivity(), R.drawable.daltarex_divider_shopping_list_item));

        // Headers are shown from the start and stick to the top while their section scrolls.
        adapter.setDisplayHeadersAtStartUp(true).setStickyHeaders(true);

        String productsListHeader = getString(R.string.products_in_this_look) + ": " + lookName;
        SpannableStringBuilder ssb = new SpannableStringBuilder(productsListHeader);
        // The span covers the trailing lookName characters. Example: with a 30-character header
        // ending in "Rose", it runs from 26 to 30. An empty lookName gives an empty span.
        ssb.setSpan(new StyleSpan(Typeface.BOLD), productsListHeader.length() - lookName.length(), productsListHeader.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        // The look row is added only when both the argument flag and a bound look are present.
        if (showLookSection && lookResponse != null) {
            final HeaderItem lookHeader = new HeaderItem(getString(R.string.shop_the_look), R.color.recycler_view_decorator);
            adapter.addSection(lookHeader);

            // isShopLook is false, so the look row shows prices and the add-to-cart label like any
            // product.
            final ProductItem lookItem = new ProductItem(lookResponse, false, isAddToCartEnabled(), shoppingCartWidget);
            lookItem.setHeader(lookHeader);
            adapter.addItemToSection(lookItem, lookHeader, 0);
        }

        // A null or empty list adds neither a products section nor its header.
        if (!CollectionUtils.isEmpty(productList)) {
            final HeaderItem productsHeader = new HeaderItem(ssb.toString(), R.color.white);
            adapter.addSection(productsHeader);

            for (int i = 0; i < productList.size(); i++) {
                final ProductItem productItem = new ProductItem(productList.get(i), false, isAddToCartEnabled(), shoppingCartWidget);
                productItem.setHeader(productsHeader);
                // i is the position within the section, so rows keep the server's order.
                adapter.addItemToSection(productItem, productsHeader, i);
            }
        }

        recyclerView.setAdapter(adapter);

        // Every scroll state change (drag start, settling, idle) reports newly shown products.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, final int scrollState) {
                sendProductShowEvents();
            }
        });

        // Created after the adapter is set so that advanceVisiblePosition can read an item count.
        // From this point sendProductShowEvents is active.
        visibilityTracker = new ProductVisibilityTracker(recyclerView);
    }

    /**
     * Advances the tracker, then sends to the consultation session, in position order, the product
     * ids of every position past lastSentPosition up to the last visible one.
     */
    public void sendProductShowEvents() {
        if (visibilityTracker == null) {
            return;
        }

        visibilityTracker.advanceVisiblePosition();

        // Positions are adapter positions and include headers. Example: with a header at 0 and
        // products at 1 and 2 visible, position 0 fails the cast and is skipped, 1 and 2 are sent,
        // and lastSentPosition becomes 2.
        for (int i = lastSentPosition + 1; i <= visibilityTracker.getLastVisiblePosition(); ++i) {
            try {
                ProductItem itemAtPosition = (ProductItem) adapter.getItem(i);
                String productId = itemAtPosition != null ? itemAtPosition.getProduct().productId : null;

                // Rows without an id are skipped without advancing lastSentPosition, so they are
                // retried on the next call unless a later row is sent first.
                if (!TextUtils.isEmpty(productId)) {
                    Log.d("ProductsBottomBarFragment",
                            "Send ProductShowEvent, Position = " + i + " ProductId = " + productId);
                    // With a null session this call throws before lastSentPosition moves, so
                    // nothing is marked as sent.
                    consultationSession.showLookId(productId);
                    lastSentPosition = i;
                }

            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Uses the look's productName as the list title and its productRefs as the product rows.
     */
    private void bindLook(@NonNull QueryProductByLookResponse lookInfo) {
        lookResponse = lookInfo;
        bindProducts(lookResponse.productName, lookResponse.productRefs);
    }

    private void bindProducts(String lookName, List<QueryProductBySkuResponse> skuList) {
        // Maps a null or empty name to "" so the header text and span bounds stay valid.
        this.lookName = TextUtils.isEmpty(lookName) ? "" : lookName;
        this.productList = skuList;
    }

    /**
     * One product row. It is an inner class because its listeners use the fragment's session,
     * arguments, bound look and activity.
     */
    class ProductItem extends AbstractFlexibleItem<ProductItem.ProductViewHolder> implements ISectionable<ProductItem.ProductViewHolder, HeaderItem> {

        /**
         * The row's product. It is also stored as view tags so the shared listeners can find it.
         */
        private final QueryProductBySkuResponse product;

        /**
         * When true, the row shows a "shop" label with prices hidden. Every row built in this file
         * passes false.
         */
        private final boolean isShopLook;

        private final boolean isAddToCartVisible;

        private final ShoppingCartWidget shoppingCartWidget;

        /**
         * Set right after construction so the adapter can place the row under its sticky header.
         */
        private HeaderItem headerItem;

        private final View.OnClickListener addToCartListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (shoppingCartWidget == null) {
                    Log.e("ProductsBottomBarFragment", "onAddToCartButtonClickListener shoppingCartWidget is null");
                    return;
                }

                // The tag is set in bindViewHolder on every bind, so a recycled holder always
                // points at its current product.
                final QueryProductBySkuResponse product = (QueryProductBySkuResponse) v.getTag();
                // Clicking a product that is sold out, not buyable or not allowed in the cart does
                // nothing, and no event is logged.
                if (!product.isSoldOut && product.isBuyable && product.isAbleToAddToCart) {
                    logAddToCartEvent(product);

                    // A product with an empty id is not added to the cart, but the session below
                    // is still notified with that id.
                    if (!StringUtils2.isEmpty(product.productId)) {
                        shoppingCartWidget.addProduct(product.productId);
                        shoppingCartWidget.addSelectedProduct(product.productId);
                    }

                    if (consultationSession != null) {
                        consultationSession.onLookIdReceived(product.productId);
                    }
                }
            }

            // Logs only when the arguments mark a shop-look camera, carry an event mode, and a
            // look was bound. A bare SKU list never logs.
            private void logAddToCartEvent(QueryProductBySkuResponse queryProductBySkuResponse) {
                final Bundle args = getArguments();
                if (args == null) {
                    return;
                }

                boolean isShopLookCam = args.getBoolean("KEY_IS_SHOP_LOOK_CAM");
                YMKLiveCamEvent.Mode liveCamEventMode = (YMKLiveCamEvent.Mode) args.getSerializable("KEY_SHOP_LOOK_CAM_EVENT_MODE");
                if (isShopLookCam && liveCamEventMode != null && lookResponse != null) {
                    EventHelper.setLookName(lookResponse.lookGuid);
                    new YMKLiveCamEvent(YMKLiveCamEvent.Operation.ADD_TO_CART, liveCamEventMode, LiveCategoryCtrl.TabCategory.NONE)
                            .addFeatureGuids(BeautyMode.valueOfDeepLinkType(queryProductBySkuResponse.skuType).getEventFeature(),
                                    queryProductBySkuResponse.skuGuid, queryProductBySkuResponse.skuItemGuid)
                            .putLookGuid()
                            .send();
                }
            }
        };

        private final View.OnClickListener itemClickListener = view -> openProductUrl(view);

        ProductItem(final QueryProductBySkuResponse product, boolean isShopLook, boolean isAddToCartVisible, ShoppingCartWidget shoppingCartWidget) {
            this.product = product;
            this.isShopLook = isShopLook;
            this.isAddToCartVisible = isAddToCartVisible;
            this.shoppingCartWidget = shoppingCartWidget;
        }

        QueryProductBySkuResponse getProduct() {
            return product;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.products_list_item;
        }

        @Override
        public ProductViewHolder createViewHolder(final View view, final FlexibleAdapter<IFlexible> flexibleAdapter) {
            return new ProductViewHolder(view, flexibleAdapter);
        }

        @Override
        public void bindViewHolder(final FlexibleAdapter<IFlexible> flexibleAdapter, final ProductViewHolder holder, final int position, final List<Object> payloads) {
            // A null product leaves the holder showing whatever it was last bound to.
            if (product == null) {
                return;
            }

            holder.thumbView.setImageURI(Uri.parse(product.imageUrl));
            holder.titleView.setText(product.brandName);
            holder.descriptionView.setText(product.productName);

            // Shop-look rows hide both price views. Other rows show the original price struck
            // through only when the product is discounted.
            if (isShopLook) {
                holder.strikethroughPriceView.setVisibility(View.GONE);
                holder.priceView.setVisibility(View.GONE);
                holder.cartTextView.setText(R.string.shop);

            } else {
                if (product.isDiscounted()) {
                    holder.strikethroughPriceView.setVisibility(View.VISIBLE);
                    holder.strikethroughPriceView.setText(product.formattedOriginalPrice);
                } else {
                    holder.strikethroughPriceView.setVisibility(View.GONE);
                }
                holder.priceView.setVisibility(View.VISIBLE);
                holder.priceView.setText(product.formattedSellingPrice);
                holder.cartTextView.setText(R.string.daltarex_shopping_list_add_to_cart);
            }

            // Using INVISIBLE rather than GONE keeps the row layout the same whether or not the
            // cart button shows.
            holder.cartContainer.setVisibility(isAddToCartVisible ? View.VISIBLE : View.INVISIBLE);
            holder.cartContainer.setOnClickListener(addToCartListener);
            holder.cartContainer.setTag(product);
            // Runs after the cart label is set, so the sold-out text overrides it.
            holder.updateSoldOutState(product);

            holder.itemView.setTag(product);
            holder.itemView.setOnClickListener(itemClickListener);
        }

        /**
         * Opens the product only when it has a ycsUrl and the activity passes the hang-up filter.
         * The URL's sourceType query parameter is forwarded, and hideTryItBtn=true is appended.
         */
        private void openProductUrl(View view) {
            final QueryProductBySkuResponse product = (QueryProductBySkuResponse) view.getTag();
            if (!TextUtils.isEmpty(product.ycsUrl) && HangupFilters.forActivity(getActivity()).pass()) {

                String sourceType = Uri.parse(product.ycsUrl).getQueryParameter("sourceType");

                String actionUrl = product.ycsUrl;
                if (actionUrl != null) {
                    Intents.startActionUrl(getActivity(), ActionUrlHelper.appendQuery(actionUrl, "hideTryItBtn=true"), sourceType);
                }
            }
        }

        @Override
        public HeaderItem getHeader() {
            return headerItem;
        }

        @Override
        public void setHeader(final HeaderItem header) {
            this.headerItem = header;
        }

        /**
         * Identity equality makes two rows for the same product distinct adapter items. hashCode
         * still agrees with it, since equal means the same object.
         */
        @Override
        public boolean equals(final Object o) {
            return this == o;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(product, isShopLook, isAddToCartVisible, shoppingCartWidget);
        }

        class ProductViewHolder extends FlexibleViewHolder {

            private final ImageView thumbView;

            private final TextView titleView;

            private final TextView descriptionView;

            private final TextView strikethroughPriceView;

            private final TextView priceView;

            private final View cartContainer;

            private final TextView cartTextView;

            ProductViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
                super(view, adapter);
                thumbView = view.findViewById(R.id.shopping_thumb);
                titleView = view.findViewById(R.id.shopping_title);
                descriptionView = view.findViewById(R.id.shopping_description);
                strikethroughPriceView = view.findViewById(R.id.shopping_price_strikethrough);
                priceView = view.findViewById(R.id.shopping_price);
                cartContainer = view.findViewById(R.id.shopping_cart_container);
                cartTextView = view.findViewById(R.id.shopping_cart_text);
            }

            /**
             * bindViewHolder sets the normal label first, so this only needs to override it for
             * sold-out products.
             */
            void updateSoldOutState(QueryProductBySkuResponse product) {
                if (product.isSoldOut) {
                    showSoldOut();
                }
            }

            private void showSoldOut() {
                cartTextView.setText(R.string.ycs_sold_out);
                cartTextView.setEnabled(false);
            }
        }
    }

    /**
     * A section header with a title and a background colour resource. It is static because it
     * needs nothing from the fragment.
     */
    static class HeaderItem extends AbstractFlexibleItem<HeaderItem.HeaderViewHolder>
            implements IHeader<HeaderItem.HeaderViewHolder> {

        private final String title;
        private final int backgroundColorRes;

        HeaderItem(String title, int backgroundColorRes) {
            this.title = title;
            this.backgroundColorRes = backgroundColorRes;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.consultation_product_list_header;
        }

        @Override
        public HeaderViewHolder createViewHolder(final View view, final FlexibleAdapter<IFlexible> flexibleAdapter) {
            return new HeaderViewHolder(view, flexibleAdapter);
        }

        @Override
        public void bindViewHolder(final FlexibleAdapter<IFlexible> flexibleAdapter, final HeaderViewHolder holder, final int position, final List<Object> payloads) {
            holder.headerText.setText(title);
            holder.background.setBackgroundResource(backgroundColorRes);
        }

        @Override
        public boolean equals(final Object o) {
            return this == o;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(title, backgroundColorRes);
        }

        static class HeaderViewHolder extends FlexibleViewHolder {
            private final TextView headerText;
            private final ConstraintLayout background;

            HeaderViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
                // Passing true marks the holder as a sticky header, matching
                // setStickyHeaders(true) on the adapter.
                super(view, adapter, true);
                headerText = view.findViewById(R.id.header);
                background = view.findViewById(R.id.background);
            }
        }
    }
}
