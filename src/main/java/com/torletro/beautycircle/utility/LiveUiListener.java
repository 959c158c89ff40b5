package com.torletro.beautycircle.utility;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.google.common.util.concurrent.ListenableFuture;

import daltarex.pages.live.fragment.AudienceFragment;
import daltarex.pages.live.fragment.AudienceProfileFragment;
import daltarex.pages.live.fragment.BaseLiveFragment;
import ycl.daltarex.model.Live;

/**
 * What a live screen does for its live fragments' user interface: messages, the caster's follow
 * button, sign-in, coins, sharing, links and the close, share and viewer buttons. It is the live
 * fragments' AudienceFragment.LiveActionCallback, LiveEndedListener (the show ended: its thumbnail)
 * and AudienceProfileFragment.ProfileActionListener (a viewer's profile button), whose names point
 * at the ones here.
 */
public interface LiveUiListener extends BaseLiveFragment.OnCloseClickListener, BaseLiveFragment.OnShareClickListener, AudienceFragment.LiveActionCallback,
        AudienceFragment.LiveEndedListener, AudienceProfileFragment.ProfileActionListener {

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

    @Override default void showMessage(String message) { showDialogMessage(message); }

    @Override default void toggleFollow(View followLayout, TextView followText, View followingText, long userId, boolean isSupportFollow) { bindFollowButton(followLayout, followText, (TextView) followingText, userId, isSupportFollow); }

    @Override default void requestLogin(String source) { onLoginRequired(source); }

    @Override default void onRequestDenied(String source) { onLoginRequired(source); }

    @Override default void openEarnPoints() { showCoinPanel(); }

    @Override default ListenableFuture<Boolean> isPlaybackAllowed() { return queryPointSystemEnabled(); }

    @Override default ListenableFuture<Boolean> queryPointEnabled() { return queryPointSystemEnabled(); }

    @Override default ListenableFuture<Long> getRemainingTime() { return queryCoinBalance(); }

    @Override default ListenableFuture<Long> getDiamondCount() { return queryCoinBalance(); }

    /** The coin panel's back button (CoinFragment): the panel toggles closed as it opened. */
    @Override default void onSkuCleared() { showCoinPanel(); }

    @Override default void onLiveEnded(Uri thumbUri) { onUriReceived(thumbUri); }

    @Override default void onProfileClicked(View anchor, Live.Viewer viewer) { onViewerClicked(anchor, viewer); }

    // The fragments' calls that no live screen answers.
    @Override default void onStopRequested() {}

    @Override default void onSkuSelected(String skuGuid) {}

    @Override default void onLookSelected(String lookGuid) {}

    @Override default void onShareRequested(String skuGuid) {}
}
