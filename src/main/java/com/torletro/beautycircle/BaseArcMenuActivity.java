package com.torletro.beautycircle;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.beautycircle.controller.clflurry.PostEngagementEvent;
import com.torletro.beautycircle.controller.fragment.BaseFragment;
import com.torletro.beautycircle.view.widgetpool.common.BCArcMenu;

/**
 * A Beauty Circle screen that lists posts: it holds the arc menu over its content, the list
 * fragment, the notice of a test server, and reports what the user does with posts.
 */
public class BaseArcMenuActivity extends BaseActivity {
    public enum PostAction {
        POSTVIEW,
        LIKE,
        COMMENT,
        CIRCLEIT,
        SHARE
    }

    /** Screens without posts to act on turn the arc menu off before initArcMenu. */
    protected boolean arcMenuEnabled = true;
    protected Fragment listFragment;
    /** The page the screen shows now. */
    protected BaseFragment currentFragment;
    /** Shows the server the app talks to when it is not the production one. */
    protected TextView demoServerNotice;
    /** When the screen came to the front (System.currentTimeMillis). */
    protected long resumeTime;

    private BCArcMenu arcMenu;

    @Override
    protected void onResume() {
        super.onResume();
        resumeTime = System.currentTimeMillis();
    }

    /** Puts the arc menu over the screen's content, hidden until a post is picked. */
    protected void initArcMenu(Bundle savedInstanceState) {
        if (!arcMenuEnabled || arcMenu != null) {
            return;
        }
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        arcMenu = new BCArcMenu(this, null);
        arcMenu.setVisibility(View.GONE);
        content.addView(arcMenu, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    protected void initArcMenu() {
        initArcMenu(null);
    }

    protected void releaseArcMenu() {
        if (arcMenu != null) {
            ViewGroup parent = (ViewGroup) arcMenu.getParent();
            if (parent != null) {
                parent.removeView(arcMenu);
            }
            arcMenu = null;
        }
    }

    public void setArcMenuVisible(boolean visible) {
        if (arcMenu != null) {
            arcMenu.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public BaseFragment getCurrentFragment() {
        return currentFragment;
    }

    /** Shows the test server's name, or hides the notice on the production server. */
    protected void updateDemoServerNotice() {
        if (demoServerNotice == null) {
            return;
        }
        String mode = BeautyCircleLogger.getInstance().getString("BC_Server_Mode", "PRODUCTION");
        demoServerNotice.setText(mode);
        demoServerNotice.setVisibility("PRODUCTION".equals(mode) ? View.GONE : View.VISIBLE);
    }

    /** Reports one thing done with a post; pageType names the page it happened on. */
    public void logPostAction(PostAction action, Long postId, String pageType, String trendingGroup) {
        new PostEngagementEvent(
                action == PostAction.POSTVIEW ? 1 : 0,
                action == PostAction.LIKE ? 1 : 0,
                action == PostAction.COMMENT ? 1 : 0,
                action == PostAction.CIRCLEIT ? 1 : 0,
                action == PostAction.SHARE ? 1 : 0,
                postId, pageType, trendingGroup);
    }

    public void logPostAction(PostAction action, Long postId, String pageType) {
        logPostAction(action, postId, pageType, null);
    }

    @Override
    protected void onDestroy() {
        releaseArcMenu();
        super.onDestroy();
    }
}
