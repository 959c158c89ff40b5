/*
 * Shows a paged list of advisor entries for the signed-in user below a title header, and opens a
 * calling-history deep link when an entry is tapped. requestData checks the user info and the
 * loading flag, then asks loadAdvisors for the next page of ten. It appends the results as
 * AdvisorItem rows to the shared items list and pushes that list to the adapter. nextPage, items,
 * the loading flag and the adapter are inherited state shared across these calls, and nextPage is
 * -1 before the first page. The back-activity name given to newInstance travels in the fragment
 * arguments to the click handler.
 */
package com.torletro.beautycircle.controller.fragment;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.doserver.DoNetworkUser;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.gson.Gson;
import com.renvivel.analytics.SessionInfo;
import com.renvivel.model.network.account.UserInfo;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import eu.davidea.viewholders.FlexibleViewHolder;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import w.PfImageView;

public class AdvisorsFragment extends BaseRecyclerFragment implements FlexibleAdapter.OnItemClickListener {
    /**
     * Pairs each page identifier with the string that getName returns, e.g. ONE_ON_ONE_TAB gives
     * 1to1_tab.
     */
    public enum Page {
        MENU_MESSAGE("menu_message"),
        ONE_ON_ONE_TAB("1to1_tab"),
        CALL_END("call_end");
        private final String name;

        Page(String name) {
            this.name = name;
        }

        public String getName() {
            return this.name;
        }
    }

    /**
     * Argument key under which newInstance stores the back-activity name that onItemClick later
     * forwards in the deep link.
     */
    private final static String BACK_ACTIVITY = "BACK_ACTIVITY";

    /**
     * Adds the title row as a scrollable header, so it scrolls away with the list. It is skipped
     * when the adapter does not exist yet.
     */
    @Override
    protected void initData() {
       if (flexibleAdapter != null) {
           flexibleAdapter.addScrollableHeader(new TitleItem());
       }
    }

    /**
     * Holder with no fields, since the title layout has nothing to bind.
     */
    private class TitleViewHolder extends RecyclerView.ViewHolder {
        public TitleViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Header item whose equality is identity, so each TitleItem instance is distinct to the
     * adapter and binding does nothing.
     */
    private class TitleItem extends AbstractFlexibleItem<RecyclerView.ViewHolder> {
        @Override
        public boolean equals(Object o) {
            return this == o;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.bc_view_advisor_title;
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
            return new TitleViewHolder(view);
        }

        @Override
        public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        }
    }

