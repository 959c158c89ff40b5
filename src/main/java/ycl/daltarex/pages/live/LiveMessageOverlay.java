/*
 * Shows incoming gifts and scrolling chat bullets in a fixed pool of two gift slots and two bullet
 * slots, plus a timed pop-up text. Items are added to queues. The constructor starts two
 * self-rescheduling runnables on Handlers bound to the constructing thread's looper; every 150 ms
 * they hand the head item to a free slot. Gifts whose id matches the current user go to a priority
 * queue that is drained before the regular one. The loops run until stop(); clear() and
 * clearSelfGifts() only empty queues.
 */
package ycl.daltarex.pages.live;

import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.TextView;

import com.pf.common.utility.Log;
import com.pf.common.utility.ViewAnimationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import daltarex.DaltaRex;
import daltarex.R;
import ycl.daltarex.pages.live.holder.GiftHolder;
import ycl.daltarex.pages.live.holder.MessageHolder;
import ycl.daltarex.pages.live.holder.ViewerHolder;

public class LiveMessageOverlay {
    private final View rootView;
    private final GiftHolder giftView1;
    private final GiftHolder giftView2;
    private final MessageHolder bulletView1;
    private final MessageHolder bulletView2;
    private final TextView popUpText;
    private final List<GiftHolder> giftViews;
    private final List<MessageHolder> bulletViews;
    private final Handler hideHandler;
    /**
     * The gift, bullet and self-gift queues are LinkedBlockingQueue with default capacity,
     * effectively unbounded. Items leave only when a drainer places them or a clear call empties
     * them.
     */
    private final BlockingQueue<GiftHolder.Gift> giftQueue;
    private final BlockingQueue<MessageHolder.MessageData> bulletQueue;
    private final BlockingQueue<GiftHolder.Gift> selfGiftQueue;
    private final Handler giftHandler;
    private final Runnable giftDrainer;
    private final Handler bulletHandler;
    private final Runnable bulletDrainer;

    public LiveMessageOverlay(View rootView, ViewerHolder.ViewerListener viewerListener) {
        this.hideHandler = new Handler();
        this.giftQueue = new LinkedBlockingQueue<>();
        this.bulletQueue = new LinkedBlockingQueue<>();
        this.selfGiftQueue = new LinkedBlockingQueue<>();
        this.giftHandler = new Handler();
        this.giftDrainer = new Runnable() {
            // Reset at the start of each tick; false means a self gift found no slot, which holds
            // back the regular queue for that tick.
            private boolean canProceed = true;

            @Override
            public void run() {
                this.canProceed = true;
                if (!LiveMessageOverlay.this.selfGiftQueue.isEmpty()) {
                    this.canProceed = this.drainQueue(LiveMessageOverlay.this.selfGiftQueue);
                }

                // Example: with both slots busy with other gifts and one self gift waiting,
                // drainQueue returns false, so no regular gift is tried and both wait for the next
                // tick 150 ms later.
                if (!LiveMessageOverlay.this.giftQueue.isEmpty() && this.canProceed) {
                    this.drainQueue(LiveMessageOverlay.this.giftQueue);
                }

                // Rescheduling at the end keeps the loop alive; only stop() breaks it.
                LiveMessageOverlay.this.giftHandler.postDelayed(this, 150L);
            }

            private boolean drainQueue(BlockingQueue<GiftHolder.Gift> queue) {
                // Callers check that the queue is non-empty first, so peek returns an item; it is
                // polled only once a slot accepts it.
                GiftHolder.Gift gift = queue.peek();
                // A slot already matching this gift is preferred over an idle one.
                GiftHolder view = LiveMessageOverlay.this.findGiftViewFor(gift);
                if (view == null) {
                    view = LiveMessageOverlay.this.findFreeGiftView();
                }

                if (view != null) {
                    // While the overlay is hidden the gift is still polled, so
                    // it is dropped rather than delayed.
                    if (LiveMessageOverlay.this.rootView.getVisibility() == View.VISIBLE) {
                        LiveMessageOverlay.showGift(view, gift);
                    }

                    queue.poll();
                    return true;
                } else {
                    return false;
                }
            }
        };
        this.bulletHandler = new Handler();
        this.bulletDrainer = new Runnable() {
            @Override
            public void run() {
                // Bullets are shown whether or not the overlay is visible, unlike gifts; with no
                // ready slot the head stays queued.
                if (!LiveMessageOverlay.this.bulletQueue.isEmpty()) {
                    MessageHolder view = LiveMessageOverlay.this.findFreeBulletView();
                    if (view != null) {
                        LiveMessageOverlay.showBullet(view, LiveMessageOverlay.this.bulletQueue.peek());
                        LiveMessageOverlay.this.bulletQueue.poll();
                    }
                }

                LiveMessageOverlay.this.bulletHandler.postDelayed(this, 150L);
            }
        };
        this.rootView = rootView;
        this.giftView1 = new GiftHolder(rootView.findViewById(R.id.gift_message_1), viewerListener);
        this.giftView2 = new GiftHolder(rootView.findViewById(R.id.gift_message_2), viewerListener);
        this.bulletView1 = new MessageHolder(rootView.findViewById(R.id.bullet_message_1), viewerListener);
        this.bulletView2 = new MessageHolder(rootView.findViewById(R.id.bullet_message_2), viewerListener);
        this.popUpText = (TextView) rootView.findViewById(R.id.daltarex_pop_up_text);
        // List order fixes priority: slot 1 is tried before slot 2 in every lookup.
        this.giftViews = new ArrayList<>(Arrays.asList(new GiftHolder[]{this.giftView1, this.giftView2}));
        this.bulletViews = new ArrayList<>(Arrays.asList(new MessageHolder[]{this.bulletView1, this.bulletView2}));
        // Both loops first run 150 ms after construction, on the thread whose looper the Handlers
        // captured.
        this.giftHandler.postDelayed(this.giftDrainer, 150L);
        this.bulletHandler.postDelayed(this.bulletDrainer, 150L);
    }

