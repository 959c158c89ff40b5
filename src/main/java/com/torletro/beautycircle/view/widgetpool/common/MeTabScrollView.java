/*
 * Builds a horizontally scrolling row of tabs from a list of MeTabItem entries. Each item gets one
 * TabItemView that shows a formatted count, a plural-aware name and a new badge. setTabItems
 * rebuilds the row, and a layout listener spreads the width evenly whenever the view's width
 * changes, then reveals the row, which starts invisible. setTabSelected marks the matching tab and
 * flags a pending scroll; scrollToSelectedTab then posts centerRunnable, which smooth-scrolls the
 * tab toward the screen center and slides the selector under it. Tab clicks go to the listener
 * from setTabClickListener, except a click on the already selected tab.
 */
package com.torletro.beautycircle.view.widgetpool.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.MeTabItem;
import com.pf.common.utility.DisplayUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class MeTabScrollView extends ObservableHorizontalScrollView {
    private LinearLayout tabContainer;
    /**
     * Maps each list mode to the first tab built for it. Later tabs with the same mode are left
     * out, so count lookups and updates reach only that first tab.
     */
    private HashMap<MeTabItem.MeListMode, TabItemView> tabsByMode = new HashMap<>();
    private ArrayList<MeTabItem> items = new ArrayList<>();
    /**
     * lastWidth lets the layout listener react only to width changes. minTabWidth is the lower
     * bound for each tab's width; it comes from the f72dp dimension, and setTabItems raises it to
     * f80dp when there are more than five items.
     */
    private int lastWidth = 0, minTabWidth = 0;
    private View.OnClickListener tabClickListener;
    private View selectedTab, tabSelector;
    /**
     * Set by setTabSelected only when the selection moves to a different tab, and consumed by
     * scrollToSelectedTab, so repeated scroll requests without a new selection do nothing.
     */
    private boolean pendingScroll = false;
    /**
     * Reads selectedTab when it runs, not when it is posted, so the latest selection is the one
     * centered.
     */
    private Runnable centerRunnable = new Runnable() {
        @Override
        public void run() {
            setCenter(selectedTab);
            moveSelector(selectedTab);
        }
    };
    private View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(final View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Only a width change triggers resizing, so height-only changes and repeated layouts
            // at the same width are ignored. setTabItems sets lastWidth to 0 to force the next
            // pass.
            if (lastWidth != getWidth()) {
                lastWidth = getWidth();
                // Posted so the resizing runs after the current layout pass instead of inside it.
                v.post(new Runnable() {
                    @Override
                    public void run() {
                        int childNum = tabContainer.getChildCount();
                        if (childNum > 0) {
                            // Share the width between the tabs, but not below the minimum tab width
                            int width = getWidth();
                            // Example: a width of 1080 px with four tabs gives 270 px each, which
                            // stands if it is above minTabWidth. With twelve tabs, 90 px would be
                            // lifted to minTabWidth and the row scrolls.
                            int tabWidth = items.size() > 0 ? width/childNum : width;
                            tabWidth = Math.max(tabWidth, minTabWidth);
                            for (int i = 0; i < items.size(); i++) {
                                ((TabItemView)tabContainer.getChildAt(i)).setMinimumWidth(tabWidth);
                            }
                            // The row stays invisible from init until this first sizing, so it is
                            // not shown before its tabs are spread.
                            setVisibility(VISIBLE);
                            if (selectedTab != null) {
                                // Move to selected tab
                                selectedTab.removeCallbacks(centerRunnable);
                                selectedTab.postDelayed(centerRunnable, 10);
                            }
                        }
                    }
                });
            }
        }
    };

    public MeTabScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The inflated layout must provide tab_container and tab_selector, which are looked up
        // below.
        inflater.inflate(R.layout.bc_widget_tab_srcoll_view, this);
        this.addOnLayoutChangeListener(layoutChangeListener);
        setVisibility(INVISIBLE);
        tabContainer = (LinearLayout)findViewById(R.id.tab_container);
        tabSelector = findViewById(R.id.tab_selector);
        minTabWidth = (int)getResources().getDimension(R.dimen.f72dp);
    }

    public void setTabClickListener(View.OnClickListener tabClickListener) {
        this.tabClickListener = tabClickListener;
    }

    /**
     * Writes the count into the tab's item, which is the same object held in the items list, and
     * redraws the text. A mode with no tab is ignored.
     */
    public void setTabCount(MeTabItem.MeListMode listMode, int count) {
        if (tabsByMode.containsKey(listMode)) {
            TabItemView v = tabsByMode.get(listMode);
            if (v != null) {
                v.getItem().count = count;
                v.refresh();
            }
        }
    }

    /**
     * Returns defaultVal when no tab has this mode or its count is null.
     */
    public int getTabCount(MeTabItem.MeListMode listMode, int defaultVal) {
        if (tabsByMode.containsKey(listMode)) {
            TabItemView v = tabsByMode.get(listMode);
            if (v != null) {
                MeTabItem item = v.getItem();
                if (item != null && item.count != null) {
                    return item.count;
                }
            }
        }
        return defaultVal;
    }

    public boolean isTabSelected(MeTabItem.MeListMode listMode) {
        if (tabsByMode.containsKey(listMode)) {
            TabItemView v = tabsByMode.get(listMode);
            if (v != null) {
                return v.isSelected();
            }
        }
        return false;
    }

    /**
     * Marks every tab whose mode equals listMode as selected and clears the rest; with several
     * matches, selectedTab becomes the last one. If nothing matches, every tab is deselected and
     * selectedTab keeps its old value. Unknown leaves the tabs unchanged but still clears any
     * pending scroll.
     */
    public void setTabSelected(MeTabItem.MeListMode listMode) {
        pendingScroll = false;
        if (listMode == MeTabItem.MeListMode.Unknown) {
            return;
        }

        int childNum = tabContainer.getChildCount();
        TabItemView selected = null;
        for (int i = 0; i < childNum; i++) {
            TabItemView tab = (TabItemView)tabContainer.getChildAt(i);
            MeTabItem item = tab.getItem();
            if (item.listMode != null && item.listMode.equals(listMode)) {
                tab.setSelected(true);
                selected = tab;
            } else {
                tab.setSelected(false);
            }
        }
        // pendingScroll is raised only on a real change, so reselecting the current tab does not
        // scroll.
        if (selected != null && !selected.equals(selectedTab)) {
            selectedTab = selected;
            pendingScroll = true;
        }
    }

    /**
     * Call after setTabSelected. Centering is posted only if that call changed the selection, and
     * the flag is consumed here.
     */
    public void scrollToSelectedTab() {
        if (pendingScroll) {
            pendingScroll = false;
            if (selectedTab != null) {
                selectedTab.removeCallbacks(centerRunnable);
                selectedTab.postDelayed(centerRunnable, 10);
            }
        }
    }

    /**
     * Rebuilds all tabs from items and keeps the list by reference. Null leaves the current tabs
     * in place.
     */
    public void setTabItems(ArrayList<MeTabItem> items) {
        if (items == null) {
            return;
        }
        tabContainer.removeAllViews();
        tabContainer.invalidate();
        tabsByMode.clear();
        this.items = items;
        // More than five items raises the minimum to the f80dp dimension; otherwise the current
        // minimum is kept.
        minTabWidth = items.size() > 5 ? (int)getResources().getDimension(R.dimen.f80dp) : minTabWidth;
        // Forces the layout listener to spread the widths again on the next layout, even if the
        // width is unchanged.
        lastWidth = 0;

        // childNum is read after removeAllViews, so it is 0 here. Before the first layout
        // getWidth() is 0, so each tab starts at minTabWidth.
        int width = getWidth(), childNum = tabContainer.getChildCount();
        int tabWidth = items.size() > 0 ? width/items.size() : width;
        tabWidth = Math.max(tabWidth, minTabWidth);

        for (int i = 0; i < items.size(); i++) {
            int background = R.drawable.bc_me_tab_with_sep;
            // Because childNum is 0, only the first tab gets the background without a separator.
            if (i == 0 && childNum == 0) {
                background = R.drawable.bc_me_tab;
            }
            TabItemView v = new TabItemView(getContext(), background);
            // Each tab fills the row's height, and the minimum width set below decides its actual
            // width.
            v.setLayoutParams(new ViewGroup.LayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT)));
            v.setMinimumWidth(tabWidth);
            v.setOnClickListener(itemClickListener);
            MeTabItem item = items.get(i);
            v.setItem(item);
            if (!tabsByMode.containsKey(item.listMode)) {
                tabsByMode.put(item.listMode, v);
            }
            v.refresh();
            tabContainer.addView(v);
        }
    }

    /**
     * Lines the view's center up with the middle of the display, using the display width rather
     * than this view's width; the context must be an Activity. Example: a tab at left 400 px and
     * 200 px wide on a 1080 px display gives 400 - 540 + 100 = -40, which clampScroll turns into
     * 0.
     */
    private void setCenter(View view) {
        Point displaySize = new Point();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getSize(displaySize);
        int center = view.getLeft() - displaySize.x/2 + view.getWidth()/2;
        if (getChildCount() > 0) {
            View child = getChildAt(0);
            // The viewport is this view's width minus its horizontal padding, and the content
            // width is the width of the first child.
            center = clampScroll(center, getWidth() - getPaddingRight() - getPaddingLeft(), child.getWidth());
            if (center != getScrollX()) {
                super.smoothScrollTo(center, 0);
            }
        }
    }

    /**
     * With the pivot at x 0, scaling stretches the selector rightward from its translated left
     * edge. Example: a 300 px tab at left 600 with a 20 px margin and a 100 px selector gives a
     * scale of 260 / 100 = 2.6 and moves the selector to x 620.
     */
    private void moveSelector(View v) {
        if (v != null && tabSelector != null) {
            int margin = DisplayUtils.getDimensionPixelSize(R.dimen.t10dp);
            tabSelector.animate().cancel();
            tabSelector.setPivotX(0);
            float scale = (float)(v.getWidth() - margin*2)/tabSelector.getWidth();
            float translate = v.getLeft() + margin;
            tabSelector.animate().scaleX(scale).translationX(translate).setDuration(300).start();
        }
    }

    /**
     * Keeps a scroll offset between 0 and maxWidth minus viewportWidth, and returns 0 when the
     * content fits. Example: a viewport of 1000, content of 1500 and a desired offset of 700 gives
     * 1000 + 700 > 1500, so the result is 500.
     */
    private int clampScroll(int desiredScrollX, int viewportWidth, int maxWidth) {
        if (viewportWidth >= maxWidth || desiredScrollX < 0) {
            return 0;
        }
        if (viewportWidth + desiredScrollX > maxWidth) {
            return maxWidth - viewportWidth;
        }
        return desiredScrollX;
    }

    /**
     * Drops clicks on the already selected tab. Selection is not changed here; it changes only
     * through setTabSelected.
     */
    private View.OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (selectedTab != null && selectedTab.equals(v)) {
                return;
            }
            if (tabClickListener != null) {
                tabClickListener.onClick(v);
            }
        }
    };

    /**
     * One tab: the bc_widget_me_tab layout inflated on the given background, showing its item's
     * count, name and new badge.
     */
    public class TabItemView extends FrameLayout {
        private MeTabItem item;
        private TextView countView, nameView;
        private View newBadge;

        public TabItemView(Context context, int background) {
            super(context);
            init(context, background);
        }

        private void init(Context context, int background) {
            setBackgroundResource(background);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.bc_widget_me_tab, this);

            countView = (TextView)findViewById(R.id.tab_status_number);
            nameView = (TextView)findViewById(R.id.tab_status_fieldname);
            newBadge = findViewById(R.id.tab_status_new);
        }

        public void setItem(MeTabItem item) {
            this.item = item;
            refresh();
        }

        public MeTabItem getItem() {
            return item;
        }

        /**
         * A null count leaves the count text as it was and picks the plural form for zero. Counts
         * use US digit grouping, so 12345 shows as 12,345.
         */
        private void refresh() {
            if (item != null) {
                if (item.count != null && countView != null) {
                    countView.setText(String.format(Locale.US, "%,d", item.count));
                }
                int quantity = item.count != null ? item.count : 0;
                if (nameView != null) {
                    nameView.setText(getResources().getQuantityString(item.fieldNameRes, quantity));
                }
                updateBadge();
            }
        }

        public void updateBadge() {
            if (newBadge != null && item != null) {
                // INVISIBLE rather than GONE keeps the badge's space, so the tab's content does
                // not shift.
                newBadge.setVisibility(item.isAlertNew ? VISIBLE : INVISIBLE);
            }
        }

        /**
         * Intercepting every touch keeps the inflated child views from handling it, so the tab
         * itself gets the gesture and its click listener fires.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return true;
        }
    }
}
