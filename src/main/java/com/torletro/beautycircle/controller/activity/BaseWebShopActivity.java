/*
 * Runs an in-app web shop inside a YcsShopFragment and can replace it with a single native post
 * page. handleIntent opens the intent's RedirectUrl in a new shop fragment. openPost removes that
 * fragment and fetches the complete post. If the subclass's isSupportedUri accepts the post's
 * action URI, the post is shown through a one-page ViewPager backed by a PostPageManager;
 * otherwise the regular post screen opens it. View tracking shares resumeTime, segmentStartTime
 * and totalDuration with the PostPageHost accessors, and hidePostUnit reports the accumulated
 * duration before they are reset.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.BaseArcMenuActivity;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.adapter.PfBasePostListAdapter;
import com.torletro.beautycircle.controller.adapter.PostListDataSource;
import com.torletro.beautycircle.controller.clflurry.PostIdEvent;
import com.torletro.beautycircle.controller.clflurry.ShopcartEvent;
import com.torletro.beautycircle.controller.fragment.YcsShopFragment;
import com.torletro.beautycircle.model.CompletePost;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.network.NetworkPost;
import com.torletro.beautycircle.utility.DialogUtils;
import com.torletro.beautycircle.utility.post.PostPageHelper;
import com.torletro.beautycircle.utility.post.PostPageHost;
import com.torletro.beautycircle.utility.post.PostPageManager;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetworkErrorUtils;
import com.pf.common.utility.PromisedTask;

public abstract class BaseWebShopActivity extends BaseArcMenuActivity implements YcsShopFragment.ShopCallback, PostPageHost {


    /**
     * Holds the in-flight post query callback. The callback clears it when it finishes, fails or
     * is cancelled, and hidePostUnit cancels it.
     */
    private PromisedTask.ResultCallback<CompletePost> postTask;
    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    private View postUnitView;
    /**
     * Static, so it is shared across instances. It is the fallback lSrc when the post URL lacks
     * one, and trackPostView stamps it as the list type.
     */
    public static String defaultSource;
    private String trackingAction = "click";
    private YcsShopFragment shopFragment;
    private View webContainer;
    /**
     * Milliseconds of post viewing summed over closed segments; read and written through the
     * PostPageHost accessors.
     */
    private Long totalDuration = 0L;
    /**
     * Start of the open viewing segment in milliseconds, or 0 when none is open; trackPostDuration
     * adds a segment only while this is positive.
     */
    private Long segmentStartTime = 0L;
    /**
     * Created by the first loadPost and reused afterwards, so the intent built from the first post
     * URL stays in effect for later posts.
     */
    private PostPageManager postPageManager;

    @Override
    public PostListDataSource getDataSource() {
        // Null unless a subclass overrides createPostAdapter.
        return createPostAdapter();
    }

    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {
        // A page load failure swaps the shop content for a retryable error page and hides the web
        // container.
        setErrorPageVisible(true);
        setRetryEnabled(true);
        hideWebContainer();
    }

    @Override
    public void refresh() {
        if (shopFragment != null)
            shopFragment.reload();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (shopFragment != null)
            shopFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bc_activity_base_web_shop);
        // Without a Title extra, the top bar fragment is hidden instead of titled.
        String title = getIntent().getStringExtra("Title");
        if (title != null) {
            setTopBarTitle(title);
        } else {
            setFragmentVisible(false);
        }



        // Views must be looked up before handleIntent, because opening a URL shows the web
        // container found here.
        initViews();
        initExtraLayout(savedInstanceState);
        arcMenuEnabled = false;

        handleIntent(getIntent());
    }

    protected void setFragmentVisible(boolean visible) {
        // The transaction runs only when the activity filter passes. commitAllowingStateLoss lets it
        // run after the state has been saved.
        if (HangupFilters.forActivity(this).pass()) {
            if (visible)
                getSupportFragmentManager()
                        .beginTransaction()
                        .show(getTopBar())
                        .commitAllowingStateLoss();
            else
                getSupportFragmentManager()
                        .beginTransaction()
                        .hide(getTopBar())
                        .commitAllowingStateLoss();
        }
    }

    protected void handleIntent(Intent intent) {
        if (intent != null) {
            String openUrl = intent.getStringExtra("RedirectUrl");
            String sourceType = intent.getStringExtra("SourceType");
            // Nothing opens when RedirectUrl is missing or empty; SourceType may be null.
            if (!TextUtils.isEmpty(openUrl))
                openShopUrl(openUrl, sourceType);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the clock that trackPostDuration measures view time against.
        resumeTime = System.currentTimeMillis();
        updateDemoServerNotice();

        // JS events resume here and pause in onStop, so they run only while the activity is
        // between resume and stop.
        if (shopFragment != null)
            shopFragment.resumeJsEvents();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (shopFragment != null)
            shopFragment.pauseJsEvents();
    }

    @Override
    protected void onDestroy() {
        releaseArcMenu();
        super.onDestroy();
    }

    @Override
    public boolean handleBackPressed() {
        // The shop's own history is consumed first. The normal back handling runs only when the
        // shop cannot go back, the network is down or no shop fragment exists.
        return goBackInShop() || super.handleBackPressed();
    }

    private boolean goBackInShop() {
        return NetworkErrorUtils.isNetworkAvailable() && shopFragment != null && shopFragment.goBack();
    }


    public void openShopUrl(String shopUrl, String sourceType) {
        YcsShopFragment.Setting setting = new YcsShopFragment.Setting();
        setting.supportCacheMode = 1;

        Bundle bundle = new Bundle();
        bundle.putString("YcsShopFragment_PARAM_WEB_URL", shopUrl);
        // The settings reach the fragment as a string argument built by toString.
        bundle.putString("YcsShopFragment_WEB_SETTING", setting.toString());
        // Browser mode follows the NeedTrackingEvent extra, which defaults to true.
        bundle.putBoolean("YcsShopFragment_WEB_BROWSER_MODE", getIntent().getBooleanExtra("NeedTrackingEvent", true));
        if(!TextUtils.isEmpty(sourceType))
            bundle.putString("YcsShopFragment_WEB_URL_SOURCE", sourceType);
        if( getIntent() != null) {
            bundle.putBoolean("ShopCameraMode", getIntent().getBooleanExtra("ShopCameraMode", false));
        }
        // Each call creates a new fragment that replaces whatever the web container holds.
        shopFragment = new YcsShopFragment();
        shopFragment.setArguments(bundle);

        // commitNow runs the replacement synchronously, so the fragment is attached before the
        // container becomes visible. The state-loss variant lets it run after state has been
        // saved.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.launcher_web_container, shopFragment)
                .commitNowAllowingStateLoss();
        showWebContainer();
    }

    private void removeShopFragment() {
        if (shopFragment != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .remove(shopFragment)
                    .commitAllowingStateLoss();
            // Forces the removal to finish now, so the shop fragment is gone before loadPost
            // starts.
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    public void openPost(final long postId, final String postUrl) {
        removeShopFragment();
        loadPost(postId, postUrl);
    }

    protected void loadPost(final long postId, String postUrl) {
        if (postPageManager == null) {
            postPageManager = PostPageManager.create(
                    this, PostPageManager.PAGE_TYPE_SHOP, buildPostIntent(postUrl)
            );
        }

        // Only the post id is passed; the other two arguments are null.
        NetworkPost.queryCompletePost(null, postId, null)
                .then(postTask = new PromisedTask.ResultCallback<CompletePost>() {
                    @Override
                    protected void onDone(CompletePost o) {
                        handlePost(o);
                    }

                    protected void handlePost(final CompletePost completePost) {
                        // Snapshot taken before clearPendingTask may null the field, so the
                        // cancellation check below still has a callback to ask.
                        PromisedTask.ResultCallback<CompletePost> prev = postTask;
                        clearPendingTask();
                        if (completePost == null || completePost.mainPost == null)
                            return;
                        // skip the result if the task was cancelled meanwhile
                        if (prev == null || !prev.isCancelled()) {
                            Uri actionUri = completePost.mainPost.getActionUri();
                            // A post whose action URI the subclass rejects opens in the regular
                            // post screen instead of inside the shop.
                            if (!isSupportedUri(actionUri)) {
                                Log.d("BaseWebShopActivity", " Unsupported try link! " + actionUri);
                                Intents.openPost(BaseWebShopActivity.this, postId, true, 0, "ymk", null, "YMK_Cam");
                                return;
                            }

                            // The adapter has exactly one page, always built from the same main
                            // post at index 0 of the page manager.
                            pagerAdapter = new PagerAdapter() {
                                @Override
                                public Object instantiateItem(ViewGroup container, int position) {
                                    // Adds the post view to the container and registers it with
                                    // the manager as item 0.
                                    postPageManager.addPostView(container, 0, completePost.mainPost);
                                    PostPageHelper.PostPageView pageView = postPageManager.getPostView(0);
                                    if (pageView != null) {
                                        pageView.load();
                                        pageView.onShown();

                                        // trace the shop cart show event
                                        new ShopcartEvent("show", "post");
                                    }

                                    // hide the bottom bar while a post is shown
                                    hideGeneralBottomBar();
                                    // The page view object itself is the pager key;
                                    // isViewFromObject matches it against its view's tag.
                                    return postPageManager.getPostView(0);
                                }

                                @Override
                                public boolean isViewFromObject(View view, Object object) {
                                    // Requires each page view to carry its object's hashCode as
                                    // its tag; the comparison calls equals on the tag.
                                    return view.getTag().equals(object.hashCode());
                                }

                                @Override
                                public void destroyItem(ViewGroup container, int position, Object view) {
                                    // Only page views are torn down: the page is notified first,
                                    // then its view leaves the container and the manager drops it.
                                    if (view instanceof PostPageHelper.PostPageView) {
                                        PostPageHelper.PostPageView pPage = (PostPageHelper.PostPageView) view;
                                        pPage.onPageDestroyed();
                                        container.removeView(pPage.view);
                                        postPageManager.removePostView(pPage);
                                    }
                                }

                                private void hideGeneralBottomBar() {
                                    View generalBottomBar = findViewById(R.id.general_bottom_bar);
                                    if (generalBottomBar != null && generalBottomBar.getVisibility() == View.VISIBLE) {
                                        generalBottomBar.setVisibility(View.GONE);
                                    }
                                }

                                @Override
                                public int getCount() {
                                    return 1;
                                }
                            };
                            // Pages are created through instantiateItem once the pager populates
                            // from this adapter.
                            viewPager.setAdapter(pagerAdapter);
                            showPostUnit();
                            completePost.mainPost.getActionUri();
                        }
                    }

                    @Override
                    protected void onError(int error) {
                        super.onError(error);
                        clearPendingTask();
                    }

                    @Override
                    protected void onCancelled() {
                        super.onCancelled();
                        clearPendingTask();
                    }

                    // Clears the field only while it still refers to this callback, so an older
                    // query that ends never drops a newer pending one.
                    private void clearPendingTask() {
                        if (postTask == this)
                            postTask = null;
                    }
                });
    }

    /**
     * Decides whether a post's action URI can be shown in the embedded post page; returning false
     * sends the post to Intents.openPost instead.
     */
    public abstract boolean isSupportedUri(Uri uri);


    public PfBasePostListAdapter createPostAdapter() {
        return null;
    }

    protected void showWebContainer() {
        webContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPostChanged(Post post) {
    }


    protected void hideWebContainer() {
        // INVISIBLE rather than GONE keeps the container's space in the layout.
        if (webContainer.getVisibility() == View.VISIBLE) {
            webContainer.setVisibility(View.INVISIBLE);
        }
    }

    protected void showPostUnit() {
        // Show post
        postUnitView.setVisibility(View.VISIBLE);

        // Tracking runs right after the unit becomes visible; trackPostView records nothing until
        // the page has loaded.
        trackPostView();
    }

    protected void hidePostUnit() {
        // Cancelling first keeps a pending query from filling the pager after the unit is hidden,
        // since handlePost skips cancelled results.
        if (postTask != null)
            postTask.cancel(false);
        // Teardown and the duration event happen only while the unit is visible, so a repeated
        // hide reports nothing more.
        if (postUnitView.getVisibility() == View.VISIBLE) {
            // Detaching the adapter makes the pager destroy its page through destroyItem before
            // the manager clears what remains.
            viewPager.setAdapter(null);
            if (postPageManager != null)
                postPageManager.clear();
            postUnitView.setVisibility(View.INVISIBLE);

            trackPostDuration();
        }
    }

    /** The error page (empty_layout) in place of the shop's content (normal_layout), or back. */
    protected void setErrorPageVisible(boolean visible) {
        final View errorPage = findViewById(R.id.empty_layout);
        final View content = findViewById(R.id.normal_layout);
        if (errorPage != null) {
            errorPage.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (content != null) {
            content.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
    }

    /** A tap on the error page hides it and loads the shop again. */
    protected void setRetryEnabled(boolean enabled) {
        // The retry listener restores the content before reloading. If the reload fails,
        // onReceivedError shows the error page again.
        DialogUtils.setupEmptyLayout(findViewById(R.id.empty_layout), R.string.bc_error_network_error, enabled, view -> {
            setErrorPageVisible(false);
            refresh();
        });
    }

    protected void findViews() {
        viewPager = (ViewPager) findViewById(R.id.post_view_pager);
        postUnitView = findViewById(R.id.live_post_unit);
        webContainer = findViewById(R.id.launcher_web_container);
    }

    /**
     * These inherited notice views are assigned before updateDemoServerNotice, which uses them.
     */
    protected void initViews() {
        demoServerNotice = (TextView) findViewById(R.id.demo_server_notice);
        serverNoticeView = findViewById(R.id.demo_server_btn);
        findViews();

        updateDemoServerNotice();
    }

    /**
     * Sends view events for the page at index 0 only after it has loaded. It first sends
     * related_post_show when the related-posts area is visible, then a show event and a POSTVIEW
     * action log. defaultSource is stamped as the list type even when nothing is sent.
     */
    private void trackPostView() {

        if (postPageManager != null) {
            postPageManager.params.listType = defaultSource;
            PostPageHelper.PostPageView content = postPageManager.getPostView(0);

            if (content != null) {
                if (content.isLoaded()) {
                    Post post = content.getPost();
                    if (post != null && post.creator != null
                            && content.isRelatedPostsVisible()){
                        new PostIdEvent("postview",
                                "related_post_show",
                                post.postId,
                                Long.valueOf(post.creator.userId),
                                trackingAction,
                                null, null, null, sourceType,
                                defaultSource, sourceId, post);
                    }
                    // The view clock restarts whenever a loaded page is tracked, even if no event
                    // follows.
                    resumeTime = System.currentTimeMillis();

                    // Do tracking
                    if (post != null && post.creator != null) {
                        new PostIdEvent("postview", "show",
                                Long.valueOf(content.postId),
                                Long.valueOf(post.creator.userId),
                                trackingAction,
                                null, null, null, sourceType,
                                defaultSource, sourceId, post);
                        logPostAction(BaseArcMenuActivity.PostAction.POSTVIEW, post.postId, "postview");
                    }
                }
            }
        }
    }

    private void trackPostDuration() {
        // Taken before the checks, so the reported view time runs from resumeTime up to this call.
        long time = System.currentTimeMillis();
        if (postPageManager == null || postPageManager.getPostView(0) == null)
            return;
        PostPageHelper.PostPageView content = postPageManager.getPostView(0);
        if (content == null)
            return;

        // An open segment is closed into the total; with segmentStartTime at 0 nothing is added.
        // Example: a total of 4000 and a segment started 1500 ms ago give 5500.
        if (segmentStartTime > 0)
            totalDuration += (System.currentTimeMillis() - segmentStartTime);

        String postType = content.getPost() != null ? content.getPost().postType : null;
        String postId = content.getPost() != null ? content.getPost().getPostIdText() : null;

        // Reports the elapsed time since resumeTime and the summed segment time, then resets the
        // counters so the next post starts from zero.
        new PostIdEvent(time - resumeTime, totalDuration, postType, postId, postPageManager.params.listType, sourceId, content.getTrackingData());
        resumeTime = System.currentTimeMillis();
        segmentStartTime = 0L;
        totalDuration = 0L;
    }

    /**
     * Copies source parameters from the post URL's query string into a fresh intent, and lSrc
     * falls back to defaultSource. Any exception, such as getQueryParameter throwing for an opaque
     * URI, leaves the intent with the extras added so far.
     */
    private Intent buildPostIntent(String targetUrl) {
        Intent intent = new Intent();
        try {
            Uri uri = Uri.parse(targetUrl);
            String sourceCategory = uri.getQueryParameter("lSrc");
            if (TextUtils.isEmpty(sourceCategory))
                sourceCategory = defaultSource;
            String showTopPanel = uri.getQueryParameter("ShowTopPanel");
            String scrollTo = uri.getQueryParameter("ScrollPosition");
            // Example: with ?SourceType=a&sourceType=b the value is a; with only sourceType=b it
            // is b.
            boolean noCapitalizedSourceType = TextUtils.isEmpty(uri.getQueryParameter("SourceType"));
            String sourceType = uri.getQueryParameter(noCapitalizedSourceType ? "sourceType" : "SourceType");
            String sourceId = uri.getQueryParameter("SourceId");
            String referrerCampaign = getIntent().getStringExtra("referrerCampaign");

            intent.putExtra("lSrc", sourceCategory);
            intent.putExtra("ShowTopPanel", showTopPanel);
            intent.putExtra("ScrollPosition", scrollTo);
            intent.putExtra("SourceType", sourceType);
            intent.putExtra("SourceId", sourceId);
            intent.putExtra("referrerCampaign", referrerCampaign);
            intent.putExtra("backTargetFinish", true);
        } catch (Throwable e) {

        }
        return intent;
    }

    @Override
    public BaseActivity getBaseActivity() {
        return this;
    }

    @Override
    public View getPostUnit() {
        return postUnitView;
    }

    @Override
    public long getViewStartTime() {
        // Zero means no viewing segment is open.
        return segmentStartTime;
    }

    @Override
    public void setViewStartTime(long time) {
        segmentStartTime = time;
    }

    @Override
    public long getAccumulatedViewTime() {
        return totalDuration;
    }

    @Override
    public void setAccumulatedViewTime(long time) {
        totalDuration = time;
    }

    @Override
    public void onPostPageShown() {
        trackPostView();
    }

    @Override
    public int getPostPosition() {
        // The single page always sits at position 0, matching the adapter's count of one.
        return 0;
    }

    @Override
    public String getFeedSource() {
        return null;
    }

    @Override
    public long getFeedId() {
        return 0;
    }

    @Override
    public void updateLayoutVisibility(boolean isNormal, boolean isEmpty) {
        View emptyLayout = findViewById(R.id.empty_layout);
        if (emptyLayout != null)
            emptyLayout.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        View normalLayout = findViewById(R.id.normal_layout);
        if (normalLayout != null)
            normalLayout.setVisibility(isNormal ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onRightBtnClick(View v) {
        // postPageManager exists only after loadPost has run at least once.
        PostPageHelper.PostPageView pageView = postPageManager.getPostView(0);
        if(pageView != null && pageView.getPost() != null) {
            if(pageView != null)
                pageView.onRightButtonClick(v);
        }
    }
}
