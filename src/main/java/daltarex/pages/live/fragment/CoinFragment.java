/*
 * Coin-purchase panel that shows a grid of pay types from the store's IAP credit call, together
 * with the user's balance. onAttach adds the view-action host callback on top of the two inherited
 * ones. onActivityCreated finds the coin_fragment container in the activity, loads packages and
 * wires the back button. Becoming visible reloads the balance, tells the host to dismiss products,
 * and retries the package load while no coin details are held. Results arrive through futures and
 * fill the payTypes list and coinDetails map that CoinAdapter reads; tapping an item passes its
 * productId to the host with a callback that reloads the balance.
 */
package daltarex.pages.live.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.google.common.util.concurrent.FutureCallback;
import com.renvivel.model.network.iap.credit.IAPCredit;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import daltarex.R;

public class CoinFragment extends BaseProductFragment {

    /**
     * Cached in onActivityCreated and used as the adapter's context when packages arrive.
     */
    private Activity activity;
    /**
     * Set only when the host implements the interface; otherwise it stays null, and each use
     * checks for that.
     */
    private LiveInteractiveFragment.ViewActionListener coinListener;
    /**
     * The activity's coin_fragment view, found in the activity rather than in this fragment's
     * inflated layout; it holds the back button and the balance text.
     */
    private View rootView;
    private View coinBackView;
    private TextView balanceText;
    private GridView gridView;

