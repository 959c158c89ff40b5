/*
 * Runs a live-stream viewer screen. On create and on each new intent it reads the room from a JSON
 * intent extra, then asks for storage permission before calling the subclass hook. The listener
 * calls from the live fragments are passed on to the AudienceLiveSupport that the subclass
 * returns. When that support is null, void calls do nothing and future-returning calls fail at
 * once. The nested support holds weak references to the activity and fragment and does the work:
 * follow buttons, login redirects, coin balance, URL and deep-link routing, store requests and
 * analytics events. The follow-change listener it registers is removed from onDestroy.
 */
package com.torletro.beautycircle.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseArcMenuActivity;
import com.torletro.beautycircle.BcLib;
import com.torletro.beautycircle.BcUtils;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.clflurry.BC_Product_ListEvent;
import com.torletro.beautycircle.controller.clflurry.LiveAudienceEvent;
import com.torletro.beautycircle.controller.clflurry.RegisterEvent;
import com.torletro.beautycircle.model.BCMTriggerParam;
import com.torletro.beautycircle.model.MeTabItem;
import com.torletro.beautycircle.model.network.NetworkStore;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.BcFeatureUtils;
import com.torletro.beautycircle.utility.DialogUtils;
import com.torletro.beautycircle.utility.LiveFragmentListener;
import com.torletro.beautycircle.utility.LiveUiListener;
import com.torletro.beautycircle.utility.RefreshManager;
import com.torletro.beautycircle.utility.SocialActions;
import com.torletro.you.UModuleFacade;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.renvivel.model.Model;
import com.renvivel.model.network.account.UserInfo;
import com.renvivel.model.network.iap.credit.IAPCredit;
import com.renvivel.model.network.store.AddProductResponse;
import com.renvivel.model.network.store.CheckoutResponse;
import com.renvivel.model.network.store.QueryProductByLookResponse;
import com.renvivel.model.network.store.QueryShoppingCartResponse;
import com.renvivel.utility.DeepLinkParser;
import com.renvivel.utility.PermissionHelperEx;
import com.pf.common.PfCommon;
import com.pf.common.futures.FutureUtils;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.utility.Defaults;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import java.lang.ref.WeakReference;
import java.util.List;

import ui.dialogs.AlertDialog;

import daltarex.DaltaRexPrefs;
import ycl.daltarex.model.Live;
import ycl.daltarex.pages.live.LiveRoomInfo;
import ycl.daltarex.pages.live.LiveTopToolbarViewHolder;
import daltarex.pages.live.fragment.AudienceFragment;
import daltarex.pages.live.fragment.LiveEndedFragment;
import daltarex.pages.live.fragment.LiveInteractiveFragment;

/**
 * Subclasses supply the layout, the reload step for a new room and the support object. Every
 * listener method here checks getLiveSupport() for null on each call, so the support may be
 * created late or not at all.
 */
public abstract class BaseLivePlayerActivity extends BaseArcMenuActivity implements LiveFragmentListener, LiveUiListener {
    /**
     * Set in onCreate and replaced on every onNewIntent, even when the room is unchanged;
     * subclasses read it when building their support.
     */
    protected LiveRoomInfo liveRoomInfo;
    protected Live.GetStaticLiveInfoResponse staticLiveInfo;
    /**
     * Shared by the share-success message and the added-to-cart message.
     */
    private static final int CHECK_IN_ICON = R.drawable.bc_ico_ycl_checkincircle;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view is set before the room is parsed and before the permission request, so
        // views exist by the time onPermissionGranted runs.
        setContentView(getLayoutResId());
        liveRoomInfo = LiveRoomInfo.fromJson(getIntent().getStringExtra("BaseLiveFragment_KEY_LIVE_ROOM_INFO"));
        // Called last so that liveRoomInfo is already set when a subclass's onPermissionGranted
        // uses it; when permission is already held, the hook runs synchronously inside onCreate.
        requestStoragePermission(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The support registers a follow-change listener on a shared RefreshManager channel, so it
        // is removed here once the activity is gone.
        if (getLiveSupport() != null) {
            getLiveSupport().unregisterRefreshListener();
        }
    }

