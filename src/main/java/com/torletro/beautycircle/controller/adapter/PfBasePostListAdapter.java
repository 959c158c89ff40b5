/*
 * Turns pages of posts into feed rows and decides what a tap on a row opens. Subclasses supply
 * loadPageData. loadRemotePage wraps it to stop paging when a group page has no next sequence, to
 * keep that page's group id and dynamic text values, and to preload original images through
 * onPageLoaded. bindItem fills whichever holder views the row layout has, hides the description
 * for bindDescription, and ends in bindEngagement. Taps reach onItemClick, which logs by list
 * context and opens a link, live stream, replay or post page. Likes wait for an account token,
 * then change the Post in place, and the view tag carries the liked state to the next tap.
 */
package com.torletro.beautycircle.controller.adapter;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.constraint.ConstraintLayout;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.BcLib;
import com.torletro.beautycircle.BcUtils;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.activity.EventPostsActivity;
import com.torletro.beautycircle.controller.activity.PfProductReviewActivity;
import com.torletro.beautycircle.controller.clflurry.AdEvent;
import com.torletro.beautycircle.controller.clflurry.BHomeLog;
import com.torletro.beautycircle.controller.clflurry.BrandFollowEvent;
import com.torletro.beautycircle.controller.clflurry.ClflurryEvent;
import com.torletro.beautycircle.controller.clflurry.EditorialFollowEvent;
import com.torletro.beautycircle.controller.clflurry.LiveSourceTracker;
import com.torletro.beautycircle.controller.clflurry.LooksalonPageViewEvent;
import com.torletro.beautycircle.controller.clflurry.PostEngagementEvent;
import com.torletro.beautycircle.controller.clflurry.PostExternalLinkLog;
import com.torletro.beautycircle.controller.clflurry.PostIdEvent;
import com.torletro.beautycircle.controller.clflurry.PostMediaLog;
import com.torletro.beautycircle.controller.clflurry.ProfileEvent;
import com.torletro.beautycircle.controller.clflurry.RegisterEvent;
import com.torletro.beautycircle.controller.fragment.PageDeveloperFragment;
import com.torletro.beautycircle.model.AdPost;
import com.torletro.beautycircle.model.BCTileImage;
import com.torletro.beautycircle.model.DynamicTextTag;
import com.torletro.beautycircle.model.FileMetadata;
import com.torletro.beautycircle.model.MeTabItem;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.network.LookNetwork;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.model.network.NetworkPost;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.CountFormatter;
import com.torletro.beautycircle.utility.FollowButtonHelper;
import com.torletro.beautycircle.utility.LiveIntentUtils;
import com.torletro.beautycircle.utility.LivePreviewImageHelper;
import com.torletro.beautycircle.utility.RefreshManager;
import com.torletro.beautycircle.utility.SearchTagManager;
import com.torletro.beautycircle.utility.SocialActions;
import com.torletro.beautycircle.utility.UriUtils;
import com.torletro.beautycircle.utility.UserBadgeBinder;
import com.torletro.beautycircle.utility.post.PostPageHelper;
import com.torletro.beautycircle.view.widgetpool.common.PostContentTextView;
import com.renvivel.model.network.account.UserInfo;
import com.renvivel.utility.PriceUtils;
import com.pf.common.PfCommon;
import com.pf.common.android.DeveloperUtils;
import com.pf.common.android.DeviceUtils;
import com.pf.common.glide.GlideUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Defaults;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.StringUtils2;
import com.pf.common.utility.Toasts;
import com.pf.common.utility.UrlUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import w.PfImageView;
import w.TintableImageView;

