package com.torletro.beautycircle.utility.post;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.adapter.PfBasePostListAdapter;
import com.torletro.beautycircle.model.Comment;
import com.torletro.beautycircle.model.MeTabItem;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.utility.SocialActions;
import com.torletro.beautycircle.model.CompletePost;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.PostBase;
import com.torletro.beautycircle.model.network.NetworkPost;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.UriUtils;
import com.pf.common.PfCommon;
import com.pf.common.android.PackageUtils;
import com.pf.common.utility.PromisedTask;

/**
 * What the post lists and the post page ask of a post: its kind (live show, replay, photo post,
 * premium look), its circle, its link, and whether trying its look needs a sign-in.
 */
public final class PostPageHelper {

    private static final String LIVE = "LIVE";
    private static final String LIVE_ENDED = "Ended";

    private PostPageHelper() {
    }

    private static boolean hasLiveTag(Post post) {
        return post != null && LIVE.equals(post.postType) && post.tags != null && post.tags.liveTag != null;
    }

    /** A live show's post. */
    public static boolean isLivePost(Post post) {
        return post != null && LIVE.equals(post.postType);
    }

    /** A live show that has not ended. */
    public static boolean isLive(Post post) {
        return hasLiveTag(post) && !LIVE_ENDED.equals(post.tags.liveTag.status);
    }

    /** An ended live show that can be watched again. */
    public static boolean isLiveReplay(Post post) {
        return hasLiveTag(post) && LIVE_ENDED.equals(post.tags.liveTag.status) && post.tags.liveTag.replayUrl != null;
    }

    /** A post of pictures: no live show and no video. */
    public static boolean isPhotoPost(Post post) {
        return post != null && !isLivePost(post) && post.getMediaUri() == null;
    }

    public static boolean hasImages(Post post) {
        return post != null && post.attachments != null && post.attachments.hasAnyPhoto();
    }

    /** A look that its creator marked premium. */
    public static boolean isPremium(Post post) {
        return post != null && post.tags != null && post.tags.meta != null && Boolean.TRUE.equals(post.tags.meta.premLook);
    }

    /** Whether the post page can show the post: it needs the post's id. */
    public static boolean isSupported(Post post) {
        return post != null && post.postId != null;
    }

    /** The name of the first circle the post is in, or null. */
    public static String getCircleName(Post post) {
        if (post == null || post.circles == null || post.circles.isEmpty() || post.circles.get(0) == null) {
            return null;
        }
        return post.circles.get(0).circleName;
    }

    /** The app's link to a post ("ybc://post/<id>"). */
    public static String buildPostUrl(Long postId) {
        if (postId == null) {
            return null;
        }
        return PfCommon.getContext().getString(R.string.bc_scheme) + "://"
                + PfCommon.getContext().getString(R.string.bc_host_post) + "/" + postId;
    }

    /** A link that tries a look on the camera or in the editor. */
    public static boolean isTryLookUri(String uri) {
        return uri != null && (uri.contains("action_getShareLook") || uri.contains("action/tryMKCollection"));
    }