    private void requestStoragePermission(final Bundle savedInstanceState) {
        // If every storage permission is already granted the hook runs immediately; otherwise it
        // runs only from the onGranted callback. Errors from the permission observable go to
        // LogErrorConsumer.
        if (!PermissionRequest.hasAllPermissions(this, PermissionHelperEx.getStoragePermissions())) {
            final PermissionRequest request = PermissionHelperEx.newStorageRequest(this, R.string.bc_permission_storage_for_save_photo).build();
            request.requestObservable().subscribe(new PermissionRequest.RationaleCallback(request) {
                @Override
                public void onGranted() {
                    // Qualified with the outer class because this call sits inside the anonymous
                    // RationaleCallback.
                    BaseLivePlayerActivity.this.onPermissionGranted(savedInstanceState);
                }
            }, LogErrorConsumer.INSTANCE);
        } else {
            onPermissionGranted(savedInstanceState);
        }
    }

    /**
     * Default hook does nothing; it receives the Bundle given to onCreate, which is null on a
     * fresh start.
     */
    protected void onPermissionGranted(final Bundle savedInstanceState) {}

    @Override
    public void onNewIntent(Intent intent) {
        // Stores the new intent first so that getIntent() below and in reloadFromIntent read the
        // new extras.
        setIntent(intent);
        final LiveRoomInfo newRoom = LiveRoomInfo.fromJson(getIntent().getStringExtra("BaseLiveFragment_KEY_LIVE_ROOM_INFO"));
        // Re-initialize UI only if the room is different
        boolean isSameRoom =
                newRoom != null && liveRoomInfo != null && newRoom.live != null && liveRoomInfo.live != null &&
                        newRoom.live.liveId.equals(liveRoomInfo.live.liveId);
        // The field is replaced before the reload so reloadFromIntent sees the new room. Example:
        // old and new liveId both 17 gives isSameRoom true, so there is no reload. A null room or
        // live on either side counts as a different room and reloads.
        liveRoomInfo = newRoom;
        if (!isSameRoom) {
            reloadFromIntent(getIntent());
        }
    }

    protected void onShareResult(BCMTriggerParam param) {
        // Only the literal statuses "success" and "fail" show a message; any other status,
        // including null, shows nothing.
        if ("success".equals(param.status)) {
            // The preference flag is written once; later successful shares only show the message.
            if (!DaltaRexPrefs.hasShareLiveSuccess()) {
                DaltaRexPrefs.setHasShareLiveSuccess();
            }
            DialogUtils.showMessage(this, getString(R.string.bc_live_share_successfully), CHECK_IN_ICON);
        } else if ("fail".equals(param.status)) {
            DialogUtils.showMessage(this, getString(R.string.bc_live_fail_to_share), R.drawable.ico_ycl_emoji_oops);
        }
    }

    /**
     * Layout passed to setContentView at the start of onCreate.
     */
    protected abstract int getLayoutResId();

    /**
     * Called from onNewIntent only when the new room's liveId differs from the current one, or
     * when either room cannot be compared.
     */
    protected abstract void reloadFromIntent(Intent intent);

    /**
     * May return null, for example before the subclass has built its support; each forwarding
     * method below checks for that.
     */
    protected abstract AudienceLiveSupport getLiveSupport();

    @Override
    public void showDialogMessage(String message) {
        if (getLiveSupport() != null) {
            getLiveSupport().showDialogMessage(message);
        }
    }

    @Override
    public void bindFollowButton(View followLayout, TextView followText, TextView followingText, long userId, boolean isSupportFollow) {
        if (getLiveSupport() != null) {
            getLiveSupport().bindFollowButton(followLayout, followText, followingText, userId, isSupportFollow);
        }
    }

    @Override
    public void onLoginRequired(String source) {
        if (getLiveSupport() != null) {
            getLiveSupport().onLoginRequired(source);
        }
    }

    @Override
    public void showCoinPanel() {
        if (getLiveSupport() != null) {
            getLiveSupport().showCoinPanel();
        }
    }

    @Override
    public ListenableFuture<Boolean> queryPointSystemEnabled() {
        if (getLiveSupport() != null) {
            return getLiveSupport().queryPointSystemEnabled();
        }
        // A failed future with UnsupportedOperationException makes the caller's failure callback
        // run rather than leaving it waiting on a future that never completes.
        return Futures.immediateFailedFuture(new UnsupportedOperationException("LiveSupport null"));
    }

    @Override
    public ListenableFuture<Long> queryCoinBalance() {
        if (getLiveSupport() != null) {
            return getLiveSupport().queryCoinBalance();
        }
        return Futures.immediateFailedFuture(new UnsupportedOperationException("LiveSupport null"));
    }

    @Override
    public void shareLive() {
        if (getLiveSupport() != null) {
            getLiveSupport().shareLive();
        }
    }

