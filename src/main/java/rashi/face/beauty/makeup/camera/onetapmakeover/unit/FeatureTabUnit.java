/*
 * Keeps the selection state of a group of tab views found under one root view; subclasses supply
 * the tabs, and each tab carries a view id and a selection callback. Clicking an unselected tab
 * selects it, deselects the others, calls its callback with performClicked true and sends a
 * change-tab event with the tab's name. selectTab does the same with false and sends no event. The
 * views' selected flags are the only record of which tab is current.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit;

import android.view.View;

import com.pf.common.utility.ViewChain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKFeatureRoomOperationEvent;

/**
 * Manage the tabs of the feature room.
 */
public abstract class FeatureTabUnit {
    /**
     * Root view under which every tab's view id is looked up.
     */
    private final View rootView;

    protected FeatureTabUnit(final View rootView) {
        this.rootView = rootView;
    }

    /**
     * Binds a listener for each tab returned at this time; clicks on an already-selected tab do
     * nothing, so no callback or event is sent.
     */
    public void bindClickListeners() {
        for (final Tab tab : getTabs()) {
            this.rootView.findViewById(tab.viewId).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (v.isSelected() == false) {
                        setTabSelected(tab, true);
                        new YMKFeatureRoomOperationEvent.FeatureRoomEventBuilder(YMKFeatureRoomOperationEvent.Operation.CHANGE_TAB)
                            .setTab(tab.cleanup())
                            .send();
                    }
                }
            });
        }
    }

    /**
     * Selects the tab; its callback is told that it was not clicked.
     *
     * @param tab the tab to be selected
     */
    public void selectTab(final Tab tab) {
        setTabSelected(tab, false);
    }

    /**
     * Visits every tab view and calls the matching tab's callback before marking its view
     * selected; the index passed is the tab's position in getTabs, found with indexOf.
     */
    private void setTabSelected(final Tab selectTab, final boolean notify) {
        final List<Tab> tabs = getTabs();
        for (final View tab : toViewList(tabs)) {
            if (tab.getId() == selectTab.viewId) {
                selectTab.onTabSelected(tab, tabs.indexOf(selectTab), notify);
                tab.setSelected(true);
            } else {
                tab.setSelected(false);
            }
        }
    }

    /**
     * Keeps getTabs order, so the views line up with the tab indices.
     */
    private ViewChain toViewList(final Iterable<Tab> tabs) {
        final Collection<View> views = new ArrayList<>();
        for (final Tab t : tabs) {
            views.add(getTabView(t));
        }
        return ViewChain.fromIterable(views);
    }

    public View getTabView(final Tab tab) {
        return rootView.findViewById(tab.viewId);
    }

    /**
     * Matches by view id rather than by object, so a different Tab instance with the same id is
     * still found; returns -1 if none matches.
     */
    public int indexOfTab(final Tab tab) {
        final List<Tab> tabs = getTabs();
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).viewId == tab.viewId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first tab whose view is selected, or -1 when none is, for example before any
     * selection.
     */
    public int getSelectedTabIndex() {
        final List<Tab> tabs = getTabs();
        for (int i = 0; i < tabs.size(); i++) {
            final View view = rootView.findViewById(tabs.get(i).viewId);
            if (view.isSelected()) {
                return i;
            }
        }
        return -1;
    }

    public void setTabsEnabled(final boolean enabled) {
        for (final View view : toViewList(getTabs())) {
            view.setEnabled(enabled);
        }
    }

    /**
     * Called again on every operation, so the order of this list defines the tab indices.
     */
    protected abstract List<Tab> getTabs();

    /**
     * Names reported as the tab in the change-tab event.
     */
    public enum FeatureTab {
        COLOR("color"),
        PATTERN("pattern"),
        EYELASHES("eyelashes"),
        MASCARA("mascara"),
        PALETTE("palette"),
        TEXTURE("texture"),
        STYLE("style");

        private final String name;

        FeatureTab(final String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Pairs a tab's view id with its selection callback; cleanup supplies the name sent in the
     * change-tab event.
     */
    public abstract static class Tab implements TabSelectionCallback {
        final int viewId;

        public Tab(final int viewId) {
            this.viewId = viewId;
        }

        protected abstract String cleanup();
    }

    /**
     * Color tab bound to the color room view, reported as "color".
     */
    public abstract static class ColorTab extends Tab {
        protected ColorTab() {
            super(R.id.room_tab_color);
        }

        @Override
        protected String cleanup() {
            return FeatureTab.COLOR.getName();
        }
    }

    /**
     * Pattern tab bound to the pattern room view, reported as "pattern".
     */
    public abstract static class PatternTab extends Tab {
        protected PatternTab() {
            super(R.id.room_tab_pattern);
        }

        @Override
        protected String cleanup() {
            return FeatureTab.PATTERN.getName();
        }
    }

    /**
     * performClicked is true for a user click and false when the tab is chosen through selectTab.
     */
    interface TabSelectionCallback {
        /**
         * The call back function when selected.
         *
         * @param tab            the selected tab
         * @param index          the index of the selected tab
         * @param performClicked perform on clicked
         */
        void onTabSelected(View tab, int index, boolean performClicked);
    }
}
