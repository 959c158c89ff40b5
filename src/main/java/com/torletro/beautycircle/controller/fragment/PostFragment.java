/*
 * Hosts a ViewPager with one page per Post, building and tracking the pages through a
 * PostPageManager. onCreateView takes a post id and an Intent from the arguments, or falls back to
 * the activity's intent. It then fills posts in one of two ways: from a list data source handed
 * over through the static Intents.postListAdapter, with ads removed and the pager moved to the
 * matching post, or from a single post loaded from the database. The page-change listener, the
 * lifecycle callbacks and trackPostView build analytics events from shared timing fields and from
 * the static viewSource and viewTracked values. When the last page is instantiated, up to 20 more
 * posts are fetched and appended.
 */
package com.torletro.beautycircle.controller.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.BaseArcMenuActivity;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.activity.PostActivity;
import com.torletro.beautycircle.controller.adapter.PostListDataSource;
import com.torletro.beautycircle.controller.clflurry.CircleViewEvent;
import com.torletro.beautycircle.controller.clflurry.PostIdEvent;
import com.torletro.beautycircle.controller.clflurry.PostMediaLog;
import com.torletro.beautycircle.controller.clflurry.PostPageViewEvent;
import com.torletro.beautycircle.controller.clflurry.ShareEvent;
import com.torletro.beautycircle.model.AdPost;
import com.torletro.beautycircle.model.BCTileImage;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.RefreshManager;
import com.torletro.beautycircle.utility.UriUtils;
import com.torletro.beautycircle.utility.post.PostPageHelper;
import com.torletro.beautycircle.utility.post.PostPageHost;
import com.torletro.beautycircle.utility.post.PostPageManager;
import com.renvivel.model.Model;
import com.pf.common.utility.Defaults;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.Iterator;

public class PostFragment extends Fragment implements PostPageHost {
    private PostPageManager postManager;
    protected PostListDataSource postAdapter;
    private ViewPager viewPager;
    /**
     * Index of the selected page; it is the same index into posts and into
     * postManager.getPostView.
     */
    private int currentPosition;
    /**
     * Backs pagerAdapter.getCount; after any change, pagerAdapter.notifyDataSetChanged must be
     * called so the pager sees it.
     */
    private final ArrayList<Post> posts = new ArrayList<Post>();
    private PostActivity activity;
    private View rootView;

    //flurry tracking
    private String sourceType;
    private String sourceId;
    //flurry tracking
    private Long viewStartTime = 0L;
    private Long totalViewTime = 0L;
    /**
     * Zero means no page span is running; callers check pageStartTime > 0 before adding elapsed
     * time to totalViewTime.
     */
    private Long pageStartTime = 0L;
    /**
     * Id of the last post whose media "show" log was built; onPageSelected skips the log when the
     * same post id comes up again.
     */
    private long lastTrackedPostId;
    private Long mediaStartTime = 0L;
    /**
     * Static, so it is shared by every instance. It is set once trackPostView builds its show
     * events and cleared in onPause, which gives one view tracking per resume.
     */
    private static boolean viewTracked = false;

