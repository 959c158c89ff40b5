/*
 * Hosts a single post page and routes top-bar clicks, share-URL requests and refreshes to the post
 * item the fragment currently shows. On first creation it puts a new PostFragment in the post
 * container; after recreation it reuses the fragment the framework restored there. Activity
 * results are also forwarded to that fragment. stopPlayback pauses the video controller, records
 * its resume position per media URI and clears the window's keep-screen-on and fullscreen flags. A
 * back press first stops a visible player; otherwise it reports the shown post's follow state to
 * the caller and then runs the normal back handling.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.adapter.PfBasePostListAdapter;
import com.torletro.beautycircle.controller.clflurry.ShopcartEvent;
import com.torletro.beautycircle.controller.fragment.PlayerFragment;
import com.torletro.beautycircle.controller.fragment.PostFragment;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.PostBase;
import com.torletro.beautycircle.utility.LiveFloatingWindowHelper;
import com.torletro.beautycircle.utility.post.PostPageHelper;
import com.torletro.beautycircle.utility.post.PostPlayerCallback;
import com.torletro.beautycircle.view.widgetpool.video.VideoPlayCtrl;
import com.torletro.beautycircle.model.network.NetworkService;
import com.pf.common.utility.Defaults;
import com.pf.common.utility.Log;

import java.util.HashMap;
import java.util.Map;

public abstract class BasePostActivity extends BaseLivePlayerActivity implements PostPlayerCallback {
    protected PostFragment postFragment;
    private PlayerFragment playerFragment;
    private VideoPlayCtrl videoPlayCtrl;
    private View playerView;
    private int savedPosition;
    protected boolean forceBackToVideoWall;
    protected Uri currentUri;
    protected PfBasePostListAdapter postListAdapter;
    /**
     * Resume positions keyed by media URI, written by stopPlayback; a HashMap also accepts a null
     * currentUri as a key.
     */
    private final Map<Uri, Integer> positionMap = new HashMap<>();

    @Override
    protected int getLayoutResId() {
        return R.layout.bc_activity_post;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        arcMenuEnabled = false;
        // Defaults to false when the launching intent lacks the extra.
        forceBackToVideoWall = getIntent().getBooleanExtra("ForceBackToVideoWall", false);

        // A null bundle means a fresh start. On recreation the fragment manager has already
        // restored the fragment into the container, and a new instance would replace it and lose
        // its state.
        if(savedInstanceState == null) {
            postFragment = new PostFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.post_unit_container, postFragment)
                    .commit();
        } else {
            // May be null if the container holds no fragment; onActivityResult checks for that
            // case.
            postFragment = (PostFragment) getSupportFragmentManager().findFragmentById(R.id.post_unit_container);
        }

        setTopBarTitle("");
        initTopBar();
        getTopBar().showRightSubButton();

        initExtraLayout(savedInstanceState);

        // The cart is registered here and unregistered in onDestroy under the same check. The two
        // stay paired only while isShopEnabled returns the same value for both calls.
        if( NetworkService.isShopEnabled()) {
            getTopBar().registerShopCart();
        }

        LiveFloatingWindowHelper.openReplay(liveRoomInfo);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // trace the shop cart show event
        if(NetworkService.isShopEnabled()) {
            // Runs on every resume, so each return to this screen counts as another show.
            new ShopcartEvent("show", "post");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        if(NetworkService.isShopEnabled()) {
            getTopBar().unregisterShopCart();
        }
        super.onDestroy();

        // The floating window opened for the replay in onCreate is closed after the superclass
        // teardown.
        LiveFloatingWindowHelper.close();
    }

    /**
     * Does nothing unless a controller exists. It pauses before capturing a frame and reading the
     * resume position, so both refer to the same stopped point. The captured frame becomes the
     * cover image of the current post item.
     */
    public void stopPlayback() {
        VideoPlayCtrl controller = videoPlayCtrl;
        if (controller != null) {
            controller.pause();
            if (playerFragment != null) {
                Uri thumbUri = playerFragment.captureFrame();
                PostPageHelper.PostPageView pageView = postFragment.getCurrentPostItem();
                if (thumbUri != null && pageView != null)
                    pageView.setCoverImage(thumbUri);
            }
            savedPosition = controller.getResumePosition();
            // Keyed by currentUri, so stopping the same media again overwrites its earlier
            // position.
            positionMap.put(currentUri, savedPosition);

            if (playerView != null)
                playerView.setVisibility(View.INVISIBLE);

            // Both flags are cleared so the screen may sleep again and the window leaves
            // fullscreen once the player is hidden.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }



    @Override
    public void openVideoFullscreen(PostBase post) {
        // Returns quietly when there is no post or no media URI.
        if (post == null || post.getMediaUri() == null)
            return;
        Uri uri = post.getMediaUri();
        if (uri == null)
            return;

        if (uri.equals(currentUri)) {
            currentUri = uri;
        } else
            currentUri = uri;
        VideoPlayCtrl.ViewType fromSource = VideoPlayCtrl.ViewType.FULLSCREEN;
        VideoPlayCtrl.Orientation targetSource = VideoPlayCtrl.Orientation.PORTRAIT;
        // Missing primary-file dimensions are passed as zero through Defaults.orZero. The player
        // is asked for the fullscreen view type in portrait orientation.
        Intents.openVideoPlayer(this, currentUri, fromSource, targetSource, Defaults.orZero(post.getPrimaryFile().height), Defaults.orZero(post.getPrimaryFile().width), 0, null);
    }

    @Override
    public void refreshCurrentPost() {
        PostPageHelper.PostPageView pageView = postFragment.getCurrentPostItem();
        if (pageView != null) {
            pageView.refresh();
        }
    }

    // for player fragment and video play controller
    @Override
    public PlayerFragment getPlayerFragment() {
        return playerFragment;
    }

    @Override
    public VideoPlayCtrl getVideoPlayCtrl() {
        return videoPlayCtrl;
    }

    @Override
    public String getShareUrl(String sourceType) {
        // No share URL is offered until the fragment's post manager has initialized, nor when no
        // post item is current.
        if( !postFragment.getPostManager().isInitialized())
            return null;
        PostPageHelper.PostPageView pageView = postFragment.getCurrentPostItem();
        return pageView != null ? PostPageHelper.buildPostUrl(pageView.postId) : null;
    }


    @Override
    public void onRightBtnClick(View v) {
        PostPageHelper.PostPageView pageView = postFragment.getCurrentPostItem();
        // Clicks are ignored until the current item holds a post.
        if(pageView != null && pageView.getPost() != null) {
            if(pageView != null)
                pageView.onRightButtonClick(v);
        }
    }

    @Override
    public void onRightSubBtnClick(View v) {
        PostPageHelper.PostPageView pageView = postFragment.getCurrentPostItem();
        if(pageView != null && pageView.getPost() != null) {
            if(pageView != null)
                pageView.onRightSubButtonClick(v);
        }
    }

    /**
     * Empty hooks that subclasses can override to react as posts are shown or hidden.
     */
    public void onPostShown(Post post) {
    }

    public void onPostHidden(Post post) {
    }


    @Override
    protected boolean handleBackPressed() {
        // A visible player takes the back press: playback stops and the activity stays open.
        if (playerView != null && playerView.getVisibility() == View.VISIBLE) {
            stopPlayback();
        }
        else {

            // Notify the new follow state to the caller
            Intent intent = new Intent();
            boolean followFlag = true;
            PostPageHelper.PostPageView pageView = postFragment.getCurrentPostItem();
            if( pageView != null && pageView.getPost() != null && pageView.getPost().creator != null) {
                Long postId = pageView.getPostId();
                // The result is set only when the current post has a creator and an id; otherwise
                // no result is set here.
                if(postId != null) {
                    followFlag = pageView.getPost().creator.isFollowed;
                    intent.putExtra("PostId", postId);
                    intent.putExtra("userId", pageView.getPost().creator.userId);
                    intent.putExtra("followFlag", followFlag);
                    // Callers must match result code 48256 to read the PostId, userId and
                    // followFlag extras.
                    setResult(48256, intent);
                }
            }

            super.handleBackPressed();
        }
        // Returns true in both branches, so this method always reports the press as handled.
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("requestCode: ", String.valueOf(requestCode), ", resultCode: ", String.valueOf(resultCode), ", data: ", data);
        super.onActivityResult(requestCode, resultCode, data);

        // forward the result to the post fragment
        PostFragment pf = postFragment;
        // postFragment is null when no fragment was found in the container after recreation.
        if(pf != null) {
            // Runs after the superclass handler has seen the same result.
            pf.onActivityResult(requestCode, resultCode, data);
        }
    }
}
