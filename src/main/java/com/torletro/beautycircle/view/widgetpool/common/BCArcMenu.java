/*
 * Shows a radial menu wherever the user presses on an overlay. showItems picks the visible items
 * and makes the overlay touchable. A press centers the arc on the finger, angles it from the press
 * position and expands it; lifting the finger collapses it, fades the overlay out and reports
 * onMenuClosed. The shared touchPoint ties the touch handler, the layout-change listener and both
 * animations together, since each places the arc around it. While the overlay is visible,
 * ancestors are kept from taking the gesture, and item clicks reach the callback through the click
 * listeners.
 */
package com.torletro.beautycircle.view.widgetpool.common;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import com.torletro.beautycircle.R;

/**
 * Arc menu that fades in around the point where the finger touches down on the main layout.
 * Finger moves and the final lift are forwarded to the arc, so the item under the finger
 * receives the press; lifting the finger fades the menu out again.
 */
public class BCArcMenu extends RelativeLayout {
    /**
     * Methods are called only when a callback is set; onMenuClosed follows the end of each close
     * fade.
     */
    public static interface ArcMenuCallback {
        void onCenterClick();
        void onMenuClosed();
        void onLikeClick();
        void onShareClick();
        void onEditClick();
    }

    private ArcLayout circleLayout;
    private View centerButton;
    private View likeButton;
    private View shareButton;
    private View editButton;
    private RelativeLayout mainLayout;

    /**
     * Press position in mainLayout coordinates, set on ACTION_DOWN and reset to (0, 0) when the
     * close fade ends; every positioning of circleLayout centers on it.
     */
    private PointF touchPoint = new PointF();
    /**
     * Null until setCallback, and each listener checks it, so clicks before then are ignored.
     */
    private ArcMenuCallback callback = null;

    public BCArcMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public void setCallback(ArcMenuCallback callback) {
        this.callback = callback;
    }

    private void initViews(Context context) {
        // Inflating with this view as root attaches the layout here and returns this view, so the
        // lookups below search the whole menu.
        View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
            .inflate(R.layout.bc_view_arcmenu, this);
        // In the layout editor only the inflated layout is shown; lookups and listeners are
        // skipped.
        if (view.isInEditMode()) {
            return;
        }

        mainLayout = (RelativeLayout) view.findViewById(R.id.bc_arc_mainLayout);
        // The overlay starts invisible, so it receives no touches until showItems is called.
        mainLayout.setVisibility(View.INVISIBLE);
        mainLayout.setOnTouchListener(touchListener);

        circleLayout = (ArcLayout) view.findViewById(R.id.bc_arc_circleLayout);
        circleLayout.setVisibility(View.INVISIBLE);
        // Re-centers the arc after each layout pass, so a layout pass does not move it away from
        // the press.
        circleLayout.addOnLayoutChangeListener(layoutChangeListener);

        centerButton = view.findViewById(R.id.bc_arc_circle_it);
        centerButton.setOnClickListener(centerClickListener);

        likeButton = view.findViewById(R.id.bc_arc_like);
        likeButton.setOnClickListener(likeClickListener);

        shareButton = view.findViewById(R.id.bc_arc_share);
        shareButton.setOnClickListener(shareClickListener);

        editButton = view.findViewById(R.id.bc_arc_edit);
        editButton.setOnClickListener(editClickListener);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With the overlay hidden, this returns before the ancestor request below.
        if (mainLayout.getVisibility() != View.VISIBLE) {
            return false;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Stops ancestors from intercepting the rest of this gesture; the touch listener
            // clears the request on ACTION_UP.
            requestDisallowInterceptTouchEvent(true);
        }

        return super.onInterceptTouchEvent(event);
    }

    // Shows the like or unlike icon and hint on the like button.
    public void setIsLike(boolean isLike) {
        int like_btn_resid;
        String like_btn_desc;
        if (isLike) {
            like_btn_resid = R.drawable.bc_arc_icon_like;
            like_btn_desc =  getResources().getString(R.string.bc_arc_like);
        } else {
            like_btn_resid = R.drawable.bc_arc_icon_unlike;
            like_btn_desc =  getResources().getString(R.string.bc_arc_unlike);
        }

        ((ArcView) likeButton).setCircleImageResource(like_btn_resid);
        ((ArcView) likeButton).setHintText(like_btn_desc);
    }

    // Each bit of the mask makes one item visible: 0x20 center, 0x100 edit, 0x40 like, 0x80 share.
    public void showItems(int itemsMask) {
        // Example: mask 0x60 shows center and like and hides edit and share.
        setViewVisibility(centerButton, itemsMask & 0x20);
        setViewVisibility(editButton, itemsMask & 0x100);
        setViewVisibility(likeButton, itemsMask & 0x40);
        setViewVisibility(shareButton, itemsMask & 0x80);

        mainLayout.setVisibility(View.VISIBLE);
    }

    private void setViewVisibility(View view, int flag) {
        if (view != null) {
            // INVISIBLE hides the item while keeping it in the layout.
            view.setVisibility(flag == 0 ? View.INVISIBLE : View.VISIBLE);
        }
    }

