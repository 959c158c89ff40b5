/*
 * Shows a live room's SKUs as a selectable horizontal list with try-it, shop-now and close
 * buttons. onActivityCreated reads the room info JSON from the arguments, wraps each SKU in an
 * item, then builds the adapter, the list and the buttons in that order. The host context supplies
 * the try-it and shop-now callbacks by implementing the nested interfaces; they are picked up on
 * attach and cleared on detach. selectedIndex is shared by outside selectItem calls and list taps,
 * while the buttons act on the adapter's selected position and record analytics events through
 * CLFlurryAgentHelper.
 */
package daltarex.pages.live.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import daltarex.R;
import ycl.daltarex.clflurry.BC_Live_ProductEvent;
import ycl.daltarex.clflurry.CLFlurryAgentHelper;
import ycl.daltarex.model.Live;
import ycl.daltarex.pages.live.LiveRoomInfo;
import ycl.daltarex.pages.live.adapter.LiveProductPromotionBottomBarAdapter;
import ycl.daltarex.pages.live.adapter.SelectableAdapter;
import ycl.livecore.utility.ScrollHelper;

public class ProductPromotionBottomBarFragment extends Fragment {
    private RecyclerView recyclerView;
    protected TryItListener tryItListener;
    protected ShopNowListener shopNowListener;
    private LiveProductPromotionBottomBarAdapter bottomBarAdapter;
    private List<LiveProductPromotionBottomBarAdapter.SkuItem> productItems;
    private LiveRoomInfo liveRoomInfo;
    /**
     * -1 means no selection has been requested yet; setUpAdapter leaves it unselected and
     * setUpRecycler maps it to the first item.
     */
    private int selectedIndex = -1;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Bundle arguments = getArguments();

        if (arguments != null) {
            liveRoomInfo = LiveRoomInfo.fromJson(arguments.getString("BaseLiveFragment_KEY_LIVE_ROOM_INFO"));
        }

        // Without room info nothing is built, so the list stays empty and the buttons get no click
        // handlers.
        if (liveRoomInfo == null) {
            return;
        }
        buildItems(liveRoomInfo.live.skus);
        setUpAdapter();
        setUpRecycler();
        setUpButtons();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.daltarex_product_promotion_bottom_bar, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        resolveListeners(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        clearListeners();
    }

    /**
     * Each listener is assigned only when the context implements that interface; otherwise the
     * field stays null.
     */
    private void resolveListeners(final Context context) {
        if (context instanceof TryItListener) {
            tryItListener = (TryItListener) context;
        }

        if (context instanceof ShopNowListener) {
            shopNowListener = (ShopNowListener) context;
        }
    }

    private void clearListeners() {
        tryItListener = null;
        shopNowListener = null;
    }

    private void buildItems(final List<Live.Sku> skus) {
        // A null SKU list leaves productItems null, which selectItem, the button handlers and
        // reportShowEvents all check before using it.
        if (skus == null) {
            return;
        }
        productItems = new ArrayList<>();
        for (Live.Sku sku : skus) {
            productItems.add(new LiveProductPromotionBottomBarAdapter.SkuItem(sku));
        }
    }

    /**
     * The index is stored before the range check, so a call made before the adapter exists is
     * replayed by setUpAdapter. For example, selectItem(3) during attach stores 3; setUpAdapter
     * then selects item 3, and setUpRecycler selects it again once the list is attached.
     */
    public void selectItem(final int index) {
        selectedIndex = index;
        if (bottomBarAdapter != null && productItems != null && index >= 0 && index < productItems.size()) {
            bottomBarAdapter.select(selectedIndex);
            if (recyclerView != null) {
                // Jumps to the index, then passes the same index to ScrollHelper's centered
                // scroll.
                recyclerView.scrollToPosition(selectedIndex);
                ScrollHelper.scrollToPositionCentered(recyclerView, selectedIndex);
            }
        }
    }

