/*
 * Shows a schedule of live shows in one RecyclerView, split into a top banner (or a blank spacer
 * for a private channel), a live-today list and an upcoming list. onResume calls reload, which
 * fetches the first 20 live-today entries; on a reload, once all of today is loaded (or that
 * request fails), the first 20 upcoming entries are fetched next. When a list has more entries
 * than it has loaded, sectionAdapter is wrapped in a LoadMoreAdapter whose listener fetches
 * further pages at offset = current size. The fragment's lists, totalSize and loadMoreAdapter are
 * shared by these callbacks. Each section keeps its own copy of its rows, so new rows appear only
 * after setItems and notifyDataSetChanged. Each row also carries a remind-me toggle that first
 * obtains an account token and then subscribes or unsubscribes.
 */
package com.torletro.beautycircle.controller.fragment;

import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.Space;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.activity.LiveEpgActivity;
import com.torletro.beautycircle.controller.adapter.LiveInfoListAdapter;
import com.torletro.beautycircle.controller.clflurry.LiveSourceTracker;
import com.torletro.beautycircle.controller.clflurry.RegisterEvent;
import com.torletro.beautycircle.controller.clflurry.ShowListEvent;
import com.torletro.beautycircle.model.MeTabItem;
import com.torletro.beautycircle.model.network.NetworkNotify;
import com.torletro.beautycircle.model.network.NetworkService;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.LiveConst;
import com.torletro.beautycircle.utility.LiveIntentUtils;
import com.torletro.beautycircle.utility.SafetyChecks;
import com.torletro.beautycircle.view.widgetpool.common.SlideShowView;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.pf.common.PfCommon;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Defaults;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TimeZone;

import ui.dialogs.AlertDialog;

import ycl.daltarex.model.Live;
import ycl.daltarex.model.network.NetworkManager;
import ycl.livecore.utility.LiveUtils;
import ycl.livecore.utility.loadmore.LoadMoreAdapter;
import ycl.livecore.utility.sectionedrecyclerviewadapter.Section;
import ycl.livecore.utility.sectionedrecyclerviewadapter.BaseSectionAdapter;
import ycl.livecore.utility.sectionedrecyclerviewadapter.StatelessSection;

public class LiveEpgFragment extends PageableListViewFragment {
    private View rootView;
    /**
     * Holds the sections under their EpgSection string keys. The recycler shows it either directly
     * or wrapped by loadMoreAdapter.
     */
    private BaseSectionAdapter sectionAdapter;
    private RecyclerView recyclerView;

    /**
     * Created again whenever a first page reports more rows than it returned. It wraps
     * sectionAdapter with either the live-today or the upcoming listener, and the newest one
     * replaces the field.
     */
    private LoadMoreAdapter loadMoreAdapter;
    private SwipeRefreshLayout epgRefreshLayout;
    private List<LiveInfoListAdapter.LiveInfoItem> items;
    /**
     * Fragment-side lists that grow as pages arrive. A section does not see later changes until
     * setItems is called on it again.
     */
    private List<LiveInfoListAdapter.LiveInfoItem> upcomingItems;
    private List<LiveInfoListAdapter.LiveInfoItem> liveTodayItems;

    /**
     * Total count of today's lives as last reported by the server. The error paths set it to the
     * number already loaded (or 0), so the paging listener stops asking and moves on to the
     * upcoming list. loadUpcoming reads 0 here as "today returned nothing".
     */
    private long totalSize;
    /**
     * 0 selects the general schedule. Any other value is passed to every list request and hides
     * the banner and remind buttons.
     */
    private long privateChannel = 0;
    private boolean showNoRecentVideo = false;

    /**
     * Each constant's toString returns the same text as its name(). These strings are the keys
     * used with sectionAdapter.addSection and getSection.
     */
    enum EpgSection {
        BANNER {
            public String toString() {
                return "BANNER";
            }
        },
        WATCH_REPLAY {
            public String toString() {
                return "WATCH_REPLAY";
            }
        },
        LIVE_TODAY {
            public String toString() {
                return "LIVE_TODAY";
            }
        },
        UPCOMING {
            public String toString() {
                return "UPCOMING";
            }
        },
        EMPTY_BANNER {
            public String toString() {
                return "EMPTY_BANNER";
            }
        }
    }