public abstract class PfBasePostListAdapter extends PostPagingAdapter<PfBasePostListAdapter.PostListViewHolder> implements PostListDataSource {
    /**
     * Ids of the posts bindItem has bound, one entry per post however often its row is rebound.
     * Nothing in this class removes entries, so the set grows as the list scrolls, and it is
     * public for other code to read.
     */
    public final Set<Long> postIds = new HashSet<>();
    /**
     * Follow flag per creator user id, shared by all rows. bindItem seeds an entry from the
     * creator's own flag only when the id is absent, so later binds do not overwrite a value
     * stored through setFollowState with post data. The follow-button fallback in bindItem reads
     * it back by creator id.
     */
    public HashMap<Long, Boolean> followStates = new HashMap<>();
    /**
     * Passed to PostIdEvent as the entry point when a post in a related list is tapped.
     */
    public String entryPoint = "in_app";
    /**
     * Group id of the last group page loaded. It tags every PostEngagementEvent sent from a row
     * and is what getNextCursor returns; clearPageTag sets it back to null.
     */
    String pageTag;
    String brandTag = "YMK";
    /**
     * Page sequence of the last group page loaded. refresh clears it before reloading; apart from
     * that only loadRemotePage writes it.
     */
    String nextCursor;
    /** The page sequence a group page ends with: an empty one (no later page). */
    private static final String endMarker = "";
    /**
     * Values built from the dynamic text tags of the last group page; each new group page replaces
     * the whole map.
     */
    Map<String, String> dynamicTextTags;
    /**
     * Counts taps handled by onItemClick. Null posts, ad posts and redirect posts (useRedirect 1
     * with a media uri) return before the increment, so they are not counted.
     */
    public long clickCount;
    /**
     * Id passed to the salon, editorial and brand click events in onItemClick.
     */
    public long sourceId;
    String listSource;
    /**
     * Exposed by getPrevCursor as a decimal string, which onItemClick sends as the previous cursor
     * of the related-post event.
     */
    Long userId;
    /**
     * Set only by setSalonSource and never reset here. When on, a tap logs a salon page-view event
     * instead of the related and list-type events. A try-it tap that needs sign-up then records
     * the salon popup as the register source.
     */
    private boolean salonMode = false;
    /**
     * Source named in the salon click event, replaced by setSalonSource.
     */
    private String salonSource = "YMK";
    /**
     * Chosen by setUserListType. On taps it picks the editorial or the brand follow click event;
     * other types, or null, log neither.
     */
    private NetworkUser.UserListType userListType;
    /**
     * Set by enableShopLook. It matters only while keyword is null: the post page then opens with
     * the shop-look keyword instead of null.
     */
    private boolean shopLookEnabled;
    /**
     * One color for every state, built by setBannerMaskTint. bindItem applies it only to banner
     * masks that are TintableImageView.
     */
    private ColorStateList tintColors;
    /**
     * Shared by every cover view. It reads the Post from the tapped view's tag, so bindItem must
     * call setTag(post) on the cover before attaching it. A view with no tag hands onItemClick
     * null, which it ignores.
     */
    private View.OnClickListener postClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Post post = (Post) view.getTag();
            PfBasePostListAdapter.this.onItemClick(post);
        }
    };
    // Pixel height of three description lines, measured once.
    private int threeLinesHeight = -1;
    /**
     * Created on the first setTimeAgoWithIcon call and reused by every later row. Its drawable
     * size comes from the text size of the TextView that created it, so all rows share that first
     * size.
     */
    private DynamicDrawableSpan timeSpan;
    /**
     * Shared autolinker from SearchTagManager. bindDescription passes post text through it and
     * renders the result as HTML.
     */
    protected com.twitter.Autolink textFormatter = SearchTagManager.getInstance().store;

    /**
     * Holds every view a post row layout may contain. findViewById returns null for ids a layout
     * lacks, so a field stays null when its view is absent from the inflated row. The holder is
     * built once per row and reused as posts are rebound into it.
     */
    static class PostListViewHolder extends SimpleViewHolder {
        public View author_div;
        public ImageView avatar_crown;
        public TextView circle_name;
        public View following_container;
        public View issue_bottom_option;
        public View issue_btn_circle_it;
        public TextView issue_btn_circle_it_text;
        public View issue_btn_comment;
        public TextView issue_btn_comment_text;
        public View issue_btn_like;
        public TextView issue_btn_view_count;
        public View like_ico;
        public TextView like_text;
        public TextView post_author;
        public PfImageView post_avatar;
        public View post_banner_mask;
        public View post_bottom_padding;
        public View post_box;
        public View post_buyable_sold_out;
        public View post_cover_adjusted_panel;
        public PfImageView post_cover;
        public ImageView post_cover_background;
        public TextView post_description;
        public View post_description_divider;
        public View post_description_more;
        public TextView post_download_count;
        public View post_download_icon;
        public PostContentTextView post_engagement_text;
        public View post_host_panel;
        public View post_engagement_divider;
        public TextView post_host;
        public TextView post_index;
        public View post_item;
        public View post_live_icon;
        public TextView post_live_like;
        public ImageView post_live_preview;
        public View post_live_status;
        public TextView post_live_watch;
        public View post_like_comment_outter;
        public TextView post_like_count;
        public View post_like_icon;
        public View post_like_panel;
        public TextView post_comment_count;
        public View post_comment_icon;
        public TextView post_repost_count;
        public View post_repost_icon;
        public View post_play_icon;
        public View post_prem_tag;
        public TextView post_promotion;
        public TextView post_title;
        public View post_top_panel;
        public View post_visit_btn;
        public View root;
        public TextView post_buyable_price;
        public TextView post_time_ago;
        public View post_try_it;
        public TextView post_try_it_action;

        /**
         * Runs each lookup once per holder so binding does no view searches; root keeps the
         * inflated row itself.
         */
        public PostListViewHolder(View view) {
            super(view);
            this.root = view;
            this.following_container = view.findViewById(R.id.following_post_container);
            this.post_index = (TextView) view.findViewById(R.id.post_index);
            this.post_banner_mask = view.findViewById(R.id.post_banner_mask);
            this.post_avatar = (PfImageView) view.findViewById(R.id.post_avatar);
            this.avatar_crown = (ImageView) view.findViewById(R.id.avatar_crown);
            this.post_author = (TextView) view.findViewById(R.id.post_author);
            this.circle_name = (TextView) view.findViewById(R.id.circle_name);
            this.author_div = view.findViewById(R.id.author_div);
            this.post_top_panel = view.findViewById(R.id.post_top_panel);
            this.post_cover_adjusted_panel = view.findViewById(R.id.post_cover_adjusted_panel);
            this.post_item = view.findViewById(R.id.post_item);
            this.post_box = view.findViewById(R.id.post_box);
            this.post_host = (TextView) view.findViewById(R.id.post_host);
            this.post_cover_background = (ImageView) view.findViewById(R.id.post_cover_background);
            this.post_cover = (PfImageView) view.findViewById(R.id.post_cover);
            this.post_prem_tag = view.findViewById(R.id.post_premium_tag);
            this.post_live_icon = view.findViewById(R.id.post_live_icon);
            this.post_live_preview = (ImageView) view.findViewById(R.id.post_live_preview);
            this.post_live_status = view.findViewById(R.id.post_live_status);
            this.post_live_watch = (TextView) view.findViewById(R.id.post_live_watch);
            this.post_live_like = (TextView) view.findViewById(R.id.post_live_like);
            this.post_play_icon = view.findViewById(R.id.post_play_icon);
            this.post_title = (TextView) view.findViewById(R.id.post_title);
            this.post_time_ago = (TextView) view.findViewById(R.id.post_time_ago);
            this.post_buyable_price = (TextView) view.findViewById(R.id.post_buyable_price);
            this.post_promotion = (TextView) view.findViewById(R.id.post_promotion);
            this.post_buyable_sold_out = view.findViewById(R.id.post_buyable_sold_out);
            this.like_ico = view.findViewById(R.id.like_ico);
            this.like_text = (TextView) view.findViewById(R.id.like_text);
            this.post_description = (TextView) view.findViewById(R.id.post_description);
            this.post_description_divider = view.findViewById(R.id.post_description_divider);
            this.post_bottom_padding = view.findViewById(R.id.post_bottom_padding);
            this.post_description_more = view.findViewById(R.id.post_description_more);
            this.issue_bottom_option = view.findViewById(R.id.issue_bottom_option);
            this.issue_btn_like = view.findViewById(R.id.issue_btn_like);
            this.issue_btn_comment = view.findViewById(R.id.issue_btn_comment);
            this.issue_btn_circle_it = view.findViewById(R.id.issue_btn_circle_it);
            this.issue_btn_comment_text = (TextView) view.findViewById(R.id.issue_btn_comment_text);
            this.issue_btn_circle_it_text = (TextView) view.findViewById(R.id.issue_btn_circle_it_text);
            this.issue_btn_view_count = (TextView) view.findViewById(R.id.issue_btn_view_count);
            this.post_like_comment_outter = view.findViewById(R.id.post_like_comment_outter);
            this.post_like_icon = view.findViewById(R.id.post_like_icon);
            this.post_comment_icon = view.findViewById(R.id.post_comment_icon);
            this.post_repost_icon = view.findViewById(R.id.post_repost_icon);
            this.post_download_icon = view.findViewById(R.id.post_download_icon);
            this.post_like_count = (TextView) view.findViewById(R.id.post_like_count);
            this.post_comment_count = (TextView) view.findViewById(R.id.post_comment_count);
            this.post_repost_count = (TextView) view.findViewById(R.id.post_repost_count);
            this.post_download_count = (TextView) view.findViewById(R.id.post_download_count);
            this.post_like_panel = view.findViewById(R.id.post_like_panel);
            this.post_try_it_action = (TextView) view.findViewById(R.id.post_try_it_action);
            this.post_try_it = view.findViewById(R.id.post_try_it);
            this.post_engagement_text = (PostContentTextView) view.findViewById(R.id.post_engagement_text);
            this.post_engagement_divider = view.findViewById(R.id.post_engagement_divider);
        }
    }

    /**
     * Writes the count as formatCount text. A null or negative count leaves the text as it was, so
     * a like count that drops below zero keeps its previous label. Example: 2500 shows "2K" and 0
     * shows a single space.
     */
    static void setFormattedCount(TextView textView, Long count) {
        if (textView != null && count != null && count.longValue() >= 0) {
            textView.setText(formatCount(count.longValue()));
        }
    }

    /**
     * Stores the liked state in the view tag for toggleLike and selects the icon and count. When
     * animate is set, the icon pulses to 1.5x and back over 300ms and the adapter is notified.
     */
    private void setPostLikeState(View view, boolean liked, boolean animate) {
        if (view != null) {
            // The tag is the state toggleLike reads as the value before the tap, so it has to be
            // written here at bind time; a panel never bound this way has no Boolean tag to read.
            view.setTag(Boolean.valueOf(liked));
            View stateView = view.findViewById(R.id.post_like_icon);
            if (stateView != null) {
                stateView.setSelected(liked);
                if (animate) {
                    ObjectAnimator pulse = ObjectAnimator.ofPropertyValuesHolder(stateView, new PropertyValuesHolder[]{PropertyValuesHolder.ofFloat("scaleX", new float[]{1.0f, 1.5f, 1.0f}), PropertyValuesHolder.ofFloat("scaleY", new float[]{1.0f, 1.5f, 1.0f})});
                    pulse.setDuration(300);
                    pulse.start();
                }
            }
            // Selects the count too, so a selector color on it follows the icon.
            stateView = view.findViewById(R.id.post_like_count);
            if (stateView != null) {
                stateView.setSelected(liked);
            }
            // Only after a tap: rebinding every row lets bindEngagement redraw counts from the
            // Post fields toggleLike has just changed.
            if (animate) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Static variant for the bottom option bar. It stores the state in the tag for
     * toggleLikeWithAccount and pulses the icon to 2x when animate is set. It never notifies the
     * adapter.
     */
    static void setLikeViewState(View view, boolean liked, boolean animate) {
        if (view != null) {
            // toggleLikeWithAccount reads this tag as the state before the tap. With animate off,
            // as bindItem calls it, only selection and the tag change.
            view.setTag(Boolean.valueOf(liked));
            View stateView = view.findViewById(R.id.like_ico);
            if (stateView != null) {
                stateView.setSelected(liked);
                if (animate) {
                    ObjectAnimator pulse = ObjectAnimator.ofPropertyValuesHolder(stateView, new PropertyValuesHolder[]{PropertyValuesHolder.ofFloat("scaleX", new float[]{1.0f, 2.0f, 1.0f}), PropertyValuesHolder.ofFloat("scaleY", new float[]{1.0f, 2.0f, 1.0f})});
                    pulse.setDuration(300);
                    pulse.start();
                }
            }
            // Selects the like count label as well, so its selector state matches the icon.
            stateView = view.findViewById(R.id.like_text);
            if (stateView != null) {
                stateView.setSelected(liked);
            }
        }
    }

    /**
     * Forwards everything to PostPagingAdapter and adds a fixed 20 as its fourth argument. No
     * state of this class is set here, so the setters below configure the list after construction.
     */
    public PfBasePostListAdapter(Activity activity, ViewGroup owner, int itemLayout, String cacheFileName, PostListListener listener, boolean adsEnabled) {
        super(activity, owner, itemLayout, 20, cacheFileName, listener, adsEnabled);
    }

    /**
     * Stores the type and, for editorial and brand lists, sets keyword, which onItemClick passes
     * when opening posts and replays. Other types leave keyword unchanged. The switch needs a
     * non-null type; switching on null throws NullPointerException.
     */
    public void setUserListType(NetworkUser.UserListType userListType) {
        this.userListType = userListType;
        switch (userListType) {
            case EDITORIAL:
                this.keyword = "Editorial";
                return;
            case BRAND:
                this.keyword = "Brand";
                return;
            default:
                return;
        }
    }

    /**
     * Turns salon mode on and names the source for salon click events. Nothing in this class turns
     * the mode off again.
     */
    void setSalonSource(String source) {
        this.salonMode = true;
        this.salonSource = source;
    }

    /**
     * Opens whatever a tap on a row leads to, logging the tap first. Redirect posts open their
     * media uri at once. Otherwise the checks run in this order: following-tab link, live stream,
     * live replay, then the regular post page. Because of that order, a link post in the following
     * tab never reaches the live checks.
     */
    @Override
    protected void onItemClick(final Post post) {
        if (post != null && !(post instanceof AdPost)) {
            boolean openExpanded;
            Integer useRedirect = post.getUseRedirect();
            Uri mediaUri = post.getMediaUri();
            // useRedirect must equal 1 and a media uri must exist. This path skips all logging and
            // the clickCount increment.
            if (useRedirect != null && useRedirect.intValue() == 1 && mediaUri != null) {
                Intents.openUri(this.activity, mediaUri, "", "");
                return;
            }
            if (this.salonMode) {
                new LooksalonPageViewEvent("click_item", this.salonSource, this.sourceId, false, 0L);
            } else {
                // Related lists log a page-view click, but only when the creator is known. The
                // media log source is set for both related categories either way.
                if ("related_post".equals(this.category) || "related_search".equals(this.category)) {
                    if (post.creator != null) {
                        new PostIdEvent("pageview", "related_post", post.postId, Long.valueOf(post.creator.userId), "click", this.category, getPrevCursor(), getTitle(), this.entryPoint, null, null, post, Boolean.valueOf(post.isFirstButtonWithoutLink()), post.getFirstSpecLocale());
                    }
                    PostMediaLog.source = "bc_related_post";
                }
                if (this.userListType != null) {
                    switch (this.userListType) {
                        case EDITORIAL:
                            new EditorialFollowEvent("click_item", this.sourceId);
                            break;
                        case BRAND:
                            new BrandFollowEvent("click_item", this.sourceId);
                            break;
                        default:
                            break;
                    }
                }
            }
            // openExpanded is handed to Intents.openPost. It is true in the main activity class or
            // the event posts screen and false on any other screen.
            if (BcLib.getMainActivityClass().isInstance(this.activity) || (this.activity instanceof EventPostsActivity)) {
                openExpanded = true;
            } else {
                openExpanded = false;
            }
            // A following-tab post with a link and no content. handleUri gets the first try; if it
            // declines, the tap is logged as an external link. Video links then open in the post
            // page and others as a plain uri. getMediaUri is non-null here because
            // isFollowingVisit checked it.
            if (isFollowingVisit(post)) {
                if (!UriUtils.handleUri(this.activity, post.getMediaUri())) {
                    if (post.postId != null) {
                        new PostExternalLinkLog(post.postId.toString(), post.getMediaUri().toString(), "pic");
                    }
                    Uri mediaUri2 = post.getMediaUri();
                    if (mediaUri2 != null && UriUtils.isVideoUri(mediaUri2)) {
                        Intents.openPost(this.activity, post, true, this, 1, this.forceRefresh, openExpanded, this.keyword, this.listKey);
                    } else {
                        Intents.openUri(this.activity, mediaUri2, "", "");
                    }
                }
            } else if (PostPageHelper.isLive(post)) {
                if (!(post.tags == null || post.tags.liveTag == null || post.tags.liveTag.liveId == null)) {
                    // The tracker source follows the category: null or "trending" gives Trending,
                    // "following" gives Following, "profile_posts" gives Profile, and anything
                    // else, such as "related_post", gives Others. A live post with no live id
                    // opens nothing but still counts as a click.
                    if (this.category == null || "trending".equals(this.category)) {
                        LiveSourceTracker.setSource("Trending");
                    } else if ("following".equals(this.category)) {
                        LiveSourceTracker.setSource("Following");
                    } else if ("profile_posts".equals(this.category)) {
                        LiveSourceTracker.setSource("Profile");
                    } else {
                        LiveSourceTracker.setSource("Others");
                    }
                    LiveIntentUtils.liveIntentBuilder(this.activity).setFinishOnBack(true).setLiveId(post.tags.liveTag.liveId.longValue()).launch();
                }
            } else if (PostPageHelper.isLiveReplay(post)) {
                Intents.openLiveReplay(this.activity, post, this, this.keyword);
            } else {
                // On a product review screen the tap is logged with the post's sku rating as text,
                // or null when the post has no sku tag.
                if (this.activity instanceof PfProductReviewActivity) {
                    String rate = null;
                    if (!(post.tags == null || post.tags.skuTag == null)) {
                        rate = Integer.toString(post.tags.skuTag.rate);
                    }
                    ((PfProductReviewActivity) this.activity).logActionWithValue("review_see_more", rate);
                }
                // Example: shop look on with keyword null gives "Shop_Look_Page". Shop look on
                // with keyword "Brand" keeps "Brand". Shop look off passes keyword as is, null
                // included.
                String shopKeyword = (!this.shopLookEnabled || this.keyword != null) ? this.keyword : "Shop_Look_Page";
                Intents.openPost(this.activity, post, true, this, 1, this.forceRefresh, openExpanded, shopKeyword, this.listKey);
            }
            this.clickCount++;
        }
    }

    /**
     * Shows the post text and decides whether the more link appears. bindItem hides the
     * description, its divider, the bottom padding and the more link, so this must run after
     * bindItem on the same holder for the text to show. Taps on the text or the more link go to
     * onItemClick.
     */
    protected void bindDescription(PostListViewHolder postListViewHolder, final Post post) {
        View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PfBasePostListAdapter.this.onItemClick(post);
            }
        };
        if (postListViewHolder.post_description != null) {
            // Empty or null content hides the block. The divider and padding are used without null
            // checks, so a layout with a description view needs both.
            if (TextUtils.isEmpty(post.content)) {
                postListViewHolder.post_description.setVisibility(View.GONE);
                postListViewHolder.post_description_divider.setVisibility(View.GONE);
                postListViewHolder.post_bottom_padding.setVisibility(View.GONE);
            } else {
                // Links are added before the markup is parsed, so Html.fromHtml turns them into
                // URL spans in the displayed text.
                String linkedContent = this.textFormatter.autoLink(post.content);
                postListViewHolder.post_description.setVisibility(View.VISIBLE);
                postListViewHolder.post_description_divider.setVisibility(View.VISIBLE);
                postListViewHolder.post_bottom_padding.setVisibility(View.VISIBLE);
                // Bold tags are stripped from the linked text, whether authored or added by the
                // autolinker, so no part renders bold. trim drops edge whitespace before parsing.
                CharSequence description = Html.fromHtml(linkedContent.replace("<strong>", "").replace("</strong>", "").replace("<b>", "").replace("</b>", "").trim());
                postListViewHolder.post_description.setText(description);
                postListViewHolder.post_description.setOnClickListener(itemClickListener);
                if (postListViewHolder.post_description_more != null) {
                    // Past 300 characters the more link shows without measuring. Shorter text is
                    // laid out at screen width minus two t20dp margins and compared with the
                    // height of three lines. With a 1080 px screen and a t20dp of 60 px, the width
                    // is 960 px, and text taller than three lines shows the link. The link is not
                    // hidden here, so the reset in bindItem is what keeps it hidden for short
                    // text.
                    if (description.length() > 300) {
                        postListViewHolder.post_description_more.setVisibility(View.VISIBLE);
                    } else {
                        int layoutWidth = DeviceUtils.getScreenWidth() - (DisplayUtils.getDimensionPixelSize(R.dimen.t20dp) * 2);
                        int textHeight = measureTextHeight(description, postListViewHolder.post_description.getTextSize(), layoutWidth, 0);
                        // Measured with the first described row's text size and width, then reused
                        // for every later row. Rows with a different text size still compare
                        // against that first height.
                        if (this.threeLinesHeight == -1) {
                            this.threeLinesHeight = measureLines(3, postListViewHolder.post_description.getTextSize(), layoutWidth, 0);
                        }
                        if (textHeight > this.threeLinesHeight) {
                            postListViewHolder.post_description_more.setVisibility(View.VISIBLE);
                        }
                    }
                    postListViewHolder.post_description_more.setOnClickListener(itemClickListener);
                }
            }
        }
    }

    @Override
    protected void bindItem(final Post post, int position, PostListViewHolder postListViewHolder) {
        // Recorded before any view is bound, so a post counts even if its row lacks every optional
        // view.
        this.postIds.add(post.postId);
        View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PfBasePostListAdapter.this.onItemClick(post);
            }
        };
        // Clears any touch listener and clickability left on the mask, so it does not consume
        // taps.
        if (postListViewHolder.post_banner_mask != null) {
            postListViewHolder.post_banner_mask.setOnTouchListener(null);
            postListViewHolder.post_banner_mask.setClickable(false);
            if (this.tintColors != null && (postListViewHolder.post_banner_mask instanceof TintableImageView)) {
                ((TintableImageView) postListViewHolder.post_banner_mask).setTintColor(this.tintColors);
            }
        }
        if (postListViewHolder.post_top_panel != null) {
            postListViewHolder.post_top_panel.setVisibility(View.VISIBLE);
        }
        if (postListViewHolder.author_div != null) {
            postListViewHolder.author_div.setVisibility(View.VISIBLE);
        }
        UserInfo userInfo;
        // A known creator also seeds followStates. Without a creator, a placeholder user with id
        // -1 keeps the profile click handlers inert, since they require an id above 0, and shows
        // an empty name.
        if (post.creator != null) {
            userInfo = post.creator.toUserInfo();
            if (!this.followStates.containsKey(Long.valueOf(userInfo.id))) {
                setFollowState(Long.valueOf(userInfo.id), userInfo.isFollowed);
            }
        } else {
            userInfo = new UserInfo();
            userInfo.id = -1L;
            userInfo.avatarUrl = null;
            userInfo.displayName = "";
            userInfo.userType = "Unknown";
        }
        if (postListViewHolder.post_avatar != null) {
            postListViewHolder.post_avatar.setImageURI(userInfo.avatarUrl);
            final UserInfo userInfo2 = userInfo;
            postListViewHolder.post_avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only positive ids open a profile. In the following tab the profile event
                    // source is set to "following" before opening.
                    if (userInfo2.id > 0) {
                        if ("following".equals(PfBasePostListAdapter.this.category)) {
                            ProfileEvent.source = "following";
                        }
                        Intents.openUserProfile(PfBasePostListAdapter.this.activity, userInfo2.id, MeTabItem.MeListMode.Unknown);
                    }
                }
            });
        }
        // The try-it button appears only when the post has an action uri. Otherwise the button and
        // its label are hidden, which lets the follow fallback below take over the label.
        if (postListViewHolder.post_try_it != null) {
            final Uri actionUri = post.getActionUri();
            if (actionUri != null) {
                View.OnClickListener tryItClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String lookTypeName;
                        if (post.lookType != null) {
                            lookTypeName = post.lookType.codeName;
                        } else {
                            lookTypeName = null;
                        }
                        // Contest id stays -1 when the post has no contest attachment, and the
                        // look type name is null without a look type. Both go into the click
                        // event.
                        Long contestId = Long.valueOf(-1L);
                        if (!(post.attachments == null || post.attachments.getContestAttachment() == null || post.attachments.getContestAttachment().getContest() == null)) {
                            contestId = post.attachments.getContestAttachment().getContest().contestId;
                        }
                        // The shop-look source is set from the keyword before the click event is
                        // created.
                        PostIdEvent.setShopLookSource(PfBasePostListAdapter.this.keyword, null);
                        new ClflurryEvent("click", "waterfall", lookTypeName, PfBasePostListAdapter.this.category, post.postId, contestId, post.hasActionButtons(), null, null);
                        // In developer mode the raw action uri is copied to the clipboard.
                        if (DeveloperUtils.isDeveloperMode()) {
                            ClipboardManager clipboardManager = (ClipboardManager) PfCommon.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                            if (clipboardManager != null) {
                                clipboardManager.setPrimaryClip(ClipData.newPlainText(null, actionUri.toString()));
                            }
                        }
                        // Creators whose type and attachments require sign-up to try route to the
                        // sign-up dialog instead. Nothing after this runs, so no count changes and
                        // no uri opens. The register source records the salon or try-it popup.
                        if (post.creator != null && PostPageHelper.needsRegisterToTry(post.creator.userType, post.attachments)) {
                            RegisterEvent.source = PfBasePostListAdapter.this.salonMode ? "look_salon_popup" : "try_it_popup";
                            Intents.openSignUpDialogWithRedirect(PfBasePostListAdapter.this.activity, "looks", DisplayUtils.getString(R.string.bc_promote_register_title_try_look), null);
                            return;
                        }
                        // For try-look uris the local count goes up by one and the label is
                        // redrawn at once: a count of 41 becomes 42 and shows the plural string
                        // for 42. A null count stays null and the label keeps its text.
                        // LookNetwork.tryLook is called in both cases.
                        if (PostPageHelper.isTryLookUri(actionUri.toString())) {
                            if (postListViewHolder.issue_btn_view_count != null && post.lookDownloadCount != null) {
                                post.lookDownloadCount = Long.valueOf(post.lookDownloadCount.longValue() + 1);
                                int tryCount = post.lookDownloadCount.intValue();
                                postListViewHolder.issue_btn_view_count.setText(PfBasePostListAdapter.this.activity.getResources().getQuantityString(R.plurals.bc_countpattern_try_count_capital, tryCount, new Object[]{Integer.valueOf(tryCount)}));
                            }
                            LookNetwork.tryLook(post.postId.longValue());
                        }
                        // The opened uri is the converted action uri with a SourceType field taken
                        // from the post type, plus editMode Live for the two action names matched
                        // below. The result of buildUrl is what opens.
                        HttpRequest httpRequest = new HttpRequest(PostPageHelper.UriConverter.convert(actionUri).toString());
                        httpRequest.addFormField("SourceType", post.postType);
                        String uri = actionUri.toString();
                        if (uri.contains("action_getShareLook") || uri.contains("action/tryMKCollection")) {
                            httpRequest.addFormField("editMode", "Live");
                        }
                        Intents.openUri(PfBasePostListAdapter.this.activity, Uri.parse(httpRequest.buildUrl()), "BeautyCircle", "try_it");
                    }
                };
                // The container and the label share one handler. The label is restyled as a filled
                // white-text button because the follow fallback below may have restyled it on an
                // earlier bind of this holder.
                postListViewHolder.post_try_it.setOnClickListener(tryItClickListener);
                postListViewHolder.post_try_it.setVisibility(View.VISIBLE);
                if (postListViewHolder.post_try_it_action != null) {
                    postListViewHolder.post_try_it_action.setText(context.getString(R.string.bc_try_it));
                    postListViewHolder.post_try_it_action.setVisibility(View.VISIBLE);
                    postListViewHolder.post_try_it_action.setOnClickListener(tryItClickListener);
                    postListViewHolder.post_try_it_action.setTextColor(context.getResources().getColorStateList(R.color.bc_color_white));
                    postListViewHolder.post_try_it_action.setBackgroundResource(R.drawable.bc_general_radius_new_button_style1_background);
                }
            } else {
                postListViewHolder.post_try_it.setVisibility(View.GONE);
                if (postListViewHolder.post_try_it_action != null) {
                    postListViewHolder.post_try_it_action.setVisibility(View.GONE);
                }
            }
        }
        // When the label exists, try-it left it hidden, and followStates has a flag for the
        // creator, the same label becomes a follow button. The cached flag is copied onto the
        // creator first, so the binder starts from it. Both this path and the try-it path set text
        // color and background, so a recycled holder does not keep the other style.
        if (!(postListViewHolder.post_try_it_action == null || postListViewHolder.post_try_it_action.getVisibility() == View.VISIBLE || post.creator == null || this.followStates.get(post.creator.userId) == null)) {
            post.creator.isFollowed = this.followStates.get(post.creator.userId);
            postListViewHolder.post_try_it_action.setVisibility(View.VISIBLE);
            FollowButtonHelper.Binder binder = new FollowButtonHelper.Binder(postListViewHolder.post_try_it_action, postListViewHolder.post_try_it_action, post.creator.toUserInfo()).setListener(new FollowButtonHelper.FollowListener() {
                @Override
                public void onFollowClick() {
                    if ("following".equals(PfBasePostListAdapter.this.category)) {
                        new BHomeLog("click", "following", "follow_like", true, 0L);
                    }
                }
            });
            binder.bind();
            postListViewHolder.post_try_it_action.setTextColor(context.getResources().getColorStateList(R.color.bc_follow_text_selector));
            postListViewHolder.post_try_it_action.setBackgroundResource(R.drawable.bc_general_radius_follow_button_style_background);
        }
        // The crown image is loaded from the user type first, and badges are then bound for known
        // creators only. The placeholder user's "Unknown" type still goes to loadImage.
        if (postListViewHolder.avatar_crown != null) {
            if (userInfo.userType != null) {
                BcUtils.loadImage(postListViewHolder.avatar_crown, userInfo.userType);
            }
            if (post.creator != null) {
                UserBadgeBinder.bindUserBadges(post.creator.toUserInfo(), null, postListViewHolder.avatar_crown);
            }
        }
        // The index is shown only in developer mode, as "#" plus the adapter position, such as
        // "#7". It is hidden otherwise, so recycled rows drop it.
        if (postListViewHolder.post_index != null) {
            postListViewHolder.post_index.setVisibility(DeveloperUtils.isDeveloperMode() ? View.VISIBLE : View.GONE);
            if (DeveloperUtils.isDeveloperMode()) {
                postListViewHolder.post_index.setText("#" + position);
            }
        }
        // Tapping the author name opens the same profile as the avatar, with the same id above 0
        // guard and the same following-tab source.
        if (!(postListViewHolder.post_author == null || userInfo == null)) {
            postListViewHolder.post_author.setText(userInfo.displayName);
            final UserInfo userInfo3 = userInfo;
            postListViewHolder.post_author.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (userInfo3.id > 0) {
                        if ("following".equals(PfBasePostListAdapter.this.category)) {
                            ProfileEvent.source = "following";
                        }
                        Intents.openUserProfile(PfBasePostListAdapter.this.activity, userInfo3.id, MeTabItem.MeListMode.Unknown);
                    }
                }
            });
        }
        // The first circle names the row. An ad with no circles gets the sponsored label, and any
        // other post with none hides the label.
        if (postListViewHolder.circle_name != null) {
            if (post.circles == null || post.circles.isEmpty()) {
                if (post instanceof AdPost) {
                    postListViewHolder.circle_name.setText(R.string.bc_circle_name_sponsored);
                    postListViewHolder.circle_name.setVisibility(View.VISIBLE);
                } else {
                    postListViewHolder.circle_name.setVisibility(View.GONE);
                }
            } else {
                String circleName = post.circles.get(0).circleName;
                postListViewHolder.circle_name.setText(circleName);
                postListViewHolder.circle_name.setVisibility(View.VISIBLE);
            }
        }
        // Both branches tag the box with the post, so listeners reading the tag get the current
        // post. Posts with a media uri get the redirect background and others none.
        if (postListViewHolder.post_box != null) {
            if (post.getMediaUri() != null) {
                postListViewHolder.post_box.setBackgroundResource(R.color.bc_issue_redirect);
                postListViewHolder.post_box.setTag(post);
            } else {
                postListViewHolder.post_box.setBackgroundResource(0);
                postListViewHolder.post_box.setTag(post);
            }
        }
        // The host label comes from the file's domain name, or else is parsed from the media uri.
        // With no media uri the text is cleared and hidden, so a recycled row shows no host from a
        // previous post.
        if (postListViewHolder.post_host != null) {
            if (post.getMediaUri() != null) {
                String domainName;
                if (TextUtils.isEmpty(post.getPrimaryFile().domainName)) {
                    domainName = UrlUtils.getDomain(post.getMediaUri().toString(), true);
                } else {
                    domainName = post.getPrimaryFile().domainName;
                }
                if (domainName == null) {
                    Toasts.showDebug("redirect post with empty url, post ID: " + post.postId);
                } else {
                    postListViewHolder.post_host.setText(domainName);
                    postListViewHolder.post_host.setVisibility(View.VISIBLE);
                    if (postListViewHolder.post_host_panel != null) {
                        postListViewHolder.post_host_panel.setVisibility(UriUtils.isVideoUri(post.getMediaUri()) ? View.GONE : View.VISIBLE);
                    }
                }
            } else {
                postListViewHolder.post_host.setText("");
                postListViewHolder.post_host.setVisibility(View.GONE);
                if (postListViewHolder.post_host_panel != null) {
                    postListViewHolder.post_host_panel.setVisibility(View.GONE);
                }
            }
        }
        // Visit button for following-tab link posts. A tap logs the link, gives it to handleUri,
        // and opens it as a plain uri if handleUri declines.
        if (postListViewHolder.post_visit_btn != null) {
            if (isFollowingVisit(post)) {
                postListViewHolder.post_visit_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Uri mediaUri = post.getMediaUri();
                        new PostExternalLinkLog(post.postId.toString(), post.getMediaUri().toString(), "visit_btn");
                        if (!UriUtils.handleUri(PfBasePostListAdapter.this.activity, mediaUri)) {
                            Intents.openUri(PfBasePostListAdapter.this.activity, mediaUri, "", "");
                        }
                    }
                });
                postListViewHolder.post_visit_btn.setVisibility(View.VISIBLE);
            } else {
                postListViewHolder.post_visit_btn.setVisibility(View.GONE);
            }
        }
        // Hidden on every bind; nothing in this class shows it.
        if (postListViewHolder.post_cover_background != null) {
            postListViewHolder.post_cover_background.setVisibility(View.GONE);
        }
        if (postListViewHolder.post_cover != null) {
            Uri uri;
            String dominantColor;
            int width;
            int height;
            // Image size starts from the primary file, with 0 for any missing dimension, and live
            // posts that have a snapshot size use that instead. Zero sizes later skip both the
            // aspect-ratio math and the live preview margins.
            FileMetadata primaryFile = post.getPrimaryFile();
            if (primaryFile != null) {
                uri = primaryFile.originalUrl;
                width = primaryFile.width != null ? primaryFile.width.intValue() : 0;
                height = primaryFile.height != null ? primaryFile.height.intValue() : 0;
                if (PostPageHelper.isLive(post)) {
                    if (!(post.tags == null || post.tags.liveTag == null || post.tags.liveTag.snapshotSize == null)) {
                        height = post.tags.liveTag.snapshotSize.height;
                        width = post.tags.liveTag.snapshotSize.width;
                    }
                }
                dominantColor = primaryFile.dominantedColor;
            } else {
                dominantColor = null;
                uri = null;
                height = 0;
                width = 0;
            }
            if (uri != null) {
                // With developer image loading off, the cover stays visible but is given a null
                // uri, so the layout is kept while nothing is fetched.
                if (PageDeveloperFragment.isImageLoadingDisabled()) {
                    uri = null;
                }
                postListViewHolder.post_cover.setVisibility(View.VISIBLE);
                postListViewHolder.post_cover.loadImage(uri, Integer.valueOf(width), Integer.valueOf(height), "#00000000");
                postListViewHolder.post_cover.setTag(post);
                postListViewHolder.post_cover.setOnClickListener(this.postClickListener);
                // A long press reports the post to the listener and drops the click listener.
                // Returning false leaves the press unconsumed, and the platform would otherwise
                // also deliver a click on release. The next bind attaches postClickListener again.
                postListViewHolder.post_cover.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (PfBasePostListAdapter.this.listener != null) {
                            PfBasePostListAdapter.this.listener.onPostSelected(post);
                            postListViewHolder.post_cover.setOnClickListener(null);
                        }
                        return false;
                    }
                });
            } else {
                postListViewHolder.post_cover.setVisibility(View.GONE);
                postListViewHolder.post_cover.setOnClickListener(null);
                postListViewHolder.post_cover.setOnLongClickListener(null);
            }
            if (!(postListViewHolder.post_live_icon == null || postListViewHolder.post_live_preview == null)) {
                // Live posts show the live icon and a preview loaded by live id. When snapshotsV2
                // is absent, the snapshot size replaces the cover size for the margin math below.
                if (PostPageHelper.isLive(post)) {
                    postListViewHolder.post_live_icon.setVisibility(View.VISIBLE);
                    postListViewHolder.post_live_preview.setVisibility(View.VISIBLE);
                    if (!(postListViewHolder.post_live_preview == null || post.tags == null || post.tags.liveTag == null)) {
                        LivePreviewImageHelper.loadLivePreview(post.tags.liveTag.liveId, postListViewHolder.post_live_preview);
                        if (post.tags.liveTag.snapshotsV2 == null && post.tags.liveTag.snapshotSize != null) {
                            width = post.tags.liveTag.snapshotSize.width;
                            height = post.tags.liveTag.snapshotSize.height;
                        }
                    }
                    // In the following layout a tall preview gets negative margins that add up to
                    // its overflow, split 2:3 between top and bottom. Example on a 1080 px screen
                    // with a 720 x 1280 snapshot: the scaled height is 1920 and the cap is 864, so
                    // the overflow is 1056, the offset is -211.2, the top margin is -422 and the
                    // bottom margin is -633. Shorter previews or unknown sizes get 0 margins.
                    if (this.itemLayoutRes == R.layout.bc_view_item_following_post) {
                        int topMargin = 0;
                        int bottomMargin = 0;
                        if (width != 0 && height != 0) {
                            float scaledHeight = (float) DeviceUtils.getScreenWidth() * height / width;
                            float maxHeight = DeviceUtils.getScreenWidth() * 4.0f / 5.0f;
                            if (scaledHeight > maxHeight) {
                                float offset = -((scaledHeight - maxHeight) / 5.0f);
                                topMargin = (int) (2.0f * offset);
                                bottomMargin = (int) (offset * 3.0f);
                            }
                        }
                        // The preview's parent must be a ConstraintLayout, since its layout params
                        // are cast to that type.
                        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) postListViewHolder.post_live_preview.getLayoutParams();
                        layoutParams.setMargins(0, topMargin, 0, bottomMargin);
                        postListViewHolder.post_live_preview.setLayoutParams(layoutParams);
                    }
                } else {
                    postListViewHolder.post_live_icon.setVisibility(View.GONE);
                    postListViewHolder.post_live_preview.setVisibility(View.GONE);
                    if (postListViewHolder.post_live_preview != null) {
                        postListViewHolder.post_live_preview.setBackground(null);
                    }
                }
            }
            // Shown for premium posts and hidden otherwise, so recycled rows drop the tag.
            if (postListViewHolder.post_prem_tag != null) {
                postListViewHolder.post_prem_tag.setVisibility(PostPageHelper.isPremium(post) ? View.VISIBLE : View.GONE);
            }
            // Replays show their watch and like totals, each 0 when missing, formatted by
            // StringUtils2.
            if (postListViewHolder.post_live_status != null) {
                if (PostPageHelper.isLiveReplay(post)) {
                    postListViewHolder.post_live_status.setVisibility(View.VISIBLE);
                    long likeCount = (post.tags == null || post.tags.liveTag == null) ? 0 : post.tags.liveTag.totalLikes == null ? 0 : post.tags.liveTag.totalLikes.longValue();
                    long watchCount;
                    if (post.videoViewCount != null) {
                        watchCount = post.videoViewCount.longValue();
                    } else {
                        watchCount = 0;
                    }
                    if (postListViewHolder.post_live_watch != null) {
                        postListViewHolder.post_live_watch.setText(StringUtils2.formatNumber(watchCount));
                    }
                    if (postListViewHolder.post_live_like != null) {
                        postListViewHolder.post_live_like.setText(StringUtils2.formatNumber(likeCount));
                    }
                } else {
                    postListViewHolder.post_live_status.setVisibility(View.GONE);
                }
            }
            // The dominant color from the file metadata paints the row. Without one, the default
            // background resource is set, which also resets recycled rows.
            if (postListViewHolder.post_item != null) {
                if (dominantColor != null) {
                    postListViewHolder.post_item.setBackgroundColor(DisplayUtils.parseColor(dominantColor));
                } else {
                    postListViewHolder.post_item.setBackgroundResource(R.color.default_background);
                }
            }
            // Panel size defaults to full width by f240dp, and live and replay posts are four
            // fifths of screen width tall. With known sizes, a width/height ratio below 0.8
            // narrows the width to screen × 1.25 × ratio, with the ratio floored at 0.5625. The
            // height is screen × h / w, capped at 5/4 of the screen. At 1080 px, 600 x 1200 gives
            // ratio 0.5, raised to 0.5625, so the width is 759 and the height of 2160 is capped to
            // 1350. 1200 x 800 gives full width and 720.
            if (postListViewHolder.post_cover_adjusted_panel != null) {
                int panelHeight = DisplayUtils.getDimensionPixelSize(R.dimen.f240dp);
                int panelWidth = DeviceUtils.getScreenWidth();
                if (PostPageHelper.isLiveReplay(post) || PostPageHelper.isLive(post)) {
                    panelHeight = (int) ((((float) DeviceUtils.getScreenWidth()) * 4.0f) / 5.0f);
                } else if (!(width == 0 || height == 0)) {
                    panelWidth = DeviceUtils.getScreenWidth();
                    float aspectRatio = ((float) width) / ((float) height);
                    if (aspectRatio < 0.8f) {
                        if (aspectRatio < 0.5625f) {
                            aspectRatio = 0.5625f;
                        }
                        panelWidth = (int) ((((float) DeviceUtils.getScreenWidth()) * 1.25f) * aspectRatio);
                    }
                    int maxPanelHeight = (int) ((((float) DeviceUtils.getScreenWidth()) * 5.0f) / 4.0f);
                    int scaledHeight = (int) (DeviceUtils.getScreenWidth() * ((float) height) / ((float) width));
                    panelHeight = scaledHeight > maxPanelHeight ? maxPanelHeight : scaledHeight;
                }
                ViewGroup.LayoutParams panelParams = postListViewHolder.post_cover_adjusted_panel.getLayoutParams();
                panelParams.height = panelHeight;
                panelParams.width = panelWidth;
                postListViewHolder.post_cover_adjusted_panel.setLayoutParams(panelParams);
            }
        }
        if (postListViewHolder.post_play_icon != null) {
            // The play icon shows for video links, and for video posts unless the live icon is
            // visible. That visibility is set earlier in this bind, inside the cover block, so
            // this check must stay after it.
            if (UriUtils.isVideoUri(post.getMediaUri()) || (UriUtils.isVideoPost(post) && !(postListViewHolder.post_live_icon != null && postListViewHolder.post_live_icon.getVisibility() == View.VISIBLE))) {
                postListViewHolder.post_play_icon.setVisibility(View.VISIBLE);
            } else {
                postListViewHolder.post_play_icon.setVisibility(View.GONE);
            }
        }
        // The title is made visible even when post.title is empty, and tapping it opens the post.
        if (postListViewHolder.post_title != null) {
            postListViewHolder.post_title.setVisibility(View.VISIBLE);
            postListViewHolder.post_title.setText(post.title);
            postListViewHolder.post_title.setOnClickListener(itemClickListener);
        }
        if (postListViewHolder.post_buyable_price != null) {
            String priceText;
            // Sub title 0 is formatted as a price and takes precedence over the buyable tag's
            // price. Sub title 1 feeds the promotion line below.
            if (!(post.tags == null || (priceText = post.tags.getSubTitle(0)) == null)) {
                postListViewHolder.post_buyable_price.setText(PriceUtils.formatPrice(priceText));
                postListViewHolder.post_buyable_price.setVisibility(View.VISIBLE);
            } else if (post.tags == null || post.tags.buyableTag == null || TextUtils.isEmpty(post.tags.buyableTag.price)) {
                postListViewHolder.post_buyable_price.setVisibility(View.GONE);
            } else {
                postListViewHolder.post_buyable_price.setText(post.tags.buyableTag.price);
                postListViewHolder.post_buyable_price.setVisibility(View.VISIBLE);
            }
        }
        if (postListViewHolder.post_promotion != null) {
            if (post.tags != null) {
                String promotion = post.tags.getSubTitle(1);
                if (promotion != null) {
                    postListViewHolder.post_promotion.setText(promotion);
                    postListViewHolder.post_promotion.setVisibility(View.VISIBLE);
                } else {
                    postListViewHolder.post_promotion.setVisibility(View.GONE);
                }
            } else {
                postListViewHolder.post_promotion.setVisibility(View.GONE);
            }
        }
        // Sold-out marker when the first button has no link; the same check is sent with
        // related-post events.
        if (postListViewHolder.post_buyable_sold_out != null) {
            if (post.isFirstButtonWithoutLink()) {
                postListViewHolder.post_buyable_sold_out.setVisibility(View.VISIBLE);
            } else {
                postListViewHolder.post_buyable_sold_out.setVisibility(View.GONE);
            }
        }
        // The description block starts hidden on every bind, so a recycled row drops the previous
        // post's text until bindDescription shows it again.
        if (postListViewHolder.post_description_more != null) {
            postListViewHolder.post_description_more.setVisibility(View.GONE);
        }
        if (postListViewHolder.post_description != null) {
            postListViewHolder.post_description.setVisibility(View.GONE);
        }
        if (postListViewHolder.post_bottom_padding != null) {
            postListViewHolder.post_bottom_padding.setVisibility(View.GONE);
        }
        if (postListViewHolder.post_description_divider != null) {
            postListViewHolder.post_description_divider.setVisibility(View.GONE);
        }
        // The bottom bar uses the static like helpers: setLikeViewState writes the tag that
        // toggleLikeWithAccount reads on tap. The bar's count labels go through setFormattedCount.
        if (postListViewHolder.issue_bottom_option != null) {
            postListViewHolder.issue_bottom_option.setVisibility(View.VISIBLE);
            if (postListViewHolder.issue_btn_like != null) {
                setLikeViewState(postListViewHolder.issue_btn_like, Defaults.orFalse(post.isLiked), false);
                postListViewHolder.issue_btn_like.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if ("following".equals(PfBasePostListAdapter.this.category)) {
                            new BHomeLog("click", "following", "follow_like", true, 0L);
                        }
                        // The single 1 marks the action: the second argument for like, the third
                        // for comment and the fourth for circle-in, as in the handlers below.
                        new PostEngagementEvent(0, 1, 0, 0, 0, post.postId, "pageview", PfBasePostListAdapter.this.pageTag);
                        PfBasePostListAdapter.toggleLikeWithAccount(PfBasePostListAdapter.this.activity, view, post);
                    }
                });
                setFormattedCount(postListViewHolder.like_text, post.likeCount);
            }
            if (postListViewHolder.issue_btn_comment != null) {
                postListViewHolder.issue_btn_comment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if ("following".equals(PfBasePostListAdapter.this.category)) {
                            new BHomeLog("click", "following", "follow_comment", true, 0L);
                        }
                        new PostEngagementEvent(0, 0, 1, 0, 0, post.postId, "pageview", PfBasePostListAdapter.this.pageTag);
                        PfBasePostListAdapter.openComments(PfBasePostListAdapter.this.activity, view, post);
                    }
                });
                setFormattedCount(postListViewHolder.issue_btn_comment_text, post.commentCount);
            }
            if (postListViewHolder.issue_btn_circle_it != null) {
                postListViewHolder.issue_btn_circle_it.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if ("following".equals(PfBasePostListAdapter.this.category)) {
                            new BHomeLog("click", "following", "follow_circlein", true, 0L);
                        }
                        new PostEngagementEvent(0, 0, 0, 1, 0, post.postId, "pageview", PfBasePostListAdapter.this.pageTag);
                        PfBasePostListAdapter.openCircleIt(PfBasePostListAdapter.this.activity, view, post);
                    }
                });
                setFormattedCount(postListViewHolder.issue_btn_circle_it_text, post.circleInCount);
            }
        }
        // One label serves either count. A positive try count wins; otherwise a video link shows
        // its view count if that is positive; replays show neither. Example: a try count of 0 and
        // a video link with 150 views shows the video-view plural for 150.
        if (postListViewHolder.issue_btn_view_count != null) {
            postListViewHolder.issue_btn_view_count.setVisibility(View.GONE);
            int tryCount = post.lookDownloadCount != null ? post.lookDownloadCount.intValue() : 0;
            if (!PostPageHelper.isLiveReplay(post)) {
                if (tryCount > 0) {
                    String countText = this.activity.getResources().getQuantityString(R.plurals.bc_countpattern_try_count_capital, tryCount, new Object[]{Integer.valueOf(tryCount)});
                    postListViewHolder.issue_btn_view_count.setText(countText);
                    postListViewHolder.issue_btn_view_count.setVisibility(View.VISIBLE);
                } else if (post.getMediaUri() != null && UriUtils.isVideoUri(post.getMediaUri())) {
                    int viewCount = post.videoViewCount != null ? post.videoViewCount.intValue() : 0;
                    if (viewCount > 0) {
                        String countText = this.activity.getResources().getQuantityString(R.plurals.bc_countpattern_video_view_count_capital, viewCount, new Object[]{Integer.valueOf(viewCount)});
                        postListViewHolder.issue_btn_view_count.setText(countText);
                        postListViewHolder.issue_btn_view_count.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        // Counts, time and like panel are bound last by bindEngagement, which stops early for ads.
        bindEngagement(post, postListViewHolder);
    }

    /**
     * Moves the ad's own view into this row's panel. A view can have only one parent, so it is
     * first removed from the row it was last shown in. Each bind also logs a show event with the
     * feed key. An ad without a view leaves the panel as it is.
     */
    @Override
    protected void bindAdView(AdPost adPost, int position, PfPagingArrayAdapter.AdViewHolder adViewHolder) {
        View adView = adPost != null ? adPost.mAdView : null;
        if (adView != null) {
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            adViewHolder.adPanel.addView(adView);
            new AdEvent("show", this.feedKey);
        }
    }

    @Override
    protected void onPostChanged(Post post) {
    }

    /**
     * Like toggle for the bottom bar. The tag set by setLikeViewState is read as the state before
     * the tap; a view without a Boolean tag fails at the unboxing. Nothing changes until an
     * account token arrives. Then the network call is made, the Post is updated in place, and the
     * view is animated and relabeled on the main thread. Failure or cancel only shows a debug
     * toast.
     */
    public static void toggleLikeWithAccount(final Activity activity, final View view, final Post post) {
        if (view != null && post != null) {
            RegisterEvent.source = "like";
            final boolean wasLiked = (Boolean) view.getTag();
            AccountManager.requestAccountToken(activity, DisplayUtils.getString(R.string.bc_promote_register_title_like), new AccountManager.AccountCallback() {
                @Override
                public void onSuccess(String accountToken) {
                    if (activity != null) {
                        // A null count is taken as 0 before the change. Example: unliking a post
                        // with 9 likes leaves 8, and liking it gives 10.
                        if (post.likeCount == null) {
                            post.likeCount = Long.valueOf(0);
                        }
                        if (wasLiked) {
                            NetworkPost.unlikePost(accountToken, "Post", Defaults.orZero(post.postId));
                            post.isLiked = Boolean.valueOf(false);
                            post.likeCount = Long.valueOf(post.likeCount.longValue() - 1);
                        } else {
                            // Only liking also updates the tile image record; unliking goes
                            // straight to the network call.
                            SocialActions.likePost(accountToken, "Post", Defaults.orZero(post.postId));
                            BCTileImage.updateLike(post);
                            post.isLiked = Boolean.valueOf(true);
                            post.likeCount = Long.valueOf(post.likeCount.longValue() + 1);
                        }
                        final TextView textView = (TextView) view.findViewById(R.id.like_text);
                        // UI changes are posted with runOnUiThread, so they run on the main thread
                        // whichever thread delivers onSuccess. The tag flips through
                        // setLikeViewState, so the next tap sees the new state.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                PfBasePostListAdapter.setLikeViewState(view, !wasLiked, true);
                                PfBasePostListAdapter.setFormattedCount(textView, post.likeCount);
                            }
                        });
                        // Like-change listeners are told after the Post is updated, outside the
                        // posted UI step.
                        RefreshManager.postLikeChanged.notifyListeners(null);
                    }
                }

                @Override
                public void onFail() {
                    Toasts.showDebug("Get AccountToken Fail");
                }

                @Override
                public void onCancel() {
                    Toasts.showDebug("Get AccountToken Cancel");
                }
            });
        }
    }

    /**
     * Stores or replaces the follow flag for a user; bindItem then does not reseed it from post
     * data.
     */
    public void setFollowState(Long userId, Boolean following) {
        this.followStates.put(userId, following);
    }

    /**
     * Same flow as toggleLikeWithAccount, but for the engagement like panel. The UI step goes
     * through setPostLikeState, which animates and then rebinds every row, so the count is redrawn
     * from the updated Post.
     */
    private void toggleLike(final View view, final Post post) {
        if (view != null && post != null) {
            RegisterEvent.source = "like";
            final boolean wasLiked = (Boolean) view.getTag();
            AccountManager.requestAccountToken(this.activity, DisplayUtils.getString(R.string.bc_promote_register_title_like), new AccountManager.AccountCallback() {
                @Override
                public void onSuccess(String accountToken) {
                    if (PfBasePostListAdapter.this.activity != null) {
                        if (post.likeCount == null) {
                            post.likeCount = Long.valueOf(0);
                        }
                        if (wasLiked) {
                            NetworkPost.unlikePost(accountToken, "Post", Defaults.orZero(post.postId));
                            post.isLiked = Boolean.valueOf(false);
                            post.likeCount = Long.valueOf(post.likeCount.longValue() - 1);
                        } else {
                            SocialActions.likePost(accountToken, "Post", Defaults.orZero(post.postId));
                            BCTileImage.updateLike(post);
                            post.isLiked = Boolean.valueOf(true);
                            post.likeCount = Long.valueOf(post.likeCount.longValue() + 1);
                        }
                        PfBasePostListAdapter.this.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                PfBasePostListAdapter.this.setPostLikeState(view, !wasLiked, true);
                            }
                        });
                        RefreshManager.postLikeChanged.notifyListeners(null);
                    }
                }

                @Override
                public void onFail() {
                    Toasts.showDebug("Get AccountToken Fail");
                }

                @Override
                public void onCancel() {
                    Toasts.showDebug("Get AccountToken Cancel");
                }
            });
        }
    }

    /**
     * Opens comments straight away, without asking for an account as the like and circle-in paths
     * do; only the register source is set first.
     */
    static void openComments(Activity activity, View view, Post post) {
        RegisterEvent.source = "comment";
        Intents.openPostComments(activity, post, null, true, 2);
    }

    /**
     * Opens circle-in only after an account token is granted, and does so on the main thread. Fail
     * or cancel only shows a debug toast.
     */
    static void openCircleIt(final Activity activity, View view, final Post post) {
        RegisterEvent.source = "circle";
        AccountManager.requestAccountToken(activity, DisplayUtils.getString(R.string.bc_promote_register_title_circle_it), new AccountManager.AccountCallback() {
            @Override
            public void onSuccess(String accountToken) {
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intents.openCircleIn(activity, post);
                        }
                    });
                }
            }

            @Override
            public void onFail() {
                Toasts.showDebug("Get AccountToken Fail");
            }

            @Override
            public void onCancel() {
                Toasts.showDebug("Get AccountToken Cancel");
            }
        });
    }

    /**
     * Binds the count row, the time label and the like panel; a null post does nothing.
     */
    private void bindEngagement(final Post post, PostListViewHolder postListViewHolder) {
        if (post != null) {
            if (postListViewHolder.post_like_comment_outter != null) {
                // Null counts are taken as 0 and a null liked flag as false; a count of 0 hides
                // that pair in bindCounts.
                bindCounts(postListViewHolder.post_like_icon, postListViewHolder.post_like_count, postListViewHolder.post_comment_icon, postListViewHolder.post_comment_count, postListViewHolder.post_repost_icon, postListViewHolder.post_repost_count, postListViewHolder.post_download_icon, postListViewHolder.post_download_count, Defaults.orFalse(post.isLiked), Defaults.orZero(post.likeCount), Defaults.orZero(post.commentCount), Defaults.orZero(post.circleInCount), Defaults.orZero(post.lookDownloadCount));
            }
            // There are three time styles. Non-following layouts show plain time ago. The
            // following layout under the "Launcher_Feed" keyword shows the replay label for
            // replays and hides the label otherwise. Other following layouts get the clock icon.
            if (postListViewHolder.post_time_ago != null) {
                postListViewHolder.post_time_ago.setVisibility(View.VISIBLE);
                if (this.itemLayoutRes != R.layout.bc_view_item_following_post) {
                    setTimeAgo(postListViewHolder.post_time_ago, post.lastModified);
                } else if ("Launcher_Feed".equals(this.keyword)) {
                    if (PostPageHelper.isLiveReplay(post)) {
                        postListViewHolder.post_time_ago.setText(R.string.bc_was_replay);
                    } else {
                        postListViewHolder.post_time_ago.setVisibility(View.GONE);
                    }
                } else {
                    setTimeAgoWithIcon(postListViewHolder.post_time_ago, post.lastModified);
                }
            }
            // Without a like panel the like count label is left untouched. Ads hide the panel and
            // skip the count as well.
            if (postListViewHolder.post_like_panel == null) {
                return;
            }
            if (post instanceof AdPost) {
                postListViewHolder.post_like_panel.setVisibility(View.GONE);
                return;
            }
            // Brand live posts hide the panel but still get their like count set below.
            if (post.isBrandLive()) {
                postListViewHolder.post_like_panel.setVisibility(View.GONE);
            } else {
                postListViewHolder.post_like_panel.setVisibility(View.VISIBLE);
                setPostLikeState(postListViewHolder.post_like_panel, Defaults.orFalse(post.isLiked), false);
                postListViewHolder.post_like_panel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new PostEngagementEvent(0, 1, 0, 0, 0, post.postId, "pageview", PfBasePostListAdapter.this.pageTag);
                        PfBasePostListAdapter.this.toggleLike(view, post);
                    }
                });
            }
            setFormattedCount(postListViewHolder.post_like_count, post.likeCount);
        }
    }

    /**
     * Plain load with no side effects. Unlike loadRemotePage, it keeps the cursor, the tag and the
     * text values and preloads nothing.
     */
    @Override
    public NetworkCommon.PageResult<Post> loadPosts(int start, int limit) {
        return loadPageData(start, limit, false);
    }

    /**
     * Loads one page with side effects. onPause runs first, a group page updates the paging state,
     * and onPageLoaded preloads images. While a load is in progress, a page without results is
     * returned as null; when not loading, the page is returned as is, null included.
     */
    @Override
    public NetworkCommon.PageResult<Post> loadRemotePage(int offset, int pageSize, boolean forceRefresh) {
        onPause();
        NetworkCommon.PageResult<Post> page = loadPageData(offset, pageSize, forceRefresh);
        if (page instanceof NetworkCommon.GroupPage) {
            NetworkCommon.GroupPage groupPage = (NetworkCommon.GroupPage) page;
            // A missing sequence, or one equal to endMarker, turns paging off. nextCursor still
            // takes the value, null or not.
            if (groupPage.pageSeq == null || endMarker.equals(groupPage.pageSeq)) {
                setHasMore(false);
            }
            this.nextCursor = groupPage.pageSeq;
            this.pageTag = groupPage.groupId;
            // The map is rebuilt from this page alone, so values from earlier group pages are
            // dropped.
            this.dynamicTextTags = DynamicTextTag.buildValueMap(groupPage.dynamicTextTags);
        }
        onPageLoaded(page);
        return (!isLoading() || (page != null && page.results != null)) ? page : null;
    }

    protected abstract NetworkCommon.PageResult<Post> loadPageData(int start, int limit, boolean forceReload);

    /**
     * Starts an image preload for each post with a non-empty original file url. Null posts and
     * posts without a url are skipped, and a null or empty page does nothing.
     */
    @Override
    protected void onPageLoaded(NetworkCommon.PageResult<Post> pageResult) {
        if (pageResult != null && !CollectionUtils.isEmpty(pageResult.results)) {
            for (Post post : pageResult.results) {
                if (post != null) {
                    Uri originalFileUrl = post.getOriginalFileUrl();
                    if (!UrlUtils.isEmpty(originalFileUrl)) {
                        GlideUtils.preload(this.activity, originalFileUrl.toString());
                    }
                }
            }
        }
    }

    /**
     * Clears nextCursor before the base reload; pageTag stays until clearPageTag is called.
     */
    @Override
    public void refresh() {
        this.nextCursor = null;
        super.refresh();
    }

    /**
     * Plain relative time; a null date leaves the text as it was.
     */
    private static void setTimeAgo(TextView textView, Date date) {
        if (textView != null && date != null) {
            textView.setText(CountFormatter.formatTimeAgo(date));
        }
    }

    /**
     * Time label with a clock drawable in front. The icon is a square 0.8 of the text size, so 40
     * px text gives a 32 px icon. A null date leaves the label unchanged. The span uses baseline
     * alignment (1).
     */
    private void setTimeAgoWithIcon(TextView textView, Date date) {
        if (textView != null && date != null) {
            final int textSize = (int) (((double) textView.getTextSize()) * 0.8d);
            if (this.timeSpan == null) {
                this.timeSpan = new DynamicDrawableSpan(1) {
                    @Override
                    public Drawable getDrawable() {
                        Drawable drawable = PfCommon.getContext().getResources().getDrawable(R.drawable.bc_issue_comment_time);
                        if (drawable != null) {
                            drawable.setBounds(0, 0, textSize, textSize);
                        }
                        return drawable;
                    }
                };
            }
            // The text starts with two spaces. The span on index 0 replaces the first with the
            // clock drawable, and the second keeps the icon apart from the text.
            SpannableString spannableString = new SpannableString("  " + CountFormatter.formatTimeAgo(date));
            spannableString.setSpan(this.timeSpan, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            textView.setText(spannableString);
        }
    }

    /**
     * Shows each count with its icon, or hides both at zero. All eight views must exist, otherwise
     * nothing is bound. A zero like count still gets its text and selection set while hidden.
     */
    private static void bindCounts(View likeIcon, TextView likeText, View commentIcon, TextView commentText, View repostIcon, TextView repostText, View downloadIcon, TextView downloadText, boolean liked, long likeCount, long commentCount, long repostCount, long downloadCount) {
        if (likeIcon == null || likeText == null || commentIcon == null || commentText == null || repostIcon == null || repostText == null || downloadIcon == null || downloadText == null) {
            return;
        }
        if (likeCount == 0) {
            likeIcon.setVisibility(View.GONE);
            likeText.setVisibility(View.GONE);
            likeText.setText(formatCount(likeCount));
            likeText.setSelected(liked);
        } else {
            likeIcon.setVisibility(View.VISIBLE);
            likeText.setVisibility(View.VISIBLE);
            likeIcon.setSelected(liked);
            likeText.setText(formatCount(likeCount));
            likeText.setSelected(liked);
        }
        if (commentCount == 0) {
            commentIcon.setVisibility(View.GONE);
            commentText.setVisibility(View.GONE);
        } else {
            commentIcon.setVisibility(View.VISIBLE);
            commentText.setVisibility(View.VISIBLE);
            commentText.setText(formatCount(commentCount));
        }
        if (repostCount == 0) {
            repostIcon.setVisibility(View.GONE);
            repostText.setVisibility(View.GONE);
        } else {
            repostIcon.setVisibility(View.VISIBLE);
            repostText.setVisibility(View.VISIBLE);
            repostText.setText(formatCount(repostCount));
        }
        if (downloadCount == 0) {
            downloadIcon.setVisibility(View.GONE);
            downloadText.setVisibility(View.GONE);
            return;
        }
        downloadIcon.setVisibility(View.VISIBLE);
        downloadText.setVisibility(View.VISIBLE);
        downloadText.setText(formatCount(downloadCount));
    }

    /**
     * Examples: 0 gives a single space, 999 gives "999", 1000 gives "1,000", 1001 gives "1K",
     * 25400 gives "25K" and 1234567 gives "1,234K", since the division truncates. Locale.US fixes
     * the grouping comma whatever the device locale is. Negative numbers take the last branch, so
     * -5 gives "-5".
     */
    private static String formatCount(long count) {
        if (count > 1000) {
            return String.format(Locale.US, "%,dK", new Object[]{Long.valueOf(count / 1000)});
        }
        if (count == 0) {
            return " ";
        }
        return String.format(Locale.US, "%,d", new Object[]{Long.valueOf(count)});
    }

    /**
     * Rebinds all rows from the current data without loading anything.
     */
    public void refresh2() {
        notifyDataSetChanged();
    }

    /**
     * The user id as text, or null when setUserId was not called or was given null.
     */
    @Override
    public String getPrevCursor() {
        return this.userId != null ? this.userId.toString() : null;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    /** The name of the list the posts came from, for the post logs (getTitle gives it back). */
    public void setListSource(String listSource) {
        this.listSource = listSource;
    }

    @Override
    public String getTitle() {
        return this.listSource;
    }

    /**
     * True only in the following category, for a post with a media uri and null content. Example:
     * a shared link with no text in the following tab is true. The same link with a caption is
     * false, and so is one with an empty caption, since content is checked for null, not for
     * emptiness.
     */
    protected boolean isFollowingVisit(Post post) {
        return "following".equals(this.category) && post != null && post.getMediaUri() != null && post.content == null;
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    /**
     * Returns pageTag, the group id of the last group page, not nextCursor.
     */
    @Override
    public String getNextCursor() {
        return this.pageTag;
    }

    /**
     * Until the next group page arrives, engagement events and getNextCursor get null.
     */
    public void clearPageTag() {
        this.pageTag = null;
    }

    public void enableShopLook() {
        this.shopLookEnabled = true;
    }

    /**
     * Builds one color for all states; it applies to masks bound after this call.
     */
    public void setBannerMaskTint(int color) {
        this.tintColors = ColorStateList.valueOf(color);
    }

    /**
     * The category drives tap logging, the live source names, following-tab link handling and the
     * following-tab click logs.
     */
    public void setCategory(String category) {
        this.category = category;
    }

    // Height of lineCount lines of sample text with ascenders, descenders and a CJK glyph.
    public static int measureLines(int lineCount, float textSize, int width, int lineSpacing) {
        String text = "Py\u6211";
        // Builds one line plus lineCount - 1 more, joined by newlines: lineCount = 3 yields three
        // lines with two breaks. A lineCount of 1 or less yields a single line.
        for (int i = lineCount - 1; i > 0; i--) {
            text = text + "\nPy\u6211";
        }
        return measureTextHeight(text, textSize, width, lineSpacing);
    }

    /**
     * Lays the text out with a fresh anti-aliased paint at the given size and the default
     * typeface, so a TextView's own typeface or line spacing does not affect the result.
     */
    public static int measureTextHeight(CharSequence text, float textSize, int width, int lineSpacing) {
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        // Returns the pixel height of the text laid out at width, with lineSpacing added as spacing
        // per line. Font padding is included only when lineSpacing is non-zero.
        return new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, (float) lineSpacing, lineSpacing != 0).getHeight();
    }
}
