/*
 * Shows a live stream's product list and a checkout bar tied to a shopping cart. loadProducts
 * parses the product ids from the fragment arguments. It requests a first page of up to ten
 * products and the full list at the same time. Pages come in through loadMoreListener until the
 * full list arrives; the full list then replaces everything and ends paging. The cart fields are
 * updated from the cart query, from add-to-cart responses and from the DaltaRexPrefs cart
 * observable, and the checkout click reads them. onCreateView must run before onActivityCreated or
 * setFocusProductId, because loadProducts uses sectionAdapter.
 */
package daltarex.pages.live.fragment;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.common.util.concurrent.FutureCallback;
import com.renvivel.model.Model;
import com.renvivel.model.network.account.UserInfo;
import com.renvivel.model.network.store.AddProductResponse;
import com.renvivel.model.network.store.BaseQueryShoppingCartResponse;
import com.renvivel.model.network.store.CheckoutResponse;
import com.renvivel.model.network.store.QueryProductByLookResponse;
import com.renvivel.model.network.store.QueryShoppingCartResponse;
import com.pf.common.android.PackageUtils;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Log;
import com.pf.common.utility.Parsers;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.StringUtils2;
import com.pf.common.utility.ViewAnimationUtils;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;
import daltarex.DaltaRex;
import daltarex.DaltaRexPrefs;
import daltarex.R;
import ycl.daltarex.controller.decoration.ShoppingListItemDecoration;
import ycl.daltarex.model.Live;
import ycl.daltarex.model.network.NetworkLive;
import ycl.daltarex.pages.live.LiveRoomInfo;
import ycl.daltarex.pages.live.MessageDispatcher;
import ycl.livecore.utility.loadmore.LoadMoreAdapter;
import ycl.livecore.utility.sectionedrecyclerviewadapter.BaseSectionAdapter;
import ycl.livecore.utility.sectionedrecyclerviewadapter.Section;

public class LiveShoppingListFragment extends BaseProductFragment {
    /**
     * Also used as the key of the single product section, so addSection and every getSection call
     * depend on this same value.
     */
    private static final String TAG = "LivePointFooterFragment";

