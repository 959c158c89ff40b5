package com.torletro.beautycircle.controller.activity;

import com.torletro.beautycircle.BaseArcMenuActivity;
import com.torletro.beautycircle.controller.fragment.BottomBarFragment;

/**
 * The screen with the bottom bar and one page per tab. Its pages attach themselves to its bottom
 * bar; intents pick the page to open with a TabPage extra ("TabPage").
 */
public abstract class MainActivity extends BaseArcMenuActivity {
    /** The pages, by their position in the bottom bar. */
    public enum TabPage {
        INVALID(-1),
        DISCOVERY(0),
        SEARCH(1),
        SHOP(2),
        ADD(3),
        NOTIFICATIONS(4),
        ME(5);

        private final int index;

        TabPage(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }

    public abstract BottomBarFragment getBottomBarFragment();
}