    @Override
    public void openUrl(String url) {
        if (getLiveSupport() != null) {
            getLiveSupport().openUrl(url);
        }
    }

    @Override
    public void onUriReceived(Uri uri) {
        if (getLiveSupport() != null) {
            getLiveSupport().onUriReceived(uri);
        }
    }

    @Override
    public void onCloseClicked(View view) {
        if (getLiveSupport() != null) {
            getLiveSupport().onCloseClicked(view);
        }
    }

    @Override
    public void onShareClicked(View view) {
        if (getLiveSupport() != null) {
            getLiveSupport().onShareClicked(view);
        }
    }

    @Override
    public void onProductClicked(View view, String headerTitle, String eventSources) {
        if (getLiveSupport() != null) {
            getLiveSupport().onProductClicked(view, headerTitle, eventSources);
        }
    }

    @Override
    public void onShopNow(View view, Live.Sku sku) {
        if (getLiveSupport() != null) {
            getLiveSupport().onShopNow(view, sku);
        }
    }

    @Override
    public void onTryIt(View view, Live.Sku sku) {
        if (getLiveSupport() != null) {
            getLiveSupport().onTryIt(view, sku);
        }
    }

    @Override
    public void onProductAction(View view, String actionUrl, Runnable action) {
        if (getLiveSupport() != null) {
            getLiveSupport().onProductAction(view, actionUrl, action);
        }
    }

    @Override
    public void onViewerClicked(View view, Live.Viewer viewer) {
        if (getLiveSupport() != null) {
            getLiveSupport().onViewerClicked(view, viewer);
        }
    }

    @Override
    public void onProductsDismissed() {
        if (getLiveSupport() != null) {
            getLiveSupport().onProductsDismissed();
        }

    }

    @Override
    public ListenableFuture<AddProductResponse> addProduct(String productId, Long qty, String productName, String productImgUrl) {
        if (getLiveSupport() != null) {
            // Only the product id and quantity reach the support here.
            return getLiveSupport().addProduct(productId, qty, null, null);
        }
        return Futures.immediateFailedFuture(new UnsupportedOperationException("LiveSupport null"));
    }

    @Override
    public ListenableFuture<List<QueryProductByLookResponse>> queryProductsByLook(List<String> skuGuids) {
        if (getLiveSupport() != null) {
            return getLiveSupport().queryProductsByLook(skuGuids);
        }
        return Futures.immediateFailedFuture(new UnsupportedOperationException("LiveSupport null"));
    }

    @Override
    public ListenableFuture<CheckoutResponse> checkout(Long orderId, String shoppingCart, String gup, String gupv, String from) {
        if (getLiveSupport() != null) {
            return getLiveSupport().checkout(orderId, shoppingCart, gup, gupv, from);
        }
        return Futures.immediateFailedFuture(new UnsupportedOperationException("LiveSupport null"));
    }

    @Override
    public ListenableFuture<QueryShoppingCartResponse> queryShoppingCart(Long orderId) {
        if (getLiveSupport() != null) {
            return getLiveSupport().queryShoppingCart(orderId);
        }
        return Futures.immediateFailedFuture(new UnsupportedOperationException("LiveSupport null"));
    }

    @Override
    public ListenableFuture<IAPCredit.IAPCreditResponse> getIapCredit() {
        if (getLiveSupport() != null) {
            return getLiveSupport().getIapCredit();
        }
        return Futures.immediateFailedFuture(new UnsupportedOperationException("LiveSupport null"));
    }

    @Override
    public void onProductListIconClicked(View view) {
        if (getLiveSupport() != null) {
            getLiveSupport().onProductListIconClicked(view);
        }
    }

    /**
     * Default implementation of the live listeners for an audience screen. Both the activity and
     * the fragment are held weakly, so either can be collected while network callbacks are
     * pending. Most methods run a hangup-filter check before touching them.
     */
    public static class AudienceLiveSupport implements LiveFragmentListener, LiveUiListener {
        private final WeakReference<Activity> activityRef;
        protected WeakReference<AudienceFragment> audienceFragmentRef;
        protected LiveRoomInfo liveRoomInfo;
        /**
         * Set by every bindFollowButton call; it gates only the unfollow click, and follow clicks
         * are not affected.
         */
        private boolean followEnabled = true;
        /**
         * Created at most once, inside the first successful user-info callback that passes the
         * activity filter; removed by unregisterRefreshListener.
         */
        private RefreshManager.RefreshListener refreshListener;