    private RecyclerView recyclerView;
    /**
     * Holds the one ProductSection; while more pages remain, loadMoreAdapter wraps it as the
     * RecyclerView adapter.
     */
    private BaseSectionAdapter sectionAdapter;
    /**
     * Parsed from the shop-info argument; the order of its productIds sets which ids each page
     * requests.
     */
    private Live.GetStaticLiveInfoResponse staticLiveInfo;
    /**
     * Backs ProductSection; recreated by loadProducts and handleAllProducts and appended to by
     * each loaded page.
     */
    private List<QueryProductByLookResponse> products;
    /**
     * Ids already requested, whether answered or not; its size is the offset where the next page
     * starts.
     */
    private List<String> requestedProductIds;
    /**
     * Set to staticLiveInfo.productIds.size() in loadProducts; paging stops once products reaches
     * it.
     */
    private int totalProductCount;
    private TextView checkoutAmountView;
    private View checkoutButton;
    /**
     * Null whenever no cart with a non-empty cartId is known.
     */
    private BaseQueryShoppingCartResponse shoppingCart;
    private OnProductClickListener productClickListener;
    @Nullable private Live.GetStaticLiveInfoResponse.HistoryMsg historyMsg;
    /**
     * Empty means the product id carried in historyMsg is used as the focused product instead.
     */
    private String focusProductId = "";
    private LiveRoomInfo liveRoomInfo;
    /**
     * Kept as text and turned into a Long by getCartIdLong for network calls.
     */
    private String cartId;
    /**
     * Set when the full list arrives or paging reaches the total; page callbacks that finish later
     * see it and discard their result.
     */
    private volatile boolean allProductsLoaded;
    /**
     * Only created when the first page holds fewer products than the total, so it can be null.
     */
    private LoadMoreAdapter loadMoreAdapter;
    private Util.SourceType sourceType = Util.SourceType.UNKNOWN;
    /**
     * Starts disposed so onDestroyView can call dispose even if onActivityCreated never
     * subscribed.
     */
    private Disposable cartSubscription = Disposables.disposed();
    /**
     * Requests the next block of up to ten ids. Example with 25 ids: loaded 10 leaves 15, so ids
     * 10 to 19 are requested; loaded 20 leaves 5, so ids 20 to 24.
     */
    private final LoadMoreAdapter.LoadMoreListener loadMoreListener = new LoadMoreAdapter.LoadMoreListener() {
        @Override
        public void onLoadMore() {
            if (allProductsLoaded) {
                loadMoreAdapter.setHasMore(false);
                return;
            }
            final int loadedProductCount = requestedProductIds.size();
            final int remainingProductCount = totalProductCount - loadedProductCount;

            // Zero means loadProducts has not requested a first page, so there is no offset to
            // page from.
            if (loadedProductCount == 0) {
                return;
            }

            if (loadedProductCount < totalProductCount &&
                    staticLiveInfo.productIds != null) {

                final int toProduct = remainingProductCount >= 10 ?
                        loadedProductCount + 10 :
                        totalProductCount;

                final List<String> productIds = staticLiveInfo.productIds
                        .subList(loadedProductCount, toProduct);
                // Appended before the request so a repeated onLoadMore starts after these ids even
                // while this page is still pending.
                requestedProductIds.addAll(productIds);

                FutureUtils.attach(productListener.queryProductsByLook(productIds), new FutureCallback<List<QueryProductByLookResponse>>() {
                            @Override
                            public void onSuccess(List<QueryProductByLookResponse> result) {
                                handleMoreProducts(result);
                            }

                            public void handleMoreProducts(List<QueryProductByLookResponse> result) {
                                // The full list already includes this page, so adding it would
                                // duplicate rows.
                                if (allProductsLoaded) {
                                    loadMoreAdapter.setHasMore(false);
                                    return;
                                }
                                products.addAll(result);
                                moveFocusedProductToTop();
                                // Once products reaches the total, the footer is turned off and
                                // later onLoadMore calls return at the first check.
                                if (products.size() >= totalProductCount) {
                                    loadMoreAdapter.setHasMore(false);
                                    allProductsLoaded = true;
                                } else {
                                    loadMoreAdapter.setHasMore(true);
                                }
                                sectionAdapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onFailure(Throwable t) {
                                // The ids of a failed page stay in requestedProductIds, so later
                                // pages start after them.
                                Log.d(TAG, "", t);
                            }
                        }
                );
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.daltarex_fragment_shopping_list, container, false);

        sectionAdapter = new BaseSectionAdapter();
        // Registered under TAG, the key that loadProducts and the callbacks use to set LOADING,
        // LOADED or FAILED.
        sectionAdapter.addSection(TAG, new ProductSection());

        recyclerView = (RecyclerView) root.findViewById(R.id.live_shopping_list_recyclerview);
        // Wraps the layout pass so an IndexOutOfBoundsException is logged instead of thrown.
        recyclerView.setLayoutManager(new SafeLinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new ShoppingListItemDecoration(recyclerView.getContext(), R.drawable.daltarex_divider_shopping_list_item));
        recyclerView.setAdapter(sectionAdapter);

        checkoutButton = root.findViewById(R.id.live_check_out_btn);
        checkoutAmountView = (TextView) root.findViewById(R.id.live_check_out_amount);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null) {
            // liveRoomInfo supplies the live id that addProductToCart logs with each purchase.
            liveRoomInfo = LiveRoomInfo.fromJson(getArguments().getString("BaseLiveFragment_KEY_LIVE_ROOM_INFO"));
        }
        loadProducts();
        // Read before loadShoppingCart so the cart query sends the stored id; an empty id is sent
        // as null.
        cartId = DaltaRexPrefs.getShoppingCartId();
        loadShoppingCart();

        checkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count comes from the known cart or is 0. The id comes from that cart, or
                // from the stored cartId when no cart is known.
                final int amount = shoppingCart != null ? shoppingCart.totalQuantity : 0;
                String id = null;
                if (shoppingCart != null) {
                    id = shoppingCart.cartId;
                } else {
                    id = cartId;
                }
                // This local shadows the cartId field; a blank id is sent to checkout as null.
                final Long cartId = !StringUtils2.isBlank(id) ? Parsers.parseLong(id) : null;
                checkoutAmountView.setText(String.valueOf(amount));
                FutureUtils.attach(productListener.checkout(cartId, null, DaltaRex.getAccount().getToken(), "", ""),
                        new FutureCallback<CheckoutResponse>() {
                            @Override
                            public void onSuccess(CheckoutResponse result) {
                                handleCheckout(result);
                            }

                            public void handleCheckout(CheckoutResponse result) {
                                if (result != null) {
                                    // The checkout response only supplies a URL, which
                                    // audienceListener opens; a null response does nothing.
                                    audienceListener.openUrl(result.targetUrl);
                                }
                            }

                            @Override
                            public void onFailure(Throwable t) {
                                Log.d(TAG, "", t);
                            }
                        });
            }
        });


        // Receives cart updates published through DaltaRexPrefs and mirrors them into
        // shoppingCart, cartId and the count label.
        cartSubscription = DaltaRexPrefs.getShoppingCartObservable().subscribe(new Consumer<BaseQueryShoppingCartResponse>() {
            @Override
            public void accept(BaseQueryShoppingCartResponse result) throws Exception {
                handleCartUpdate(result);
            }

            public void handleCartUpdate(BaseQueryShoppingCartResponse cartResponse) {
                // A response with an empty cartId counts as no cart: shoppingCart becomes null and
                // the label shows 0.
                shoppingCart = !TextUtils.isEmpty(cartResponse.cartId) ? cartResponse : null;
                if (checkoutAmountView != null) {
                    if (!TextUtils.isEmpty(cartResponse.cartId)) {
                        checkoutAmountView.setText(String.valueOf(cartResponse.totalQuantity));
                        if (shoppingCart != null) {
                            shoppingCart.totalQuantity = cartResponse.totalQuantity;
                        }
                        cartId = cartResponse.cartId;
                    } else {
                        checkoutAmountView.setText("0");
                        shoppingCart = null;
                    }
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops cart updates once the view is gone, because the handler writes to
        // checkoutAmountView.
        cartSubscription.dispose();
    }

    public void setOnProductClickListener(OnProductClickListener listener) {
        this.productClickListener = listener;
    }

    /**
     * Takes the focused product from the message only when it carries product info, and does not
     * reload. The focus applies the next time products are loaded or a page arrives.
     */
    public void setHistoryMsg(@NonNull Live.GetStaticLiveInfoResponse.HistoryMsg msg) {
        this.historyMsg = msg;
        if (historyMsg.data != null && historyMsg.data.info != null) {
            this.focusProductId = historyMsg.data.info.productId;
        }
    }

    /**
     * Reloads the whole list so moveFocusedProductToTop puts the new product first; it needs
     * sectionAdapter, so it must follow onCreateView.
     */
    public void setFocusProductId(final String productId) {
        focusProductId = productId;
        loadProducts();
    }

    /**
     * Writes the window position of origin into startXY and returns a half-transparent bitmap copy
     * of it. Margins place the copy at that same position, and flyToCart then reads startXY as the
     * start of the animation.
     */
    private View createSnapshot(View origin, int w, int h, int[] startXY) {
        origin.getLocationInWindow(startXY);
        SnapshotView snapshot = new SnapshotView(getActivity(), origin);
        snapshot.setAlpha(0.5f);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
        params.leftMargin = startXY[0];
        params.topMargin = startXY[1];
        snapshot.setLayoutParams(params);
        return snapshot;
    }

    /**
     * Acts only for a host message whose action maps to CHANGE_PRODUCT; a non-empty focusProductId
     * overrides the id in the message. Example: products [A, B, C] with focus C becomes [C, A, B],
     * and binding then features position 0.
     */
    private void moveFocusedProductToTop() {
        if (historyMsg != null && historyMsg.data != null && "host".equals(historyMsg.type)) {
            switch (MessageDispatcher.HostMessageAction.fromAction(historyMsg.data.action)) {
                case CHANGE_PRODUCT:
                    String productId = TextUtils.isEmpty(focusProductId) && historyMsg.data.info != null ?
                            historyMsg.data.info.productId :
                            focusProductId;
                    QueryProductByLookResponse product = Util.findProduct(products, productId);
                    if (product != null && !CollectionUtils.isEmpty(products)) {
                        products.remove(products.indexOf(product));
                        products.add(0, product);
                    }
                    break;
            default:
                break;
            }
        }
    }

    // Loads the first page of products, then the full list, which replaces it once available.
    private void loadProducts() {
        // Resets every paging field, so each call starts a fresh first-page and full-list request
        // pair.
        products = new ArrayList<>();
        requestedProductIds = new ArrayList<>();
        allProductsLoaded = false;
        sectionAdapter.getSection(TAG).setState(Section.State.LOADING);
        // The argument is parsed again only when present and non-empty; otherwise the earlier
        // staticLiveInfo is kept.
        if (getArguments() != null && !TextUtils.isEmpty(getArguments().getString("BaseLiveFragment_KEY_LIVE_SHOP_INFO"))) {
            staticLiveInfo = Model.fromJson(Live.GetStaticLiveInfoResponse.class,
                    getArguments().getString("BaseLiveFragment_KEY_LIVE_SHOP_INFO"));
        }
        // Without ids or a listener nothing is requested, and the section stays in LOADING.
        if (staticLiveInfo != null && productListener != null && !CollectionUtils.isEmpty(staticLiveInfo.productIds)) {

            totalProductCount = staticLiveInfo.productIds.size();
            // The first page is the first min(10, total) ids, for example 4 of 4 or 10 of 25.
            requestedProductIds.addAll(staticLiveInfo.productIds.subList(0, totalProductCount >= 10 ? 10 : totalProductCount));
            final HangupFilters.HangupFilter hangupFilter = HangupFilters.forActivity(getActivity());
            FutureUtils.attach(productListener.queryProductsByLook(requestedProductIds),
                    HangupFilters.wrapCallback(hangupFilter,
                            new FutureCallback<List<QueryProductByLookResponse>>() {
                                @Override
                                public void onSuccess(List<QueryProductByLookResponse> result) {
                                    handleRequestedProducts(result);
                                }

                                public void handleRequestedProducts(List<QueryProductByLookResponse> requestedProducts) {
                                    // The full list already replaced products, so this first page
                                    // is dropped.
                                    if (allProductsLoaded) {
                                        return;
                                    }
                                    if (!CollectionUtils.isEmpty(requestedProducts)) {
                                        // The source type is taken from the first returned product
                                        // only.
                                        sourceType = Util.SourceType.fromValue(requestedProducts.get(0).sourceType);
                                    }
                                    sectionAdapter.getSection(TAG).setState(Section.State.LOADED);
                                    products.addAll(requestedProducts);
                                    moveFocusedProductToTop();
                                    // Paging is installed only when ids remain past the first
                                    // page; the LoadMoreAdapter wraps sectionAdapter and calls
                                    // loadMoreListener.
                                    if (products.size() < totalProductCount) {
                                        loadMoreAdapter = new LoadMoreAdapter(getActivity(),
                                                sectionAdapter, loadMoreListener);
                                        recyclerView.setAdapter(loadMoreAdapter);
                                    }
                                }

                                @Override
                                public void onFailure(Throwable t) {
                                    // FAILED is shown only when the first page fails; a failure of
                                    // the full list is only logged.
                                    sectionAdapter.getSection(TAG).setState(Section.State.FAILED);
                                    Log.d(TAG, "", t);
                                }
                            }

                    ));

            // The full list is requested at the same time as the first page; when it arrives it
            // replaces all pages loaded so far.
            FutureUtils.attach(productListener.queryProductsByLook(staticLiveInfo.productIds),
                    new FutureCallback<List<QueryProductByLookResponse>>() {
                        @Override
                        public void onSuccess(List<QueryProductByLookResponse> result) {
                            handleAllProducts(result);
                        }

                        public void handleAllProducts(List<QueryProductByLookResponse> allProducts) {
                            if (!CollectionUtils.isEmpty(allProducts)) {
                                sourceType = Util.SourceType.fromValue(allProducts.get(0).sourceType);
                            }
                            // Set before products is replaced, so pending page callbacks discard
                            // their results instead of appending to the new list.
                            allProductsLoaded = true;
                            products = new ArrayList<>();
                            products.addAll(allProducts);
                            // The checkout button is made visible when at least one product can be
                            // added to the cart; otherwise its visibility is not changed here.
                            for (QueryProductByLookResponse product : products) {
                                if (product.isAbleToAddToCart) {
                                    checkoutButton.setVisibility(View.VISIBLE);
                                    break;
                                }
                            }
                            moveFocusedProductToTop();
                            sectionAdapter.getSection(TAG).setState(Section.State.LOADED);
                            // Puts back the bare sectionAdapter, which removes the load-more
                            // footer.
                            recyclerView.setAdapter(sectionAdapter);
                            if (loadMoreAdapter != null) {
                                loadMoreAdapter.setHasMore(false);
                            }
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            Log.e(TAG, "", t);
                        }
                    }

            );
        }
    }

    /**
     * Queries the cart for the stored id, or null when there is none. A non-null result is copied
     * into shoppingCart, cartId and the label, and published through DaltaRexPrefs.
     */
    private void loadShoppingCart() {
        final HangupFilters.HangupFilter hangupFilter = HangupFilters.forActivity(getActivity());
        FutureUtils.attach(productListener.queryShoppingCart(getCartIdLong()),
                HangupFilters.wrapCallback(hangupFilter,
                        new FutureCallback<QueryShoppingCartResponse>() {


                            @Override
                            public void onSuccess(QueryShoppingCartResponse result) {
                                handleCart(result);
                            }

                            public void handleCart(QueryShoppingCartResponse cart) {
                                if (cart != null) {
                                    shoppingCart = cart;
                                    checkoutAmountView.setText(String.valueOf(cart.totalQuantity));
                                    cartId = cart.cartId;
                                    DaltaRexPrefs.setShoppingCart(cart);
                                }
                            }

                            @Override
                            public void onFailure(Throwable t) {
                                Log.d(TAG, "", t);
                            }
                        }

                ));
    }

    private void addProductToCart(final View fly, final String productId) {
        final HangupFilters.HangupFilter hangupFilter = HangupFilters.forActivity(getActivity());
        UserInfo myMakeupInfo = DaltaRex.getAccount().getUserInfo();
        // The purchase is logged before the add request, with user id 0 when no user info is
        // available.
        NetworkLive.logProductPurchase(liveRoomInfo.live.liveId, myMakeupInfo != null ? myMakeupInfo.id : 0L);
        if (staticLiveInfo != null && productListener != null) {
            // attachOn with CallingThread.MAIN selects the main thread for the callback, which
            // touches views.
            FutureUtils.attachOn(productListener.addProduct(productId, getCartIdLong(), null, null),
                    HangupFilters.wrapCallback(hangupFilter,
                            new FutureCallback<AddProductResponse>() {
                                @Override
                                public void onSuccess(AddProductResponse result) {
                                    handleAddProduct(result);
                                }

                                public void handleAddProduct(AddProductResponse addResult) {
                                    if (addResult != null) {
                                        shoppingCart = addResult;
                                        // shoppingCart is assigned first because the fly animation
                                        // reads its totalQuantity when it ends.
                                        flyToCart(fly);
                                        cartId = addResult.cartId;
                                        DaltaRexPrefs.setShoppingCart(addResult);
                                    }
                                }

                                @Override
                                public void onFailure(Throwable t) {
                                    Log.d(TAG, "", t);
                                }
                            }

                    ), CallingThread.MAIN);
        }
    }

    /**
     * Copies the tapped thumbnail into the window's root view and animates the copy to the
     * checkout text. The count label is updated when the copy lands, and the copy is then removed.
     */
    private void flyToCart(final View fly) {
        if (getActivity() == null) {
            return;
        }
        final int[] startXY = new int[2];
        final int[] destXY = new int[2];
        final View snapshot = createSnapshot(fly,
                fly.getWidth(),
                fly.getHeight(),
                startXY);
        // Adding to the root view lets the copy overlay the whole window, in the same window
        // coordinates that getLocationInWindow returned.
        final ViewGroup contentView = (ViewGroup) getActivity().findViewById(android.R.id.content).getRootView();
        contentView.addView(snapshot);
        checkoutButton.findViewById(R.id.live_check_out_text).getLocationInWindow(destXY);
        ViewAnimationUtils.animateProjectile(snapshot,
                startXY[1],
                startXY[0],
                startXY[1],
                destXY[0],
                destXY[1],
                new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The count changes only when the copy lands, showing the quantity from
                        // the add response.
                        checkoutAmountView.setText(String.valueOf(shoppingCart.totalQuantity));
                        contentView.removeView(snapshot);
                        // Removing listeners after the end detaches this callback, which holds the
                        // snapshot and content view.
                        animation.removeAllListeners();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                },
                1080.0F,
                true);
    }

    /**
     * Example: "123" gives 123L, and "" gives null; Long.valueOf throws NumberFormatException on
     * non-numeric text.
     */
    private Long getCartIdLong() {
        return hasCartId() ? Long.valueOf(cartId) : null;
    }

    private boolean hasCartId() {
        return !TextUtils.isEmpty(cartId);
    }

    /**
     * True with a look guid alone, or with both a sku type and a sku guid, because && binds
     * tighter than ||.
     */
    private boolean canTryLook(QueryProductByLookResponse product) {
        return !TextUtils.isEmpty(product.lookGuid) ||
                !TextUtils.isEmpty(product.skuType) && !TextUtils.isEmpty(product.skuGuid);
    }


    /**
     * Caches the row's child views so binding does not look them up again.
     */
    private class ShoppingItemViewHolder extends RecyclerView.ViewHolder {
        private final View rootView;
        private final ImageView thumbView;
        private final TextView titleView;
        private final TextView descriptionView;
        private final TextView priceView;
        private final TextView strikethroughPriceView;
        private final TextView featuredTextView;
        private final View tryLookButton;
        private final TextView addToCartButton;

        ShoppingItemViewHolder(View view) {
            super(view);
            rootView = view;
            thumbView = (ImageView) view.findViewById(R.id.shopping_thumb);
            titleView = (TextView) view.findViewById(R.id.shopping_title);
            descriptionView = (TextView) view.findViewById(R.id.shopping_description);
            priceView = (TextView) view.findViewById(R.id.shopping_price);
            strikethroughPriceView = (TextView) view.findViewById(R.id.shopping_price_strikethrough);
            featuredTextView = (TextView) view.findViewById(R.id.shopping_featured_text);
            tryLookButton = view.findViewById(R.id.shopping_try_look);
            // Hidden here unless the Ymk flavor is active; onBindItemViewHolder also checks each
            // product.
            tryLookButton.setVisibility(PackageUtils.isYmkFlavor() ? View.VISIBLE : View.GONE);
            addToCartButton = (TextView) view.findViewById(R.id.add_to_cart_btn);
        }
    }


    private class ProductSection extends Section {

        /**
         * Passes the row layout, the loading layout and the no-data layout, which the section
         * shows according to its state.
         */
        ProductSection() {
            super(R.layout.daltarex_unit_shopping_list_item,
                    R.layout.daltarex_item_loading,
                    R.layout.daltarex_item_no_data_available
            );
        }

        @Override
        public int getContentItemsTotal() {
            // Reads the products field on each call, so a list replaced by loadProducts or
            // handleAllProducts is used from then on.
            return products.size();
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new ShoppingItemViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ShoppingItemViewHolder productHolder = (ShoppingItemViewHolder) holder;
            final QueryProductByLookResponse product = products.get(position);
            // A null entry leaves the recycled row showing whatever it was last bound to.
            if (product == null) {
                return;
            }
            Glide.with(holder.itemView)
                    .load(product.imageUrl)
                    .into(productHolder.thumbView);
            if (!TextUtils.isEmpty(product.brandName)) {
                productHolder.titleView.setText(product.brandName);
                productHolder.descriptionView.setText(product.productName);
                productHolder.descriptionView.setVisibility(View.VISIBLE);
            } else {
                productHolder.titleView.setText(product.productName);
                productHolder.descriptionView.setVisibility(View.GONE);
            }
            productHolder.priceView.setText(product.formattedSellingPrice);
            // Chooses the price display. Equal original and selling prices, or an original of
            // zero, hide the strikethrough. A selling price of zero shows the formatted original
            // as the price. Otherwise, for example original 25 and selling 20, the original
            // appears struck through.
            if ((product.originalPrice != null && product.sellingPrice != null && (Parsers.parseFloat(product.originalPrice) == Parsers.parseFloat(product.sellingPrice))) ||
                    product.originalPrice != null && Parsers.parseFloat(product.originalPrice) == Parsers.parseFloat("0")) {
                productHolder.strikethroughPriceView.setVisibility(View.GONE);
            } else if (product.sellingPrice != null && (Parsers.parseFloat(product.sellingPrice) == Parsers.parseFloat("0"))) {
                productHolder.strikethroughPriceView.setVisibility(View.GONE);
                productHolder.priceView.setText(product.formattedOriginalPrice);
            } else {
                productHolder.strikethroughPriceView.setVisibility(View.VISIBLE);
                productHolder.strikethroughPriceView.setText(product.formattedOriginalPrice);
            }
            // Addable products add to the cart with the thumbnail as the flying view; the others
            // send a BUY_NOW action to productClickListener.
            if (product.isAbleToAddToCart) {
                productHolder.addToCartButton.setText(ResourceUtils.getString(R.string.daltarex_shopping_list_add_to_cart));
                productHolder.addToCartButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addProductToCart(productHolder.thumbView, product.productId);
                    }
                });
            } else {
                productHolder.addToCartButton.setText(ResourceUtils.getString(R.string.daltarex_shopping_list_buy_now));
                productHolder.addToCartButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        productClickListener.onProductActionClick(v, product, OnProductClickListener.ActionType.BUY_NOW);
                    }
                });
            }
            // Try-look needs both the Ymk flavor and a product that canTryLook accepts.
            if (PackageUtils.isYmkFlavor() && canTryLook(product)) {
                productHolder.tryLookButton.setVisibility(View.VISIBLE);
                productHolder.tryLookButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (productClickListener != null) {
                            productClickListener.onProductSelected(product);
                        }
                    }
                });
            } else {
                productHolder.tryLookButton.setVisibility(View.GONE);
            }

            // A tap on the row itself sends the POST action to productClickListener.
            productHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    productClickListener.onProductActionClick(v, product, OnProductClickListener.ActionType.POST);
                }
            });
            // Reset first because holders are recycled and may still carry a highlight from
            // another product.
            productHolder.rootView.setActivated(false);
            productHolder.featuredTextView.setVisibility(View.GONE);
            // The first row is always featured. Other rows are featured only when they match the
            // focused product of a host CHANGE_PRODUCT message.
            if (position == 0) {
                productHolder.rootView.setActivated(true);
                productHolder.featuredTextView.setVisibility(View.VISIBLE);
            } else if (historyMsg != null && historyMsg.data != null && "host".equals(historyMsg.type)) {
                switch (MessageDispatcher.HostMessageAction.fromAction(historyMsg.data.action)) {
                    case CHANGE_PRODUCT:
                        String productId = TextUtils.isEmpty(focusProductId) && historyMsg.data.info != null ? historyMsg.data.info.productId : focusProductId;
                        if (productId != null && productId.equals(product.productId)) {
                            productHolder.rootView.setActivated(true);
                            productHolder.featuredTextView.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * A fixed-size view whose background is a bitmap drawn from the origin view when it is
     * constructed.
     */
    private static class SnapshotView extends View {
        private final int width;
        private final int height;

        public SnapshotView(Context context, View origin) {
            super(context);
            width = origin.getWidth();
            height = origin.getHeight();
            setBackground(new BitmapDrawable(context.getResources(), createBitmap(width, height, origin)));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Always reports the origin's size and ignores the parent's measure specs.
            setMeasuredDimension(width, height);
        }

        private static Bitmap createBitmap(int width, int height, View origin) {
            // Bitmap.createBitmap throws IllegalArgumentException when the width or height is
            // zero, so the origin must already be laid out.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            origin.draw(new Canvas(bitmap));
            return bitmap;
        }
    }


    // Logs layout inconsistencies instead of crashing.
    class SafeLinearLayoutManager extends LinearLayoutManager {
        public SafeLinearLayoutManager(Context context) {
            super(context);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            // Only IndexOutOfBoundsException is caught; that layout pass is abandoned and the
            // message logged.
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                Log.debugToCrashlytics("LiveShoppingListFragment", e.toString());
            }

        }
    }
}