    private OnLayoutChangeListener layoutChangeListener = new OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (circleLayout != null) {
                int width = circleLayout.getWidth();
                int height = circleLayout.getHeight();

                // Example: a 200 by 100 arc with the press at (150, 300) gets left 50, top 250,
                // right 250, bottom 350.
                circleLayout.setLeft((int) touchPoint.x - width / 2);
                circleLayout.setTop((int) touchPoint.y - height / 2);
                circleLayout.setRight((int) touchPoint.x + width / 2);
                circleLayout.setBottom((int) touchPoint.y + height / 2);
            }
        }
    };

    private OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                float x = event.getX(), y = event.getY();
                touchPoint.set(x, y);
                startOpenAnimation();
            }
            else if (event.getAction() == MotionEvent.ACTION_UP) {
                // The lift reaches the arc before the close starts, so the item under the finger
                // can handle it first.
                circleLayout.dispatchTouchEvent(event);
                startCloseAnimation();

                // Undoes the ancestor request made in onInterceptTouchEvent.
                BCArcMenu.this.requestDisallowInterceptTouchEvent(false);
            }
            else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                circleLayout.dispatchTouchEvent(event);
            }
            // Consuming every event keeps the rest of the gesture coming to this listener.
            return true;
        }
    };

    private void startOpenAnimation() {
        // The 200 ms fade-in runs alongside the arc expansion below.
        ObjectAnimator.ofFloat(mainLayout, "alpha", 0f, 1f)
                      .setDuration(200).start();

        int width = circleLayout.getWidth();
        int height = circleLayout.getHeight();

        // Same centering as the layout-change listener, applied right away for this press.
        circleLayout.setLeft((int) touchPoint.x - width / 2);
        circleLayout.setTop((int) touchPoint.y - height / 2);
        circleLayout.setRight((int) touchPoint.x + width / 2);
        circleLayout.setBottom((int) touchPoint.y + height / 2);
        // The angle offset is set before expand is called.
        updateArcAngle();

        circleLayout.expand(500);
    }

    // Rotates the arc so it opens downwards near the top edge and upwards elsewhere,
    // shifted in proportion to the horizontal touch position.
    private void updateArcAngle() {
        float menu_width = getWidth();
        float x = touchPoint.x;
        float y = touchPoint.y;

        float topThreshold = circleLayout.getOutterRadius() * 5f / 4f;
        float horizonGap = circleLayout.getOutterRadius() / 4f;
        float width = menu_width - 2 * horizonGap;

        float angleRange = circleLayout.getAngleRange();
        float angleOffset;
        boolean shiftUp;

        // Example: outer radius 80 gives threshold 100 and gap 20; a menu 440 wide leaves width
        // 400. With range 90, a press at (220, 300) gives offset 270 and range 90 * 200 / 400 =
        // 45, so 225; at (220, 50) it gives 0 + 45 = 45.
        if (y - topThreshold > 0) {
            angleOffset = 270;
            shiftUp = false;
        } else {
            angleOffset = 90 - angleRange;
            shiftUp = true;
        }

        // Inside the margins the range scales with x; at or left of the left margin it is 0; right
        // of the right margin the full range stays.
        if (x > horizonGap && x < menu_width - horizonGap) {
            angleRange = angleRange * (x - horizonGap) / width;
        } else if (!(x > menu_width - horizonGap)) {
            angleRange = 0;
        }

        if (shiftUp)
            angleOffset = angleOffset + angleRange;
        else
            angleOffset = angleOffset - angleRange;

        circleLayout.setAngleOffset(angleOffset);
    }

    private void startCloseAnimation() {
        // Collapse and the 200 ms fade start together; cleanup waits for the fade to end.
        circleLayout.collapse(200);

        ObjectAnimator hide_main = ObjectAnimator.ofFloat(mainLayout, "alpha", 1f, 0f);
        hide_main.setDuration(200);

        hide_main.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // After the reset, a later layout pass centers the arc on (0, 0) rather than on
                // the old press.
                touchPoint.set(0, 0);
                int width = circleLayout.getWidth();
                int height = circleLayout.getHeight();

                // Park the arc just off the left edge until the next touch.
                circleLayout.setLeft(-width - width / 2);
                // Example: width 200, height 100 gives left -300, right -100, top -50, bottom 50.
                circleLayout.setTop(-height / 2);
                circleLayout.setRight(-width + width / 2);
                circleLayout.setBottom(height / 2);

                // Hiding the overlay makes onInterceptTouchEvent return false again, and showItems
                // must be called before the menu can open once more.
                mainLayout.setVisibility(View.INVISIBLE);

                if (callback != null)
                    callback.onMenuClosed();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        hide_main.start();
    }

    /**
     * Each item listener only forwards its click to the matching callback method.
     */
    private OnClickListener centerClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (callback != null)
                callback.onCenterClick();
        }
    };

    private OnClickListener likeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (callback != null)
                callback.onLikeClick();
        }
    };
    private OnClickListener shareClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (callback != null)
                callback.onShareClick();
        }
    };
    private OnClickListener editClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (callback != null)
                callback.onEditClick();
        }
    };
}
