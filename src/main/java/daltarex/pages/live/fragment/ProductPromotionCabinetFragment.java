/*
 * Fills a flipper in a live room with either products from a shop cabinet or the room's own SKUs.
 * onActivityCreated stores the room's SKUs and, when a shop-info JSON argument is present, parses
 * it and queries products by look; otherwise it shows the SKU flipper. In the cabinet path, query
 * results fill a CabinetAdapter, and with no product ids a LookAdapter of shop infos is used
 * instead. Host messages choose which child is displayed: searchKey holds the product id to show
 * and findCurrentResponse resolves it against queryResults. Callers set listeners and callbacks
 * through the setters; each listener is read when its view is wired, so a listener set afterwards
 * does not reach views that are already wired.
 */
package daltarex.pages.live.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterViewFlipper;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.renvivel.model.Model;
import com.renvivel.model.network.store.QueryProductByLookResponse;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.List;

import daltarex.R;
import ycl.daltarex.model.Live;
import ycl.daltarex.pages.live.LiveRoomInfo;
import ycl.daltarex.pages.live.MessageDispatcher;
import ycl.daltarex.pages.live.adapter.CabinetAdapter;
import ycl.daltarex.pages.live.adapter.LookAdapter;
import ycl.daltarex.pages.live.adapter.SkuAdapter;

public class ProductPromotionCabinetFragment extends BaseProductFragment {
    private View rootView;
    private AdapterViewFlipper flipper;
    private BaseAdapter cabinetAdapter;
    private SkuAdapter skuAdapter;
    private List<Live.Sku> skus;
    private List<QueryProductByLookResponse> queryResults;
    private View.OnClickListener cabinetClickListener;
    private View.OnClickListener shopClickListener;
    private OnProductClickListener productClickListener;
    /**
     * Host message naming the product or SKU to show; set by setHistoryMsg or replaced by
     * findLatestHostMsg.
     */
    private Live.GetStaticLiveInfoResponse.HistoryMsg hostMsg;
    private LiveRoomInfo liveRoomInfo;
    private List<Live.ShopInfo> shopInfos;

    /**
     * Receives the product query results once the cabinet flipper is filled.
     */
    private Function<List<QueryProductByLookResponse>, Void> resultCallback;

