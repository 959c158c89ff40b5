/*
 * Builds the search tab: a header with a search entry button, a horizontal grid of trending
 * keywords and a row of recommended-user avatars, above a list of circle categories. Loading
 * starts from showPage, which wires the header once per view and then, while needsReload is set,
 * fetches keywords, recommended users and categories. Categories are first shown from a local
 * cache row when the list is still empty, then replaced by the network result, which is also
 * written back to that cache. needsReload is cleared once categories are applied and set again
 * when the view is destroyed or the account changes.
 */
package com.torletro.beautycircle.controller.fragment;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.adapter.PfCircleTypeListAdapter;
import com.torletro.beautycircle.controller.adapter.TrendingKeywordAdapter;
import com.torletro.beautycircle.model.CircleType;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.database.DatabaseManager;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.model.network.NetworkPost;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.AccountManager;
import com.renvivel.model.Cache;
import com.renvivel.model.Model;
import com.renvivel.model.network.account.UserInfo;
import com.pf.common.android.PackageUtils;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import w.AdapterView;
import w.HorizontalGridView;

public class PfPageSearchFragment extends PageableListViewFragment {
    private PfCircleTypeListAdapter categoryAdapter;
    private TrendingKeywordAdapter trendingTagAdapter;
    private Activity activity;
    private View rootView;
    private HorizontalGridView trendingTagGrid;
    private View backButton;
    private View recommendView;
    private boolean initialized;
    final int pageSize = 10;
    final int pageIndex = 1;

    private boolean needsReload = true;
    /**
     * Serializable cache payload for the category list; its toString output is stored in the cache
     * row and parsed back with Model.fromJson, so its public fields form the stored JSON layout.
     */
    private static class CircleTypeListCacheData extends Model {
        /**
         * The no-argument constructor is kept public so the JSON parser can create instances when
         * reading the cache back.
         */
        public CircleTypeListCacheData() {}
        CircleTypeListCacheData(NetworkCommon.PageResult<CircleType> pageResult) {
            this.results = pageResult.results;
            this.totalSize = pageResult.totalSize;
        }

        public ArrayList<CircleType> results;
        public Integer totalSize;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutId = R.layout.bc_fragment_pf_search;
        rootView = inflater.inflate(layoutId, container, false);
        initListView(inflater, rootView,
                R.layout.bc_view_pf_search_header,
                R.layout.bc_view_pf_small_padding_footer);

        activity = getActivity();
        attachBottomBar();

        // left and right 10dp padding
        listView.setPadding(DisplayUtils.getDimensionPixelSize(R.dimen.t10dp), 0, DisplayUtils.getDimensionPixelSize(R.dimen.t10dp), 0);

        Bundle args = getArguments();
        boolean isFromSearchBtn = false;
        if (args != null){
            // Opened from the discover search button, the page is shown at once and the back
            // button becomes visible; otherwise showPage is left to the hosting pager.
            isFromSearchBtn = args.getBoolean("IsFromDiscoverSearchBtn");
            if(isFromSearchBtn) {
                showPage(-1);
            }
        }

        backButton = rootView.findViewById(R.id.top_bar_btn_back);
        backButton.setVisibility(isFromSearchBtn ? View.VISIBLE : View.GONE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
        return rootView;
    }

    /**
     * Must run before refreshIfNeeded: it creates categoryAdapter and assigns it to adapter, which
     * refreshIfNeeded needs to be non-null, and it sets recommendView, without which
     * loadRecommendUsers returns early.
     */
    private void initHeader() {
        // Runs once per view. It also registers accountListener, which onDestroyView removes.
        if (!initialized) {
            initialized = true;
            View btnEntry = rootView.findViewById(R.id.search_top_button);
            btnEntry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intents.startSearchActivity(activity, true, null, false, "search");
                }
            });

            categoryAdapter = new PfCircleTypeListAdapter(activity, listView, R.layout.bc_view_item_category_search);
            // The inherited list uses this adapter, so the later adapter.isEmpty() check in
            // refreshIfNeeded reflects the category list.
            adapter = categoryAdapter;
            adapter.setFooterLayout(R.layout.bc_view_pf_small_padding_footer);
            trendingTagGrid = (HorizontalGridView) headerView.findViewById(R.id.bc_search_trending_tag);
            trendingTagAdapter = new TrendingKeywordAdapter(activity, R.layout.bc_view_item_trending_keyword, R.id.bc_trending_tag_text);

            trendingTagGrid.setAdapter(trendingTagAdapter);

            recommendView = headerView.findViewById(R.id.bc_view_search_recommend_outter);

