package com.torletro.beautycircle.utility.post;

import android.view.View;

import com.torletro.beautycircle.controller.fragment.PlayerFragment;
import com.torletro.beautycircle.model.PostBase;
import com.torletro.beautycircle.view.widgetpool.video.VideoPlayCtrl;

/**
 * What a post page asks of the post screen (BasePostActivity) that plays its video.
 */
public interface PostPlayerCallback {
    void openVideoFullscreen(PostBase post);

    void refreshCurrentPost();

    PlayerFragment getPlayerFragment();

    VideoPlayCtrl getVideoPlayCtrl();

    String getShareUrl(String sourceType);

    void onRightSubBtnClick(View v);
}
