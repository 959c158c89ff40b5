/*
 * Shows a paged grid of live and replay entries fetched with NetworkLive.listVideoWall, 20 at a
 * time, inside a single section of a SectionedRecyclerAdapter. When the server reports more
 * entries, a LoadMoreAdapter wraps that adapter and fetches further pages. The first ongoing live
 * entry embeds a live video child fragment while its row is attached to the window. Each bound
 * live row refreshes its viewer and heart counts every 60 seconds on a scheduled executor.
 * Scrolling hides or shows the top bar, and clicks open a live stream, a post or the EPG activity.
 * Call order: onCreate reads the channel id, onCreateView builds the grid and sets active,
 * onResume starts the first load, and onAttach/onDetach own the executor.
 */
package com.torletro.beautycircle.controller.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.activity.LiveEpgActivity;
import com.torletro.beautycircle.controller.adapter.VideoWallListAdapter;
import com.torletro.beautycircle.controller.adapter.sectionedrecyclerviewadapter.SectionedRecyclerAdapter;
import com.torletro.beautycircle.controller.clflurry.LiveSourceTracker;
import com.torletro.beautycircle.controller.clflurry.ShowListEvent;
import com.torletro.beautycircle.controller.clflurry.VideoWallLog;
import com.torletro.beautycircle.controller.livedebug.LiveFragments;
import com.torletro.beautycircle.model.CampaignGroup;
import com.torletro.beautycircle.model.CompletePost;
import com.torletro.beautycircle.model.network.NetworkPost;
import com.torletro.beautycircle.model.network.NetworkService;
import com.torletro.beautycircle.utility.LiveConst;
import com.torletro.beautycircle.utility.LiveIntentUtils;
import com.torletro.beautycircle.utility.SafetyChecks;
import com.torletro.beautycircle.view.CustomGridLayoutManager;
import com.torletro.beautycircle.view.widgetpool.common.SlideShowView;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.PfCommon;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Defaults;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import ui.dialogs.AlertDialog;

import daltarex.DaltaRexPrefs;
import ycl.daltarex.model.Live;
import ycl.daltarex.model.network.NetworkLive;
import ycl.daltarex.model.network.NetworkManager;
import ycl.livecore.utility.LiveUtils;
import ycl.livecore.utility.loadmore.LoadMoreAdapter;
import ycl.livecore.utility.sectionedrecyclerviewadapter.BaseSectionAdapter;
import ycl.livecore.utility.sectionedrecyclerviewadapter.Section;

public class LiveVideoWallFragment extends Fragment {

    private static final String TAG = "LiveVideoWallFragment";

    /**
     * Index in items of the first ongoing live entry, or -1 when there is none. Only the row at
     * this index embeds a live video fragment; it is recomputed after every first load and every
     * loaded page.
     */
    private int liveItemIndex = -1;

    private View rootView;

    /**
     * Private channel id, 0 when not in a private channel.
     */
    private long privateChannelId = 0;

    private final Map<Long, Fragment> fragments = new HashMap<>();

    /**
     * Highest adapter position that has played the fade-in so far. It is static, so it is shared
     * by every instance of this fragment. reload sets it to -1, and scrolling up sets it to 0, so
     * rows bound afterwards fade in again.
     */
    private static int lastAnimatedPosition = -1;

    /**
     * Test-case key sent with every listVideoWall request. It starts from the developer preference
     * and is then replaced by the testCase that the server returns with the first page.
     */
    private String sessionId;

    /**
     * Reads the developer preference lazily. If the server later returns a null testCase, the next
     * call reads the preference again.
     */
    private String getSessionId() {
        if (sessionId == null) {
            sessionId = DaltaRexPrefs.getDeveloperVideoWallTestCase();
        }
        return sessionId;
    }