    /**
     * This is static and shared. It is "click" on create and on onPostChanged, "swipe" after any
     * scroll, and "resume" after a pause. Tracking events read whatever value it holds at that
     * moment.
     */
    public static String viewSource = "click";
    /**
     * Used for the load-error dialog, so cancelling that dialog leaves the post screen.
     */
    private final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            handleBack();
        }
    };
    protected ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Marks any scroll movement as a swipe; tracking that runs later reads this value.
            viewSource = "swipe";
        }

        @Override
        public void onPageSelected(int position) {
            Log.d(position);

            // currentPosition still holds the old page here, so this closes out the page being
            // left.
            PostPageHelper.PostPageView postPage = postManager.getPostView(currentPosition);
            if (postPage != null) {

                // Closes the open span. For example, pageStartTime 1000, now 4000 and
                // totalViewTime 500 give 3500.
                if (pageStartTime > 0)
                    totalViewTime += (System.currentTimeMillis() - pageStartTime);

                //flurry: postid
                Long viewEndTime = System.currentTimeMillis();
                // The duration event is built only when the page being left has some accumulated
                // time.
                if (totalViewTime > 0) {
                    String postType = postPage.getPost() == null? null: postPage.getPost().postType;
                    String mediaType = postPage.getPost() == null? null: postPage.getPost().getMediaType();

                    PostIdEvent postIdEvent = new PostIdEvent(viewEndTime - viewStartTime, totalViewTime,
                            postType, mediaType,
                            postManager.params.listType, BaseActivity.sourceId, postPage.getTrackingData());
                }

                // Resets both counters so the newly selected page starts from zero.
                pageStartTime = 0L;
                totalViewTime = 0L;
                // flurry: end

                postPage.onPageDeselected();
            }

            currentPosition = position;
            postPage = postManager.getPostView(currentPosition);
            if (postPage != null) {
                postPage.onPageSelected();
                // Pages load lazily, the first time they are selected.
                if (!postPage.isLoaded()) {
                    postPage.load();
                }

                //flurry : post view
                Long viewEndTime = System.currentTimeMillis();
                PostPageViewEvent ppve = new PostPageViewEvent(Long.toString(postPage.postId), BaseActivity.sourceType, viewStartTime, viewEndTime);

                if (postPage.getPost().creator != null) {
                    PostIdEvent postIdEvent = new PostIdEvent("postview", "show",
                            Long.valueOf(postPage.postId),
                            postPage.getPost().creator.userId, viewSource, null, null, null, activity.actionSource, postManager.params.listType, BaseActivity.sourceId, postPage.getPost());
                }
                // Starts a new view span for the newly selected page.
                viewStartTime = System.currentTimeMillis(); //flurry

                // Relies on posts sharing its indexes with the pager positions.
                Post curPost = posts.get(currentPosition);
                // Builds the media "show" log only for posts that have an extLookUrl, and only
                // when the post differs from the last one logged, so this path does not log the
                // same post twice in a row.
                if (curPost != null && curPost.extLookUrl != null && !curPost.extLookUrl.isEmpty() && lastTrackedPostId != Defaults.orZero(curPost.postId)) {
                    mediaStartTime = System.currentTimeMillis();
                    if (UriUtils.isVideoUri(curPost.getMediaUri()))
                        new PostMediaLog(BaseActivity.sourceType, "show", "video", curPost.postId, 0L);
                    else
                        new PostMediaLog(BaseActivity.sourceType, "show", "picture", curPost.postId, 0L);
                    lastTrackedPostId = Defaults.orZero(curPost.postId);
                }

                showPost(curPost);
                postPage.onShown();
                //flurry : end
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    private RefreshManager.RefreshListener refreshListener = new RefreshManager.RefreshListener() {
        @Override
        public void onEvent(Bundle params) {
            // followFlag is false when absent. Only the page currently shown is updated and
            // refreshed.
            if (params != null) {
                boolean isFollow = params.getBoolean("followFlag");
                PostPageHelper.PostPageView postPage = postManager.getPostView(currentPosition);
                if (postPage != null) {
                    postPage.setFollowing(isFollow);
                    postPage.refresh();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.bc_unit_post, container, false);
        // The host must be a PostActivity, or the cast throws ClassCastException.
        activity = (PostActivity) getActivity();
        if (activity == null) {
            Log.wtf("PostFragment", new RuntimeException("Cannot find PostActivity"));
            return rootView;
        }
        Bundle args = getArguments();
        long postIdArg = 0;
        Intent intent = null;
        // An id of 0 in the arguments counts as "no id given", so the intent is checked instead.
        if (args != null) {
            postIdArg = args.getLong("PostId");
            intent = args.getParcelable("Intent");
        }
        if (intent == null) {
            intent = activity.getIntent();
        }
        postManager = PostPageManager.create(this, PostPageManager.DEFAULT_TYPE, intent);
        // The static BaseActivity source is overwritten only when the params carry a sourceType.
        // Local copies are kept so onResume can put them back.
        if (!TextUtils.isEmpty(postManager.params.sourceType)) {
            sourceType = postManager.params.sourceType;
            sourceId = postManager.params.sourceId;

            BaseActivity.sourceType = postManager.params.sourceType;
            BaseActivity.sourceId = postManager.params.sourceId;
        }

        // Each new fragment starts counting views as "click", whatever another instance left in
        // the static.
        viewSource = "click";
        initViewPager(rootView);

        // Check referrerCampaign to detect launched from notification
        boolean isLaunchByNotification= "notification".equals(intent.getStringExtra("referrerCampaign"));
        activity.actionSource = isLaunchByNotification? "push_notification" : "in_app";

        boolean hasListAdapter = false;
        // A missing intent id reads as -1. In that case the id is taken from a JSON "Post" extra,
        // and the activity is told about the parsed post right away.
        if (postIdArg == 0) {
            hasListAdapter = intent.getBooleanExtra("HasListAdapter", false);
            postIdArg = intent.getLongExtra("PostId", -1);
            if (postIdArg == -1) {
                // Check if contain the post JSON string
                java.lang.String postString = intent.getStringExtra("Post");
                if (postString != null) {
                    Post post = Model.fromJson(Post.class, postString);
                    if (post != null && post.postId != null) {
                        postIdArg = post.postId;
                    }
                    activity.onPostShown(post);
                }
            }
        }
        updateLayoutVisibility(true, false);

        if ("ymk".equals(BaseActivity.sourceType)) {
            PostMediaLog.source = "ymk";
        }

        // Clears any list adapter left in the static slot by an earlier launch, so it is not
        // reused when this intent does not ask for one.
        if (!hasListAdapter) {
            Intents.postListAdapter = null;
        }
        // Takes the handed-over adapter and empties the static slot, so each handover is used only
        // once.
        if (Intents.postListAdapter != null) {
            final long finalPostIdArg = postIdArg;
            this.postAdapter = Intents.postListAdapter;
            Intents.postListAdapter = null;
            posts.addAll(postAdapter.getItems());
            // Removes ads through the iterator; calling posts.remove inside a for-each would throw
            // ConcurrentModificationException.
            Iterator<Post> it = posts.iterator();
            while (it.hasNext()) {
                Post post = it.next();
                if (post instanceof AdPost) {
                    it.remove();
                }
            }
            pagerAdapter.notifyDataSetChanged();
            // Moves the pager to the requested post without animation. If no post matches,
            // currentPosition stays at its default of 0.
            for (int i = 0; i < posts.size(); ++i) {
                if (Defaults.orZero(posts.get(i).postId) == finalPostIdArg) {
                    currentPosition = i;
                    viewPager.setCurrentItem(i, false);
                    break;
                }
            }
        } else {
            final long postId = postIdArg;
            // If the database has no such post, a placeholder holding only the id is added and the
            // load-error dialog is shown. Cancelling that dialog goes back.
            Post.loadPostFromDb(postId).then(new PromisedTask.ResultCallback<Post>() {
                @Override
                protected void onDone(Post post) {
                    if (post == null) {
                        post = new Post();
                        post.postId = postId;
                        activity.showLoadErrorDialog(cancelListener);
                    }
                    posts.add(post);
                    pagerAdapter.notifyDataSetChanged();
                }
            });
        }
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with removeListener in onDestroy, so follow changes reach this fragment for its
        // whole life.
        RefreshManager.followChange.addListener(refreshListener);
    }

    public long getMediaStartTime() {
        return mediaStartTime;
    }

    @Override
    public void onPostChanged(Post post) {
        // Applies only in single-post mode: a refreshed post with the same id replaces the stored
        // one and is tracked again as a click.
        if (posts.size() == 1) {
            Post curPost = posts.get(0);
            if (curPost != null && curPost.postId != null) {
                if (curPost.postId.equals(post.postId)) {
                    posts.set(0, post);
                    viewSource = "click";
                    trackPostView();
                }
            }
        }
    }

    @Override
    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    @Override
    public PostListDataSource getDataSource() {
        return postAdapter;
    }

    @Override
    public View getPostUnit() {
        return rootView;
    }

    private void initViewPager(View rootView) {
        viewPager = (ViewPager) rootView.findViewById(R.id.post_view_pager);
        viewPager.addOnPageChangeListener(pageChangeListener);
        viewPager.setAdapter(pagerAdapter);
    }

    protected void showPost(Post post) {
        activity.onPostShown(post);
    }

    @Override
    public void onPause() {
        // Closes the current page's timing as onPageSelected does, but here the duration event is
        // built even when totalViewTime is zero.
        PostPageHelper.PostPageView postPage = postManager.getPostView(currentPosition);
        if (postPage != null) {
            Long viewEndTime = System.currentTimeMillis();

            if (postPage.getPost() != null
                    && postPage.getPost().circles != null
                    && !postPage.getPost().circles.isEmpty()) {
                String circleName = PostPageHelper.getCircleName(postPage.getPost());
                if (circleName != null) {
                    // Time on this post since viewStartTime, used only for posts that belong to a
                    // circle with a resolvable name.
                    Long duration = viewEndTime - viewStartTime;
                    CircleViewEvent circleViewEvent = new CircleViewEvent(circleName, duration, "PostView", postManager.params.pageName, 0L, 0L);
                }
            }
            PostPageViewEvent ppve = new PostPageViewEvent(Long.toString(postPage.postId), BaseActivity.sourceType, viewStartTime, viewEndTime);

            if (pageStartTime > 0)
                totalViewTime += (System.currentTimeMillis() - pageStartTime);
            String postType = postPage.getPost() == null? null: postPage.getPost().postType;
            String mediaType = postPage.getPost() == null? null: postPage.getPost().getMediaType();
            PostIdEvent postIdEvent = new PostIdEvent(viewEndTime - viewStartTime, totalViewTime,
                    postType, mediaType,
                    postManager.params.listType,
                    BaseActivity.sourceId,
                    postPage.getTrackingData());
            // Restarts the view span, so the time after resuming is measured fresh.
            viewStartTime = System.currentTimeMillis(); //flurry
            pageStartTime = 0L;
            totalViewTime = 0L;

            postPage.onPause();
        }


        // Any view tracked after this pause is recorded as "resume".
        PostFragment.viewSource = "resume";

        // Clearing the flag lets trackPostView fire again on the next onResume.
        viewTracked = false;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        RefreshManager.followChange.removeListener(refreshListener);
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        super.onDestroy();
    }

    @Override
    public void onPostPageShown() {
        trackPostView();
    }

    public void trackPostView() {
        // Runs at most once while viewTracked stays true. The position must exist in posts,
        // because posts.get(currentPosition) is read directly.
        if (posts.size() > 0 && !viewTracked) {
            Post friendlyPost = posts.get(currentPosition);
            if (friendlyPost != null && friendlyPost.extLookUrl != null && !friendlyPost.extLookUrl.isEmpty()) {
                // Unlike onPageSelected, this path does not compare against lastTrackedPostId, but
                // it does update it.
                mediaStartTime = System.currentTimeMillis();
                if (UriUtils.isVideoUri(friendlyPost.getMediaUri()))
                    new PostMediaLog(BaseActivity.sourceType, "show", "video", friendlyPost.postId, 0L);
                else
                    new PostMediaLog(BaseActivity.sourceType, "show", "picture", friendlyPost.postId, 0L);
                lastTrackedPostId = Defaults.orZero(friendlyPost.postId);
            }
            PostPageHelper.PostPageView postPage = postManager.getPostView(currentPosition);
            // Nothing is marked as tracked until the page has loaded, so a later onPostPageShown
            // call can still fire the tracking.
            if (postPage != null && postPage.isLoaded()) {
                if (friendlyPost != null && friendlyPost.creator != null) {
                    // The related-post event, and within it the horoscope event, are built only
                    // when the related section exists and is visible.
                    if (postPage.hasRelatedPosts() && postPage.isRelatedPostsVisible()) {
                        PostIdEvent postIdEvent = new PostIdEvent("postview", "related_post_show", friendlyPost.postId,
                                friendlyPost.creator.userId, viewSource, null, null, null, activity.actionSource, postManager.params.listType, BaseActivity.sourceId, friendlyPost);

                        if (friendlyPost.tags != null && friendlyPost.tags.horoscopeTag != null && friendlyPost.tags.horoscopeTag.horoscopeId != null) {
                            PostIdEvent postIdEventHoroscope = new PostIdEvent("postview", "horoscope_post", friendlyPost.postId,
                                    friendlyPost.creator.userId, viewSource, null, null, null, null, postManager.params.listType, BaseActivity.sourceId, null, friendlyPost.tags.horoscopeTag.horoscopeId, friendlyPost.postType);
                        }
                    }
                }
                viewStartTime = System.currentTimeMillis();
                if (friendlyPost != null && friendlyPost.creator != null) {
                    PostIdEvent postIdEvent = new PostIdEvent("postview", "show",
                            friendlyPost.postId,
                            friendlyPost.creator.userId, viewSource, null, null, null, activity.actionSource, postManager.params.listType, BaseActivity.sourceId, postPage.getPost());
                    // The list title comes from the data source when there is one, and is null for
                    // a single post.
                    String listTitle = postAdapter != null ? postAdapter.getTitle() : null;
                    activity.logPostAction(BaseArcMenuActivity.PostAction.POSTVIEW, friendlyPost.postId, "postview", listTitle);
                }
                viewTracked = true;
            }
        }
    }

    @Override
    public int getPostPosition() {
        return currentPosition;
    }

    @Override
    public String getFeedSource() {
        return viewSource;
    }

    @Override
    public void onResume() {
        // Puts back the source values this fragment captured, since another screen may have
        // replaced the shared static fields.
        BaseActivity.sourceType = sourceType;
        BaseActivity.sourceId = sourceId;
        // Tracking runs before the page resumes. If the page is not loaded yet, viewTracked stays
        // false and onPostPageShown retries later.
        trackPostView();
        super.onResume();
        PostPageHelper.PostPageView postPage = postManager.getPostView(currentPosition);
        if (postPage != null) {
            postPage.onResume();
        }
    }

    public PostPageHelper.PostPageView getCurrentPostItem() {
        return postManager.getPostView(currentPosition);
    }

    protected boolean handleBack() {
        activity.goBack();
        return true;
    }

    /**
     * Refreshes the post manager after requests that may have changed post data.
     *
     * @param request The request code of the finished activity.
     */
    private void handleActivityRequest(int request) {
        if (postManager != null) {
            // The post data is reloaded only after request codes 48163 or 48157.
            if (request == 48163 || request == 48157) {
                postManager.refresh(false);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("requestCode: ", String.valueOf(requestCode), ", resultCode: ", String.valueOf(resultCode), ", data: ", data);
        super.onActivityResult(requestCode, resultCode, data);
        handleActivityRequest(requestCode);
        // Runs after handleActivityRequest, so request code 48163 with RESULT_OK both refreshes
        // the manager and reloads the current post.
        if ((requestCode == 48149 || requestCode == 48163) && resultCode == Activity.RESULT_OK) {
            PostPageHelper.PostPageView postPage = postManager.getPostView(currentPosition);
            if (postPage != null) {
                postPage.reloadPost();
            }
        } else if (requestCode == 48150) {
            if (resultCode == Activity.RESULT_OK) {
                PostPageHelper.PostPageView postPage = postManager.getPostView(currentPosition);
                if (postPage != null) {
                    postPage.onPreviewResult();
                }
            } else if (resultCode == 48257) {
                handleBack();
            }
        } else if (requestCode == 48157 && resultCode == 48256) {
            // Handles the share result first. If the intent carries data, the current post is then
            // marked as circled, its count is increased when one is present, and the page is
            // rebound.
            BaseArcMenuActivity.handleShareResult(activity, data);

            if (data != null) {
                String stringShareInPost = data.getStringExtra("ShareInPost");
                Post post = Model.fromJson(Post.class, stringShareInPost);
                PostPageHelper.PostPageView postPage = postManager.getPostView(currentPosition);
                if (postPage != null) {
                    // A null count stays null instead of becoming 1.
                    if (postPage.getPost().circleInCount != null) {
                        postPage.getPost().circleInCount++;
                    }
                    postPage.getPost().isCircled = true;
                    postPage.updateCircleInfo(postPage.getPost());
                    postPage.bindPost(postPage.getPost());
                    PostPageHelper.setCircled(postPage, true);
                }
                if (post != null) {
                    BCTileImage.handleSharedPost(post);
                }
            }
        } else if (requestCode == 48148 || requestCode == 48176) {
            PostPageHelper.PostPageView postPage = postManager.getPostView(currentPosition);
            if (postPage != null) {
                postPage.refresh();
            }
        }
    }

    /**
     * Turns the posts list into pager pages; page views are created and removed through
     * postManager.
     */
    private final PagerAdapter pagerAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return posts.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // Matches a view to its page object by comparing the view's tag with the page's
            // hashCode.
            return view.getTag().equals(obj.hashCode());
        }

        @Override
        public Object instantiateItem(ViewGroup viewGroup, final int position) {
            Log.d(position);
            Post post;
            PostPageHelper.PostPageView postPage = null;
            if (position < posts.size()) {
                postPage = postManager.getPostView(position);
                // A page view is created only the first time a position is asked for; later calls
                // reuse the one the manager already holds.
                if (postPage == null) {
                    post = posts.get(position);
                    postManager.addPostView(viewGroup, position, post);
                    postPage = postManager.getPostView(position);
                }

                if (postPage != null) {
                    // Only the current position builds the visit ShareEvent and forces the load,
                    // because other pages load when they are selected.
                    if (position == currentPosition) {
                        Log.d("PostId = ", postPage.postId);
                        AccountManager.AccountSource ret = AccountManager.getAccountSource();
                        String accountSourceString = "none";
                        if (ret != null) {
                            accountSourceString = ret.toString();
                        }
                        String contentType;
                        if (UriUtils.isVideoUri(postPage.getPost().getMediaUri())) {
                            contentType = "video";
                        } else {
                            contentType = "image";
                        }
                        ShareEvent evt = new ShareEvent(accountSourceString, BaseActivity.sourceType, "visit", Long.toString(postPage.postId), contentType, PostPageHelper.getCircleName(postPage.getPost()));

                        if (!postPage.isLoaded()) {
                            postPage.load();
                            postPage.onShown();
                        }
                    }
                }
            }

            // Loads more posts when the last page is built. For example, with 10 posts, position 9
            // asks loadPosts(10, 20).
            if (postAdapter != null && position == posts.size() - 1) {
                new PromisedTask<Void, Void, ArrayList<Post>>() {
                    @Override
                    protected ArrayList<Post> run(Void param) {
                        // postAdapter is checked again inside the task.
                        if (postAdapter == null) {
                            return null;
                        }
                        NetworkCommon.PageResult res = postAdapter.loadPosts(position + 1, 20);
                        return (res != null) ? res.results : null;
                    }
                }.execute(null).then(new PromisedTask.ResultCallback<ArrayList<Post>>() {
                    @Override
                    protected void onDone(ArrayList<Post> postList) {
                        // A null result, from no adapter or no page result, appends nothing.
                        if (postList == null) {
                            return;
                        }
                        posts.addAll(postList);
                        pagerAdapter.notifyDataSetChanged();
                    }
                });

            }
            // Returns null when the position is past the end of posts.
            return postPage;
        }

        @Override
        public void destroyItem(ViewGroup viewGroup, int position, Object obj) {
            if (obj instanceof PostPageHelper.PostPageView) {
                PostPageHelper.PostPageView postPage = (PostPageHelper.PostPageView) obj;
                // The view is detached from the pager and unregistered from the manager, so
                // getPostView no longer returns it.
                viewGroup.removeView(postPage.view);
                postManager.removePostView(postPage);
            }
        }
    };

    @Override
    public long getViewStartTime() {
        // Exposes pageStartTime to PostPageHost callers; they set it to open a span and read it
        // when closing one.
        return pageStartTime;
    }

    @Override
    public void setViewStartTime(long time) {
        pageStartTime = time;
    }

    @Override
    public long getAccumulatedViewTime() {
        // totalViewTime holds the finished spans for the current page; it is cleared on page
        // change and on pause.
        return totalViewTime;
    }

    @Override
    public void setAccumulatedViewTime(long time) {
        totalViewTime = time;
    }

    @Override
    public void updateLayoutVisibility(boolean networkSuccess, boolean hasEmptyView) {
        // Does nothing until the fragment has a view.
        View v = getView();
        if (v == null) {
            return;
        }
        View emptyLayout = v.findViewById(R.id.empty_layout);
        if (emptyLayout != null) {
            emptyLayout.setVisibility(hasEmptyView ? View.VISIBLE : View.GONE);
        }
        View normalLayout = v.findViewById(R.id.normal_layout);
        if (normalLayout != null) {
            // A failed network load uses INVISIBLE, so the normal layout keeps its space, while
            // the empty layout is removed with GONE.
            normalLayout.setVisibility(networkSuccess ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public PostPageManager getPostManager() {
        return postManager;
    }
}