    /**
     * Shared with CoinAdapter by reference: the success handler clears and refills this same list,
     * and item clicks index it by grid position.
     */
    private List<IAPCredit.PayType> payTypes = new ArrayList<>();
    /**
     * Keyed by productId; its values supply the price shown for each grid item, and its emptiness
     * triggers the reload on visibility.
     */
    private Map<String, IAPCredit.CoinDetail> coinDetails = new HashMap<>();
    private CoinAdapter coinAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.daltarex_coin_gridview, container, false);
        // A click listener makes the root clickable, so taps on empty space are consumed here
        // instead of reaching views underneath.
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }
        );
        gridView = view.findViewById(R.id.gridView);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        if (activity == null) {
            return;
        }
        rootView = getActivity().findViewById(R.id.coin_fragment);
        getArguments();
        loadCoinPackages();
        bindBackButton();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof LiveInteractiveFragment.ViewActionListener) {
            coinListener = (LiveInteractiveFragment.ViewActionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        coinListener = null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time the fragment becomes visible it reloads the balance and notifies the host. The
        // package retry also requires isAdded() and runs only while coinDetails is empty, for
        // example after an earlier load failed or returned no pay types.
        if (isVisibleToUser) {
            loadBalance();
            if (coinListener != null) {
                coinListener.onProductsDismissed();
            }
        }
        if (isAdded() && isVisibleToUser) {
            if (coinDetails.isEmpty()) {
                loadCoinPackages();
            }
        }
    }

    private void loadCoinPackages() {
        // With the default StoreApi this future fails at once, and nothing changes.
        FutureUtils.attach(productListener.getIapCredit(), new FutureCallback<IAPCredit.IAPCreditResponse>() {
            @Override
            public void onSuccess(IAPCredit.IAPCreditResponse response) {
                // Returning here keeps earlier data. On a first load, coinDetails stays empty, so
                // the next visibility change retries.
                if (response == null || CollectionUtils.isEmpty(response.payTypes)) {
                    return;
                }
                if (!coinDetails.isEmpty()) {
                    coinDetails.clear();
                }
                // If the response has pay types but no coin details, the map stays empty and every
                // later visibility change reloads the packages.
                if (response.coinDetails != null) {
                    coinDetails.putAll(response.coinDetails);
                }
                if (!payTypes.isEmpty()) {
                    payTypes.clear();
                }
                payTypes.addAll(response.payTypes);
                // The new adapter wraps the same payTypes list, so grid positions match the list
                // indexes used in the click handler.
                coinAdapter = new CoinAdapter(activity, payTypes);
                if (gridView != null) {
                    gridView.setAdapter(coinAdapter);
                    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            if (coinListener != null) {
                                // The Runnable lets the host trigger a balance refresh after it
                                // handles the product action.
                                coinListener.onProductAction(view, payTypes.get(position).productId, new Runnable() {
                                    @Override
                                    public void run() {
                                        loadBalance();
                                    }
                                });
                            }
                        }
                    });
                }
                coinAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Throwable t) {
            }
        });
    }

    /**
     * Tapping back tells the live-action callback to clear the SKU; nothing is bound when the
     * coin_fragment container or its coin_back view was not found.
     */
    private void bindBackButton() {
        if (rootView == null) {
            return;
        }
        coinBackView = rootView.findViewById(R.id.coin_back);
        if (coinBackView != null) {
            coinBackView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    audienceListener.onSkuCleared();
                }
            });
        }
    }

    /**
     * The balance is the Long from audienceListener.getRemainingTime(); a failed future shows 0.
     */
    public void loadBalance() {
        FutureUtils.attach(audienceListener.getRemainingTime(), new FutureCallback<Long>() {
            @Override
            public void onSuccess(Long result) {
                showBalance(result);
            }

            @Override
            public void onFailure(Throwable t) {
                showBalance(0);
            }
        });
    }

    /**
     * Looks up coin_balance in rootView on every call and writes the value as decimal text; for
     * example, 120 shows "120".
     */
    public void showBalance(long balance) {
        balanceText = rootView.findViewById(R.id.coin_balance);
        balanceText.setText(String.valueOf(balance));
    }

    /**
     * Inner class because getView reads coinDetails from the enclosing fragment; the list it holds
     * is the fragment's own payTypes.
     */
    class CoinAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final List<IAPCredit.PayType> payTypes;
        private Context context;

        CoinAdapter(Context context, List<IAPCredit.PayType> payTypes) {
            this.context = context;
            this.payTypes = payTypes;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return payTypes.size();
        }

        @Override
        public Object getItem(int position) {
            return getPayType(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids follow list order and change when the list is
            // refilled.
            return position;
        }

        public IAPCredit.PayType getPayType(int position) {
            return payTypes.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final CoinViewHolder holder;
            // Rows are recycled: a row is inflated and its holder stored in the tag only when
            // convertView is null, and reused rows take the holder back from the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.daltarex_view_item_coin, parent, false);
                holder = new CoinViewHolder();
                holder.currencyContainer = convertView.findViewById(R.id.coin_currency_container);
                holder.currencyText = convertView.findViewById(R.id.coin_currency);
                holder.countText = convertView.findViewById(R.id.coin_count);
                convertView.setTag(holder);
            } else {
                holder = (CoinViewHolder) convertView.getTag();
            }
            if (CollectionUtils.isEmpty(payTypes)) {
                return convertView;
            }

            IAPCredit.PayType pt = payTypes.get(position);
            // An item without info or amount is returned without a count or price being written.
            if (pt.info == null || pt.info.amount == null) {
                return convertView;
            }
            // The amount goes through intValue() for display; for example, an amount of 100 shows
            // "100".
            holder.countText.setText(Integer.toString(pt.info.amount.intValue()));

            // The price area's visibility is set on every bind, so a recycled row never keeps the
            // previous item's state.
            if (coinDetails == null || coinDetails.get(pt.productId) == null) {
                holder.currencyContainer.setVisibility(View.GONE);
                return convertView;
            }
            holder.currencyContainer.setVisibility(View.VISIBLE);
            IAPCredit.CoinDetail detail = coinDetails.get(pt.productId);
            if (detail != null) {
                holder.currencyText.setText(detail.price);
            }

            return convertView;
        }

        class CoinViewHolder {
            private TextView countText;
            private TextView currencyText;
            private View currencyContainer;
        }
    }
}