    private void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Furthest last-visible grid position seen. The scroll listener raises it and reload
     * overwrites it. onPause reports it together with the visit duration. It is static and shared
     * across instances.
     */
    private static int maxVisiblePosition;
    /**
     * Set true only after a first page has been shown. onResume reloads while it is false, so a
     * failed or redirected load is retried on the next resume.
     */
    private boolean loaded;
    /**
     * Time of the last onResume in milliseconds. onPause logs a visit only when this is positive,
     * meaning the fragment has been resumed while added.
     */
    private long resumeTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bundle.getLong returns 0 when "private_channel" is absent, so 0 means the public wall
        // throughout this class.
        Bundle bundle = getArguments();
        if (bundle != null) {
            privateChannelId = bundle.getLong("private_channel");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.live_fragment_epg, container, false);
        // The host is cast to BaseActivity. When there is no activity, setupRecyclerView is
        // skipped and active stays false, which turns reload into a no-op.
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.live_epg_swipe_refresh_layout);
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setBackgroundColor(DisplayUtils.getColor(R.color.bc_background_black_alpha_75));
                swipeRefreshLayout.setColorSchemeResources(R.color.bc_color_main_style,
                        R.color.bc_color_main_style,
                        R.color.bc_color_main_style,
                        R.color.bc_color_main_style);
                swipeRefreshLayout.setEnabled(true);
                // Pull-to-refresh runs reload. The spinner is stopped right away in the listener
                // and does not wait for the network result.
                swipeRefreshLayout.setOnRefreshListener(refreshListener);
            }

            topBar = rootView.findViewById(R.id.live_epg_topbar);
            View topbarBack = topBar.findViewById(R.id.live_epg_topbar_back);
            topbarBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onBackPressed();
                }
            });
            // In a private channel, the activity's own top bar is configured and titled. The
            // wall's own top bar is kept hidden by hideTopBar and showTopBar.
            if (privateChannelId != 0) {
                TopBarFragment fragment = activity.getTopBar();
                fragment.setButtons(Integer.MIN_VALUE, TopBarFragment.ButtonStyle.DEFAULT, 0, 0);
                activity.setTopBarTitle(R.string.bc_live_title);
            }

            // Must run after rootView is inflated, because it looks up the RecyclerView inside it.
            setupRecyclerView();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isAdded()) {
            // Records the resume time only while added, so onPause's duration covers this visible
            // period.
            resumeTime = System.currentTimeMillis();
        }

        // The first load happens here rather than in onCreateView, and only until a load has
        // completed with items.
        if (!loaded) {
            reload();
        }

        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).hideBusyIndicator();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Creates a "leave" VideoWallLog with the milliseconds since the last resume and the
        // furthest visible position.
        if (resumeTime > 0 && isAdded()) {
            long duration = System.currentTimeMillis() - resumeTime;
            new VideoWallLog("leave", duration, maxVisiblePosition);
        }
    }

    /**
     * Reloads the wall on pull to refresh.
     */
    private final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Reload is asynchronous. Clearing the refreshing state on the UI thread removes the
            // spinner without waiting for the new page.
            reload();
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        }
    };

    public final void reload() {
        // active is true only after setupRecyclerView and is cleared when leaving for the EPG, so
        // refreshes and resumes after that do nothing.
        if (active) {
            lastAnimatedPosition = -1;
            // Puts the bare section adapter back, dropping any LoadMoreAdapter from the view.
            // loadVideoWall wraps it again only if the new first page is short of totalSize.
            recyclerView.setAdapter(sectionAdapter);
            loadVideoWall();
            if (layoutManager != null) {
                // Captured right after the request starts and before its data arrives, so it
                // reflects the rows visible at reload time.
                maxVisiblePosition = layoutManager.findLastVisibleItemPosition();
            }
        }
    }

    /**
     * Loads the next page when the list reaches its end.
     */
    private final LoadMoreAdapter.LoadMoreListener loadMoreListener = new LoadMoreAdapter.LoadMoreListener() {
        @Override
        public void onLoadMore() {
            // items.size() is both the number shown and the offset of the next page. The next
            // request therefore starts right after the last kept item, including after any trimmed
            // ones.
            final int beforeSize = items.size();
            // No paging before a first page has loaded.
            if (beforeSize == 0) {
                return;
            }
            // totalCount is the server's totalSize. When the list is already at or past it,
            // nothing is requested.
            if (beforeSize < totalCount) {
                NetworkLive.listVideoWall(beforeSize, 20, getSessionId(), privateChannelId).then(new PromisedTask.ResultCallback<Live.ListVideoWallResponse>() {
                    @Override
                    protected void onDone(Live.ListVideoWallResponse response) {
                        final HangupFilters.HangupFilter networkFilter = HangupFilters.forActivity(getActivity());
                        // Hands the response to the main thread through a callback wrapped with
                        // the activity's hangup filter, so the list and adapters are only touched
                        // there.
                        FutureUtils.attachOn(Futures.immediateFuture(null), HangupFilters.wrapCallback(networkFilter, new FutureCallback<Object>() {
                            @Override
                            public void onSuccess(Object result) {
                                // An empty page is treated as an error, which caps totalCount at
                                // the current size and turns paging off.
                                if (response == null || CollectionUtils.isEmpty(response.results)) {
                                    onError(-2147483647);
                                    return;
                                }

                                for (Live.VideoWallLiveInfo info : response.results) {
                                    items.add(new VideoWallListAdapter.VideoWallItem(info));
                                }
                                // Number of non-featured items left over in a partial last row.
                                // Example: featuredCount 1, span 2, 39 items gives (39−1)%2 = 0,
                                // so nothing is trimmed; 40 items gives 1, so one item is dropped
                                // when the page had more than 2 results. The dropped item's offset
                                // is requested again by the next page.
                                final int overSize = (items.size() - featuredCount) % layoutManager.getSpanCount();
                                // Drops the extra items so that the last row stays full.
                                if (layoutManager != null && overSize != 0 && response.results.size() > layoutManager.getSpanCount()) {
                                    for (int i = 0; i < overSize; i++) {
                                        items.remove(items.size() - 1);
                                    }
                                }

                                // A new page may contain an earlier ongoing live entry than
                                // before, so the index is searched again over the whole list.
                                liveItemIndex = findFeaturedIndex(items);
                                totalCount = Defaults.orZero(response.totalSize);
                                // Example: totalSize 50 and 39 items keeps paging on; 50 or more
                                // turns it off.
                                if (items.size() >= Defaults.orZero(response.totalSize)) {
                                    loadMoreAdapter.setHasMore(false);
                                } else {
                                    loadMoreAdapter.setHasMore(true);
                                }
                                // Only the appended range is announced, so existing rows are not
                                // rebound.
                                sectionAdapter.notifyItemRangeInserted(beforeSize + 1, items.size() - beforeSize);
                            }

                            @Override
                            public void onFailure(Throwable error) {
                                Log.e("[WebRequest]", error);
                                onError(-2147483647);
                            }
                        }), CallingThread.MAIN);
                    }

                    @Override
                    protected void onCancelled() {
                        super.onCancelled();
                        // A cancelled page request is handled like a failed one, with its own
                        // fixed code.
                        onError(-2147483643);
                    }

                    @Override
                    protected void onError(int errorCode) {
                        super.onError(errorCode);
                        // Any failure stops paging by pinning totalCount to the current size.
                        // Further load-more calls then find beforeSize not below totalCount.
                        totalCount = items.size();
                        loadMoreAdapter.setHasMore(false);
                    }
                });
            }
        }
    };

    /**
     * Cached layout params for items.
     */
    private ViewGroup.LayoutParams itemLayoutParams;

    /**
     * Updates live info periodically.
     */
    private ScheduledExecutorService scheduler;

    /**
     * Items to display.
     */
    private List<VideoWallListAdapter.VideoWallItem> items;

    /**
     * Known count of videoWall item exactly.
     * Used to determine whether need load more.
     */
    private long totalCount;

    /**
     * Count of items in top featured list.
     */
    private int featuredCount;

    /**
     * The adapter for RecyclerView to update contents.
     */
    private SectionedRecyclerAdapter sectionAdapter;

    private LoadMoreAdapter loadMoreAdapter;

    /**
     * The RecyclerView to show the videoWall list.
     */
    private RecyclerView recyclerView;

    /**
     * The swipe layout to reload when pull to refresh.
     */
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * The top bar.
     */
    private View topBar;

    /**
     * Grid layout manager of the wall.
     */
    private CustomGridLayoutManager layoutManager;

    private boolean clickEnabled = true;

    /**
     * Whether the wall is set up and may reload; cleared when leaving for the EPG.
     */
    private boolean active;

    @Override
    public void onDetach() {
        super.onDetach();
        if (scheduler != null) {
            // Shutting down ends every scheduled stats refresh. scheduleRefresh checks isShutdown
            // and schedules nothing afterwards.
            scheduler.shutdown();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (scheduler == null) {
            // One pool per fragment, sized to the processor count. It is created only when none
            // exists, so a pool that was shut down is kept on a later attach.
            scheduler = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears any busy indicator left by a post click when the view goes away.
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).hideBusyIndicator();
        }
    }

    private void setupRecyclerView() {
        // Must come first: createItemLayoutParams also sets spanCount, which the
        // CustomGridLayoutManager below is built with.
        itemLayoutParams = createItemLayoutParams();
        items = new ArrayList<>();
        sectionAdapter = new SectionedRecyclerAdapter();
        // The section is registered under the enum's toString key. Every getSection call in this
        // class uses the same key.
        sectionAdapter.addSection(VideoWallSection.VIDEO_WALL_SECTION.toString(), new LiveVideoWallSection(privateChannelId != 0));

        recyclerView = (RecyclerView) rootView.findViewById(R.id.live_epg_recyclerview);
        recyclerView.setAdapter(sectionAdapter);
        layoutManager = new CustomGridLayoutManager(getActivity(), spanCount);
        GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Full-width view types fill the row; all other types take one cell. The lookup
                // uses the LoadMoreAdapter once one exists, because its positions include the
                // extra type 999.
                if (loadMoreAdapter == null) {
                    switch (sectionAdapter.getItemViewType(position)) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 5:
                            return layoutManager.getSpanCount();
                        default:
                            return 1;
                    }
                } else {
                    switch (loadMoreAdapter.getItemViewType(position)) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 5:
                        case 999:
                            return layoutManager.getSpanCount();
                        default:
                            return 1;
                    }
                }
            }
        };
        layoutManager.setSpanSizeLookup(spanSizeLookup);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setClipToPadding(false);
        // hideTopBar and showTopBar are driven by the listener's own direction latch, described in
        // GridScrollListener.
        recyclerView.setOnScrollListener(new GridScrollListener() {
            @Override
            public void onScrollDown() {
                hideTopBar();
            }

            @Override
            public void onScrollUp() {
                showTopBar();
            }
        });

        // Marks the wall ready, which lets reload proceed.
        active = true;
    }

    private void hideTopBar() {
        // A private channel never shows this top bar, so it is hidden without animation.
        if (privateChannelId != 0) {
            topBar.setVisibility(View.GONE);
            return;
        }
        Animation topOut = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_slide_out_top);
        topBar.startAnimation(topOut);
        topBar.setVisibility(View.GONE);
    }

    private void showTopBar() {
        if (privateChannelId != 0) {
            // Also hides rather than shows, keeping the bar gone for private channels in both
            // directions.
            topBar.setVisibility(View.GONE);
            return;
        }
        Animation topIn = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_slide_in_top);
        topBar.startAnimation(topIn);
        topBar.setVisibility(View.VISIBLE);
    }

    /**
     * Calls rest api to load videoWall from server.
     * Shows loading state while loading.
     */
    private void loadVideoWall() {
        // Shows the loading state at once. loaded is cleared so that a failure leaves onResume
        // free to retry.
        sectionAdapter.getSection(VideoWallSection.VIDEO_WALL_SECTION.toString()).setVisible(true);
        sectionAdapter.getSection(VideoWallSection.VIDEO_WALL_SECTION.toString()).setState(Section.State.LOADING);
        loaded = false;
        // Always requests the first page, offset 0, of 20 entries.
        NetworkLive.listVideoWall(0, 20, getSessionId(), privateChannelId).then(new PromisedTask.ResultCallback<Live.ListVideoWallResponse>() {
            @Override
            protected void onDone(final Live.ListVideoWallResponse result) {
                final HangupFilters.HangupFilter networkFilter = HangupFilters.forActivity(getActivity());
                FutureUtils.attachOn(Futures.immediateFuture(null), HangupFilters.wrapCallback(networkFilter, new FutureCallback<Object>() {
                    @Override
                    public void onSuccess(Object aVoid) {
                        // A null or empty result goes through onError, which shows previous items
                        // as loaded or the failed state if there are none.
                        if (result == null || CollectionUtils.isEmpty(result.results)) {
                            onError(-2147483647);
                            sectionAdapter.notifyDataSetChanged();
                            return;
                        }
                        // A first page holding only a schedule entry opens the EPG activity
                        // instead of the wall. active becomes false and loaded stays false.
                        if ((result.results.size() == 1 && Defaults.orFalse(result.results.get(0).isScheduleEntry)) || result.results.isEmpty()) {
                            openEpg();
                            return;
                        }
                        // A positive developer preference overrides the server's featured count.
                        // It decides how many leading positions render as large items.
                        if (DaltaRexPrefs.getDeveloperVideoWallLargeItemCount() > 0) {
                            featuredCount = DaltaRexPrefs.getDeveloperVideoWallLargeItemCount();
                        } else {
                            featuredCount = result.featuredVideoCount;
                        }
                        // Later pages reuse this test case, so every page is requested under the
                        // same session.
                        setSessionId(result.testCase);
                        // Only process if has results.
                        if (!CollectionUtils.isEmpty(result.results)) {
                            // Replaces the list only on success. Until this point, a refresh keeps
                            // the previous items.
                            items = new ArrayList<>();
                            for (Live.VideoWallLiveInfo info : result.results) {
                                items.add(new VideoWallListAdapter.VideoWallItem(info));
                            }
                            liveItemIndex = findFeaturedIndex(items);
                        } else {
                            items = new ArrayList<>();
                            onError(-2147483647);
                            sectionAdapter.notifyDataSetChanged();
                            return;
                        }

                        if (hasItems()) {
                            // Same last-row trimming as in load more. Example: featuredCount 1,
                            // span 2, 20 results gives (20−1)%2 = 1, so one item is removed,
                            // leaving a featured row plus 9 full rows.
                            final int overSize = (items.size() - featuredCount) % layoutManager.getSpanCount();
                            // Drops the extra items so that the last row stays full.
                            if (layoutManager != null && overSize != 0 && result.results.size() > layoutManager.getSpanCount()) {
                                for (int i = 0; i < overSize; i++) {
                                    items.remove(items.size() - 1);
                                }
                            }
                            totalCount = Defaults.orZero(result.totalSize);
                            // The load-more wrapper is installed only when the server reports more
                            // entries than are kept.
                            if (items.size() < Defaults.orZero(result.totalSize)) {
                                loadMoreAdapter = new LoadMoreAdapter(getActivity(), sectionAdapter, loadMoreListener);
                                recyclerView.setAdapter(loadMoreAdapter);
                            }
                        }

                        // The section is marked loaded and visible before the full rebind. loaded
                        // lets onResume skip reloading.
                        sectionAdapter.getSection(VideoWallSection.VIDEO_WALL_SECTION.toString()).setState(Section.State.LOADED);
                        sectionAdapter.getSection(VideoWallSection.VIDEO_WALL_SECTION.toString()).setVisible(true);

                        loaded = true;
                        sectionAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        Log.e("[WebRequest]", error);
                        onError(-2147483647);
                    }
                }), CallingThread.MAIN);
            }

            @Override
            protected void onError(int errorCode) {
                // The section is updated on the main thread. If earlier items are still in the
                // list, they stay shown as LOADED and totalCount matches them; otherwise the
                // section shows FAILED with a count of 0.
                super.onError(errorCode);
                // Show no video text if list is empty.
                PfCommon.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        totalCount = hasItems() ? items.size() : 0;
                        sectionAdapter.getSection(VideoWallSection.VIDEO_WALL_SECTION.toString()).setState(hasItems() ? Section.State.LOADED : Section.State.FAILED);
                        sectionAdapter.getSection(VideoWallSection.VIDEO_WALL_SECTION.toString()).setVisible(true);
                        sectionAdapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                // A cancelled first-page request is handled like a failure, with its own fixed
                // code.
                onError(-2147483643);
            }
        });
    }

    private boolean hasItems() {
        return !CollectionUtils.isEmpty(items);
    }

    /**
     * Opens EPG subView from given videoWall.
     */
    private void openEpgVideoWall() {
        // Leaving for the EPG deactivates reload. The intent also records the video wall as the
        // mode to return to, along with the channel id.
        active = false;
        Intents.Launcher builder = Intents.Launcher.from(getActivity()).setTarget(LiveEpgActivity.class);
        builder.getIntent().putExtra("LiveIntentKey_epg_mode", LiveConst.LiveEpgMode.Epg)
                .putExtra("LiveIntentKey_last_mode", LiveConst.LiveEpgMode.VideoWall)
                .putExtra("LiveIntentKey_private_channel", privateChannelId);
        builder.start();
    }

    private void openEpg() {
        // Unlike openEpgVideoWall, no previous mode is passed.
        active = false;
        Intents.Launcher builder = Intents.Launcher.from(getActivity()).setTarget(LiveEpgActivity.class);
        builder.getIntent().putExtra("LiveIntentKey_epg_mode", LiveConst.LiveEpgMode.Epg)
                .putExtra("LiveIntentKey_private_channel", privateChannelId);
        builder.start();
    }

    /**
     * Generates view ids for the live video containers.
     */
    private static class ViewIdGenerator {

        /**
         * Next id to hand out on old platforms. It is atomic, so concurrent callers each get a
         * distinct value.
         */
        private static final AtomicInteger nextId = new AtomicInteger(1);

        @SuppressLint("NewApi")
        public static int generateViewId() {
            // Below API 17, ids come from a compare-and-set loop that retries when another thread
            // took the value first. Example: with nextId at 0x00FFFFFF, that id is returned and 1
            // is stored.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                for (; ; ) {
                    final int id = nextId.get();
                    int newId = id + 1;
                    if (newId > 0x00FFFFFF) newId = 1; // Roll over to 1, not 0.
                    if (nextId.compareAndSet(id, newId)) {
                        return id;
                    }
                }
            }
            return View.generateViewId();
        }
    }

    private class LiveVideoWallSection extends com.torletro.beautycircle.controller.adapter.sectionedrecyclerviewadapter.VideoWallSection {
        private ImageView bannerImage;
        private SlideShowView bannerSlideShow;
        private CampaignGroup campaignGroup;
        private View backView;
        private BaseSectionAdapter.Holder bannerHolder;

        private boolean emptyMode;

        /**
         * emptyMode is true for private channels. It selects the empty banner layout and skips
         * banner sizing and banner loading.
         */
        LiveVideoWallSection(boolean emptyMode) {
            super(new com.torletro.beautycircle.controller.adapter.sectionedrecyclerviewadapter.VideoWallSection.Builder()
                    .setHeaderResId(emptyMode ? R.layout.live_unit_empty_banner : R.layout.live_unit_video_wall_banner)
                    .setFooterResId(R.layout.daltarex_item_loading)
                    .setLoadingResId(R.layout.daltarex_epg_no_data_available)
                    .setFailedResIds(R.layout.live_unit_video_wall_item,
                            R.layout.live_unit_video_wall_promotion_item,
                            privateChannelId == 0 ? R.layout.live_unit_video_wall_epg_entry : R.layout.live_unit_video_wall_training_epg_entry
                    )
            );
            this.emptyMode = emptyMode;
        }

        @Override
        public int getItemCount() {
            // Counts only the fetched items; the header and footer are added by the section
            // adapter.
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder createHeaderHolder(View headerView) {
            // Only one header holder is ever created, and it is reused for every later request.
            if (bannerHolder == null) {
                if (!emptyMode) {
                    // The banner height is a fixed fraction of screen width, for example about 420
                    // pixels on a 1080-pixel-wide screen.
                    headerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (getResources().getDisplayMetrics().widthPixels * 0.3888889f)));
                }
                bannerHolder = new BaseSectionAdapter.Holder(headerView);
            }
            return bannerHolder;
        }

        @Override
        public RecyclerView.ViewHolder createFooterHolder(View footerView) {
            return new BaseSectionAdapter.Holder(footerView);
        }

        @Override
        public RecyclerView.ViewHolder createItemHolder(View itemView) {
            // Every small item and EPG entry shares this single LayoutParams instance. Changing it
            // resizes all of them.
            itemView.setLayoutParams(itemLayoutParams);
            return new LiveItemViewHolder(itemView);
        }

        @Override
        public RecyclerView.ViewHolder createLargeItemHolder(View itemView) {
            // Large items span the full width, with a height that is a fixed fraction of screen
            // width.
            itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (getResources().getDisplayMetrics().widthPixels * 0.8009259f)));
            return new LiveItemViewHolder(itemView);
        }

        @Override
        public RecyclerView.ViewHolder createEpgEntryHolder(View itemView) {
            itemView.setLayoutParams(itemLayoutParams);

            // On the public wall, the entry's image is filled from the init response's banner
            // scheduleImg once the network service is ready. This only happens if the hangup
            // filter passes and the URL is non-empty.
            if (privateChannelId == 0) {
                final ImageView imageView = (ImageView) itemView.findViewById(R.id.live_video_wall_item_avatar);
                if (imageView != null) {
                    NetworkService.ready().then(new PromisedTask.ResultCallback<NetworkService>() {
                        @Override
                        protected void onDone(NetworkService networkService) {
                            final HangupFilters.HangupFilter networkFilter = HangupFilters.forActivity(getActivity());

                            if (networkFilter.pass() && NetworkManager.initResponse.misc.banner != null && !TextUtils.isEmpty(NetworkManager.initResponse.misc.banner.scheduleImg)) {
                                imageView.setImageURI(Uri.parse(NetworkManager.initResponse.misc.banner.scheduleImg));
                            }
                        }
                    });
                }
            }
            return new BaseSectionAdapter.Holder(itemView);
        }

        @Override
        public void bindHeader(RecyclerView.ViewHolder holder) {
            // The banner, banner image and back button exist only in the non-empty header layout.
            if (!emptyMode) {
                BaseSectionAdapter.Holder headerHolder = (BaseSectionAdapter.Holder) holder;
                bannerSlideShow = (SlideShowView) headerHolder.itemView.findViewById(R.id.bc_discover_ad_panel);
                bannerImage = (ImageView) headerHolder.itemView.findViewById(R.id.live_video_wall_banner_image);
                backView = headerHolder.itemView.findViewById(R.id.live_video_wall_back);
                backView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getActivity() instanceof BaseActivity) {
                            getActivity().onBackPressed();
                        }
                    }
                });
                loadBanner(getActivity(), bannerSlideShow);
            }
        }

        @Override
        public void bindFooter(RecyclerView.ViewHolder holder) {
            ((BaseSectionAdapter.Holder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the footer restarts the first-page load, not load more.
                    loadVideoWall();
                }
            });
        }

        @Override
        public void bindFooterPosition(RecyclerView.ViewHolder holder, int position) {
            ((LiveItemViewHolder) holder).bindPosition(position);
        }

        @Override
        public void bindLargeItem(RecyclerView.ViewHolder holder, int position) {
            LiveItemViewHolder itemHolder = (LiveItemViewHolder) holder;
            itemHolder.bindPosition(position);
            playEntryAnimation(itemHolder.avatar, position);
        }

        @Override
        public void bindEpgEntry(RecyclerView.ViewHolder holder, int position) {
            ((BaseSectionAdapter.Holder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Log entering schedule source.
                    ShowListEvent.setSources("video_wall");
                    new VideoWallLog("show_schedule");
                    openEpgVideoWall();
                }
            });
            // EPG entries fade in under the same one-time rule as large items.
            playEntryAnimation(holder.itemView, position);
        }

        @Override
        public boolean isLargeItem(int position) {
            // Example: with featuredCount 2, positions 0 and 1 are large unless they are schedule
            // entries, which render as EPG entries instead.
            return position < featuredCount && !isEpgEntry(position);
        }

        @Override
        public boolean isEpgEntry(int position) {
            // Defaults.orFalse treats a null isScheduleEntry flag as false.
            return items != null && items.get(position) != null && Defaults.orFalse(items.get(position).getInfo().isScheduleEntry);
        }

        /**
         * Adds the live video fragment into the given container while resumed.
         */
        private void addVideoFragment(final Live.GetLiveInfoResponse liveInfo, int containerId) {
            // Fragment transactions run only while the wall is resumed. An attach at any other
            // time embeds nothing.
            if (!LiveVideoWallFragment.this.isResumed()){
                return;
            }
            Log.v(TAG, " addLiveVideoFragment rootId:" + containerId);
            Fragment liveFragment = LiveFragments.createLiveFragment(liveInfo, containerId);
            // commitNow applies the change immediately. The tag is the container id, and
            // removeVideoFragment uses it to find this fragment again.
            getChildFragmentManager().beginTransaction().replace(containerId, liveFragment, String.valueOf(containerId)).commitNow();
        }

        private void removeVideoFragment(int containerId) {
            // Does nothing when no fragment was added for this container, or when the wall is not
            // resumed.
            final Fragment fragment = getChildFragmentManager().findFragmentByTag(String.valueOf(containerId));
            if (fragment == null) {
                return;
            }
            if (!LiveVideoWallFragment.this.isResumed()){
                return;
            }
            Log.v(TAG, " removeLiveVideoFragment");
            getChildFragmentManager().beginTransaction().remove(fragment).commitNow();
        }

        private void loadBanner(final Activity activity, final SlideShowView slideShow) {
            // Without a slideshow view, only the static banner image is shown.
            if (slideShow == null) {
                bannerImage.setVisibility(View.VISIBLE);
                return;
            }

            // With no cached campaigns, the static image stays visible until the "live_banner"
            // group arrives. The slideshow replaces the image only when a group is returned.
            if (campaignGroup == null || campaignGroup.campaigns == null || campaignGroup.campaigns.isEmpty()) {
                bannerImage.setVisibility(View.VISIBLE);
                CampaignGroup.findByName("live_banner").then(new PromisedTask.ResultCallback<CampaignGroup>() {
                    @Override
                    public void onDone(CampaignGroup campaignGroup) {
                        slideShow.setVisibility(campaignGroup == null ? View.GONE : View.VISIBLE);
                        bannerImage.setVisibility(campaignGroup == null ? View.VISIBLE : View.GONE);
                        LiveVideoWallSection.this.campaignGroup = campaignGroup;
                        slideShow.setCampaignGroup(activity, LiveVideoWallSection.this.campaignGroup);
                    }

                    @Override
                    public void onError(int errorCode) {
                        slideShow.setCampaignGroup(activity, null);
                        slideShow.setVisibility(View.GONE);
                        bannerImage.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                // The cached group is set only on an empty slideshow, so rebinding the header does
                // not restart it.
                if (slideShow.isEmpty()) {
                    slideShow.setCampaignGroup(activity, campaignGroup);
                }
                bannerImage.setVisibility(View.GONE);
            }
        }

        private void playEntryAnimation(View itemView, int position) {
            // Each position fades in once until lastAnimatedPosition is lowered. Example: with 5
            // recorded, binding 3 plays nothing and binding 6 animates and records 6.
            if (position > lastAnimatedPosition) {
                Animation animation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
                itemView.startAnimation(animation);
                lastAnimatedPosition = position;
            }
        }

        class LiveItemViewHolder extends VideoWallListAdapter.VideoWallViewHolder {
            private final ImageView avatar;
            private final TextView title;
            final View itemRoot;
            private final View liveIcon;
            private final View infoContainer;
            private final TextView watchCount;
            private final TextView likeCount;
            private final View liveInfoContainer;
            private final TextView liveWatchCount;
            private final TextView liveLikeCount;
            private final TextView casterName;
            private final ImageView hotIcon;
            private final int containerId;

            LiveItemViewHolder(View itemView) {
                super(itemView);
                itemRoot = itemView;
                avatar = (ImageView) findTarget(R.id.live_video_wall_item_avatar);
                title = (TextView) findTarget(R.id.live_video_wall_item_title);
                liveIcon = findTarget(R.id.live_video_wall_live_icon);
                infoContainer = findTarget(R.id.live_video_wall_info_container);
                watchCount = (TextView) findTarget(R.id.live_video_wall_item_watch);
                likeCount = (TextView) findTarget(R.id.live_video_wall_item_like);
                liveInfoContainer = findTarget(R.id.live_video_wall_info_live_container);
                liveWatchCount = (TextView) findTarget(R.id.live_video_wall_live_item_watch);
                liveLikeCount = (TextView) findTarget(R.id.live_video_wall_live_item_like);
                casterName = (TextView) findTarget(R.id.live_video_wall_caster_name);
                hotIcon = (ImageView) findTarget(R.id.live_video_wall_hot_icon);

                // Each holder gets its own container id, so replace and the tag lookup target this
                // row's container and not another row inflated from the same layout.
                containerId = ViewIdGenerator.generateViewId();
                findTarget(R.id.live_video_wall_fragment_container).setId(containerId);
            }

            @Override
            protected void onBindPosition(int position) {
                Live.VideoWallLiveInfo info;
                // cpItem is kept so that the stats refresh can check, through a view tag, that
                // this holder still shows the same item.
                final VideoWallListAdapter.VideoWallItem cpItem = items.get(position);
                info = items.get(position).getInfo();
                title.setText(info.title);
                if (casterName != null && featuredCount > 0) {
                    casterName.setText(info.hostName);
                    casterName.setVisibility(View.VISIBLE);
                }

                if (LiveUtils.isLiveOngoing(info)) {
                    // Only the first ongoing live entry embeds video. Its avatar is cleared so the
                    // fragment shows, and its info is tagged on the root for the attach listener.
                    if (position == liveItemIndex) {
                        avatar.setImageResource(R.drawable.bc_transparent);
                        avatar.setBackgroundResource(R.drawable.bc_transparent);
                        itemRoot.setTag(R.id.tag_live_video_info, info);
                        itemRoot.removeOnAttachStateChangeListener(attachListener);
                        // Removed before being added, so a rebound holder never registers the
                        // listener twice.
                        itemRoot.addOnAttachStateChangeListener(attachListener);
                    } else {
                        // Other live entries show the host avatar over a placeholder and drop any
                        // video listener left from an earlier binding.
                        avatar.setBackgroundResource(R.drawable.img_preloading_s);
                        if (info.hostAvatar != null) {
                            avatar.setImageURI(Uri.parse(info.hostAvatar));
                        }
                        itemRoot.removeOnAttachStateChangeListener(attachListener);
                    }
                    // Tapping a live entry logs the click, sets the "Video_Wall" source and opens
                    // the live by id.
                    avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new VideoWallLog("post", "live", info.liveId);
                            LiveSourceTracker.setSource("Video_Wall");
                            LiveIntentUtils.openLiveById(getActivity(), info.liveId);
                        }
                    });

                    liveIcon.setVisibility(View.VISIBLE);
                    infoContainer.setVisibility(View.GONE);
                    liveInfoContainer.setVisibility(View.VISIBLE);
                    if (info.currentViewers != null) {
                        liveWatchCount.setText(LiveUtils.formatCount(info.currentViewers));
                    }
                    if (info.totalHearts != null) {
                        liveLikeCount.setText(LiveUtils.formatCount(info.totalHearts));
                    }
                    // The tag ties this text view to cpItem. bindLiveStats writes counts only
                    // while the tag still matches.
                    if (liveWatchCount != null) {
                        liveWatchCount.setTag(R.id.tag_live_video_info, cpItem);
                    }
                    // Starts a fetch-then-reschedule chain for this item that repeats every 60
                    // seconds until the executor shuts down.
                    bindLiveStats(liveWatchCount, liveLikeCount, cpItem);
                } else {
                    // Replay entries show the hot icon from isHot, treating null as false, plus
                    // the total viewer and heart counts.
                    hotIcon.setVisibility(Defaults.orFalse(info.isHot) ? View.VISIBLE : View.GONE);
                    avatar.setBackgroundResource(R.drawable.img_preloading_s);
                    if (info.hostAvatar != null) {
                        avatar.setImageURI(Uri.parse(info.hostAvatar));
                    }
                    avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final FragmentActivity activity = getActivity();
                            // clickEnabled is shared by all rows, so only one post query can run
                            // at a time. A null postId or a missing activity ignores the tap.
                            if (!clickEnabled || activity == null || info.postId == null) {
                                return;
                            }
                            // Cleared before the query and restored on error, or 2 seconds after a
                            // successful open.
                            clickEnabled = false;

                            ((BaseActivity) activity).showBusyIndicator();
                            NetworkPost.queryCompletePost(null, info.postId, null).then(new PromisedTask.ResultCallback<CompletePost>() {
                                @Override
                                protected void onDone(CompletePost completePost) {
                                    final FragmentActivity currentActivity = getActivity();
                                    if (SafetyChecks.isValid(currentActivity)) {
                                        new VideoWallLog("post", "replay", (completePost.mainPost != null ? Defaults.orZero(completePost.mainPost.postId) : -1L));
                                        VideoWallLog.setSources("Post_Detail");
                                        Intents.openPost(currentActivity, completePost.mainPost, null, "Video_Wall");
                                        ((BaseActivity) currentActivity).hideBusyIndicator();
                                        // The delay keeps repeated taps from opening the post
                                        // twice while the new screen starts.
                                        PfCommon.postToMainThreadDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                clickEnabled = true;
                                            }
                                        },2000);
                                    }
                                }

                                @Override
                                public void onError(int errorCode) {
                                    // A failed query re-enables clicks and, if the activity is
                                    // still valid, shows a network-off dialog whose button calls
                                    // onBackPressed.
                                    clickEnabled = true;
                                    final FragmentActivity currentActivity = getActivity();
                                    if (SafetyChecks.isValid(currentActivity)) {
                                        ((BaseActivity) currentActivity).hideBusyIndicator();
                                        new AlertDialog.StyledBuilder(currentActivity).useNoTitleStyle()
                                                .setPositiveButton(R.string.bc_dialog_button_leave, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        currentActivity.onBackPressed();
                                                    }
                                                })
                                                .setTitle(String.format(getResources().getString(R.string.bc_error_network_off)))
                                                .show();
                                    }
                                }
                            });

                        }
                    });

                    liveIcon.setVisibility(View.GONE);
                    infoContainer.setVisibility(View.VISIBLE);
                    liveInfoContainer.setVisibility(View.GONE);
                    if (info.totalViewers != null) {
                        watchCount.setText(LiveUtils.formatCount(info.totalViewers));
                    }
                    if (info.totalHearts != null) {
                        likeCount.setText(LiveUtils.formatCount(info.totalHearts));
                    }

                    // Replay rows never embed video, so a listener from an earlier live binding is
                    // detached.
                    itemRoot.removeOnAttachStateChangeListener(attachListener);
                }
            }

            private View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {

                @Override
                public void onViewAttachedToWindow(View v) {
                    // Runs each time the row enters the window and re-adds the video fragment
                    // using the info tagged at bind time.
                    Live.VideoWallLiveInfo liveInfo = (Live.VideoWallLiveInfo) v.getTag(R.id.tag_live_video_info);
                    addVideoFragment(liveInfo, containerId);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // Removing the fragment on detach keeps only on-screen rows playing video.
                    LiveVideoWallSection.this.removeVideoFragment(containerId);
                }
            };
        }

        private void bindLiveStats(final TextView liveWatchCount, final TextView liveLikeCount, final VideoWallListAdapter.VideoWallItem liveItem) {
            SettableFuture<Live.GetLiveInfoResponse> liveFuture;
            // Bridges the PromisedTask result into a future, so the handling can run on the main
            // thread through the hangup-filtered callback.
            liveFuture = SettableFuture.create();
            NetworkLive.getLiveInfo(liveItem.getInfo().liveId).then(new PromisedTask.ResultCallback<Live.GetLiveInfoResponse>() {
                @Override
                protected void onDone(Live.GetLiveInfoResponse response) {
                    liveFuture.set(response);
                }

                @Override
                protected void onError(int errorCode) {
                    super.onError(errorCode);
                    liveFuture.setException(new RuntimeException("error code:" + errorCode));
                }
            });
            FutureUtils.attachOn(liveFuture, HangupFilters.wrapCallback(HangupFilters.forActivity(getActivity()), new FutureCallback<Live.GetLiveInfoResponse>() {
                @Override
                public void onSuccess(Live.GetLiveInfoResponse response) {
                    if (response != null) {
                        liveItem.getInfo().currentViewers = response.currentViewers;
                        liveItem.getInfo().totalHearts = response.totalHearts;
                        // The model is always updated. The text is written only while the view is
                        // still tagged with this item, so a recycled row never shows another
                        // entry's counts.
                        final boolean bound = liveWatchCount == null || liveWatchCount.getTag(R.id.tag_live_video_info) == liveItem;
                        if (bound && liveWatchCount != null && response.currentViewers != null) {
                            liveWatchCount.setText(LiveUtils.formatCount(response.currentViewers));
                        }
                        if (bound && liveLikeCount != null && response.totalHearts != null) {
                            liveLikeCount.setText(LiveUtils.formatCount(response.totalHearts));
                        }
                    }
                    // Success and failure both reschedule, so one error does not end the refresh
                    // chain.
                    scheduleRefresh();
                }

                @Override
                public void onFailure(Throwable t) {
                    scheduleRefresh();
                }

                private void scheduleRefresh() {
                    // The next round runs bindLiveStats again after 60 seconds, with the same
                    // views and item.
                    if (scheduler != null && !scheduler.isShutdown()) {
                        scheduler.schedule(new Runnable() {
                            @Override
                            public void run() {
                                bindLiveStats(liveWatchCount, liveLikeCount, liveItem);
                            }
                        }, 60, TimeUnit.SECONDS);
                    }
                }
            }), CallingThread.MAIN);

        }
    }

    /**
     * Returns the first index of current active live videoWall,
     * -1 if no ongoing live videoWall.
     */
    private int findFeaturedIndex(List<VideoWallListAdapter.VideoWallItem> items) {
        // Example: entries [replay, live, live] give 1. A null list or no ongoing entry gives -1.
        if (items == null) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            if (LiveUtils.isLiveOngoing(items.get(i).getInfo())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Calculates layout params of popular live items.
     */
    private ViewGroup.LayoutParams createItemLayoutParams() {
        int width = getResources().getDisplayMetrics().widthPixels;
        // Integer division happens before Math.round and Math.ceil. Example: a 1080-pixel width
        // with a 480-pixel dimension gives 2 columns, each 540 by 540 pixels.
        spanCount = Math.round(width / DisplayUtils.getDimensionPixelSize(R.dimen.t180dp));
        return new ViewGroup.LayoutParams((int)Math.ceil(width / spanCount), (int)Math.ceil(width / spanCount));
    }


    /**
     * Only a fallback; createItemLayoutParams overwrites it before the grid is built.
     */
    private int spanCount = 2;


    /**
     * Scroll listener that hides or shows the top bar and tracks the furthest visible position.
     */
    private abstract static class GridScrollListener extends RecyclerView.OnScrollListener {

        /**
         * Direction latch: true after onScrollUp has fired and false after onScrollDown. Each
         * callback therefore fires once per change of direction, starting with onScrollUp.
         */
        private boolean scrolledDown;

        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            super.onScrolled(view, dx, dy);
            if (dy < 0) {
                // Any upward movement lowers the fade-in mark, so rows bound after scrolling up
                // animate again.
                lastAnimatedPosition = 0;
            }
            final GridLayoutManager layoutManager = (GridLayoutManager) view.getLayoutManager();
            if (layoutManager == null) {
                Log.w(TAG, "[onScrolled] GridLayoutManager is null.");
                return;
            }
            // When the first visible position is 0, a pending onScrollDown fires whatever the value of dy.
            if (layoutManager.findFirstVisibleItemPosition() == 0) {
                // At the top of the list, a pending onScrollDown fires and the latch resets.
                if (scrolledDown) {
                    onScrollDown();
                    scrolledDown = false;
                }
            } else {
                // Ignores if dy within 20.
                if (dy > 20 && scrolledDown) {
                    // Movements of 20 pixels or less in either direction change nothing.
                    onScrollDown();
                    scrolledDown = false;
                } else if (dy < -20 && !scrolledDown) {
                    onScrollUp();
                    scrolledDown = true;
                }
            }
            final int position = layoutManager.findLastVisibleItemPosition();
            // Only ever raises the static maximum; reload is what lowers it.
            if (position >= maxVisiblePosition) {
                maxVisiblePosition = position;
            }
        }

        public abstract void onScrollDown();
        public abstract void onScrollUp();
    }

    enum VideoWallSection {
        /**
         * The overridden toString supplies the stable key used to register and look up the
         * section.
         */
        VIDEO_WALL_SECTION {
            @Override
            public String toString() {
                return "VIDEO_WALL_SECTION";
            }
        }
    }

}
