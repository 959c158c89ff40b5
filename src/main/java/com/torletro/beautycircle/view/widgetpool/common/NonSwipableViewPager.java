/*
 * A ViewPager whose swipe paging can be turned off with setSwipeEnabled. It also ignores touches
 * for the rest of a gesture once a descendant asks it not to intercept.
 */
package com.torletro.beautycircle.view.widgetpool.common;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

//<--Non-swipable view pager -->//
public class NonSwipableViewPager extends ViewPager {
        protected boolean swipeEnabled = true;
        protected boolean disallowIntercept = false;

        public NonSwipableViewPager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            // A new gesture starts with no pending request, as the framework resets its own flag.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) disallowIntercept = false;
            if (disallowIntercept) return false;
            try {
                // Exceptions from the pager's own intercept logic are swallowed, and the touch is
                // treated as not intercepted.
                return swipeEnabled && super.onInterceptTouchEvent(event);
            } catch (Exception ignored) {
                return false;
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Returning false leaves the event unconsumed while a child has claimed the gesture.
            if (disallowIntercept) return false;
            return swipeEnabled && super.onTouchEvent(event);
        }

        @Override
        public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            super.requestDisallowInterceptTouchEvent(disallowIntercept);
            // Recorded after passing the request up, so the flag mirrors the latest request until
            // the next ACTION_DOWN.
            this.disallowIntercept = disallowIntercept;
        }

        public void setSwipeEnabled(boolean swipeEnabled) {
            this.swipeEnabled = swipeEnabled;
        }
    }