    private static final TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance. The pattern reads
     * server start times as UTC with a literal trailing Z.
     */
    private static final ThreadLocal<SimpleDateFormat> isoDateFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            format.setTimeZone(utcTimeZone);
            return format;
        }
    };
    /**
     * Unlike the ISO parser, this and timeFormat format in the device's default zone, fixed when a
     * thread first calls get().
     */
    private static final ThreadLocal<SimpleDateFormat> dateTimeFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            SimpleDateFormat format = new SimpleDateFormat("MM/dd - HH:mm");
            format.setTimeZone(TimeZone.getDefault());
            return format;
        }
    };
    private static final ThreadLocal<SimpleDateFormat> timeFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm");
            format.setTimeZone(TimeZone.getDefault());
            return format;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional. Without them the fragment shows the general channel and hides
        // the no-recent-video notice.
        final Bundle bundle = getArguments();
        if (bundle != null) {
            privateChannel = bundle.getLong("private_channel", 0);
            showNoRecentVideo = bundle.getBoolean("show_no_recent_video", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.live_fragment_epg, container, false);

        epgRefreshLayout =
                (SwipeRefreshLayout) rootView.findViewById(R.id.live_epg_swipe_refresh_layout);
        // The refresh layout is optional in the inflated layout, so swipe-to-refresh is set up
        // only when it is found.
        if (epgRefreshLayout != null) {
            epgRefreshLayout.setBackgroundResource(R.drawable.img_live_shows_bg);
            epgRefreshLayout.setColorSchemeResources(
                    R.color.bc_color_main_style,
                    R.color.bc_color_main_style,
                    R.color.bc_color_main_style,
                    R.color.bc_color_main_style);
            epgRefreshLayout.setEnabled(true);
            epgRefreshLayout.setOnRefreshListener(onRefreshListener);
        }

        // The activity's top bar is shown and styled here, in place of the layout's own (the video
        // wall's, whose layout this is too). The title depends on whether a private channel was
        // requested.
        final BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            rootView.findViewById(R.id.live_epg_topbar).setVisibility(View.GONE);
            activity.findViewById(R.id.fragment_topbar_panel).setVisibility(View.VISIBLE);
            // Integer.MIN_VALUE is passed through unchanged as the first setButtons argument.
            activity.getTopBar().setButtons(Integer.MIN_VALUE, TopBarFragment.ButtonStyle.DEFAULT, 0, 0);
            activity.setTopBarTitle(privateChannel == 0
                    ? R.string.bc_live_show_schedule_title
                    : R.string.bc_training_live_title);
        }

        // This must run before onResume's reload, because reload uses recyclerView and
        // sectionAdapter, which are created here.
        setupSections();
        // The notice is controlled only by the show_no_recent_video argument; it is not updated
        // after loading.
        rootView.findViewById(R.id.past_streaming_no_upcoming_live).setVisibility(
                showNoRecentVideo ? View.VISIBLE : View.GONE);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetching on every resume means that returning from a live show or profile refreshes
        // the lists.
        reload();
    }

    /**
     * reload.
     */
    public final void reload() {
        // Putting sectionAdapter back directly drops any LoadMoreAdapter left from the previous
        // load. A new one is installed only if the new first page has more rows to fetch.
        recyclerView.setAdapter(sectionAdapter);
        loadLiveToday(true);
    }

    /**
     * Pages further live-today rows. Example with totalSize 45: the first load gives 20; this call
     * asks for 20 at offset 20 (40 rows, more remain); the next call asks at offset 40 (45 rows),
     * which reaches the total, so it starts loadUpcoming and turns paging off.
     */
    private final LoadMoreAdapter.LoadMoreListener liveTodayLoadMoreListener = new LoadMoreAdapter.LoadMoreListener() {
        @Override
        public void onLoadMore() {
            int size = liveTodayItems.size();

            // No rows yet means the first page has not arrived or came back empty, so there is
            // nothing to page from.
            if (size == 0) {
                return;
            }

            // Once all of today is loaded, a further load-more request goes straight to the
            // upcoming list instead.
            if (size < totalSize) {
                LiveUtils.listTodayLiveRange(new ArrayList(), 20L, size, privateChannel).then(new PromisedTask.ResultCallback<Live.ListLiveResponse>() {
                    @Override
                    protected void onDone(Live.ListLiveResponse by) {
                        handleResult(by);
                    }

                    @Override
                    protected void onCancelled() {
                        super.onCancelled();
                        // Cancellation is handled as an error, so paging ends and the upcoming
                        // list still loads.
                        onError(-2147483643);
                    }

                    @Override
                    protected void onError(int status) {
                        super.onError(status);
                        // Capping the total at the loaded count makes the next onLoadMore take the
                        // else branch, so today is not requested again.
                        totalSize = liveTodayItems.size();
                        loadUpcoming();
                        loadMoreAdapter.setHasMore(false);
                    }

                    protected void handleResult(final Live.ListLiveResponse response) {
                        final HangupFilters.HangupFilter hangupFilter = HangupFilters.forActivity(getActivity());
                        // An already-completed future is handed to FutureUtils.attachOn with
                        // CallingThread.MAIN and a callback wrapped by the activity's hangup
                        // filter. The list and adapter changes below therefore go through that
                        // filter on the requested thread rather than on the request's callback
                        // thread.
                        FutureUtils.attachOn(Futures.immediateFuture(null), HangupFilters.wrapCallback(hangupFilter, new FutureCallback<Object>() {
                            @Override
                            public void onSuccess(Object result) {
                                // An empty page is treated like a failure: paging stops and the
                                // upcoming list is requested.
                                if (response == null || CollectionUtils.isEmpty(response.results)) {
                                    onError(-2147483647);
                                    return;
                                } else {
                                    for (Live.GetLiveInfoResponse r : response.results) {
                                        liveTodayItems.add(new LiveInfoListAdapter.LiveInfoItem(r));
                                    }
                                    if (hasLiveToday()) {
                                        // The section holds a copy, so the grown list is pushed
                                        // again after each page.
                                        LiveTodaySection liveTodaySection = (LiveTodaySection) sectionAdapter.getSection(EpgSection.LIVE_TODAY.toString());
                                        liveTodaySection.setItems(liveTodayItems);
                                    }
                                }

                                // Defaults.orZero makes a missing total count as 0. Any loaded
                                // size then reaches the total and paging ends.
                                totalSize = Defaults.orZero(response.totalSize);

                                if (liveTodayItems.size() >= Defaults.orZero(response.totalSize)) {
                                    loadUpcoming();
                                    loadMoreAdapter.setHasMore(false);
                                } else {
                                    loadMoreAdapter.setHasMore(true);
                                }

                                // Both the branch that continues paging and the branch that stops
                                // it fall through to this refresh.
                                sectionAdapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onFailure(Throwable t) {
                                Log.e("[WebRequest]", t);
                                onError(-2147483647);
                            }
                        }), CallingThread.MAIN);
                    }
                });
            } else {
                loadUpcoming();
            }
        }
    };

    /**
     * Pages further upcoming rows at offset = rows already held. Unlike the live-today listener it
     * keeps no stored total: each response's totalSize decides whether more remain, and nothing is
     * chained after the last page.
     */
    private final LoadMoreAdapter.LoadMoreListener upcomingLoadMoreListener = new LoadMoreAdapter.LoadMoreListener() {
        @Override
        public void onLoadMore() {
            int size = upcomingItems.size();

            // Zero rows means the first upcoming page has not produced anything, so there is no
            // offset to continue from.
            if (size == 0) {
                return;
            }

            LiveUtils.listTomorrowPendingLives(new ArrayList(), 20L, size, privateChannel).then(new PromisedTask.ResultCallback<Live.ListLiveResponse>() {
                @Override
                protected void onDone(Live.ListLiveResponse by) {
                    handleResult(by);
                }

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    onError(-2147483643);
                }

                @Override
                protected void onError(int status) {
                    super.onError(status);

                    // onError may run off the main thread, so the adapter changes are posted to
                    // the main thread.
                    PfCommon.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            loadMoreAdapter.setHasMore(false);
                            sectionAdapter.notifyDataSetChanged();
                        }
                    });
                }

                protected void handleResult(final Live.ListLiveResponse listResponse) {
                    final HangupFilters.HangupFilter hangupFilter = HangupFilters.forActivity(getActivity());
                    FutureUtils.attachOn(Futures.immediateFuture(null), HangupFilters.wrapCallback(hangupFilter, new FutureCallback<Object>() {
                        @Override
                        public void onSuccess(Object result) {
                            // An empty page ends paging through onError instead of being shown.
                            if (listResponse == null || CollectionUtils.isEmpty(listResponse.results)) {
                                onError(-2147483647);
                                return;
                            } else {
                                for (Live.GetLiveInfoResponse r : listResponse.results) {
                                    upcomingItems.add(new LiveInfoListAdapter.LiveInfoItem(r));
                                }
                                if (hasUpcoming()) {
                                    UpcomingSection upcomingSection = (UpcomingSection) sectionAdapter.getSection(EpgSection.UPCOMING.toString());
                                    upcomingSection.setItems(upcomingItems);
                                }

                                // Example: 20 held and a total of 25 keeps paging on; after the
                                // next page 25 >= 25 turns it off.
                                if (upcomingItems.size() >= Defaults.orZero(listResponse.totalSize)) {
                                    loadMoreAdapter.setHasMore(false);
                                } else {
                                    loadMoreAdapter.setHasMore(true);
                                }

                                sectionAdapter.notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            Log.e("[WebRequest]", t);
                            onError(-2147483647);
                        }
                    }), CallingThread.MAIN);
                }
            });
        }
    };

    private void setupSections() {
        // The lists must exist before the sections are built, because each section copies its list
        // in its constructor.
        initLists();

        sectionAdapter = new BaseSectionAdapter();
        recyclerView = (RecyclerView) rootView.findViewById(R.id.live_epg_recyclerview);
        // The order of addSection calls below is the on-screen order: a banner or spacer, then
        // live today, then upcoming.
        recyclerView.setAdapter(sectionAdapter);

        // Only the general channel gets the image banner; a private channel gets a fixed-height
        // blank spacer instead.
        if (privateChannel == 0) { // general live channel
            sectionAdapter.addSection(EpgSection.BANNER.toString(), new BannerSection());
        } else {
            sectionAdapter.addSection(EpgSection.EMPTY_BANNER.toString(), new EmptyBannerSection());
        }

        sectionAdapter.addSection(EpgSection.LIVE_TODAY.toString(), new LiveTodaySection(liveTodayItems));
        sectionAdapter.addSection(EpgSection.UPCOMING.toString(), new UpcomingSection(upcomingItems));
    }

    private void initLists() {
        items = new ArrayList<>();
        upcomingItems = new ArrayList<>();
        liveTodayItems = new ArrayList<>();
    }

    private boolean enabled = true;

    private final SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // The spinner is stopped right after the requests are issued, not when they finish.
            // The runOnUiThread call is skipped if the fragment has no activity.
            reload();
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        epgRefreshLayout.setRefreshing(false);
                    }
                });
            }
        }
    };

    /**
     * Static, so it has no access to fragment state. It always shows one row, whose image comes
     * from the app's init response.
     */
    private static class BannerSection extends StatelessSection {
        private ImageView bannerImage;
        private SlideShowView adPanel;

        BannerSection() {
            super(R.layout.live_unit_epg_banner);
        }

        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new BannerHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            final BannerHolder bannerHolder = (BannerHolder) holder;
            // The views are looked up again on every bind because the holder keeps only its root
            // view.
            adPanel = (SlideShowView) bannerHolder.rootView.findViewById(R.id.bc_discover_ad_panel);
            bannerImage = (ImageView) bannerHolder.rootView.findViewById(R.id.live_epg_banner_image);

            // The banner URL comes from NetworkManager.initResponse. The image is set only after
            // NetworkService.ready() reports it done, and only when the banner and its
            // scheduleTopImg are present and non-empty.
            NetworkService.ready().then(new PromisedTask.ResultCallback<NetworkService>() {

                @Override
                protected void onDone(NetworkService by) {
                    handleResult(by);
                }

                protected void handleResult(NetworkService networkService) {
                    if (NetworkManager.initResponse.misc.banner != null &&
                            !TextUtils.isEmpty(NetworkManager.initResponse.misc.banner.scheduleTopImg)) {
                        bannerImage.setImageURI(Uri.parse(NetworkManager.initResponse.misc.banner.scheduleTopImg));
                    }
                }
            });
        }

        private class BannerHolder extends RecyclerView.ViewHolder {
            private final View rootView;

            BannerHolder(View rootView) {
                super(rootView);
                this.rootView = rootView;
            }
        }
    }

    /**
     * Always shows exactly one row, a Space used as top padding when the banner is not shown.
     */
    private static class EmptyBannerSection extends StatelessSection {

        public EmptyBannerSection() {
            super(R.layout.live_unit_empty_banner);
        }

        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new EmptyBannerHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            final EmptyBannerHolder emptyBannerHolder = (EmptyBannerHolder) holder;
            Space emptyBannerSpace = (Space) emptyBannerHolder.rootView.findViewById(
                    R.id.empty_banner_space);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) emptyBannerSpace.getLayoutParams();
            // The height comes from the t10dp dimension on each bind, overriding whatever the
            // layout set.
            layoutParams.height = DisplayUtils.getDimensionPixelSize(R.dimen.t10dp);
            emptyBannerSpace.setLayoutParams(layoutParams);
            emptyBannerSpace.setVisibility(View.VISIBLE);
        }

        private class EmptyBannerHolder extends RecyclerView.ViewHolder {
            private final View rootView;

            EmptyBannerHolder(View rootView) {
                super(rootView);
                this.rootView = rootView;
            }
        }
    }

    /**
     * Live-today rows add a tap action that opens the show only while it is live. The footer
     * retries the live-today load without reloading the upcoming list.
     */
    private class LiveTodaySection extends ProgramSection {
        LiveTodaySection(Collection<LiveInfoListAdapter.LiveInfoItem> items) {
            super(items);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            super.onBindItemViewHolder(holder, position);
            final ProgramItemHolder programItemHolder = (ProgramItemHolder) holder;
            programItemHolder.rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is the index within this section, captured at bind time, and is
                    // used to read the fragment's liveTodayItems rather than the section's copy.
                    // The two match only after setItems has copied the current list.
                    final LiveInfoListAdapter.LiveInfoItem item = liveTodayItems.get(position);
                    // Tapping a row whose show is not live does nothing.
                    if (LiveUtils.isLiveOngoing(item.getResponse())) {
                        // The source is recorded before launch so the live screen's tracking is
                        // attributed to this list. The ShowListEvent is constructed for its side
                        // effects and not kept.
                        LiveSourceTracker.setSource("Live_Show_List");
                        new ShowListEvent("live_video", item.getResponse().liveId);

                        LiveIntentUtils.liveIntentBuilder(getActivity()).setFinishOnBack(true)
                                .setLiveId(item.getResponse().liveId).launch();
                    }
                }
            });
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.leftText.setText(R.string.daltarex_live_today);
            // The live-today header shows only its left text; the right-hand area is hidden.
            headerViewHolder.rightTextArea.setVisibility(View.GONE);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            FooterViewHolder footViewHolder = (FooterViewHolder) holder;
            footViewHolder.footerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // false keeps loadLiveToday from chaining into loadUpcoming and from marking
                    // the upcoming section as loading.
                    loadLiveToday(false);
                }
            });
        }
    }

    /**
     * Upcoming rows use ProgramSection's binding unchanged. Only the header and the retry footer
     * differ.
     */
    private class UpcomingSection extends ProgramSection {
        UpcomingSection(List<LiveInfoListAdapter.LiveInfoItem> items) {
            super(items);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.leftText.setText(R.string.daltarex_upcoming);
            // The text is set but the whole header view is then hidden, so the upcoming list shows
            // no visible header.
            headerViewHolder.headerView.setVisibility(View.GONE);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            FooterViewHolder footViewHolder = (FooterViewHolder) holder;
            footViewHolder.footerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retrying shows the section in its loading state before the request, so the
                    // footer is replaced while loadUpcoming runs.
                    sectionAdapter.getSection(EpgSection.UPCOMING.toString()).setVisible(true);
                    sectionAdapter.getSection(EpgSection.UPCOMING.toString()).setState(Section.State.LOADING);
                    loadUpcoming();
                }
            });
        }
    }

    /**
     * Shared row binding for both program lists. items is a private copy, so the size reported to
     * the adapter changes only through the constructor or setItems.
     */
    private class ProgramSection extends Section {
        private List<LiveInfoListAdapter.LiveInfoItem> items = new ArrayList<>();

        ProgramSection(Collection<LiveInfoListAdapter.LiveInfoItem> items) {
            // Passes the row layout and two further layouts to the base Section. Which one is
            // shown follows the state set in loadLiveToday and loadUpcoming.
            super(R.layout.live_unit_epg_item,
                    R.layout.daltarex_item_loading,
                    R.layout.daltarex_epg_no_data_available);
            this.items.addAll(items);
        }

        public void setItems(List<LiveInfoListAdapter.LiveInfoItem> items) {
            // A fresh list is created rather than cleared, so the caller's list and this copy
            // never share storage.
            this.items = new ArrayList<>();
            this.items.addAll(items);
        }

        @Override
        public int getContentItemsTotal() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new ProgramItemHolder(view);
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            ProgramItemHolder programItemHolder = (ProgramItemHolder) holder;
            // Binding goes through setRightAction on the list-adapter view holder base. The
            // setLeftAction override below fills the row from the same item.
            programItemHolder.setRightAction(items.get(position));
        }

        /**
         * Row holder for a single show: title, host, start time, live marker and the remind-me
         * toggle. Holders are recycled, so each bind must reset every view it may have changed.
         */
        class ProgramItemHolder extends LiveInfoListAdapter.LiveInfoViewHolder {
            final View rowView;
            private final TextView titleText;
            private final TextView hostNameText;
            private final ImageView hostAvatar;
            private final TextView scheduleText;
            private final ImageView liveIcon;
            private final View remindButton;
            private final View remindCheck;
            private final TextView remindText;

            // Blocks repeated taps until the reminder dialog is dismissed.
            private boolean remindPending = false;

            ProgramItemHolder(View rowView) {
                super(rowView);
                this.rowView = rowView;
                // findTarget comes from the LiveInfoViewHolder base; all views are resolved once
                // here and reused on each bind.
                hostAvatar = (ImageView) findTarget(R.id.host_avatar);
                titleText = (TextView) findTarget(R.id.program_title);
                hostNameText = (TextView) findTarget(R.id.host_name);
                scheduleText = (TextView) findTarget(R.id.program_schedule);
                liveIcon = (ImageView) findTarget(R.id.program_guide_item_live_icon);
                remindButton = findTarget(R.id.program_guide_item_remind_me);
                remindCheck = findTarget(R.id.program_guide_item_remind_me_check);
                remindText = (TextView) findTarget(R.id.program_guide_item_remind_me_text);
            }

            /**
             * Selected state, check mark and text colour together show whether a reminder is set.
             * true uses the reminded colour from resources; false uses white.
             */
            private void setRemindedState(boolean isReminded) {
                remindButton.setSelected(isReminded);
                remindCheck.setVisibility(isReminded ? View.VISIBLE : View.GONE);
                remindText.setTextColor(isReminded ?
                        getResources().getColor(R.color.bc_epg_text_reminded_color) :
                        Color.WHITE);
            }

            private void bindRemindButton(final LiveInfoListAdapter.LiveInfoItem item) {
                remindButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // While a request or its dialog is still open, further taps are ignored.
                        if (remindPending) {
                            return;
                        }
                        // The login state is recorded before requesting a token, so after success
                        // the code can tell whether this tap caused a sign-in.
                        final boolean wasLoggedIn = AccountManager.getAccountToken() != null;
                        remindPending = true;
                        // When sign-up is needed, the source and live id are stored on
                        // RegisterEvent's static fields for the registration tracking.
                        if (AccountManager.getAccountToken() == null) {
                            RegisterEvent.sources = "remind_me";
                            RegisterEvent.liveId = item.getResponse().liveId;
                        }

                        // requestAccountToken either returns a token or prompts for sign-in with a
                        // title that names the host. Every outcome other than success only clears
                        // remindPending.
                        AccountManager.requestAccountToken(getActivity(),
                                DisplayUtils.formatString(R.string.bc_promote_register_title_remind_me,
                                        item.getResponse().hostName), new AccountManager.AccountCallback() {
                                    @Override
                                    public void onCancel() {
                                        remindPending = false;
                                    }

                                    @Override
                                    public void onSuccess(String newToken) {
                                        // Tracking is constructed before the toggle, so it fires
                                        // even if remindMe is null and nothing else happens.
                                        new ShowListEvent("remind_me", item.getResponse().liveId);

                                        final Live.GetLiveInfoResponse response = item.getResponse();
                                        if (response.remindMe != null) {
                                            // The flag is flipped before the server call. Each
                                            // error handler below sets it back to its previous
                                            // value.
                                            response.remindMe = !response.remindMe;

                                            // Defaults.orFalse reads the value just flipped; true
                                            // subscribes to the LIVE_REMIND notification and false
                                            // unsubscribes.
                                            if (Defaults.orFalse(response.remindMe)) {
                                                NetworkNotify.subscribe(newToken, item.getResponse().liveId, "LIVE_REMIND").then(new PromisedTask.ResultCallback<Void>() {

                                                    @Override
                                                    protected void onDone(Void by) {
                                                        handleResult(by);
                                                    }

                                                    @Override
                                                    protected void onError(int status) {
                                                        super.onError(status);
                                                        // The rollback runs on the main thread alongside the
                                                        // other holder state. Because the row's views are
                                                        // not touched, the toggle still looks as it did
                                                        // before the tap.
                                                        PfCommon.runOnMainThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                response.remindMe = false;
                                                                remindPending = false;
                                                            }
                                                        });
                                                    }

                                                    protected void handleResult(final Void none) {
                                                        // The result is used only if the fragment still
                                                        // passes its hangup filter. Otherwise remindPending
                                                        // stays set and no dialog appears.
                                                        if (HangupFilters.forFragment(LiveEpgFragment.this).pass()) {
                                                            // A user who had to sign in first has the schedule
                                                            // opened again in Epg mode instead of this row being
                                                            // updated, so lists and reminder flags load for the
                                                            // new account.
                                                            if (!wasLoggedIn && getActivity() != null) {
                                                                LiveIntentUtils.openEpg(getActivity(), LiveConst.LiveEpgMode.Epg);
                                                            } else {
                                                                setRemindedState(response.remindMe);
                                                            }
                                                            // remindPending is cleared only when this dialog is
                                                            // dismissed, so the button stays locked while it is
                                                            // shown.
                                                            new AlertDialog.StyledBuilder(getActivity())
                                                                    .setMessageRes(R.string.bc_post_dialog_live_remind_me_message_title)
                                                                    .setPositiveButton(R.string.bc_dialog_button_ok, null)
                                                                    .setTitleRes(R.string.bc_post_dialog_live_remind_me_message_desc)
                                                                    .show().setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                                @Override
                                                                public void onDismiss(DialogInterface dialog) {
                                                                    remindPending = false;
                                                                }
                                                            });
                                                        }
                                                    }
                                                });
                                            } else {
                                                NetworkNotify.unsubscribe(newToken, item.getResponse().liveId, "LIVE_REMIND").then(new PromisedTask.ResultCallback<Void>() {

                                                    @Override
                                                    protected void onDone(Void by) {
                                                        handleResult(by);
                                                    }

                                                    @Override
                                                    protected void onError(int status) {
                                                        super.onError(status);
                                                        PfCommon.runOnMainThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // Restores the reminder that the failed unsubscribe
                                                                // was meant to remove.
                                                                response.remindMe = true;
                                                                remindPending = false;
                                                            }
                                                        });
                                                    }

                                                    protected void handleResult(final Void none) {
                                                        // The row and dialog are updated only while both the
                                                        // fragment and its activity still pass
                                                        // SafetyChecks.isValid.
                                                        if (SafetyChecks.isValid(LiveEpgFragment.this) &&
                                                                SafetyChecks.isValid(getActivity())) {
                                                            setRemindedState(response.remindMe);
                                                            new AlertDialog.StyledBuilder(getActivity()).useNoTitleStyle()
                                                                    .setPositiveButton(R.string.bc_dialog_button_ok, null)
                                                                    .setTitleRes(R.string.bc_post_dialog_live_cancel_remind_me_message_ex).show()
                                                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                                        @Override
                                                                        public void onDismiss(DialogInterface dialog) {
                                                                            remindPending = false;
                                                                        }
                                                                    });
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    }

                                    // A failed token request unlocks the button without changing
                                    // any state.
                                    @Override
                                    public void onFail() {
                                        remindPending = false;
                                    }
                                });
                    }
                });
            }

            @Override
            protected void setLeftAction(final LiveInfoListAdapter.LiveInfoItem item) {
                titleText.setText(item.getResponse().title);
                // A missing host name falls back to a fixed display name.
                hostNameText.setText(item.getResponse().hostName == null ? "Perfect TV" : item.getResponse().hostName);
                if (item.getResponse().hostAvatar != null) {
                    hostAvatar.setImageURI(Uri.parse(item.getResponse().hostAvatar));
                } else {
                    // Clearing the URI first stops a recycled row from keeping the previous host's
                    // image before the default avatar is set.
                    hostAvatar.setImageURI(null);
                    hostAvatar.setImageResource(R.drawable.bc_avatar_mugshot);
                }

                // The time is hidden only for a show that is live and not pending-upcoming; every
                // other state shows it.
                scheduleText.setVisibility(LiveUtils.isLiveOngoing(item.getResponse()) &&
                        !LiveUtils.isPendingUpcoming(item.getResponse()) ?
                        View.GONE : View.VISIBLE);
                try {
                    // startTime is parsed as UTC and formatted in the device's locale and zone.
                    // Pending-upcoming shows add the date (with an abbreviated month) to the time;
                    // other shows get the time alone.
                    if (LiveUtils.isPendingUpcoming(item.getResponse())) {
                        scheduleText.setText(
                                DateUtils.formatDateTime(PfCommon.getContext(),
                                        isoDateFormat.get().parse(item.getResponse().startTime).getTime(),
                                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));
                    } else {
                        scheduleText.setText(
                                DateUtils.formatDateTime(PfCommon.getContext(),
                                        isoDateFormat.get().parse(item.getResponse().startTime).getTime(),
                                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH));
                    }
                } catch (ParseException e) {
                    // On a parse failure the error is logged and the text from the previous bind
                    // stays.
                    Log.e(e);
                }

                // A live show gets the live icon in place of the vertical separator; every other
                // show gets the separator.
                if (LiveUtils.isLiveOngoing(item.getResponse())) {
                    liveIcon.setVisibility(View.VISIBLE);
                    findTarget(R.id.program_guide_vertical_separate).setVisibility(View.GONE);
                } else {
                    liveIcon.setVisibility(View.GONE);
                    findTarget(R.id.program_guide_vertical_separate).setVisibility(View.VISIBLE);
                    // A show that has started but is not live overrides the formatted time with
                    // the starting-soon text and forces it visible.
                    if (LiveUtils.hasStarted(item.getResponse())) {
                        scheduleText.setText(R.string.bc_live_starting_soon);
                        scheduleText.setVisibility(View.VISIBLE);
                    }
                }

                // Reminders are offered only for shows that have not started and are not paused,
                // and only on the general channel (privateChannel == 0).
                remindButton.setVisibility(
                        !LiveUtils.isStarted(item.getResponse()) && !LiveUtils.isPaused(item.getResponse()) && privateChannel == 0 ?
                                View.VISIBLE : View.GONE);

                // A null remindMe leaves the toggle as the previous bind left it.
                if (item.getResponse().remindMe != null) {
                    setRemindedState(item.getResponse().remindMe);
                }

                // The listener is replaced on every bind so that it always closes over the item
                // now shown.
                bindRemindButton(item);

                hostAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A null hostId makes the avatar tap do nothing.
                        if (item.getResponse().hostId != null) {
                            Intents.openUserProfile(getActivity(), item.getResponse().hostId, MeTabItem.MeListMode.Unknown);
                        }
                    }
                });
            }
        }
    }

    /**
     * Footer holder for both program sections; each section sets its own click action on
     * footerView.
     */
    private static class FooterViewHolder extends RecyclerView.ViewHolder {
        private final View footerView;

        FooterViewHolder(View footerView) {
            super(footerView);
            this.footerView = footerView;
        }
    }

    /**
     * Header holder whose parts the sections show or hide: the live-today section hides only the
     * right area, and the upcoming section hides the whole header.
     */
    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final View headerView;
        private final TextView leftText;
        private final View rightTextArea;

        HeaderViewHolder(View headerView) {
            super(headerView);
            this.headerView = headerView;
            leftText = (TextView) headerView.findViewById(R.id.live_epg_section_header_left_text);
            rightTextArea = headerView.findViewById(R.id.live_epg_section_header_right_text_area);
        }
    }

    /**
     * Fetches the first 20 live-today entries. reload true also chains into loadUpcoming once
     * today needs no more paging, or when this request fails; false (footer retry) refreshes today
     * alone.
     */
    private void loadLiveToday(final boolean reload) {
        if (reload) {
            // On a reload the upcoming section is shown as loading straight away, because its
            // request only starts after today's result.
            sectionAdapter.getSection(EpgSection.UPCOMING.toString()).setVisible(true);
            sectionAdapter.getSection(EpgSection.UPCOMING.toString()).setState(Section.State.LOADING);
        }
        // Offset 0 always starts from the top; further pages come from liveTodayLoadMoreListener.
        LiveUtils.listTodayLiveRange(new ArrayList(), 20L, 0L, privateChannel).then(new PromisedTask.ResultCallback<Live.ListLiveResponse>() {
            @Override
            protected void onDone(Live.ListLiveResponse by) {
                handleResult(by);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                // A cancelled request takes the same error path, so the sections still leave their
                // loading state.
                onError(-2147483643);
            }

            @Override
            protected void onError(int status) {
                super.onError(status);
                PfCommon.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Rows from an earlier load count as the total, so paging does not resume
                        // after a failure; with none it is 0, which loadUpcoming reads as "nothing
                        // today".
                        totalSize = hasLiveToday() ? liveTodayItems.size() : 0;

                        if (reload) {
                            loadUpcoming();
                        }
                        // Failure with rows still held keeps them shown as loaded. With none the
                        // section is marked failed and hidden.
                        sectionAdapter.getSection(EpgSection.LIVE_TODAY.toString()).setState(hasLiveToday() ? Section.State.LOADED : Section.State.FAILED);
                        sectionAdapter.getSection(EpgSection.LIVE_TODAY.toString()).setVisible(hasLiveToday());
                        sectionAdapter.notifyDataSetChanged();
                    }
                });
            }

            protected void handleResult(final Live.ListLiveResponse response) {
                final HangupFilters.HangupFilter hangupFilter = HangupFilters.forActivity(getActivity());
                FutureUtils.attachOn(Futures.immediateFuture(null), HangupFilters.wrapCallback(hangupFilter, new FutureCallback<Object>() {
                    @Override
                    public void onSuccess(Object result) {
                        // A null response goes to the error path; an empty one is handled
                        // separately below after clearing the list.
                        if (response == null) {
                            onError(-2147483647);
                        } else if (!CollectionUtils.isEmpty(response.results)) {
                            // The list is replaced, not appended to, so rows from an earlier load
                            // are dropped.
                            liveTodayItems = new ArrayList<>();
                            for (Live.GetLiveInfoResponse r : response.results) {
                                liveTodayItems.add(new LiveInfoListAdapter.LiveInfoItem(r));
                            }

                            if (hasLiveToday()) {
                                totalSize = Defaults.orZero(response.totalSize);

                                // Example: 20 rows and a total of 20 means today is complete, so
                                // on a reload the upcoming list is fetched now. With a total of 45
                                // a LoadMoreAdapter is installed instead, and the upcoming list
                                // waits until paging reaches 45.
                                if (liveTodayItems.size() >= Defaults.orZero(response.totalSize)) {
                                    if (reload) {
                                        loadUpcoming();
                                    }
                                } else {
                                    // The wrapper is set as the recycler's adapter; sectionAdapter
                                    // stays the owner of the sections.
                                    loadMoreAdapter = new LoadMoreAdapter(getActivity(), sectionAdapter, liveTodayLoadMoreListener);
                                    recyclerView.setAdapter(loadMoreAdapter);
                                }

                                LiveTodaySection liveTodaySection = (LiveTodaySection) sectionAdapter.getSection(EpgSection.LIVE_TODAY.toString());
                                liveTodaySection.setItems(liveTodayItems);

                            }

                            // LOADED is set even when the list is empty; visibility alone then
                            // hides the section.
                            sectionAdapter.getSection(EpgSection.LIVE_TODAY.toString()).setState(Section.State.LOADED);
                            sectionAdapter.getSection(EpgSection.LIVE_TODAY.toString()).setVisible(hasLiveToday());
                        } else {
                            // An empty page clears the list before the error path, so the section
                            // is marked failed and hidden and totalSize becomes 0.
                            liveTodayItems = new ArrayList<>();
                            onError(-2147483647);
                        }

                        sectionAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.e("[WebRequest]", t);
                        onError(-2147483647);
                    }
                }), CallingThread.MAIN);
            }
        });
    }

    /**
     * Fetches the first 20 upcoming entries at offset 0 and replaces upcomingItems. Later pages
     * come from upcomingLoadMoreListener through the wrapper installed here.
     */
    private void loadUpcoming() {
        LiveUtils.listTomorrowPendingLives(new ArrayList(), 20L, 0L, privateChannel).then(new PromisedTask.ResultCallback<Live.ListLiveResponse>() {
            @Override
            protected void onDone(Live.ListLiveResponse by) {
                handleResult(by);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                onError(-2147483643);
            }

            @Override
            protected void onError(int status) {
                super.onError(status);
                PfCommon.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Failure keeps rows already held shown as loaded; without rows the
                        // section is marked failed and hidden.
                        sectionAdapter.getSection(EpgSection.UPCOMING.toString()).setState(hasUpcoming() ? Section.State.LOADED : Section.State.FAILED);
                        sectionAdapter.getSection(EpgSection.UPCOMING.toString()).setVisible(hasUpcoming());
                        sectionAdapter.notifyDataSetChanged();
                    }
                });
            }

            protected void handleResult(final Live.ListLiveResponse listResponse) {
                final HangupFilters.HangupFilter hangupFilter = HangupFilters.forActivity(getActivity());
                FutureUtils.attachOn(Futures.immediateFuture(null), HangupFilters.wrapCallback(hangupFilter, new FutureCallback<Object>() {
                    @Override
                    public void onSuccess(Object result) {
                        if (listResponse == null) {
                            // A null response when today also had nothing (totalSize 0) and no
                            // upcoming rows are held opens the past-streaming screen instead of
                            // showing empty sections.
                            if (totalSize == 0 && !hasUpcoming()) {
                                openPastStreaming(false);
                            } else {
                                onError(-2147483647);
                            }
                        } else if (!CollectionUtils.isEmpty(listResponse.results)) {
                            // The list is replaced rather than appended to, matching the fresh
                            // first page at offset 0.
                            upcomingItems = new ArrayList<>();
                            for (Live.GetLiveInfoResponse r : listResponse.results) {
                                upcomingItems.add(new LiveInfoListAdapter.LiveInfoItem(r));
                            }

                            if (hasUpcoming()) {
                                // The wrapper is only installed when more rows remain. Example: 20
                                // of 25 installs it; 20 of 20 keeps the existing adapter.
                                if (upcomingItems.size() < Defaults.orZero(listResponse.totalSize)) {
                                    loadMoreAdapter = new LoadMoreAdapter(getActivity(), sectionAdapter, upcomingLoadMoreListener);
                                    recyclerView.setAdapter(loadMoreAdapter);
                                }

                                UpcomingSection upcomingSection = (UpcomingSection) sectionAdapter.getSection(EpgSection.UPCOMING.toString());
                                upcomingSection.setItems(upcomingItems);
                            }

                            // LOADED is set regardless; visibility hides the section when the list
                            // is empty.
                            sectionAdapter.getSection(EpgSection.UPCOMING.toString()).setState(Section.State.LOADED);
                            sectionAdapter.getSection(EpgSection.UPCOMING.toString()).setVisible(hasUpcoming());
                        } else {
                            // An empty page clears the list so the error path marks the section
                            // failed and hides it.
                            upcomingItems = new ArrayList<>();
                            onError(-2147483647);
                        }

                        sectionAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.e("[WebRequest]", t);
                        onError(-2147483647);
                    }
                }), CallingThread.MAIN);
            }
        });
    }

    private boolean hasLiveToday() {
        // CollectionUtils.isEmpty handles the list; both helpers answer from the fragment's lists,
        // not the sections' copies.
        return !CollectionUtils.isEmpty(liveTodayItems);
    }

    private boolean hasUpcoming() {
        return !CollectionUtils.isEmpty(upcomingItems);
    }

    /**
     * Starts LiveEpgActivity in PastStreaming mode. finishSelf only adds a last-mode extra of Epg;
     * nothing here finishes the current activity.
     */
    private void openPastStreaming(boolean finishSelf) {
        final Intents.Launcher b = Intents.Launcher.from(getActivity()).setTarget(LiveEpgActivity.class);
        b.getIntent().putExtra("LiveIntentKey_epg_mode", LiveConst.LiveEpgMode.PastStreaming);

        if (finishSelf) {
            b.getIntent().putExtra("LiveIntentKey_last_mode", LiveConst.LiveEpgMode.Epg);
        }
        b.start();
    }
}
