package com.torletro.beautycircle.utility;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.google.common.util.concurrent.ListenableFuture;

import daltarex.pages.live.fragment.BaseLiveFragment;
import ycl.daltarex.model.Live;

/**
 * What a live screen does for its live fragments' user interface: messages, the caster's follow
 * button, sign-in, coins, sharing, links and the close, share and viewer buttons.
 */
public interface LiveUiListener extends BaseLiveFragment.OnCloseClickListener, BaseLiveFragment.OnShareClickListener {

    void showDialogMessage(String message);

    void bindFollowButton(View followLayout, TextView followText, TextView followingText, long userId, boolean isSupportFollow);

    void onLoginRequired(String source);

    void showCoinPanel();

    ListenableFuture<Boolean> queryPointSystemEnabled();

    ListenableFuture<Long> queryCoinBalance();

    void shareLive();

    void openUrl(String url);

    void onUriReceived(Uri uri);

    void onViewerClicked(View view, Live.Viewer viewer);
}