    private void setUpAdapter() {
        bottomBarAdapter = new LiveProductPromotionBottomBarAdapter(getActivity(), liveRoomInfo.live.liveId);
        bottomBarAdapter.setItems(productItems);
        // Replays a selection stored by an earlier selectItem call; with the default -1 the range
        // check fails and nothing is selected here.
        selectItem(selectedIndex);
    }

    private void setUpRecycler() {
        if (getActivity() == null) {
            return;
        }
        // The list is looked up in the activity's view hierarchy, not in this fragment's own view.
        recyclerView = (RecyclerView) getActivity().findViewById(R.id.product_promotion_recyclerview);
        recyclerView.setAdapter(this.bottomBarAdapter);
        // Selects the stored index, or item 0 when none was requested.
        bottomBarAdapter.select(selectedIndex == -1 ? 0 : selectedIndex);

        bottomBarAdapter.setClickHandlerForAll(new SelectableAdapter.ClickHandler() {
            @Override
            public boolean handle(SelectableAdapter.SelectableHolder holder) {
                // A tap selects the tapped row and records a click event for its SKU.
                selectedIndex = holder.getAdapterPosition();
                bottomBarAdapter.select(selectedIndex);

                CLFlurryAgentHelper.recordEvent(new BC_Live_ProductEvent.ProductEventBuilder(BC_Live_ProductEvent.Operation.click_item)
                        .setSkuId(bottomBarAdapter.getItem(selectedIndex).getSku().skuGUID)
                        .setLiveId(Long.toString(liveRoomInfo.live.liveId)).build());
                return true;
            }
        });
    }

    private void setUpButtons() {
        if (getActivity() == null) {
            return;
        }
        getActivity().findViewById(R.id.product_promotion_try_it).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (productItems == null) {
                    return;
                }
                // Uses the adapter's current selection, which taps and selectItem keep up to date.
                Live.Sku sku = productItems.get(bottomBarAdapter.getSelectedPosition()).getSku();
                tryItListener.onTryIt(view, sku);

                CLFlurryAgentHelper.recordEvent(new BC_Live_ProductEvent.ProductEventBuilder(BC_Live_ProductEvent.Operation.try_it)
                        .setSkuId(sku.skuGUID)
                        .setLiveId(Long.toString(liveRoomInfo.live.liveId)).build());
            }
        });

        getActivity().findViewById(R.id.product_promotion_shop_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (productItems == null) {
                    return;
                }
                Live.Sku sku = productItems.get(bottomBarAdapter.getSelectedPosition()).getSku();

                // The purchase event is recorded before the shop-now callback, while try-it
                // records its event after the callback.
                CLFlurryAgentHelper.recordEvent(new BC_Live_ProductEvent.ProductEventBuilder(BC_Live_ProductEvent.Operation.purchase)
                        .setSkuId(sku.skuGUID)
                        .setLiveId(Long.toString(liveRoomInfo.live.liveId)).build());

                shopNowListener.onShopNow(view, sku);
            }
        });

        getActivity().findViewById(R.id.product_promotion_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Hides this fragment's whole view; nothing in this class makes it visible again.
                if (getView() != null) {
                    getView().setVisibility(View.GONE);
                }
            }
        });
    }

    public interface TryItListener {
        public void onTryIt(final View view, final Live.Sku sku);
    }

    public interface ShopNowListener {
        public void onShopNow(final View view, final Live.Sku sku);
    }

    /**
     * Records one show event per item, all with the same live id; for example, 3 SKUs give 3
     * events.
     */
    public void reportShowEvents(){
        if (productItems == null || productItems.isEmpty()) {
            return;
        }

        for (int i = 0; i < productItems.size(); i++) {
            CLFlurryAgentHelper.recordEvent(new BC_Live_ProductEvent.ProductEventBuilder(BC_Live_ProductEvent.Operation.show)
                    .setSkuId(productItems.get(i).getSku().skuGUID)
                    .setLiveId(Long.toString(liveRoomInfo.live.liveId)).build());
        }
    }
}
