/*
 * Full-screen viewer for the photos of a list of posts, built on PhotoViewerActivity, with a
 * bottom bar that shows each page's caption plus like, comment and circle-it controls for one
 * shared post. Callers fill the static postList and currentPost before launch; loadPhotoList turns
 * postList into photo items, and the bar's buttons and counts always read and change currentPost,
 * whatever page is shown. Taps toggle the bar with a fade, page changes swap the caption, and
 * results from the comment and circle-in screens refresh currentPost's counts or circled state.
 */
package com.torletro.beautycircle.controller.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.BCTileImage;
import com.torletro.beautycircle.model.CompletePost;
import com.torletro.beautycircle.model.FileMetadata;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.PostBase;
import com.torletro.beautycircle.model.network.NetworkPost;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.CountFormatter;
import com.torletro.beautycircle.utility.RefreshManager;
import com.torletro.beautycircle.utility.SocialActions;
import com.renvivel.model.Model;
import com.pf.common.utility.Defaults;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.HtmlUtils;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.Toasts;

import java.util.ArrayList;

public class PostPhotoViewerActivity extends PhotoViewerActivity {
    /**
     * Static and shared with whoever opened the viewer; the bar and every click handler read it,
     * and the like handler and mergePostState change it in place.
     */
    public static Post currentPost;
    /**
     * Read only in loadPhotoList; entries that are null or have no photo attachment are skipped.
     */
    public static ArrayList<PostBase> postList;

    private View bottomBar;
    private TextView captionText;
    private View captionBackground;
    private View circleItView;
    private TextView circleItText;
    /**
     * True while the caption shows every line; the caption click handler and layoutChangeListener
     * both depend on it.
     */
    private boolean captionExpanded;
    /**
     * Starts true so the first setBottomBarVisible(true, ...) call from initViews returns at once.
     */
    private boolean bottomBarVisible;
    /**
     * Built lazily on first use and reused; hideAnimator's end listener reads bottomBarVisible, so
     * the flag must be set before either animator starts or is cancelled.
     */
    private AnimatorSet showAnimator;
    private AnimatorSet hideAnimator;

    public PostPhotoViewerActivity() {
        super();
        bottomBarVisible = true;
    }

    /**
     * Always reports success, even when postList is null and no items are added.
     */
    @Override
    protected boolean loadPhotoList()
    {
        if (postList != null) {
            Intent intent = getIntent();
            // With the default -1 nothing matches, so currentIndex keeps whatever value it already
            // had.
            long currentSubPostId = intent.getLongExtra("SelectedSubPostId", -1);
            int subPostIndex = 0;
            for (PostBase post : postList) {
                if (post != null && post.attachments != null && post.attachments.hasAnyPhoto()) {
                    photoItems.add(toPhotoItem(post));
                    // Compares the running count of photo posts with the extra, so an extra of 2
                    // selects the third post that has a photo.
                    if (subPostIndex == currentSubPostId) {
                        currentIndex = subPostIndex;
                    }
                    subPostIndex++;
                }
            }
        }
        return true;
    }

    private PhotoItem toPhotoItem(PostBase post) {
        PhotoItem item = new PhotoItem();

        if (post.attachments != null) {
            // Takes the first photo file and falls back to the first file of any kind; the item's
            // uri stays unset when that file has no metadata or no original URL.
            FileMetadata metadata = ((post.attachments.getFirstPhotoFile() != null)
                    ? post.attachments.getFirstPhotoFile()
                    : post.attachments.getFirstFile()).getFileMetadata();
            if (metadata != null && metadata.originalUrl != null) {
                item.uri = Uri.parse(metadata.originalUrl.toString());
            }
            // The caption is set only when attachments exist.
            item.caption = post.content;
        }

        return item;
    }