    /**
     * Product id to display; findCurrentResponse falls back to the first result whenever no
     * product matches it.
     */
    private String searchKey = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.daltarex_product_promition_cabinet, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Bundle arguments = getArguments();
        String shopInfo = null;
        if (arguments != null) {
            shopInfo = arguments.getString("BaseLiveFragment_KEY_LIVE_SHOP_INFO");
            liveRoomInfo = LiveRoomInfo.fromJson(arguments.getString("BaseLiveFragment_KEY_LIVE_ROOM_INFO"));
            if (liveRoomInfo != null) {
                setSkus(liveRoomInfo.live.skus);
            }
        }
        // Exactly one path runs: a non-empty shop info loads the cabinet, otherwise the SKUs are
        // shown.
        if (!TextUtils.isEmpty(shopInfo)) {
            loadCabinet(shopInfo);
        } else {
            setUpSkuFlipper();
        }
    }

    private void setSkus(final List<Live.Sku> skus) {
        this.skus = skus;
    }

    public void setCabinetClickListener(final View.OnClickListener listener) {
        cabinetClickListener = listener;
    }

    public void setProductClickListener(final OnProductClickListener listener) {
        productClickListener = listener;
    }

    public void setShopClickListener(final View.OnClickListener listener) {
        shopClickListener = listener;
    }

    public void setHistoryMsg(final Live.GetStaticLiveInfoResponse.HistoryMsg historyMsg) {
        hostMsg = historyMsg;
    }

    public void setResultCallback(final Function<List<QueryProductByLookResponse>, Void> resultCallback) {
        this.resultCallback = resultCallback;
    }

    private void notifyResultCallback(final List<QueryProductByLookResponse> result) {
        if (resultCallback != null) {
            resultCallback.apply(result);
        }
    }

    /**
     * The SKU adapter is created once with the current skus and reused on later calls, then put on
     * the flipper, replacing any cabinet adapter it had.
     */
    public void showSku(final String skuId) {
        if (skuAdapter == null) {
            skuAdapter = new SkuAdapter();
            skuAdapter.setSkus(skus);
        }
        if (getActivity() == null) {
            return;
        }
        flipper = (AdapterViewFlipper) getActivity().findViewById(R.id.product_promotion_view_flipper);
        flipper.setAdapter(skuAdapter);
        // Shows the matching SKU (index 0 when none matches) and stops automatic flipping so it
        // stays on screen.
        flipper.setDisplayedChild(indexOfSku(skuId));
        flipper.setAutoStart(false);
        flipper.stopFlipping();
        getActivity().findViewById(R.id.product_promotion_cabinet).setOnClickListener(cabinetClickListener);
    }

    /**
     * The key is stored before the flipper check, so findCurrentResponse and the container's click
     * handler use it even when nothing is displayed yet.
     */
    public void selectProduct(final String productId) {
        searchKey = productId;
        QueryProductByLookResponse response = findCurrentResponse();
        if (response != null && flipper != null) {
            // When findCurrentResponse fell back to the first result, this shows child 0.
            flipper.setDisplayedChild(queryResults.indexOf(response));
        }
    }

    /**
     * Returns 0 while no flipper has been set up.
     */
    public int getDisplayedIndex() {
        return flipper != null ? flipper.getDisplayedChild() : 0;
    }

    public void setVisible(final boolean visible) {
        if (rootView != null) {
            rootView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void setUpSkuFlipper() {
        skuAdapter = new SkuAdapter();
        skuAdapter.setSkus(skus);
        if (getActivity() == null) {
            return;
        }
        flipper = (AdapterViewFlipper) getActivity().findViewById(R.id.product_promotion_view_flipper);
        flipper.setAdapter(skuAdapter);
        flipper.setVisibility(View.VISIBLE);
        // Runs after the adapter is set so a CHANGE_SKU message can move the flipper to that SKU.
        applyHostMsg();
        getActivity().findViewById(R.id.product_promotion_cabinet).setOnClickListener(cabinetClickListener);
    }

    public void resetFlipper() {
        if(flipper!=null) {
            flipper.setDisplayedChild(0);
        }
    }

    /**
     * Keeps the last matching message in list order; when none matches, hostMsg keeps any value
     * set through setHistoryMsg.
     */
    private void findLatestHostMsg(final List<Live.GetStaticLiveInfoResponse.HistoryMsg> historyMsgs) {
        if (historyMsgs == null) {
            return;
        }
        for (Live.GetStaticLiveInfoResponse.HistoryMsg msg : historyMsgs) {
            if (msg.data != null &&
                    (MessageDispatcher.HostMessageAction.fromAction(msg.data.action) == MessageDispatcher.HostMessageAction.CHANGE_PRODUCT ||
                            MessageDispatcher.HostMessageAction.fromAction(msg.data.action) == MessageDispatcher.HostMessageAction.CHANGE_SKU)) {
                hostMsg = msg;
            }
        }
    }

    private void loadCabinet(final String shopInfo) {
        final Live.GetStaticLiveInfoResponse response = Model.fromJson(Live.GetStaticLiveInfoResponse.class, shopInfo);
        if (response != null) {
            findLatestHostMsg(response.historyMsg);
            // The body runs as a callback on the main thread from an already completed future,
            // wrapped in the activity's hangup filter.
            FutureUtils.attachOn(
                    Futures.immediateFuture(null),
                    HangupFilters.wrapCallback(HangupFilters.forActivity(getActivity()), new FutureCallback<Object>() {
                        @Override
                        public void onSuccess(final Object o) {
                            // Rebuilt on each load; a missing shop list gives an empty one.
                            shopInfos = new ArrayList<>();
                            if (response.shopInfo != null) {
                                shopInfos.addAll(response.shopInfo);
                            }

                            // With product ids and a view, the products are queried and shown;
                            // otherwise the shop infos are shown through a LookAdapter.
                            if (!CollectionUtils.isEmpty(response.productIds) && getView() != null) {
                                final TextView countText = (TextView) getView().findViewById(R.id.cabinet_shop_list_item_count);
                                final View entryContainer = getView().findViewById(R.id.cabinet_shop_list_entry_container);

                                FutureUtils.attach(
                                        productListener.queryProductsByLook(response.productIds), new FutureCallback<List<QueryProductByLookResponse>>() {
                                            @Override
                                            public void onSuccess(final List<QueryProductByLookResponse> responses) {
                                                // The query finishes later, so the fragment's hangup
                                                // filter is checked before any view is touched.
                                                if (!HangupFilters.forFragment(ProductPromotionCabinetFragment.this).pass()) {
                                                    return;
                                                }
                                                // Shows the number of results, or the number of
                                                // requested ids when none came back; for example, 5
                                                // ids with 3 results shows 3, and with no results
                                                // shows 5 and hides the entry container.
                                                countText.setText(String.valueOf(!CollectionUtils.isEmpty(responses) ? responses.size() : response.productIds.size()));
                                                entryContainer.setVisibility(CollectionUtils.isEmpty(responses) ? View.GONE : View.VISIBLE);

                                                // try to flipper to the mentioned product if there is
                                                cabinetAdapter = new CabinetAdapter();
                                                // searchKey is chosen in this order: the stored host
                                                // message's product id, then the product id of the
                                                // first history message, and otherwise it is left as
                                                // it was.
                                                queryResults = new ArrayList<>();
                                                if (!CollectionUtils.isEmpty(responses)) {
                                                    queryResults.addAll(responses);
                                                    if (hostMsg != null && hostMsg.data != null &&
                                                            hostMsg.data.info != null && hostMsg.data.info.productId != null) {
                                                        searchKey = hostMsg.data.info.productId;
                                                    } else {
                                                        List<Live.GetStaticLiveInfoResponse.HistoryMsg> hostMsgList = response.historyMsg;
                                                        if (!CollectionUtils.isEmpty(hostMsgList) && hostMsgList.get(0).data != null) {
                                                            Live.GetStaticLiveInfoResponse.MsgData msgData = hostMsgList.get(0).data;
                                                            if (msgData != null && msgData.info != null) {
                                                                searchKey = msgData.info.productId;
                                                            }
                                                        }
                                                    }
                                                    ((CabinetAdapter) cabinetAdapter).setProducts(responses);
                                                }
                                                // The flipper is taken from this fragment's root
                                                // view here, whereas the other paths look it up in
                                                // the activity.
                                                flipper = (AdapterViewFlipper) rootView.findViewById(R.id.product_promotion_view_flipper);
                                                flipper.setAdapter(cabinetAdapter);
                                                // Selection runs after the adapter is set so the
                                                // flipper has children to move to; with no results
                                                // queryResults is empty and nothing moves.
                                                selectProduct(searchKey);
                                                flipper.setVisibility(View.VISIBLE);
                                                // The callback receives the raw query result, which
                                                // may be empty.
                                                notifyResultCallback(responses);
                                            }

                                            @Override
                                            public void onFailure(final Throwable t) {
                                                Log.v("LiveProductPromotionCabinetFragment", "", t);
                                            }
                                        });
                                // Both click handlers are wired right away, before results arrive;
                                // the container resolves the current product only at click time,
                                // so a click before the results arrive passes null.
                                entryContainer.setOnClickListener(shopClickListener);
                                getView().findViewById(R.id.product_promotion_container).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(final View v) {
                                        productClickListener.onProductActionClick(v, findCurrentResponse(), OnProductClickListener.ActionType.POST);
                                    }
                                });
                            } else if (getActivity() != null && getView() != null) {
                                // No product ids, or no view: the flipper shows the shop infos,
                                // and a container click goes to the cabinet listener.
                                cabinetAdapter = new LookAdapter();
                                ((LookAdapter) cabinetAdapter).setShopInfos(shopInfos);
                                flipper = (AdapterViewFlipper) getActivity().findViewById(R.id.product_promotion_view_flipper);
                                flipper.setAdapter(cabinetAdapter);
                                flipper.setVisibility(View.VISIBLE);
                                getView().findViewById(R.id.product_promotion_container).setOnClickListener(cabinetClickListener);
                            }
                        }

                        @Override
                        public void onFailure(final Throwable t) {
                            Log.v("LiveProductPromotionCabinetFragment", "", t);
                        }
                    }), CallingThread.MAIN);
        }
    }

    private void applyHostMsg() {
        // Only messages of type "host" with data are applied; other actions fall through the
        // switch unchanged.
        if (hostMsg != null && hostMsg.data != null && "host".equals(hostMsg.type)) {
            switch (MessageDispatcher.HostMessageAction.fromAction(hostMsg.data.action)) {
                case CHANGE_PRODUCT:
                    if (hostMsg.data.info != null) {
                        selectProduct(hostMsg.data.info.productId);
                    }
                    break;
                case CHANGE_SKU:
                    // The SKU is looked up by skuGUID and automatic flipping is stopped so it
                    // stays displayed.
                    if (flipper != null && hostMsg.data.info != null) {
                        flipper.setDisplayedChild(indexOfSku(hostMsg.data.info.skuGUID));
                        flipper.setAutoStart(false);
                        flipper.stopFlipping();
                    }
                    break;
            }
        }
    }

    /**
     * Linear search on skuGUID; for example, with skus A, B, C the id of B gives 1, and an unknown
     * id gives 0, the first SKU.
     */
    private int indexOfSku(final String skuId) {
        for (int i = 0; i < skus.size(); i++) {
            if (skuId.equals(skus.get(i).skuGUID)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Tries the product matching searchKey, then the first result, and returns null only when
     * there are no results.
     */
    private QueryProductByLookResponse findCurrentResponse() {
        QueryProductByLookResponse response = Util.findProduct(queryResults, searchKey);
        if (response != null) {
            return response;
        }
        if (queryResults == null || queryResults.isEmpty()) {
            return null;
        }
        return queryResults.get(0);
    }
}