        public AudienceLiveSupport(Activity activity, AudienceFragment fragment, LiveRoomInfo liveRoomInfo) {
            this.activityRef = new WeakReference<>(activity);
            this.audienceFragmentRef = new WeakReference<>(fragment);
            this.liveRoomInfo = liveRoomInfo;
        }

        /**
         * Returns null once the activity has been collected; callers pass the result through
         * HangupFilters before using it.
         */
        protected final Activity getActivity() {
            return activityRef.get();
        }

        @Override
        public void bindFollowButton(final View followLayout, final TextView followText, final TextView followingText, final long userId, boolean isSupportFollow) {
            this.followEnabled = isSupportFollow;
            // Logged-out path: shows a selected "follow" label whose click logs an event and asks
            // for login. It returns before any network query, so no refresh listener is registered
            // in this case.
            if (AccountManager.getAccountToken() == null) {
                followText.setText(R.string.bc_plus_follow);
                followText.setSelected(true);
                followText.setVisibility(View.VISIBLE);
                followText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The event is logged on every click, before the token is checked again; a
                        // user who logged in meanwhile gets neither the login prompt nor a follow.
                        reportFollowClick();
                        if (AccountManager.getAccountToken() == null) {
                            onLoginRequired("live_follow");
                        }
                    }
                });
                return;
            }
            // Fetches the shown user's profile as seen by the current account; its isFollowing
            // value sets the initial button state.
            final PromisedTask task = NetworkUser.queryUserInfo(
                    userId,
                    AccountManager.getUserId(),
                    AccountManager.getAccountToken());

            task.then(new PromisedTask.ResultCallback<UserInfo>() {
                @Override
                protected void onDone(final UserInfo userInfo) {
                    Activity activity = getActivity();
                    // View updates run on the UI thread and only while the activity passes the
                    // hangup filter. The refresh listener below is also registered only while the
                    // filter passes.
                    if (HangupFilters.forActivity(activity).pass()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Ignores a response that belongs to a different user than the one
                                // this button was bound for.
                                if (userInfo.id != userId) {
                                    return;
                                }
                                updateFollowViews(followLayout, followText, followingText, userInfo);
                            }
                        });
                    }
                    // The null check keeps repeated bindFollowButton calls from adding more than
                    // one listener to the shared followChange channel.
                    if (refreshListener == null && HangupFilters.forActivity(getActivity()).pass()) {
                        refreshListener = new RefreshManager.RefreshListener() {
                            @Override
                            public void onEvent(Bundle data) {
                                if (data != null) {
                                    // Reads the same "followFlag" and "userId" keys that the
                                    // follow and unfollow callbacks below post, and passes them to
                                    // the fragment.
                                    boolean followFlag = data.getBoolean("followFlag");
                                    long userId = data.getLong("userId");
                                    onFollowChanged(userId, followFlag);
                                }
                            }
                        };
                        RefreshManager.followChange.addListener(refreshListener);
                    }
                }
            });
        }

        /**
         * Does nothing when the fragment has already been collected.
         */
        private void onFollowChanged(long userId, boolean followed) {
            if (audienceFragmentRef.get() != null) {
                audienceFragmentRef.get().onFollowChanged(userId, followed);
            }
        }

        private void updateFollowViews(final View followLayout, final TextView followText, final TextView followingText, final UserInfo userInfo) {
            // Follow controls are wired when no one is logged in or when the shown user is not the
            // current user. Defaults.orZero turns a null current id into 0. Example: current user
            // 42 viewing host 7 wires the buttons; viewing host 42 hides both labels.
            if (AccountManager.getAccountToken() == null || userInfo.id != Defaults.orZero(AccountManager.getUserId())) {
                if (followText != null) {
                    followText.setText(PfCommon.getContext().getString(R.string.bc_plus_follow));
                    followText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Follows with the stored token. On success the labels swap, the
                            // fragment is told and the change is broadcast so other listeners
                            // update too.
                            final PromisedTask task = SocialActions.followUser(AccountManager.getAccountToken(), userInfo.id, false);
                            task.then(new PromisedTask.ResultCallback<Void>() {
                                @Override
                                protected void onDone(Void aVoid) {
                                    followText.setVisibility(View.GONE);
                                    if (followingText != null) {
                                        followingText.setVisibility(View.VISIBLE);
                                    }
                                    onFollowChanged(userInfo.id, true);
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean("followFlag", true);
                                    bundle.putLong("userId", userInfo.id);
                                    // The bundle keys must match those read by the refresh
                                    // listener registered in bindFollowButton.
                                    RefreshManager.followChange.notifyListeners(bundle);
                                }
                            });
                        }
                    });
                }
                if (followingText != null) {
                    followingText.setText(PfCommon.getContext().getString(R.string.bc_following));
                    followingText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // When follow is not supported for this screen, the "following" label
                            // still shows but clicking it does nothing.
                            if (followEnabled) {
                                final PromisedTask task = NetworkUser.unfollowUser(
                                        AccountManager.getAccountToken(),
                                        userInfo.id
                                );

                                // Mirror of the follow callback: on success it swaps the labels
                                // back, tells the fragment and broadcasts followFlag false.
                                task.then(new PromisedTask.ResultCallback<Void>() {
                                    @Override
                                    protected void onDone(Void unused) {
                                        followingText.setVisibility(View.GONE);
                                        if (followText != null) {
                                            followText.setVisibility(View.VISIBLE);
                                        }
                                        onFollowChanged(userInfo.id, false);
                                        Bundle bundle = new Bundle();
                                        bundle.putBoolean("followFlag", false);
                                        bundle.putLong("userId", userInfo.id);
                                        RefreshManager.followChange.notifyListeners(bundle);
                                    }
                                });
                            }
                        }
                    });
                }
                // The initial state comes from the fetched profile. When following, followLayout
                // is hidden and the following label is shown; when not following, the reverse.
                boolean isFollowing = userInfo.isFollowing();
                followLayout.setVisibility(isFollowing ? View.GONE : View.VISIBLE);
                if (followingText != null) {
                    followingText.setVisibility(isFollowing ? View.VISIBLE : View.GONE);
                }
            }
            else {
                // The shown user is the current user: neither label is shown, since one cannot
                // follow oneself.
                if (followText != null) {
                    followText.setVisibility(View.GONE);
                }
                if (followingText != null) {
                    followingText.setVisibility(View.GONE);
                }
            }
        }

        /**
         * The source is "follow_end" when the fragment is a LiveEndedFragment and "follow"
         * otherwise; the constructed event object is not kept.
         */
        private void reportFollowClick() {
            String source = "follow";
            if (audienceFragmentRef.get() instanceof LiveEndedFragment) {
                source = "follow_end";
            }
            new LiveAudienceEvent(source, this.liveRoomInfo.live.liveId);
        }

        @Override
        public void onLoginRequired(String source) {
            // RegisterEvent's static fields are set before sign-up opens, so the registration that
            // follows carries this source and liveId.
            RegisterEvent.source = source;
            RegisterEvent.liveId = this.liveRoomInfo.live.liveId;
            // A login request while a token exists means the session is no longer usable. The
            // expired-token dialog is shown only when the token is expired, but signOut runs in
            // both cases. Any Throwable is printed and the flow goes on to the sign-up dialog.
            if (AccountManager.getAccountToken() != null) {
                try {
                    if (NetworkUser.isTokenExpired()) {
                        // The dialog title is the expired-token message with the code 423
                        // appended.
                        String errorCode = PfCommon.getContext().getApplicationContext().getResources().getString(R.string.bc_dialog_message_token_expired) + "423";
                        new AlertDialog.StyledBuilder(getActivity()).useNoTitleStyle()
                                .setPositiveButton(R.string.bc_dialog_button_ok, null)
                                .setTitle(errorCode)
                                .show();
                    }
                    AccountManager.signOut();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            Activity activity = getActivity();
            // Without a usable activity no sign-up dialog is opened, although the sign-out above
            // has already happened.
            if (!HangupFilters.forActivity(activity).pass()) {
                return;
            }
            Intents.openSignUpDialogWithRedirect(activity, null, null, null);
        }

        @Override
        public void showCoinPanel() {
            // The fragment filter also guards the get() below, which dereferences the weak
            // reference a second time.
            if (!HangupFilters.forFragment(this.audienceFragmentRef.get()).pass()) {
                return;
            }
            this.audienceFragmentRef.get().setUiMode(AudienceFragment.UIMode.COIN_PANEL);
        }

        @Override
        public ListenableFuture<Boolean> queryPointSystemEnabled() {
            // Whether credits are enabled is decided by the feature check; queryCoinBalance
            // depends on it.
            return BcFeatureUtils.isCreditEnabledAsync();
        }

        @Override
        public ListenableFuture<Long> queryCoinBalance() {
            // Chain: feature check, then token check, then a fetch of the user's own profile, then
            // the sum of both credit kinds. Every exit either sets or fails this future, so
            // callers always get a result.
            final SettableFuture<Long> future = SettableFuture.create();
            FutureUtils.attach(
                    queryPointSystemEnabled(),
                    new FutureCallback<Boolean>() {
                        @Override
                        public void onSuccess(final Boolean result) {
                            // When the point system is off, the balance future fails.
                            if (!result) {
                                future.setException(new RuntimeException("No Point System!"));
                                return;
                            }
                            // A logged-out user fails with the same "No Point System!" message as
                            // a disabled feature, so callers cannot tell these two cases apart by
                            // message.
                            if (AccountManager.getAccountToken() == null) {
                                future.setException(new RuntimeException("No Point System!"));
                                return;
                            }
                            // Asks for the current user's own profile; the first argument uses 0
                            // when the user id is null.
                            PromisedTask task = NetworkUser.queryUserInfo(
                                    Defaults.orZero(AccountManager.getUserId()),
                                    AccountManager.getUserId(),
                                    AccountManager.getAccountToken());

                            task.then(new PromisedTask.ResultCallback<UserInfo>() {
                                @Override
                                protected void onDone(UserInfo userInfo) {
                                    // The stored account is refreshed with the response before the
                                    // credit fields are checked.
                                    AccountManager.updateAccount(AccountManager.getAccountToken(), userInfo, false);
                                    if (userInfo == null || userInfo.credit == null) {
                                        future.setException(new RuntimeException("Invalid user info"));
                                        return;
                                    }
                                    // Null amounts count as zero. Example: credit 120 and
                                    // timeLimitCoin null give a balance of 120 + 0 = 120.
                                    long credit = Defaults.orZero(userInfo.credit.credit);
                                    long timeLimitedCredit = Defaults.orZero(userInfo.credit.timeLimitCoin);
                                    future.set(credit + timeLimitedCredit);
                                }

                                @Override
                                protected void onError(int resultCode) {
                                    super.onError(resultCode);
                                    // The future fails with "Error:" followed by the network
                                    // result code.
                                    future.setException(new RuntimeException("Error:" + resultCode));
                                }
                            });
                        }

                        @Override
                        public void onFailure(final Throwable t) {
                            // The feature check failed; the future fails with a fixed message and
                            // the cause is not attached.
                            future.setException(new RuntimeException("Fail to check Point System!"));
                        }
                    });
            return future;
        }

        @Override
        public void shareLive() {
            // Without a host id nothing is shared; with one, the room's id, host, title and avatar
            // are passed to the share module.
            if (liveRoomInfo.live.hostId != null) {
                UModuleFacade.requestLive(
                        PfCommon.getContext(), liveRoomInfo.live.liveId, liveRoomInfo.live.hostId, liveRoomInfo.live.hostName,
                        liveRoomInfo.live.title, liveRoomInfo.live.hostAvatar);
            }
        }

        @Override
        public void openUrl(String url) {
            // URLs with an http or https scheme open in the in-app web page, after marking the
            // time the viewer leaves the live. Any other scheme is handed to the deep-link handler
            // with the room's liveId. A parse or launch exception is logged and swallowed, so a
            // bad URL only leaves a log entry.
            Activity activity = getActivity();
            if (!HangupFilters.forActivity(activity).pass()) {
                return;
            }
            try {
                final Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                DeepLinkParser.parse(uri);
                if ("http".equals(scheme) || "https".equals(scheme)) {
                    LiveAudienceEvent.markLeaveTime(System.currentTimeMillis());
                    Intents.openWebPage(activity, BcUtils.buildUrl(url, uri, null, null), 4, liveRoomInfo.live.liveId, null);
                } else {
                    Intents.handleDeepLink(activity, uri, "BeautyCircle", "", true, true, liveRoomInfo.live.liveId);
                }
            } catch (Exception e) {
                Log.e("BaseLivePlayerActivity", "", e);
            }
        }

        @Override
        public void showDialogMessage(String message) {
            // Icon 0 is passed, unlike the share and cart messages, which use an icon resource.
            DialogUtils.showMessage(getActivity(), message, 0);
        }

        @Override
        public void onCloseClicked(View view) {
            Activity activity = getActivity();
            if (!HangupFilters.forActivity(activity).pass()) {
                return;
            }
            // Closing the live screen finishes the host activity; nothing else is torn down here,
            // and onDestroy handles listener removal.
            activity.finish();
        }

        @Override
        public void onShareClicked(View view) {
            // Only logs the share; no share UI is opened here. Fragments other than
            // LiveInteractiveFragment log nothing. A compact top toolbar logs a product-list share
            // event and any other mode logs an audience share event.
            AudienceFragment audienceFragment = audienceFragmentRef.get();
            if (!HangupFilters.forFragment(audienceFragment).pass()) {
                return;
            }
            if (audienceFragment instanceof LiveInteractiveFragment) {
                LiveTopToolbarViewHolder.Mode mode = ((LiveInteractiveFragment) audienceFragment).getTopToolbarMode();
                if (mode == LiveTopToolbarViewHolder.Mode.COMPACT) {
                    new BC_Product_ListEvent(BC_Product_ListEvent.Operation.SHARE, String.valueOf(liveRoomInfo.live.liveId), "");
                } else {
                    new LiveAudienceEvent("share", this.liveRoomInfo.live.liveId);
                }
            }
        }

        @Override
        public void onProductClicked(View view, String headerTitle, String eventSources) {
            // headerTitle is either a product JSON or a plain URL. An empty value is ignored.
            if (TextUtils.isEmpty(headerTitle)) {
                return;
            }
            AudienceFragment audienceFragment = audienceFragmentRef.get();
            // When it parses as a product, the target is chosen in this order.
            // "Broadcast_Room_List_Buy_Now" opens the purchase URL. Otherwise a non-empty detail
            // URL opens, and failing that a post link is built from the post id. When it does not
            // parse, the text itself is opened as a URL.
            QueryProductByLookResponse response = Model.fromJson(QueryProductByLookResponse.class, headerTitle);
            if (response != null) {
                // eventSources must be non-null whenever headerTitle parses, because equals is
                // called on it directly.
                if (eventSources.equals("Broadcast_Room_List_Buy_Now")) {
                    new BC_Product_ListEvent(BC_Product_ListEvent.Operation.PURCHASE, String.valueOf(liveRoomInfo.live.liveId),response.productId);
                    openUrl(response.purchaseUrl);
                } else if(!TextUtils.isEmpty(response.detailUrl)) {
                    openUrl(response.detailUrl);
                    if (eventSources.equals("Broadcast_Room_List")) {
                        new BC_Product_ListEvent(BC_Product_ListEvent.Operation.PRODUCT_POST, String.valueOf(liveRoomInfo.live.liveId),response.productId);
                    } else if (eventSources.equals("Broadcast_Room")) {
                        new LiveAudienceEvent("product_post", this.liveRoomInfo.live.liveId, response.postId);
                    }
                } else if(!TextUtils.isEmpty(response.postId)){
                    // Builds a post link from the app scheme and post host resources plus the post
                    // id, then routes it through openUrl, which sends non-http schemes to the
                    // deep-link handler.
                    openUrl(PfCommon.getContext().getString(R.string.bc_scheme_ybc) + "://" + PfCommon.getContext().getString(R.string.bc_host_post) + "/" + response.postId);
                    if(eventSources.equals("Broadcast_Room_List")) {
                        new BC_Product_ListEvent(BC_Product_ListEvent.Operation.PRODUCT_POST,  String.valueOf(liveRoomInfo.live.liveId),response.productId);
                    } else if (eventSources.equals("Broadcast_Room")) {
                        new LiveAudienceEvent("product_post", this.liveRoomInfo.live.liveId, response.postId);
                    }
                }
            } else {
                // Fallback for a non-JSON title: logs a plain product event and opens headerTitle
                // as a URL.
                new LiveAudienceEvent("product", this.liveRoomInfo.live.liveId);
                openUrl(headerTitle);
            }
        }

        /**
         * Called from the activity's onDestroy; does nothing if bindFollowButton never registered
         * a listener.
         */
        public void unregisterRefreshListener() {
            if (refreshListener != null) {
                RefreshManager.followChange.removeListener(refreshListener);
            }
        }

        @Override
        public void onProductAction(View view, String actionUrl, Runnable action) {}

        /**
         * Default does nothing when the product list closes.
         */
        @Override
        public void onProductsDismissed() {}
        /**
         * Default ignores URIs passed up from the fragments.
         */
        @Override
        public void onUriReceived(Uri uri) {}

        /** The live video was tapped; nothing by default (a screen's support may log it). */
        public void onVideoClicked() {}

        @Override
        public ListenableFuture<AddProductResponse> addProduct(String productId, Long qty,String productName, String productImgUrl) {
            // Logs ADD_TO_CART with the room id before the request is sent, so the event is logged
            // even if the request fails.
            String value = String.valueOf(liveRoomInfo.live.liveId);
            new BC_Product_ListEvent(BC_Product_ListEvent.Operation.ADD_TO_CART, value,productId);
            ListenableFuture<AddProductResponse> networkFuture = NetworkStore.INSTANCE.addProduct(productId, qty);
            // On success a confirmation message is shown. Failure is ignored here, but the same
            // network future is returned, so callers still see the error.
            FutureUtils.attach(
                    networkFuture,
                    new FutureCallback<AddProductResponse>() {
                        @Override
                        public void onSuccess(final AddProductResponse result) {
                            DialogUtils.showMessage(getActivity(), PfCommon.getContext().getString(R.string.bc_live_added_to_cart), CHECK_IN_ICON);
                        }

                        @Override
                        public void onFailure(final Throwable t) {

                        }
                    });
            return networkFuture;
        }

        @Override
        public ListenableFuture<List<QueryProductByLookResponse>> queryProductsByLook(List<String> skuGuids) {
            // Direct pass-through to the store; no event is logged.
            return NetworkStore.INSTANCE.queryProductsByLook(skuGuids);
        }

        @Override
        public ListenableFuture<CheckoutResponse> checkout(Long orderId, String shoppingCart, String gup, String gupv, String from) {
            // A CART event is logged before every checkout request.
            new BC_Product_ListEvent(BC_Product_ListEvent.Operation.CART, String.valueOf(liveRoomInfo.live.liveId),"");
            return NetworkStore.INSTANCE.checkout(orderId, shoppingCart, gup, gupv, from);
        }

        @Override
        public ListenableFuture<QueryShoppingCartResponse> queryShoppingCart(Long orderId) {
            // A SHOW event is logged before every shopping-cart query.
            new BC_Product_ListEvent(BC_Product_ListEvent.Operation.SHOW, String.valueOf(liveRoomInfo.live.liveId),"");
            return NetworkStore.INSTANCE.queryShoppingCart(orderId);
        }

        @Override
        public ListenableFuture<IAPCredit.IAPCreditResponse> getIapCredit() {
            // Direct pass-through to the store for the user's in-app-purchase credit.
            return NetworkStore.INSTANCE.getIapCredit();
        }

        @Override
        public void onProductListIconClicked(View view) {
            // Only logs the click; the list itself is opened elsewhere.
            new LiveAudienceEvent("product_list", this.liveRoomInfo.live.liveId);
        }

        @Override
        public void onTryIt(View view, Live.Sku sku) {
            // Builds two links: a view intent back to this live room (app scheme, live host,
            // liveId path), and a "ymk" pick-photo link carrying the SKU type as path and its GUID
            // as the SkuGuid query parameter. Both go to the deep-link helper together.
            Uri underlyingUri = new Uri.Builder()
                    .scheme(PfCommon.getContext().getString(R.string.bc_appscheme))
                    .authority(PfCommon.getContext().getString(R.string.bc_host_live))
                    .appendPath(String.valueOf(liveRoomInfo.live.liveId))
                    .build();
            Intent underlyingIntent = new Intent(Intent.ACTION_VIEW, underlyingUri);
            Uri tryUri = new Uri.Builder()
                    .scheme("ymk")
                    .authority("action_pickphoto")
                    .appendPath(sku.type)
                    .appendQueryParameter("SkuGuid", sku.skuGUID)
                    .build();
            Activity activity = getActivity();
            // The filter runs after the URIs are built; if the activity is gone, nothing is
            // launched.
            if (!HangupFilters.forActivity(activity).pass()) {
                return;
            }
            Intents.handleDeepLinkWithIntent(activity, tryUri, "BeautyCircle", "", underlyingIntent, liveRoomInfo.live.liveId);
        }

        @Override
        public void onShopNow(View view, Live.Sku sku) {
            AudienceFragment audienceFragment = audienceFragmentRef.get();
            Activity activity = getActivity();
            if (!HangupFilters.forActivity(activity).pass()) {
                return;
            }
            // The SKU's actionUrl is parsed as is and handed to the deep-link handler with the
            // room's liveId.
            Intents.handleDeepLink(activity, Uri.parse(sku.actionUrl), "BeautyCircle", "", true, true, liveRoomInfo.live.liveId);
        }

        @Override
        public void onViewerClicked(View view, Live.Viewer viewer) {
            Activity activity = getActivity();
            // Viewers without a user id cannot open a profile, so the tap is ignored.
            if (viewer.userId == null || !HangupFilters.forActivity(activity).pass()) {
                return;
            }
            // Opens the viewer's profile on its post list.
            Intents.openUserProfile(
                    activity,
                    viewer.userId,
                    MeTabItem.MeListMode.Post);
        }
    }
}