    /**
     * Copies the like, comment and join state of the given post into the current post
     * when both have the same id.
     * @param sourcePost source post
     */
    public void mergePostState(Post sourcePost) {
        if (currentPost == null || currentPost.postId == null || sourcePost == null || sourcePost.postId == null) {
            return;
        }
        // Posts with different ids are left alone; the circled flag and circleInCount are never
        // copied.
        if (!currentPost.postId.equals(sourcePost.postId)) {
            return;
        }
        currentPost.isLiked = sourcePost.isLiked;
        currentPost.likeCount = sourcePost.likeCount;
        currentPost.commentCount = sourcePost.commentCount;
        currentPost.joinCount = sourcePost.joinCount;
    }

    @Override
    protected void initViews() {
        super.initViews();
        final FrameLayout bottomBarLayout = (FrameLayout) findViewById(R.id.photo_view_bottom_bar);
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, inflate returns the root, so bottomBar is the bottom-bar
        // FrameLayout itself, and later lookups search the inflated layout inside it.
        bottomBar = inflater.inflate(R.layout.bc_bottom_bar_photo_viewer, bottomBarLayout, true);
        captionText = (TextView) bottomBar.findViewById(R.id.photo_view_text);
        captionBackground = bottomBar.findViewById(R.id.photo_text_background);
        captionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (captionText.getLineCount() < 3) {
                    // Ignore clicks when the caption fits in fewer than three lines
                    return;
                }
                // Collapsing undoes what layoutChangeListener sets while expanded: three lines,
                // transparent background, wrap-content bar, and a scroll view with weight 0 and
                // wrap-content height.
                if (captionExpanded) {
                    captionText.setMaxLines(3);
                    captionBackground.setBackgroundResource(R.color.bc_color_transparent);
                    ViewGroup.LayoutParams layoutParams = bottomBar.getLayoutParams();
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    bottomBar.setLayoutParams(layoutParams);
                    View scrollView = bottomBar.findViewById(R.id.photo_view_text_scroll);
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) scrollView.getLayoutParams();
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    lp.weight = 0;
                    scrollView.setLayoutParams(lp);
                } else {
                    // Expanding only lifts the line limit; the next layout pass then caps the bar
                    // at the pager's height and lets the caption scroll.
                    captionText.setMaxLines(Integer.MAX_VALUE);
                    captionBackground.setBackgroundResource(R.color.bc_me_edit_about_background);
                }
                captionExpanded = !captionExpanded;
            }
        });
        // Zero equals View.VISIBLE, so this asks for a visible bar without animation; since the
        // bar starts visible, only the caption text changes.
        showCaptionForPage(currentIndex, 0);
    }

    protected void updateCommentCount(final Post post) {
        final View commentCountLayout = bottomBar.findViewById(R.id.photo_comment_count_outter);
        if (post == null || commentCountLayout == null) {
            return;
        }
        TextView commentCountText = (TextView) commentCountLayout.findViewById(R.id.post_like_count);
        // bindCounts reports whether it showed any count; when it did not, the whole count layout
        // is hidden.
        boolean hasCount = CountFormatter.bindCounts(this,
                commentCountText,
                Defaults.orZero(post.likeCount),
                Defaults.orZero(post.commentCount),
                Defaults.orZero(post.circleInCount),
                Defaults.orZero(post.lookDownloadCount),
                post.joinCount,
                post.votedCount,
                Defaults.orZero(post.videoViewCount));
        // The listener is replaced on every call so it captures the post just shown; with no
        // comments a tap does nothing.
        commentCountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Defaults.orZero(post.commentCount) > 0) {
                    Intents.openPostComments(PostPhotoViewerActivity.this, post, null, false, 2);
                }
            }
        });
        commentCountLayout.setVisibility(hasCount ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onPhotoBound(int position) {
        // Every page binds the same currentPost, so the counts and button states do not depend on
        // position.
        updateCommentCount(currentPost);

        View likeBtn = bottomBar.findViewById(R.id.issue_btn_like);
        if (currentPost != null && likeBtn != null) {
            setLikeState(likeBtn, Defaults.orFalse(currentPost.isLiked), false);
            likeBtn.setOnClickListener(likeClickListener);
        }

        View commentBtn = bottomBar.findViewById(R.id.issue_btn_comment);
        if (commentBtn != null) {
            View parent = (View) commentBtn.getParent();
            commentBtn.setTag(parent.getId(), "");
            commentBtn.setOnClickListener(commentClickListener);
        }

        // Looked up in the whole activity, while its text is looked up inside the bar.
        circleItView = findViewById(R.id.issue_btn_circle_it);
        circleItText = (TextView) bottomBar.findViewById(R.id.issue_btn_circle_it_text);
        if (circleItView != null && circleItText != null) {
            // A null circled flag leaves the button as it was.
            if (currentPost != null && currentPost.isCircled != null) {
                setCircleItState(circleItView, circleItText, currentPost.isCircled);
            }
            View parent = (View) circleItView.getParent();
            circleItView.setTag(parent.getId(), "");
            circleItView.setOnClickListener(circleItClickListener);
        }
    }

    @Override
    protected void initGestureDetectors() {
        super.initGestureDetectors();
        // The same listener watches both views so the expanded caption is resized whenever either
        // one changes size.
        viewPager.addOnLayoutChangeListener(layoutChangeListener);
        bottomBar.addOnLayoutChangeListener(layoutChangeListener);
    }

    @Override
    protected void releaseResources() {
        // Null checks allow release after initViews or initGestureDetectors never ran.
        if (bottomBar != null) {
            bottomBar.removeOnLayoutChangeListener(layoutChangeListener);
        }
        if (viewPager != null) {
            viewPager.removeOnLayoutChangeListener(layoutChangeListener);
        }
        super.releaseResources();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On a successful result from either of these two requests, the post is reloaded from the
        // network and its like, comment and join state is merged into currentPost.
        if (((requestCode == 48149 || requestCode == 48163)
                && resultCode == Activity.RESULT_OK)) {
            // Reload the post and merge its state into the current post
            if (currentPost != null) {
                NetworkPost.queryCompletePost(AccountManager.getAccountToken(), Defaults.orZero(currentPost.postId), null)
                        .then(new PromisedTask.ResultCallback<CompletePost>() {
                            @Override
                            protected void onDone(CompletePost result) {
                                // An empty reply changes nothing; errors go to handleError.
                                if (result == null || result.mainPost == null) {
                                    return;
                                }
                                mergePostState(result.mainPost);
                                updateCommentCount(currentPost);
                            }

                            @Override
                            protected void onError(int errorCode) {
                                handleError(errorCode);
                            }
                        });
            }
        } else if (requestCode == 48157 && resultCode == 48256) {
            // The shared post comes back as JSON in the ShareInPost extra; the button is marked
            // circled only when currentPost already had a circled flag.
            handleShareResult(this, data);
            if (data != null) {
                String jsonPostString = data.getStringExtra("ShareInPost");
                Post post = Model.fromJson(Post.class, jsonPostString);
                if (post != null) {
                    if (currentPost != null && currentPost.isCircled != null) {
                        currentPost.isCircled = true;
                        setCircleItState(circleItView, circleItText, true);
                    }
                    BCTileImage.update(post);
                }
            }
        }
        // Runs for every request, handled here or not.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showCaptionForPage(int page, final int visibility) {
        // Pages outside the item list, and items with no caption, leave the text and the bar
        // untouched.
        if (page >= photoItems.size()) {
            return;
        }
        PhotoItem photoItem = photoItems.get(page);
        if (photoItem == null || captionText == null || photoItem.caption == null) {
            return;
        }

        // Converting to HTML and parsing it back strips markup, leaving the plain text shown.
        final String caption = Html.fromHtml(HtmlUtils.toHtml(photoItem.caption)).toString();
        captionText.setText(caption);
        View scrollView = bottomBar.findViewById(R.id.photo_view_text_scroll);
        scrollView.setVisibility(caption.isEmpty() ? View.GONE : View.VISIBLE);
        // Only View.VISIBLE shows the bar; INVISIBLE or GONE hide it, always without animation.
        setBottomBarVisible(visibility == View.VISIBLE, false);
    }

    private void setBottomBarVisible(boolean visible, boolean withAnimation) {
        // No-op when the state is unchanged, so repeated calls do not restart animations.
        if (bottomBarVisible == visible)
            return;
        bottomBarVisible = visible;
        // The flag is already true here, so when cancelling also ends the fade-out, its end
        // listener sees the bar as wanted and does not hide it.
        if (bottomBarVisible && hideAnimator != null) {
            hideAnimator.cancel();
        }
        if (withAnimation) {
            if (bottomBarVisible) {
                if (showAnimator == null) {
                    ObjectAnimator oa = ObjectAnimator.ofFloat(bottomBar, "alpha", 0.0f, 1.0f).
                            setDuration(300);
                    showAnimator = new AnimatorSet();
                    showAnimator.setInterpolator(new DecelerateInterpolator());
                    showAnimator.play(oa);
                }
                // Made visible before the fade-in starts from alpha 0, since the fade-out may have
                // set it INVISIBLE.
                bottomBar.setVisibility(View.VISIBLE);
                showAnimator.start();

            } else {
                if (hideAnimator == null) {
                    ObjectAnimator oa = ObjectAnimator.ofFloat(bottomBar, "alpha", 1.0f, 0.0f).
                            setDuration(300);
                    hideAnimator = new AnimatorSet();
                    hideAnimator.setInterpolator(new DecelerateInterpolator());
                    hideAnimator.play(oa);
                    hideAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // The bar is hidden only after the fade-out ends, and only if it is
                            // still meant to be hidden.
                            if (!bottomBarVisible) {
                                bottomBar.setVisibility(View.INVISIBLE);
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
                }
                hideAnimator.start();
            }
        } else {
            if (bottomBarVisible) {
                // A finished fade-out leaves alpha at 0, so it is reset before showing the bar
                // without animation.
                bottomBar.setAlpha(1.0f);
            }
            bottomBar.setVisibility(bottomBarVisible ? View.VISIBLE : View.INVISIBLE);
        }
        // The top view switches at once, with no fade.
        topView.setVisibility(bottomBarVisible ? View.VISIBLE : View.INVISIBLE);
    }

    private final View.OnClickListener likeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // The tag holds the state last set by setLikeState, so a tap toggles from what is on
            // screen.
            final boolean liked = (boolean)v.getTag();
            AccountManager.requestAccountToken(PostPhotoViewerActivity.this, DisplayUtils.getString(R.string.bc_promote_register_title_like), new AccountManager.AccountCallback() {
                @Override
                public void onSuccess(final String accountToken) {
                    // The icon change is posted to the UI thread; the post's data below is changed
                    // in the callback itself.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setLikeState(v, !liked, true);
                        }
                    });

                    // The local count and flag change right after the request call, without using
                    // its return value: with likeCount 5 and liked true, the count becomes 4 and
                    // isLiked false.
                    if (liked) {
                        NetworkPost.unlikePost(accountToken, "Post", Defaults.orZero(currentPost.postId));
                        if (currentPost.likeCount != null) {
                            --currentPost.likeCount;
                        }
                        currentPost.isLiked = false;
                    } else {
                        SocialActions.likePost(accountToken, "Post", Defaults.orZero(currentPost.postId));
                        if (currentPost.likeCount != null) {
                            ++currentPost.likeCount;
                        }
                        currentPost.isLiked = true;
                    }
                    updateCommentCount(currentPost);
                    // Listeners of lookEvent are told that something changed, with no payload.
                    RefreshManager.lookEvent.notifyListeners(null);
                }

                @Override
                public void onFail()
                {
                    Toasts.showDebug("Get AccountToken Fail");
                }

                @Override
                public void onCancel()
                {
                    Toasts.showDebug("Get AccountToken Cancel");
                }
            });
        }
    };

    private final View.OnClickListener commentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            Intents.openPostComments(PostPhotoViewerActivity.this, currentPost, null, false, 2);
        }
    };

    private final View.OnClickListener circleItClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            AccountManager.requestAccountToken(PostPhotoViewerActivity.this, DisplayUtils.getString(R.string.bc_promote_register_title_circle_it), new AccountManager.AccountCallback() {
                @Override
                public void onSuccess(String accountToken) {
                    // Opens the circle-in screen only after an account token is obtained; failure
                    // or cancel just shows a debug toast.
                    Intents.openCircleIn(PostPhotoViewerActivity.this, currentPost);
                }

                @Override
                public void onFail()
                {
                    Toasts.showDebug("Get AccountToken Fail");
                }

                @Override
                public void onCancel()
                {
                    Toasts.showDebug("Get AccountToken Cancel");
                }
            });
        }
    };

    private void setLikeState(View likeView, boolean isLike, boolean animate) {
        if (likeView == null) {
            return;
        }
        // The tag is what likeClickListener reads on the next tap, so it must match the icon
        // state.
        likeView.setTag(isLike);
        View icon = likeView.findViewById(R.id.like_ico);
        if (icon != null) {
            icon.setSelected(isLike);
            if (animate) {
                // Scales the icon from 1 to 2 and back to 1 on both axes over 300 ms.
                PropertyValuesHolder xAnim = PropertyValuesHolder.ofFloat("scaleX", 1.0f, 2.0f, 1.0f);
                PropertyValuesHolder yAnim = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 2.0f, 1.0f);
                ObjectAnimator.ofPropertyValuesHolder(icon, xAnim, yAnim).setDuration(300).start();
            }
        }
        TextView text = (TextView) likeView.findViewById(R.id.like_text);
        if (text != null) {
            text.setSelected(isLike);
        }
    }

    private void setCircleItState(View circleItView, TextView circleItText, boolean isCircled) {
        if (circleItView == null) {
            return;
        }
        circleItView.setSelected(isCircled);
        // Only the circleItView is null-checked; the text switches between the circled and
        // circle-it strings.
        circleItText.setText(isCircled
                ? R.string.bc_arc_circled
                : R.string.bc_arc_circle_it);
    }

    protected View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Does nothing while the caption is collapsed, so the collapsed bar keeps its
            // wrap-content size.
            if (!captionExpanded) {
                return;
            }
            if (bottomBar.getHeight() > viewPager.getHeight()) {
                ViewGroup.LayoutParams layoutParams = bottomBar.getLayoutParams();
                // Keep the bottom bar no taller than the pager
                layoutParams.height = viewPager.getHeight();
                bottomBar.setLayoutParams(layoutParams);
            }

            // Let the caption scroll inside the bottom bar
            View scrollView = bottomBar.findViewById(R.id.photo_view_text_scroll);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) scrollView.getLayoutParams();
            // Changing the parameters only when the weight is still 0 stops each setLayoutParams
            // call, which lays the view out again, from firing this listener in an endless loop.
            if (lp.weight == 0) {
                // Height 0 with weight 1 makes the scroll view fill whatever space the capped bar
                // has left.
                lp.height = 0;
                lp.weight = 1;
                scrollView.setLayoutParams(lp);
            }
        }
    };

    @Override
    protected void toggleTopView(MotionEvent event) {
        // The touch event is ignored; any call flips the bar with a fade.
        setBottomBarVisible(!bottomBarVisible, true);
    }

    @Override
    protected void onPageChanged(int page) {
        // Passes the bar's current visibility so the new page keeps the bar shown or hidden as it
        // was.
        showCaptionForPage(page, bottomBar.getVisibility());
    }
}
