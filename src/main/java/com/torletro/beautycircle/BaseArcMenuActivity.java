package com.torletro.beautycircle;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.beautycircle.controller.activity.MainActivity;
import com.torletro.beautycircle.controller.clflurry.PostEngagementEvent;
import com.torletro.beautycircle.controller.fragment.BaseFragment;
import com.torletro.beautycircle.controller.fragment.PageableListViewFragment;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.SocialActions;
import com.torletro.beautycircle.utility.RefreshManager;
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
    /** The view that holds the test server's notice; shown and hidden with it. */
    protected View serverNoticeView;
    /** When the screen came to the front (System.currentTimeMillis). */
    protected long resumeTime;
    /** The post list the screen shows now; it reloads when a refresh was asked for. */
    protected PageableListViewFragment currentListFragment;
    /** The post lists are out of date (set by requestRefresh): the shown one reloads on return. */
    protected static boolean needsRefresh;
    /** The screen reloads the signed-in account when it starts; the start screen turns it off. */
    protected boolean needsLoginCheck = true;

    private BCArcMenu arcMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (needsLoginCheck && com.torletro.beautycircle.utility.AccountManager.getAccountToken() != null) {
            BcLib.refreshUserAccount();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeTime = System.currentTimeMillis();
        refreshListIfNeeded();
    }

    private void refreshListIfNeeded() {
        if (needsRefresh && currentListFragment != null) {
            needsRefresh = false;
            currentListFragment.refreshPage();
        }
    }

    /** A tab of the main screen was picked: its list reloads if a refresh is pending. */
    protected void onTabSelected(int index) {
        refreshListIfNeeded();
    }

    /** Sets up what the layout adds after its first frame: the arc menu and the server notice. */
    protected void initExtraLayout(Bundle savedInstanceState) {
        initArcMenu(savedInstanceState);
        updateDemoServerNotice();
    }

    /**
     * Turns to the Me tab: the screen's intent names the tab (and the args, such as "ListMode", for
     * the Me page), and the screen shows the tab its intent names.
     */
    protected void openMeTab(Bundle args) {
        Intent intent = getIntent();
        intent.putExtra("TabPage", MainActivity.TabPage.ME);
        if (args != null) {
            intent.putExtras(args);
        }
    }

    /**
     * A post was shared into Beauty Circle (the result holds it as "ShareInPost"): the post lists
     * hear of the new post and reload.
     */
    public static void handleShareResult(Activity activity, Intent data) {
        if (data == null || data.getStringExtra("ShareInPost") == null) {
            return;
        }
        needsRefresh = true;
        Bundle event = new Bundle();
        event.putString("ShareInPost", data.getStringExtra("ShareInPost"));
        RefreshManager.postEvent.notifyListeners(event);
    }

    /** Lays the content out under the status bar (true), or below it (false). */
    protected void setFullScreenLayout(boolean fullScreen) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }
        View decor = getWindow().getDecorView();
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        int visibility = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(fullScreen ? visibility | flags : visibility & ~flags);
    }

    /** The layout parameters the arc menu is added to the content with. */
    protected ViewGroup.LayoutParams createLayoutParams(int width, int height) {
        return new ViewGroup.LayoutParams(width, height);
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
        content.addView(arcMenu, createLayoutParams(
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

    /**
     * A post of the list was held: the arc menu opens over it, to like it or to circle it in.
     */
    public void onPostSelected(final Post post) {
        if (arcMenu == null || post == null) {
            return;
        }
        arcMenu.setIsLike(post.isLiked == null || !post.isLiked);
        arcMenu.setCallback(new BCArcMenu.ArcMenuCallback() {
            @Override
            public void onCenterClick() {
                logPostAction(PostAction.CIRCLEIT, post.postId, "arc_menu");
                Intents.openCircleIn(BaseArcMenuActivity.this, post);
            }

            @Override
            public void onMenuClosed() {
                setArcMenuVisible(false);
            }

            @Override
            public void onLikeClick() {
                String token = AccountManager.getAccountToken();
                if (token == null || post.postId == null || Boolean.TRUE.equals(post.isLiked)) {
                    return;
                }
                SocialActions.likePost(token, "Post", post.postId);
                post.isLiked = true;
                post.likeCount = post.likeCount == null ? 1L : post.likeCount + 1;
                logPostAction(PostAction.LIKE, post.postId, "arc_menu");
            }

            @Override
            public void onShareClick() {
            }

            @Override
            public void onEditClick() {
            }
        });
        // The centre (circle in) and like items.
        arcMenu.showItems(0x20 | 0x40);
        setArcMenuVisible(true);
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
        int visibility = "PRODUCTION".equals(mode) ? View.GONE : View.VISIBLE;
        demoServerNotice.setVisibility(visibility);
        if (serverNoticeView != null) {
            serverNoticeView.setVisibility(visibility);
        }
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