    public void enqueueGift(GiftHolder.Gift gift) {
        this.queueGift(gift);
    }

    public void enqueueBullet(MessageHolder.MessageData bullet) {
        this.queueBullet(bullet);
    }

    public void showPopUp(String text) {
        // Cancelling every pending hide on hideHandler, and the running animation, lets a new call
        // restart the sequence, so the 10-second timer counts from the latest pop-up.
        this.hideHandler.removeCallbacksAndMessages(null);
        this.popUpText.clearAnimation();
        AnimationSet hideAnimation = new AnimationSet(true);
        hideAnimation.addAnimation(ViewAnimationUtils.fadeOut(400L));
        hideAnimation.addAnimation(ViewAnimationUtils.createSlideAnimation(ViewAnimationUtils.SlideDirection.UP_OUT, 400L));
        hideAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                LiveMessageOverlay.this.popUpText.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        AnimationSet showAnimation = new AnimationSet(true);
        showAnimation.addAnimation(ViewAnimationUtils.fadeIn(400L));
        showAnimation.addAnimation(ViewAnimationUtils.createSlideAnimation(ViewAnimationUtils.SlideDirection.LEFT_IN, 400L));
        showAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        showAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                LiveMessageOverlay.this.popUpText.setVisibility(View.VISIBLE);
                // The hide animation starts 10 seconds after the show animation ends and finishes
                // by setting the text GONE.
                LiveMessageOverlay.this.hideHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LiveMessageOverlay.this.popUpText.startAnimation(hideAnimation);
                    }
                }, 10000L);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        this.popUpText.setText(text);
        // A GONE view would not run the show animation.
        this.popUpText.setVisibility(View.VISIBLE);
        this.popUpText.startAnimation(showAnimation);
    }

    /**
     * Only pending self gifts are dropped; ones already on screen are not touched.
     */
    public void clearSelfGifts() {
        this.selfGiftQueue.clear();
    }

    /**
     * Drops every gift and bullet still waiting to be shown.
     */
    public void clear() {
        this.giftQueue.clear();
        this.selfGiftQueue.clear();
        this.bulletQueue.clear();
    }

    public void stop() {
        // Removes pending ticks of both loops. Queued items are kept, and nothing in this class
        // posts the drainers again.
        this.giftHandler.removeCallbacks(this.giftDrainer);
        this.bulletHandler.removeCallbacks(this.bulletDrainer);
    }

    // Gifts sent by the current user go to a separate queue that is shown first.
    private void queueGift(GiftHolder.Gift gift) {
        // If reading the account or user id throws, the error is logged and the gift falls through
        // to the regular queue.
        try {
            if (DaltaRex.getAccount().getUserId().longValue() == gift.getId()) {
                this.selfGiftQueue.add(gift);
                return;
            }
        } catch (Throwable e) {
            Log.d("LivePaidTextViewHolder", "" + e);
        }

        this.giftQueue.add(gift);
    }

    private void queueBullet(MessageHolder.MessageData bullet) {
        this.bulletQueue.add(bullet);
    }

    private GiftHolder findFreeGiftView() {
        for (GiftHolder giftHolder : this.giftViews) {
            // The first idle holder is used. With both busy this returns null and the item waits.
            if (giftHolder.isIdle()) {
                return giftHolder;
            }
        }
        return null;
    }

    private MessageHolder findFreeBulletView() {
        for (MessageHolder messageHolder : this.bulletViews) {
            // Bullet slots are chosen by readiness only; there is no matching step as with gifts.
            if (messageHolder.isReady()) {
                return messageHolder;
            }
        }
        return null;
    }

    private GiftHolder findGiftViewFor(GiftHolder.Gift gift) {
        for (GiftHolder giftHolder : this.giftViews) {
            if (giftHolder.matches(gift)) {
                return giftHolder;
            }
        }
        return null;
    }

    private static void showGift(GiftHolder view, GiftHolder.Gift gift) {
        view.bind(gift);
        view.play();
    }

    private static void showBullet(MessageHolder view, MessageHolder.MessageData bullet) {
        view.bind(bullet);
        view.startSlide();
    }

    public void setVisible(boolean visible) {
        // Hiding uses GONE, and while the root is not VISIBLE the gift loop discards gifts instead
        // of showing them.
        this.rootView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
