/*
 * Builds the daily horoscope cards for a ViewPager, one card per post, using either a launcher
 * layout or a full layout. instantiateItem maps the pager position to a post index by modulo. It
 * then fills in the sign icon and name, the date, the description, up to three random related-post
 * tiles and, outside launcher style, the like, comment and circle-it buttons. The sign icon's
 * AnimationDrawable is stored per index so playAnimation can restart it. setCurrentIndex and
 * playAnimation set the index that openHoroscope opens. An optional callback counts related-post
 * image loads on one target page and runs once all of them have reported a change.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.fragment.DailyHoroscopeFragment;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.Tags;
import com.torletro.beautycircle.utility.HoroscopeUtils;
import com.torletro.beautycircle.view.widgetpool.common.PostContentTextView;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Defaults;
import com.pf.common.utility.DisplayUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import w.PfImageView;

public class HoroscopeCardPagerAdapter extends PagerAdapter {
    /**
     * Formats as month/day without padding, for example 3/7.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("M/d", Locale.US);
    /**
     * Shared source used to pick which related posts appear on a card.
     */
    private static final Random random = new Random();

    private final boolean launcherStyle;
    private final Activity activity;
    private final List<Post> posts;
    /**
     * Time shown as the card date: the horoscope's own time stamp, or the construction time when
     * no horoscope is given.
     */
    private final Long timeStamp;
    /**
     * Maximum number of related-post tiles per card.
     */
    private final int maxRelatedPosts = 3;
    /**
     * When set and there are at least two posts, getCount reports Integer.MAX_VALUE so the pager
     * can scroll without end. Positions are wrapped back to post indexes by modulo.
     */
    private boolean infinite;
    /**
     * Gates the click on a launcher-style card; it is false until setClickEnabled(true) is called,
     * so taps do nothing before then.
     */
    private boolean clickEnabled;
    /**
     * Index into posts and into the sign tables, used by openHoroscope. Both setters reduce it
     * modulo the post count.
     */
    private int currentIndex;
    /**
     * Static, so every instance shares it; each new adapter refreshes it from the feature check.
     */
    public static boolean horoscopeEnabled;

    public interface HoroscopeActionListener {
        /**
         * A listener that does nothing, used as the default so that calls to listener need no null
         * check.
         */
        HoroscopeActionListener NONE = new HoroscopeActionListener() {
            @Override
            public void onPostClicked(Post post) {}

            @Override
            public void onRelatedPostClicked(Tags.RelatedPosts relatedPosts) {}
        };

        void onPostClicked(Post post);

        void onRelatedPostClicked(Tags.RelatedPosts relatedPosts);
    }

    private HoroscopeActionListener listener = HoroscopeActionListener.NONE;

    /**
     * One slot per post index. A slot is filled only when a card with a title image is
     * instantiated, and stays null until then.
     */
    private AnimationDrawable[] animations;

    /**
     * Callback that runs once the count of pending image loads for the page at targetPosition
     * returns to zero.
     */
    private Runnable completionCallback;
    /**
     * The value -1 matches no page, because pager positions are not negative.
     */
    private int targetPosition = -1;
    private int pendingCount;

    public HoroscopeCardPagerAdapter(Activity activity, HoroscopeUtils.DailyHoroscope horoscope, boolean launcherStyle) {
        horoscopeEnabled = DailyHoroscopeFragment.isFeatureEnabled();
        this.activity = activity;
        if (horoscope != null) {
            this.posts = (horoscope.posts != null) ? horoscope.posts : Collections.<Post>emptyList();
            animations = new AnimationDrawable[posts.size()];
            timeStamp = horoscope.timeStamp;
        } else {
            this.posts = Collections.emptyList();
            timeStamp = System.currentTimeMillis();
        }
        this.launcherStyle = launcherStyle;
    }

    /**
     * Resets the pending count to zero. Call it before the target page is instantiated, otherwise
     * that page's image loads are not counted.
     */
    public void setCompletionCallback(int targetPosition, Runnable completionCallback) {
        this.completionCallback = completionCallback;
        this.targetPosition = targetPosition;
        this.pendingCount = 0;
    }

    /**
     * Counts only while a callback is set.
     */
    private void incrementPending() {
        if (completionCallback != null) {
            pendingCount++;
        }
    }

    /**
     * The callback runs when the count reaches exactly zero. For example, three tiles raise it to
     * 3, and the third image change runs the callback.
     */
    private void decrementPending() {
        Runnable cb = completionCallback;
        if (cb != null) {
            pendingCount--;
            if (pendingCount == 0) {
                cb.run();
            }
        }
    }

    /**
     * Walks post.tags.horoscopeTag step by step; a null at any step gives null.
     */
    private Tags.HoroscopeTag getHoroscopeTag(Post post) {
        return (post != null && post.tags != null && post.tags.horoscopeTag != null) ? post.tags.horoscopeTag : null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Most view lookups below are null-checked, so a layout may leave those views out.
        final int resId = (launcherStyle) ? R.layout.bc_item_daily_horscope_launcher : R.layout.bc_item_daily_horscope;
        View view = View.inflate(activity, resId, null);
        if (posts.size() != 0) {
            // With infinite paging and 12 posts, position 25 gives index 1. The same index picks
            // the sign icon and title from the HoroscopeUtils tables, so the order of the posts
            // decides which sign each card shows.
            int index = position % posts.size();
            final Post post = posts.get(index);
            Tags.HoroscopeTag tag = getHoroscopeTag(post);

            ImageView titleImage = (ImageView) view.findViewById(R.id.daily_horo_title_image);
            TextView constellationName = (TextView) view.findViewById(R.id.daily_horo_constellation_name);
            ViewGroup overallLayout = (ViewGroup) view.findViewById(R.id.daily_horo_overall);
            TextView dateView = (TextView) view.findViewById(R.id.daily_horo_date);
            PostContentTextView descriptionView = (PostContentTextView) view.findViewById(R.id.daily_horo_description);
            TextView unlockTitle = (TextView) view.findViewById(R.id.bc_unlock_daily_horoscope_title);
            LinearLayout imagesLayout = (LinearLayout) view.findViewById(R.id.daily_horo_imgs);
            View seeMoreBtn = view.findViewById(R.id.daily_horo_see_more_btn);

            if (titleImage != null) {
                titleImage.setImageResource(HoroscopeUtils.signIconIds[index]);
                // Kept so that playAnimation can restart it later. The cast requires the sign icon
                // resource to be an animation drawable.
                animations[index] = (AnimationDrawable) titleImage.getDrawable();
            }
            if (constellationName != null) {
                constellationName.setText(HoroscopeUtils.signTitleIds[index]);
            }
            // Raises the first planeIdx children of the rating row to full opacity. For example,
            // planeIdx 3 lights children 0, 1 and 2, and the rest keep their alpha from the
            // layout.
            for (int i = 0; i < overallLayout.getChildCount(); i++) {
                if (tag != null && tag.planeIdx != null && i < tag.planeIdx) {
                    overallLayout.getChildAt(i).setAlpha(1.0f);
                }
            }
            if (seeMoreBtn != null) {
                seeMoreBtn.setVisibility(launcherStyle ? View.VISIBLE : View.GONE);
            }
            if (unlockTitle != null) {
                final String fmt = activity.getString(R.string.bc_daily_horoscope_unlock_title);
                final String signName = activity.getString(HoroscopeUtils.signTitleIds[index]);
                // Inserts the localized sign name into the title format string from resources.
                final String localizedFmt = String.format(Locale.US, fmt, signName);
                unlockTitle.setText(localizedFmt);
            }
            if (dateView != null) {
                dateView.setText(getDateText());
            }
            if (descriptionView != null) {
                // The description is the post content plus a space and the tips when tips exist.
                // Null content becomes empty, so tips shown alone begin with a space.
                String postContent = "";
                if (!TextUtils.isEmpty(post.content)) {
                    postContent = post.content;
                }
                if (tag != null && tag.tips != null) {
                    postContent += " " + tag.tips;
                }
                descriptionView.setTextViewHTML(postContent);
            }

            // A local copy that shadows the posts field, so random picks can remove entries
            // without changing the tag's own list.
            final List<Tags.RelatedPosts> posts = new ArrayList<Tags.RelatedPosts>();
            if (tag != null && tag.relatedPosts != null) {
                posts.addAll(tag.relatedPosts);
            }
            if (imagesLayout != null) {
                // Each tile side is the screen width minus two small gaps, divided by three.
                int screenItemSpace = DisplayUtils.getDimensionPixelSize(R.dimen.t2dp) * 2;
                int itemSize = (DisplayUtils.getScreenWidth() -  screenItemSpace) / 3;
                imagesLayout.removeAllViews();
                // Show up to three randomly picked related posts
                for (int i = 0; i < maxRelatedPosts && !posts.isEmpty(); ++i) {
                    View unlockPostItem = View.inflate(activity, R.layout.bc_item_daily_horoscope_unlock_post, null);
                    unlockPostItem.setLayoutParams(new ViewGroup.LayoutParams(itemSize, itemSize));

                    PfImageView unlockPostImage = (PfImageView) unlockPostItem.findViewById(R.id.daily_horo_unlock_post_image);
                    View lookTryBtn = unlockPostItem.findViewById(R.id.daily_horo_unlock_post_try_it);

                    // Removing each pick means no related post appears twice on one card. Fewer
                    // than three related posts give fewer tiles.
                    int randomIdx = random.nextInt(posts.size());
                    final Tags.RelatedPosts relatedPost = posts.remove(randomIdx);
                    // Clears any old listener, then attaches a counting one only on the target
                    // page and only while a callback is set. Each counted tile calls
                    // decrementPending when its image changes.
                    unlockPostImage.setImageChangeListener(null);
                    if ((completionCallback != null) && (targetPosition == position)) {
                        incrementPending();
                        unlockPostImage.setImageChangeListener(new PfImageView.ImageChangeListener() {
                            @Override
                            public void onImageChanged(ImageView view) {
                                decrementPending();
                            }
                        });
                    }
                    unlockPostImage.setImageURI(relatedPost.url);
                    unlockPostImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The source label depends on the card style and is passed as both of
                            // the last two openPost arguments.
                            String from = launcherStyle ? "YMK_Launcher_Card" : "Horoscope_Fortune";
                            Intents.openPost(activity, relatedPost.id, true, 0, null, from, from);
                            listener.onRelatedPostClicked(relatedPost);
                        }
                    });
                    // The try-it button keeps its visibility from the layout unless the related
                    // post has a non-empty look URL.
                    if (relatedPost.lookUrl != null && !TextUtils.isEmpty(relatedPost.lookUrl.toString())) {
                        lookTryBtn.setVisibility(View.VISIBLE);
                        lookTryBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intents.openUri(activity, relatedPost.lookUrl, "", "");
                            }
                        });
                    }
                    imagesLayout.addView(unlockPostItem);
                }
            }

            View bottomOption = view.findViewById(R.id.issue_bottom_option);
            if (!launcherStyle && bottomOption != null) {
                bottomOption.setVisibility(View.VISIBLE);

                View likeBtn = bottomOption.findViewById(R.id.issue_btn_like);
                if (likeBtn != null) {
                    // Like state, counts and clicks are all handled by PfBasePostListAdapter
                    // helpers. A null isLiked counts as not liked.
                    PfBasePostListAdapter.setLikeViewState(likeBtn, Defaults.orFalse(post.isLiked), false);
                    likeBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PfBasePostListAdapter.toggleLikeWithAccount(activity, v, post);
                        }
                    });
                    PfBasePostListAdapter.setFormattedCount((TextView) likeBtn.findViewById(R.id.like_text), post.likeCount);
                }

                View commentBtn = bottomOption.findViewById(R.id.issue_btn_comment);
                if (commentBtn != null) {
                    commentBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PfBasePostListAdapter.openComments(activity, v, post);
                        }
                    });
                    PfBasePostListAdapter.setFormattedCount((TextView) commentBtn.findViewById(R.id.issue_btn_comment_text), post.commentCount);
                }

                View circleItBtn = bottomOption.findViewById(R.id.issue_btn_circle_it);
                if (circleItBtn != null) {
                    circleItBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PfBasePostListAdapter.openCircleIt(activity, v, post);
                        }
                    });
                    PfBasePostListAdapter.setFormattedCount((TextView) circleItBtn.findViewById(R.id.issue_btn_circle_it_text), post.circleInCount);
                }
            }

            // A launcher card opens the horoscope at currentIndex, which need not be this card's
            // index. The pager owner keeps currentIndex in step through setCurrentIndex or
            // playAnimation.
            if (launcherStyle) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (clickEnabled) {
                            openHoroscope();
                        }
                    }
                });
            }
        }

        // The view is added even when there are no posts, so a blank card still fills the page.
        container.addView(view);
        return view;
    }

    public String getDateText() {
        // Upper-casing leaves the digits and the slash unchanged, for example "3/7".
        return dateFormat.format(timeStamp).toUpperCase();
    }

    public void setClickEnabled(boolean clickEnabled) {
        this.clickEnabled = clickEnabled;
    }

    public void setCurrentIndex(int currentIndex) {
        if (!CollectionUtils.isEmpty(posts)) {
            // Wraps a raw pager position into a post index. The call is ignored when there are no
            // posts.
            this.currentIndex = currentIndex % posts.size();
        }
    }

    public void openHoroscope() {
        Post post = posts.get(currentIndex);
        if (post != null) {
            String hostUrl = activity.getString(R.string.bc_scheme) + "://" + activity.getString(R.string.bc_host_horoscope);
            Uri uri = Uri.parse(hostUrl + "?sign=" + HoroscopeUtils.signNames[currentIndex].toLowerCase(Locale.US));
            Intents.openUri(activity, uri, "", "");
            listener.onPostClicked(post);
        }
    }

    /**
     * Also sets currentIndex. Stopping and then setVisible(true, true) make start begin again from
     * the first frame. Returns false when that index's animation has not been stored yet.
     */
    public boolean playAnimation(int position) {
        currentIndex = position % posts.size();

        if (animations[currentIndex] != null) {
            animations[currentIndex].stop();
            animations[currentIndex].setVisible(true, true);
            animations[currentIndex].start();
            return true;
        }
        return false;
    }

    public void setInfinite(boolean infinite) {
        this.infinite = infinite;
    }

    public void setListener(HoroscopeActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        if (infinite) {
            // A single post is not looped, so one card does not scroll into copies of itself.
            return (posts.size() > 1) ? Integer.MAX_VALUE : posts.size();
        }
        return posts.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, so the cards
        // show current data.
        return POSITION_NONE;
    }
}