            AccountManager.addAccountListener(accountListener);
        }
    }

    @Override
    public void onDestroyView() {
        AccountManager.removeAccountListener(accountListener);
        // Clearing the flag lets initHeader rewire the new view's header and register the listener
        // again when the view is recreated.
        initialized = false;
        needsReload = true;
        super.onDestroyView();
    }

    @Override
    public void showPage(int pageOffset) {
        super.showPage(pageOffset);
        initHeader();
        refreshIfNeeded();
    }

    /**
     * Does nothing until initHeader has created the adapter, or after categories were applied and
     * no reload has been requested since.
     */
    private void refreshIfNeeded() {
        if (adapter != null && needsReload) {
            setRefreshing(true);
            loadTrendingTags();
            loadRecommendUsers();
            if (adapter.isEmpty()) {
                // Show cached data while the list is still empty.
                loadCachedCircleTypes();
            }
            // Runs even when cached data is shown, so the network result, when non-empty, replaces
            // the cached list.
            loadCircleTypes();
        }
    }

    private void loadCircleTypes() {
        CircleType.fetchAllCircleTypes().then(new PromisedTask.ResultCallback<NetworkCommon.PageResult<CircleType>>() {
            @Override
            protected void onDone(NetworkCommon.PageResult<CircleType> pageResult) {
                // An empty or missing network result leaves both the cache row and the shown list
                // unchanged.
                if (pageResult == null || pageResult.results == null || pageResult.results.isEmpty()) {
                    fail(-2147483647);
                    return;
                }
                // Store data to local database.
                Cache cache = new Cache();
                cache.id = getCacheId();
                cache.lastModified = new Date(System.currentTimeMillis());
                // Here this is the anonymous callback, so type records the callback's class name
                // while id uses the fragment's class name from getCacheId.
                cache.type = this.getClass().getName();
                cache.data = new CircleTypeListCacheData(pageResult).toString();
                DatabaseManager.getSecondDao().insertCache(cache);

                applyCircleTypes(pageResult);
            }

            @Override
            protected void onError(int error) {
                super.onError(error);
                setRefreshing(false);
            }
        });
    }

    /**
     * A null page or null results keeps needsReload set, so the next showPage tries again; the
     * refresh spinner is stopped in both cases.
     */
    private void applyCircleTypes(NetworkCommon.PageResult<CircleType> pageResult) {
        if (pageResult != null && pageResult.results != null) {
            needsReload = false;

            Collection<CircleType> copiedResults = new ArrayList<>(pageResult.results);
            List<CircleType> cachedData = new ArrayList<>();

            // collect circle types which are not listed on this page
            for (CircleType type : pageResult.results) {
                if (type.defaultType != null) {
                    switch (type.defaultType) {
                        case "HOW-TO":
                            cachedData.add(type);
                            break;
                        case "MY_REVIEWS":
                            cachedData.add(type);
                            break;
                        case "BEAUTY_PRODUCTS":
                            cachedData.add(type);
                            break;
                        default:
                            break;
                    }
                }
            }

            // remove them from the list
            copiedResults.removeAll(cachedData);

            // The adapter list is rebuilt from scratch each time, so a network result fully
            // replaces any cached categories shown before.
            categoryAdapter.types.clear();
            for (CircleType baseData : copiedResults) {
                // exclude APP TUTORIALS category in YBC app from server's setting
                if (PackageUtils.isYbcAppFlavor() && "APP_TUTORIALS".equals(baseData.defaultType)){
                    continue;
                }
                categoryAdapter.types.add(baseData);
            }
            categoryAdapter.refresh();
        }
        setRefreshing(false);
    }

    /**
     * Reads the cache row off the calling thread through PromisedTask and applies it only when it
     * parses to a non-empty list.
     */
    private void loadCachedCircleTypes() {
        new PromisedTask<Void, Void, NetworkCommon.PageResult<CircleType>>() {
            @Override
            protected NetworkCommon.PageResult<CircleType> run(Void none) {
                Cache cache = DatabaseManager.getSecondDao().getCache(getCacheId());
                // With no cache row, the spinner is left to the network load.
                if (cache == null) {
                    return null;
                }

                CircleTypeListCacheData data = Model.fromJson(CircleTypeListCacheData.class, cache.data);
                if (data == null || data.results == null || data.results.isEmpty()) {
                    return null;
                }

                NetworkCommon.PageResult<CircleType> pageResult = new NetworkCommon.PageResult<>();
                pageResult.results = data.results;
                pageResult.totalSize = data.totalSize;
                return pageResult;
            }
        }.execute(null).then(new PromisedTask.ResultCallback<NetworkCommon.PageResult<CircleType>>() {
            @Override
            protected void onDone(NetworkCommon.PageResult<CircleType> pageResult) {
                if (pageResult == null || pageResult.results == null || pageResult.results.isEmpty()) {
                    return;
                }

                applyCircleTypes(pageResult);
            }
        });
    }

    /**
     * Shared by the write in loadCircleTypes and the read here, so both address the same cache
     * row.
     */
    private String getCacheId() {
        return this.getClass().getName();
    }

    /**
     * The category list is filled in one step by applyCircleTypes, so there is no further page to
     * load.
     */
    @Override
    public void loadNextPage() {
    }

    private void loadTrendingTags() {
        String accountToken = AccountManager.getAccountToken();
        // These locals shadow the fields of the same name; the request asks for the first page of
        // 10 keywords.
        int pageSize = 10;
        int pageIndex = 1;
        NetworkPost.listTopKeywords(accountToken, pageSize, pageIndex).then(new PromisedTask.ResultCallback<ArrayList<Post.TopKeyword>>() {
            @Override
            protected void onDone(ArrayList<Post.TopKeyword> tags) {
                showTrendingTags(tags);
            }
        });
    }

    /**
     * Returns without touching views when the hang-up filter for the activity does not pass or the
     * header is gone.
     */
    private void showTrendingTags(Collection<Post.TopKeyword> tags) {
        final HangupFilters.HangupFilter filter = HangupFilters.forActivity(activity);
        if (!filter.pass()) {
            return;
        }
        int size = tags.size();

        if (headerView == null) {
            Log.e("mHeaderView null");
            return;
        }
        ViewGroup trendingTagheader = (ViewGroup) headerView.findViewById(R.id.bc_view_search_trending_tag_header_outter);
        if (trendingTagheader != null) {
            trendingTagheader.setVisibility(View.VISIBLE);
            View tagText = trendingTagheader.findViewById(R.id.bc_trending_tag);
            View tagGrid = trendingTagheader.findViewById(R.id.bc_search_trending_tag);
            // With zero keywords the label and the grid are both hidden while the header container
            // stays visible.
            tagText.setVisibility((size == 0) ? View.GONE : View.VISIBLE);
            tagGrid.setVisibility((size == 0) ? View.GONE : View.VISIBLE);
            if (size == 0) {
                Log.i("No data, hide the trending tag view.");
            } else {
                trendingTagAdapter.clear();
                trendingTagAdapter.addAll(tags);
                // The click listener is attached only once a non-empty set of keywords has been
                // shown.
                trendingTagGrid.setOnItemClickListener(trendingTagClickListener);
            }
        }
    }

    private final AdapterView.OnItemClickListener trendingTagClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The keyword is read from the item view's tag; missing or blank tags after trimming
            // open no search.
            String tag = (String) view.getTag();
            if (tag != null) {
                tag = tag.trim();
                if (!tag.isEmpty()) {
                    Intents.startSearchActivity(activity, true, tag, false, "trending_tag");
                }
            }
        }
    };

    @Override
    public void refreshPage() {
        loadTrendingTags();
        loadRecommendUsers();
        loadCircleTypes();
    }

    /**
     * Hides the section for a signed-out user; before initHeader has run there is no view to
     * update.
     */
    private void loadRecommendUsers() {
        if (recommendView == null) {
            return;
        }
        Long userId = AccountManager.getUserId();
        if (userId == null) {
            recommendView.setVisibility(View.GONE);
            return;
        }

        // fetch recommended users
        NetworkUser.listRecommendUsers("search", userId, null, MAX_RECOMMENDED_USER_COUNT, true).then(new PromisedTask.ResultCallback<NetworkUser.RecommandUserResult>() {
            @Override
            protected void onDone(NetworkUser.RecommandUserResult result) {
                // recommend only for the case of at least two recommended users
                if (result == null || result.result == null || result.result.size() <= 1) {
                    return;
                }

                final HangupFilters.HangupFilter fr = HangupFilters.forFragment(PfPageSearchFragment.this);
                if (!fr.pass()) {
                    return;
                }

                int[] avatarButtonIdArray = new int[] {
                        R.id.recom_avatar1,
                        R.id.recom_avatar2,
                        R.id.recom_avatar3,
                };

                recommendView.setVisibility(View.VISIBLE);

                // At most MAX_RECOMMENDED_USER_COUNT avatars are filled, matching the three avatar
                // ids; with five results only the first three are used.
                for (int i = 0; i < Math.min(avatarButtonIdArray.length, result.result.size()); i++) {
                    ImageView avatarButton = (ImageView) recommendView.findViewById(avatarButtonIdArray[i]);
                    Uri avatarUri = result.result.get(i).avatar_url;
                    // An empty Uri is turned into null before being handed to setImageURI.
                    if (Uri.EMPTY.equals(avatarUri)) {
                        avatarUri = null;
                    }
                    avatarButton.setImageURI(avatarUri);
                    avatarButton.setVisibility(View.VISIBLE);
                }

                recommendView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intents.openUserList(activity, NetworkUser.UserListType.RECOMMENDATION, null, null);
                    }
                });
            }

            @Override
            protected void onError(int error) {
                super.onError(error);
                if (activity instanceof BaseActivity) {
                    ((BaseActivity) activity).handleError(error);
                }
            }
        });
    }

    private final static int MAX_RECOMMENDED_USER_COUNT = 3;

    /**
     * Marks data stale on every account change; it reloads at once only while the page is shown
     * and resumed, otherwise the next showPage reloads through refreshIfNeeded.
     */
    private final AccountManager.AccountListener accountListener = new AccountManager.AccountListener() {
        @Override
        public void onAccountChanged(UserInfo userInfo) {
            Log.d();
            needsReload = true;
            if (pageShown && isResumed()) {
                loadTrendingTags();
                loadRecommendUsers();
                loadCircleTypes();
            }
        }
    };
}
