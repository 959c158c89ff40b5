/*
 * Shows ended live streams, optionally for one private channel, in a swipe-to-refresh list that
 * loads 20 at a time. Loaded items are kept in liveItems, a fragment field that outlives the view,
 * so a recreated view reuses them instead of refetching. The first page fills streamingAdapter and
 * builds the list, wrapping the adapter in a LoadMoreAdapter whose listener appends later pages to
 * liveItems. Tapping a stream fetches its post and opens it.
 */
package com.torletro.beautycircle.controller.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.adapter.LiveInfoListAdapter;
import com.torletro.beautycircle.controller.adapter.LivePastStreamingAdapter;
import com.torletro.beautycircle.model.CompletePost;
import com.torletro.beautycircle.model.network.NetworkPost;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Defaults;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.List;

import ycl.daltarex.model.Live;
import ycl.livecore.utility.ItemClickSupport;
import ycl.livecore.utility.LiveUtils;
import ycl.livecore.utility.loadmore.LoadMoreAdapter;

/**
 * use the fragment to show past streaming list
 */
public class PastStreamingFragment extends PageableListViewFragment {
    private View rootView;
    private RecyclerView recyclerView;
    private LivePastStreamingAdapter streamingAdapter;
    private SwipeRefreshLayout refreshLayout;
    private List<LiveInfoListAdapter.LiveInfoItem> liveItems;
    private LoadMoreAdapter loadMoreAdapter;
    private long privateChannelId = 0;
    private boolean showNoRecentVideo;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Missing arguments leave the channel at 0 and the banner hidden; the channel id is
            // passed to every listEndedLives request.
            this.privateChannelId = bundle.getLong("private_channel", 0);
            this.showNoRecentVideo = bundle.getBoolean("show_no_recent_video", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.daltarex_unit_past_streaming, container, false);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.past_streaming_swipe_refresh_layout);
        if (refreshLayout != null) {
            refreshLayout.setColorSchemeResources(R.color.bc_color_main_style, R.color.bc_color_main_style, R.color.bc_color_main_style, R.color.bc_color_main_style);
            refreshLayout.setEnabled(true);
            refreshLayout.setOnRefreshListener(refreshListener);
        }

        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            activity.getTopBar().setButtons(Integer.MIN_VALUE, TopBarFragment.ButtonStyle.BACK, 0, 0);
            activity.setTopBarTitle(R.string.bc_past_streaming_title);
        }
        setupCreatePostButton(rootView, true, false, false);

        // Items kept from an earlier view are shown again at once, without a network request.
        if (liveItems != null && !liveItems.isEmpty()) {
            setupAdapter();
            setupRecyclerView();
        }
        else {
            // The adapter has to exist before loadFirstPage, because its callback calls setItems
            // on streamingAdapter.
            streamingAdapter = new LivePastStreamingAdapter(getActivity());
            loadFirstPage();
        }

        // The banner is shown only when the arguments asked for it.
        rootView.findViewById(R.id.past_streaming_no_upcoming_live).setVisibility(this.showNoRecentVideo ? View.VISIBLE : View.GONE);
        attachBottomBar();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void loadFirstPage() {
        final List<Integer> statusList = new ArrayList<>();
        // Requests offset 0 with a page size of 20 and an empty status list.
        LiveUtils.listEndedLives(statusList,20, 0, this.privateChannelId).then(new PromisedTask.ResultCallback<Live.ListLiveResponse>() {
            @Override
            protected void onDone(final Live.ListLiveResponse listResponse) {
                // A missing or empty result returns early, so a refresh that finds nothing leaves
                // the current list shown.
                if (listResponse == null || CollectionUtils.isEmpty(listResponse.results)) {
                    return;
                }
                // The adapter is emptied before liveItems is cleared and refilled, and is then
                // given the full list again below.
                streamingAdapter.setItems(null);
                if (liveItems == null) {
                    liveItems = new ArrayList<>();
                } else {
                    liveItems.clear();
                }

                for (Live.GetLiveInfoResponse item : listResponse.results) {
                    liveItems.add(new LiveInfoListAdapter.LiveInfoItem(item));
                }
                // Every successful first page rebuilds the click handler and the LoadMoreAdapter
                // wrapper; without an activity the items are kept but not shown.
                if (hasLiveItems() && getActivity() != null) {
                    streamingAdapter.setItems(liveItems);
                    setupRecyclerView();
                }
            }
        });
    }

    private void setupAdapter() {
        streamingAdapter = new LivePastStreamingAdapter(getActivity());
        streamingAdapter.setItems(liveItems);
    }

    private void setupRecyclerView() {
        // Looked up in rootView, so this requires onCreateView to have run.
        recyclerView = (RecyclerView) rootView.findViewById(R.id.past_streaming_vertical_recyclerview);

        ItemClickSupport itemClickEvent = new ItemClickSupport(recyclerView);
        itemClickEvent.setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                // A null postId becomes 0 before the query.
                final long postId = Defaults.orZero(streamingAdapter.getItemAt(position).getResponse().postId);
                NetworkPost.queryCompletePost(null, postId, null).then(new PromisedTask.ResultCallback<CompletePost>() {
                    @Override
                    protected void onDone(CompletePost post) {
                        Intents.openPost(getActivity(), post.mainPost, null, "Video_Wall");
                    }

                    @Override
                    public void onError(int errorCode) {
                        // A failed post query shows the network error dialog instead of opening
                        // anything.
                        showNetworkErrorDialog(true);
                    }
                });
            }
        });

        // The wrapper shows streamingAdapter's items and calls loadMoreListener when more items are
        // needed.
        loadMoreAdapter = new LoadMoreAdapter(getActivity(), streamingAdapter, loadMoreListener);
        recyclerView.setAdapter(loadMoreAdapter);
    }

    private boolean hasLiveItems() {
        return liveItems != null && !liveItems.isEmpty();
    }

    private final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        // loadFirstPage only starts the request, so the spinner is stopped right away rather than
        // when the response arrives.
        @Override
        public void onRefresh()
        {
            loadFirstPage();
            if (PastStreamingFragment.this.getActivity() != null) {
                PastStreamingFragment.this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                    }
                });
            }
        }
    };

    private final LoadMoreAdapter.LoadMoreListener loadMoreListener = new LoadMoreAdapter.LoadMoreListener() {
        @Override
        public void onLoadMore() {
            final List<Integer> statusList = new ArrayList<>();
            // The next offset is one past the adapter's last item index; if getLastItemIndex gives
            // 19 after the first page, this asks for items starting at 20.
            LiveUtils.listEndedLives(statusList,20, streamingAdapter.getLastItemIndex() + 1, privateChannelId).then(new PromisedTask.ResultCallback<Live.ListLiveResponse>() {
                @Override
                protected void onDone(final Live.ListLiveResponse listResponse) {
                    HangupFilters.HangupFilter mHangupFilter = HangupFilters.forActivity(getActivity());
                    // An immediate future attached on CallingThread.MAIN moves the handling to the
                    // main thread, with the callback wrapped by a hang-up filter built from the
                    // current activity.
                    ListenableFuture<Object> f = Futures.immediateFuture(null);
                    FutureUtils.attachOn(f, HangupFilters.wrapCallback(mHangupFilter, new FutureCallback<Object>() {
                                @Override
                                public void onSuccess(Object o) {
                                    if (listResponse == null || CollectionUtils.isEmpty(listResponse.results)) {
                                        // An empty or missing page marks the wrapper as having no
                                        // more items.
                                        loadMoreAdapter.setHasMore(false);
                                        return;
                                    }

                                    // New results are appended to liveItems, and the whole list is
                                    // handed to the adapter again.
                                    if (liveItems == null) {
                                        liveItems = new ArrayList<>();
                                    }
                                    for (Live.GetLiveInfoResponse response : listResponse.results) {
                                        liveItems.add(new LiveInfoListAdapter.LiveInfoItem(response));
                                    }
                                    if (hasLiveItems() && getActivity() != null) {
                                        streamingAdapter.setItems(liveItems);
                                    }

                                    // A non-empty page keeps load-more on for the next request.
                                    loadMoreAdapter.setHasMore(true);
                                }

                                @Override
                                public void onFailure(Throwable t) {
                                }
                            }
                    )
                    ,CallingThread.MAIN);
                }
            });
        }
    };

}