    /**
     * Trying a look needs a signed-in user when the look is a file the server hands out per user:
     * a look attachment of a creator who is a known user type.
     */
    public static boolean needsRegisterToTry(String creatorUserType, PostBase.PostAttachments attachments) {
        if (AccountManager.getAccountToken() != null || attachments == null || attachments.files == null) {
            return false;
        }
        if (TextUtils.isEmpty(creatorUserType) || "Unknown".equals(creatorUserType)) {
            return false;
        }
        for (PostBase.PostAttachmentFile file : attachments.files) {
            if (file != null && "look".equalsIgnoreCase(file.fileType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Links of the sister apps (ymk://, ycp://, ...) that this app can open itself are turned into
     * links of this app's own scheme; any other link stays as it is.
     */
    public static final class UriConverter {
        private static final String[] SISTER_SCHEMES = {"ymk", "ycp", "ycn", "ycf"};

        private UriConverter() {
        }

        public static Uri convert(Uri uri) {
            if (uri == null || uri.getScheme() == null) {
                return uri;
            }
            String own = PackageUtils.getFlavorShortName();
            for (String scheme : SISTER_SCHEMES) {
                if (scheme.equalsIgnoreCase(uri.getScheme()) && !TextUtils.isEmpty(own)) {
                    return uri.buildUpon().scheme(own).build();
                }
            }
            return uri;
        }
    }

    /** Marks the page's post as circled by the viewer and shows it. */
    public static void setCircled(PostPageView page, boolean circled) {
        Post post = page.getPost();
        if (post != null) {
            post.isCircled = circled;
            page.bindPost(post);
        }
    }

    /**
     * One post shown as a pager page: its cover, title and text. The view's tag is the page's
     * hashCode, which the pager adapters match pages by.
     */
    public static class PostPageView {
        /**
         * The link a tapped view opens, for a page that opens from that view; the screens of the
         * app's links open with their own transition, so the link is handed on as it is.
         */
        public static Uri withTransition(Activity activity, View view, Uri uri) {
            return uri;
        }

        public final View view;
        public final Long postId;
        private final PostPageManager manager;
        private final ImageView coverView;
        private final TextView titleView;
        private final TextView contentView;
        private final TextView authorView;
        private final View likeView;
        private final TextView commentCountView;
        private final ViewGroup commentsView;
        private final TextView commentInput;
        private PromisedTask<?, ?, ?> commentsTask;
        private Post post;
        private CompletePost completePost;
        private boolean loaded;
        private boolean relatedPostsVisible;
        private PromisedTask<?, ?, ?> loadTask;

        PostPageView(PostPageManager manager, ViewGroup container, Post post) {
            this.manager = manager;
            this.post = post;
            this.postId = post != null ? post.postId : null;
            view = LayoutInflater.from(container.getContext()).inflate(R.layout.bc_view_post_page, container, false);
            view.setTag(hashCode());
            coverView = (ImageView) view.findViewById(R.id.post_cover);
            titleView = (TextView) view.findViewById(R.id.post_title);
            contentView = (TextView) view.findViewById(R.id.post_content);
            authorView = (TextView) view.findViewById(R.id.post_author);
            likeView = view.findViewById(R.id.issue_btn_like);
            commentCountView = (TextView) view.findViewById(R.id.issue_btn_comment_text);
            commentsView = (ViewGroup) view.findViewById(R.id.post_comments);
            commentInput = (TextView) view.findViewById(R.id.post_comment_input);
            authorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PostPageView.this.post != null && PostPageView.this.post.creator != null) {
                        Intents.openUserProfile(manager.host.getBaseActivity(), PostPageView.this.post.creator.userId, MeTabItem.MeListMode.Unknown);
                    }
                }
            });
            coverView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // a video or a live show's replay plays on the post screen
                    Post shown = PostPageView.this.post;
                    if (shown != null && manager.host.getBaseActivity() instanceof PostPlayerCallback
                            && (isLivePost(shown) || UriUtils.isVideoUri(shown.getMediaUri()))) {
                        ((PostPlayerCallback) manager.host.getBaseActivity()).openVideoFullscreen(shown);
                    }
                }
            });
            likeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PfBasePostListAdapter.toggleLikeWithAccount(manager.host.getBaseActivity(), likeView, PostPageView.this.post);
                }
            });
            commentCountView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showComments(true);
                }
            });
            view.findViewById(R.id.post_comment_send).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendComment();
                }
            });
            bindPost(post);
        }

        public Post getPost() {
            return post;
        }

        public Long getPostId() {
            return postId;
        }

        public boolean isLoaded() {
            return loaded;
        }

        /** The locale of the post's special event, sent with its view reports. */
        public String getTrackingData() {
            return post != null ? post.getFirstSpecLocale() : null;
        }

        public boolean hasRelatedPosts() {
            return completePost != null && completePost.subPosts != null && !completePost.subPosts.isEmpty();
        }

        public boolean isRelatedPostsVisible() {
            return relatedPostsVisible;
        }

        /** Fetches the complete post and shows it; the host hears of the new post. */
        public void load() {
            if (postId == null || loadTask != null) {
                return;
            }
            loadTask = NetworkPost.queryCompletePost(AccountManager.getAccountToken(), postId, null)
                    .then(new PromisedTask.ResultCallback<CompletePost>() {
                        @Override
                        protected void onDone(CompletePost result) {
                            loadTask = null;
                            if (result == null || result.mainPost == null) {
                                return;
                            }
                            loaded = true;
                            completePost = result;
                            bindPost(result.mainPost);
                            loadComments();
                            manager.host.onPostChanged(result.mainPost);
                        }

                        @Override
                        protected void onError(int errorCode) {
                            loadTask = null;
                            manager.host.updateLayoutVisibility(false, false);
                        }
                    });
        }

        public void reloadPost() {
            loaded = false;
            load();
        }

        public void refresh() {
            bindPost(post);
        }

        public void bindPost(Post post) {
            this.post = post;
            if (post == null) {
                return;
            }
            titleView.setText(post.title);
            contentView.setText(post.content);
            authorView.setText(post.creator != null ? post.creator.displayName : null);
            likeView.setTag(Boolean.valueOf(Boolean.TRUE.equals(post.isLiked)));
            likeView.findViewById(R.id.like_ico).setSelected(Boolean.TRUE.equals(post.isLiked));
            ((TextView) likeView.findViewById(R.id.like_text)).setText(String.valueOf(post.likeCount != null ? post.likeCount : 0));
            int comments = post.commentCount != null ? post.commentCount.intValue() : 0;
            commentCountView.setText(view.getResources().getQuantityString(R.plurals.bc_countpattern_comment_count_capital, comments, comments));
            // the cover shows the post's picture, its file as the post list draws it (a video's or an
            // ended live show's is the picture tapped to play it; its media URI is no picture)
            Uri media = post.getPrimaryFile() != null ? post.getPrimaryFile().originalUrl : null;
            if (media != null) {
                Glide.with(view.getContext()).load(media).into(coverView);
            }
        }

        /** Loads the post's comments into the page (each its writer and text). */
        void loadComments() {
            if (postId == null || commentsTask != null) {
                return;
            }
            commentsTask = NetworkPost.listComments(postId, AccountManager.getAccountToken(), 0, 100)
                    .then(new PromisedTask.ResultCallback<NetworkCommon.PageResult<Comment>>() {
                        @Override
                        protected void onDone(NetworkCommon.PageResult<Comment> result) {
                            commentsTask = null;
                            commentsView.removeAllViews();
                            if (result != null && result.results != null) {
                                for (Comment comment : result.results) {
                                    addComment(comment);
                                }
                            }
                        }

                        @Override
                        protected void onError(int errorCode) {
                            commentsTask = null;
                        }
                    });
        }

        private void addComment(Comment comment) {
            View row = LayoutInflater.from(view.getContext()).inflate(R.layout.bc_view_item_comment, commentsView, false);
            ((TextView) row.findViewById(R.id.comment_author)).setText(comment.creator != null ? comment.creator.displayName : null);
            ((TextView) row.findViewById(R.id.comment_text)).setText(comment.comment);
            commentsView.addView(row);
        }

        /** Shows the post's comments; with showKeyboard, the field to write one takes the focus. */
        public void showComments(boolean showKeyboard) {
            loadComments();
            if (showKeyboard) {
                commentInput.requestFocus();
            }
            view.post(new Runnable() {
                @Override
                public void run() {
                    ((android.widget.ScrollView) view).smoothScrollTo(0, commentsView.getTop());
                }
            });
        }

        /** Sends the comment written in the page's field (signed out: after the sign-in). */
        private void sendComment() {
            final String text = commentInput.getText().toString().trim();
            if (text.isEmpty() || postId == null) {
                return;
            }
            AccountManager.requestAccountToken(manager.host.getBaseActivity(), new AccountManager.AccountCallback() {
                @Override
                public void onSuccess(String token) {
                    SocialActions.createComment(token, "Post", postId, text, null, null)
                            .then(new PromisedTask.ResultCallback<Comment>() {
                                @Override
                                protected void onDone(Comment comment) {
                                    commentInput.setText("");
                                    if (comment != null) {
                                        addComment(comment);
                                    }
                                    if (post != null) {
                                        post.commentCount = (post.commentCount != null ? post.commentCount : 0L) + 1;
                                        bindPost(post);
                                    }
                                }
                            });
                }

                @Override
                public void onFail() {
                }

                @Override
                public void onCancel() {
                }
            });
        }

        public void updateCircleInfo(Post post) {
            bindPost(post);
        }

        public void setFollowing(boolean following) {
            if (post != null && post.creator != null) {
                post.creator.isFollowed = following;
            }
        }

        public void setCoverImage(Uri uri) {
            coverView.setImageURI(uri);
        }

        public void onShown() {
            relatedPostsVisible = hasRelatedPosts();
            manager.host.onPostPageShown();
            // opened at the post's comments (Intents.openPostComments)
            Intent intent = manager.host.getBaseActivity() != null ? manager.host.getBaseActivity().getIntent() : null;
            if (intent != null && intent.getBooleanExtra("ShowComments", false) && postId != null
                    && postId == intent.getLongExtra("PostId", -1L)) {
                intent.removeExtra("ShowComments");
                showComments(intent.getBooleanExtra("ShowKeyboard", false));
            }
        }

        public void onPageSelected() {
            manager.host.setViewStartTime(System.currentTimeMillis());
        }

        public void onPageDeselected() {
            onPause();
        }

        public void onResume() {
            manager.host.setViewStartTime(System.currentTimeMillis());
        }

        /** Adds the time since the view started to the host's total and stops the clock. */
        public void onPause() {
            long start = manager.host.getViewStartTime();
            if (start > 0) {
                manager.host.setAccumulatedViewTime(manager.host.getAccumulatedViewTime()
                        + System.currentTimeMillis() - start);
                manager.host.setViewStartTime(0);
            }
        }

        public void onPreviewResult() {
            reloadPost();
        }

        public void onPageDestroyed() {
            if (loadTask != null) {
                loadTask.cancel(true);
                loadTask = null;
            }
        }

        /** The top bar's right button shares the post's link. */
        public void onRightButtonClick(View v) {
            if (postId == null) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, buildPostUrl(postId));
            v.getContext().startActivity(Intent.createChooser(intent, null));
        }

        /** The top bar's second button shows the post's comments, to read or write one. */
        public void onRightSubButtonClick(View v) {
            if (post != null) {
                showComments(true);
            }
        }
    }
}