    /**
     * Calls refresh on every resume, not only when the fragment is first shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    public static AdvisorsFragment newInstance(String backActivity) {
        AdvisorsFragment fragment = new AdvisorsFragment();
        Bundle args = new Bundle();
        args.putString(BACK_ACTIVITY, backActivity);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Loads one page of advisors. With clear set, nextPage goes back to -1 and items is replaced,
     * so the request sends a null cursor and the results start a new list. Otherwise the results
     * are appended to the existing items. A call made while a load is running is dropped, and
     * without user info the loading flag is cleared and nothing is requested.
     */
    @Override
    protected void requestData(boolean clear, boolean needCache) {
        UserInfo accountInfo = AccountManager.getUserInfo();
        if (accountInfo == null) {
            Log.d("AdvisorsFragment", "getAccountInfo is null", new IllegalArgumentException());
            setLoading(false);
            return;
        }

        if (isLoading()) {
            return;
        }
        if (clear) {
            nextPage = -1;
            items = new ArrayList<>();
        }

        // The -1 start marker is sent as a null cursor, and any other nextPage value is sent as
        // the cursor.
        FutureUtils.attach(loadAdvisors(accountInfo.id, nextPage == -1 ? null : nextPage, needCache), new DefaultFutureCallback<List<DoNetworkUser.BAInfo>>() {
            @Override
            public void onSuccess(List<DoNetworkUser.BAInfo> value) {
                addAdvisors(value);
            }

            // Appends instead of replacing, then gives the whole accumulated list to the adapter
            // with animation turned off.
            private void addAdvisors(List<DoNetworkUser.BAInfo> baInfoList) {
                for (DoNetworkUser.BAInfo baInfo : baInfoList) {
                    items.add(new AdvisorItem(baInfo));
                }
                if (flexibleAdapter != null) {
                    flexibleAdapter.updateDataSet(items, false);
                }
            }

            // Besides the default failure handling, notifies the host through onRequestFailed, but
            // only when the host is a BaseActivity.
            @Override
            public void onFailure(Throwable t) {
                super.onFailure(t);
                if (getActivity() instanceof BaseActivity) {
                    ((BaseActivity)getActivity()).onRequestFailed(false);
                }
            }

            // Ends the load-more state, clears the loading flag set in loadAdvisors and stops the
            // swipe-refresh spinner. If the flag stayed set, the isLoading guard in requestData
            // would reject every later request.
            @Override
            public void cleanup() {
                if (flexibleAdapter != null) {
                    flexibleAdapter.onLoadMoreComplete((List) null);
                }
                setLoading(false);
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Bridges the callback-based DoNetworkUser.listBAs request, with a page size of 10, into a
     * ListenableFuture. The loading flag is set before the request starts, so requestData's guard
     * rejects overlapping calls. On success nextPage is updated from the server's next cursor
     * before the future completes. An error completes the future with an IOException that wraps
     * the task error, and a cancellation completes it with a CancellationException.
     */
    private ListenableFuture<List<DoNetworkUser.BAInfo>> loadAdvisors(long userId, final Long cursor, boolean needCache) {
        setLoading(true);
        final SettableFuture<List<DoNetworkUser.BAInfo>> future = SettableFuture.create();

        DoNetworkUser.listBAs(userId, 10, cursor, needCache).then(new PromisedTask.ResultCallback() {
            @Override
            protected void onDone(Object data) {
                // The raw callback data is cast to the Result type that handleResult expects.
                handleResult((DoNetworkUser.Result) data);
            }

            protected void handleResult(DoNetworkUser.Result<List<DoNetworkUser.BAInfo>> result) {
                // A missing next cursor is stored as -2
                nextPage = result.getNext() == null ? -2 : result.getNext();
                future.set(result.getResult());
            }

            @Override
            protected void onError(PromisedTask.TaskError error) {
                super.onError(error);
                future.setException(new IOException(error));
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                future.setException(new CancellationException());
            }
        });
        return future;
    }

    /**
     * List row for one advisor. Two rows are equal when both hold info whose advisor account ids
     * match and are not -1, so ids 42 and 42 match but -1 and -1 do not.
     */
    private class AdvisorItem extends AbstractFlexibleItem<AdvisorViewHolder> {

        private final DoNetworkUser.BAInfo info;

        AdvisorItem(DoNetworkUser.BAInfo info) {
            this.info = info;
        }
        @Override
        public boolean equals(Object o) {
            if (o instanceof AdvisorItem && getInfo() != null) {
                AdvisorItem item = (AdvisorItem)o;
                if (item.getInfo() != null && getInfo().getBaAccount().getId() != -1L
                        && getInfo().getBaAccount().getId() == item.getInfo().getBaAccount().getId()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.bc_view_item_advisor;
        }

        @Override
        public AdvisorViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
            return createHolder(view, adapter);
        }

        @Override
        public void bindViewHolder(FlexibleAdapter adapter, AdvisorViewHolder holder, int position, List payloads) {
            bindHolder(adapter, holder, position, payloads);
        }

        public AdvisorViewHolder createHolder(View view, FlexibleAdapter adapter) {
            return new AdvisorViewHolder(view, adapter);
        }

        /**
         * Binds the avatar, name, brand and online status. It falls back to the default mugshot
         * drawable or empty text when the info or that value is missing. Nothing is bound while
         * the fragment is not visible.
         */
        public void bindHolder(FlexibleAdapter adapter, AdvisorViewHolder holder, int position, List payloads) {
            if (!AdvisorsFragment.this.isVisible()) {
                return;
            }
            if (getInfo() != null && !TextUtils.isEmpty(getInfo().getBaAccount().getAvatar())) {
                holder.avatar.setImageURI(Uri.parse(getInfo().getBaAccount().getAvatar()));
            } else {
                holder.avatar.setImageDrawable(getResources().getDrawable(R.drawable.bc_avatar_mugshot));
            }

            if (getInfo() != null && !TextUtils.isEmpty(getInfo().getBaAccount().getName())) {
                holder.name.setText(getInfo().getBaAccount().getName());
            } else {
                holder.name.setText("");
            }

            if (getInfo() != null && !TextUtils.isEmpty(getInfo().getBrandAccount().getName())) {
                holder.brand.setText(getInfo().getBrandAccount().getName());
            } else {
                holder.brand.setText("");
            }

            // Active advisors get the online text and colour, and others (including rows without
            // info) get the offline ones. The same colour tints the status dot with SRC_ATOP, so
            // the colour fills only the dot's own shape.
            holder.onlineStatus.setText(getInfo() != null && getInfo().isActive() ? R.string.bc_online : R.string.bc_offline);
            holder.onlineStatus.setTextColor(getResources().getColor(getInfo() != null && getInfo().isActive() ? R.color.bc_online : R.color.bc_offline));
            Drawable dot = ResourcesCompat.getDrawable(getResources(), R.drawable.bc_dot_online_status, null);
            if (dot != null) {
                dot.setColorFilter(getResources().getColor(getInfo() != null && getInfo().isActive() ? R.color.bc_online : R.color.bc_offline), PorterDuff.Mode.SRC_ATOP);
            }
            // Places the dot on the start side of the text, so it follows the layout direction. A
            // null dot leaves no drawable there.
            holder.onlineStatus.setCompoundDrawablesRelativeWithIntrinsicBounds(dot, null, null, null);
        }

        public DoNetworkUser.BAInfo getInfo() {
            return info;
        }
    }

    /**
     * Keeps the four views of an advisor row, looked up once when the holder is created.
     */
    private class AdvisorViewHolder extends FlexibleViewHolder {
        final PfImageView avatar;
        final TextView name;
        final TextView brand;
        final TextView onlineStatus;
        AdvisorViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            avatar = (PfImageView) view.findViewById(R.id.ba_avatar);
            name = (TextView) view.findViewById(R.id.ba_name_text);
            brand = (TextView) view.findViewById(R.id.ba_brand_text);
            onlineStatus = (TextView) view.findViewById(R.id.ba_online_status);
        }
    }

    /**
     * Opens the calling-history deep link for a tapped advisor row. Taps on the header, or taps
     * made when there is no adapter, are ignored. Every path returns false, so the click is never
     * reported as consumed.
     */
    @Override
    public boolean onItemClick(View view, int position) {
        if (flexibleAdapter == null || !(flexibleAdapter.getItem(position) instanceof AdvisorItem)) {
            return false;
        }
        AdvisorItem item = (AdvisorItem)flexibleAdapter.getItem(position);
        if (item != null && item.getInfo() != null) {
            // The advisor info is serialized with Gson and URL-encoded as UTF-8 before it is
            // added. BackActivity is added only when the fragment is attached and has arguments,
            // and it is empty if the key is absent. SourceId is added only when it is non-empty.
            HttpRequest baRequest = new HttpRequest("ymk://action_consult/calling_history?");
            try {
                Bundle args = getArguments();
                if (getActivity() != null && args != null) {
                    baRequest.addFormField("BackActivity", args.getString(BACK_ACTIVITY, ""));
                }
                baRequest.addFormField("BAInfo", URLEncoder.encode(new Gson().toJson(item.getInfo()), "UTF-8"));

                baRequest.addFormField("SourceType", SessionInfo.getInitialSource());
                if (!TextUtils.isEmpty(SessionInfo.getInitialId())) {
                    baRequest.addFormField("SourceId", SessionInfo.getInitialId());
                }
                Intents.openUri(getActivity(), Uri.parse(baRequest.buildUrl()));
            } catch (UnsupportedEncodingException e) {
                Log.e("AdvisorsFragment", "", e);
            }
        }
        return false;
    }
}
