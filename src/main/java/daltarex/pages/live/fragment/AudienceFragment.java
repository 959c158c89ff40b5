/*
 * Abstract base for the viewer side of a live show. It plays the stream through LivePlayer, tying
 * start and stop to the fragment lifecycle: onPause/onResume on API 23 and below, onStop/onStart
 * above that. Callbacks to the host come from the attached context, or from static no-op defaults
 * when the context lacks them. Host messages update the current look and makeup fields, which
 * buildCameraIntent and updateProductImage read later. Background work fills the shared like-image
 * cache, polls and the brand typeface. The lifecycle methods do nothing until setLiveRoomInfo has
 * supplied a room, and livePlayer must be assigned by then.
 */
package daltarex.pages.live.fragment;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.exoplayer2.util.Util;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.model.network.account.UserInfo;
import com.renvivel.model.network.store.QueryProductByLookResponse;
import com.pf.common.PfCommon;
import com.pf.common.glide.transformation.BlurTransformation;
import com.pf.common.io.IO;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Defaults;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.Locales;
import com.pf.common.utility.Log;
import com.pf.common.utility.StringUtils2;
import com.pf.common.utility.Toasts;
import com.pf.exoplayer2.ui.LivePlayer;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.exceptions.OnErrorNotImplementedException;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import daltarex.DaltaRex;
import daltarex.R;
import ycl.daltarex.model.Live;
import ycl.daltarex.model.network.NetworkLive;
import ycl.daltarex.pages.live.LiveFreeTextViewHolder;
import ycl.daltarex.pages.live.LiveRoomInfo;
import ycl.daltarex.pages.live.LiveRoomListener;
import ycl.daltarex.pages.live.adapter.PollAdapter;
import ycl.daltarex.pages.live.flyingheart.CloudFlyingLikeParticle;
import ycl.daltarex.pages.live.flyingheart.FlyingHeartUnit;
import ycl.daltarex.pages.live.slide.TrainingSlideAnimator;
import ycl.daltarex.pages.live.widget.PollRecyclerView;
import ycl.daltarex.store.BrandFontLoader;
import app.socket.msg.HostMessage;

public abstract class AudienceFragment extends BaseLiveFragment implements LivePlayer.Listener {

    private static final String TAG = "AudienceFragment";
    /**
     * Argument key for a Uri that loadBackgroundBlur uses when the room has no host avatar.
     */
    private static final String ARG_DEFAULT_AVATAR = "ARG_DEFAULT_AVATAR";

    /**
     * Static, so every instance shares it; onActivityCreated installs it as the process-wide
     * default CookieHandler.
     */
    protected static final CookieManager cookieManager = new CookieManager();

    protected PollRecyclerView pollRecyclerView;
    protected PollAdapter pollAdapter;
    protected PollAdapter.PollParams pollQueryBuilder;

    /**
     * buildCameraIntent reads its size() directly, so it must be non-null before the product
     * button is clicked; updateProductImage tolerates null or empty.
     */
    protected ArrayList<Live.Sku> skuList;

    protected boolean pollAvailable;
    protected  String pollBaseUrl;
    protected  String productBaseUrl;
    protected  String chatBaseUrl;
    protected  boolean shoppingEnabled;
    protected  boolean captionEnabled;
    protected TrainingSlideAnimator slidePanel;
    protected TextView primaryTextView;
    protected TextView secondaryTextView;
    protected TextView tertiaryTextView;

    /**
     * Written by updateMakeup from the host message's toString() and cleared when a message has no
     * makeups; sent as extra_history_sku_list.
     */
    protected String historyInfo; //history sku string
    protected boolean isBradLive;
    protected boolean isHostOnline;
    protected Uri defaultAvatarUri;

    protected boolean overlayVisible;

    protected Live.SpeechCaption speechCaption;
    protected String captionLanguage;
    protected CaptionFragment captionFragment;
    protected boolean captionShown;

    /**
     * Sentinel meaning "start without seeking"; startWatching always passes it.
     */
    private final int noSeekTime = -1;

    static {
        // ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain matches the host that sent them.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, defaultAvatarUri stays null, so the blur background needs the host
        // avatar.
        if (getArguments() != null) {
            defaultAvatarUri = getArguments().getParcelable(ARG_DEFAULT_AVATAR);
        }
    }

    /**
     * playMode and playUri record the mode and Uri of the last start that passed the activity
     * check.
     */
    protected int playMode;

    protected Uri playUri;

    /**
     * Needs liveRoomInfo to be non-null, because it is dereferenced before the empty check. An
     * empty contentUrl starts nothing, and contentType becomes the player mode.
     */
    protected void startWatching() {
        if (!TextUtils.isEmpty(liveRoomInfo.contentUrl)) {
            startPlayback(Uri.parse(liveRoomInfo.contentUrl), liveRoomInfo.contentType, noSeekTime);
        }
    }

    /**
     * Does nothing when the activity fails the HangupFilters check. Otherwise it records the Uri
     * and mode, gives the player the content and fallback URLs as a playlist, and starts it with
     * the control mode from resolveControlMode and the profile's mute flag.
     */
    private void startPlayback(final Uri url, final int mode, final int seekTime) {
        final FragmentActivity activity = getActivity();

        if (HangupFilters.forActivity(activity).pass()) {
            playUri = url;
            playMode = mode;
            livePlayer.setAutoRotate(true);
            livePlayer.setPlaylist(new String[]{liveRoomInfo.contentUrl, liveRoomInfo.contentFallbackUrl});
            livePlayer.playWithAudioOption(activity, true, url, mode, resolveControlMode(liveRoomInfo), getPlayerProfile().alwaysMute);
            livePlayer.setVideoDisabled(false);
            // Seeks only for a real time, not the -1 sentinel, and only when the player returns a
            // debug helper.
            if (seekTime != noSeekTime && livePlayer.createDebugHelper() != null) {
                livePlayer.createDebugHelper().seekTo(seekTime);
            }
            // Muted profiles such as EMBEDDED also disable audio after start, on top of the flag
            // passed to playWithAudioOption.
            if (getPlayerProfile().alwaysMute) {
                livePlayer.setAudioDisabled(true);
            }
            Log.d(TAG, "startWatching: " + url);
        }
    }

    /**
     * Captions take priority over high latency. With enableCaption and highLatency both true the
     * result is CAPTION, and with only highLatency true it is HIGH_LATENCY. Null flags count as
     * false through Defaults.orFalse.
     */
    private LivePlayer.VideoControlMode resolveControlMode(LiveRoomInfo liveRoomInfo) {
        if (Defaults.orFalse(liveRoomInfo.live.enableCaption)) {
            return LivePlayer.VideoControlMode.CAPTION;
        } else if (Defaults.orFalse(this.liveRoomInfo.live.highLatency)) {
            return LivePlayer.VideoControlMode.HIGH_LATENCY;
        } else {
            return LivePlayer.VideoControlMode.NORMAL;
        }
    }

    /**
     * Releases the player instead of pausing it, so isPrepared turns false and the next
     * startOrResume restarts through startWatching.
     */
    protected void pausePlayback() {
        if (livePlayer != null && livePlayer.isPrepared()) {
            livePlayer.release();
        }
    }

    protected LiveEndedListener liveEndedListener;
    protected LiveActionCallback actionCallback;
    protected ProductClickListener productClickListener;

    /**
     * For each of the three callbacks it uses the context when that context implements the
     * interface, and the static no-op default otherwise. All three are therefore non-null from
     * onAttach until onDetach.
     */
    private void attachListeners(final Context context) {
        if (context instanceof LiveEndedListener) {
            liveEndedListener = (LiveEndedListener) context;
        } else {
            liveEndedListener = defaultLiveEndedListener;
        }

        if (context instanceof LiveActionCallback) {
            actionCallback = (LiveActionCallback) context;
        } else {
            actionCallback = defaultActionCallback;
        }

        if (context instanceof ProductClickListener) {
            productClickListener = (ProductClickListener) context;
        } else {
            productClickListener = defaultProductClickListener;
        }
    }

    /**
     * Runs in onDetach. After that all three callbacks are null, so any later use has to check for
     * null.
     */
    protected void clearListeners() {
        liveEndedListener = null;
        actionCallback = null;
        productClickListener = null;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        attachListeners(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        clearListeners();
    }

    /**
     * Static, and built with the looper of the thread that first initializes this class; it runs
     * the delayed show of the network panel.
     */
    private static Handler mainHandler = new Handler();
    /**
     * Static and shared by every instance, so only one delayed panel show can be pending at a time
     * across all audience fragments.
     */
    private static Runnable networkUnstableRunnable;
    /**
     * Looked up in the activity's layout, not the fragment's own view.
     */
    protected View networkUnstablePanel;

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        Log.d(TAG, getClass().getName() + " Lifecycle: onActivityCreated");

        super.onActivityCreated(savedInstanceState);

        if (getActivity() != null) {
            networkUnstablePanel = getActivity().findViewById(R.id.network_unstable_panel);
        }
        // Runs after the panel lookup, when the activity exists; the background comes from the
        // room's host avatar or the argument Uri.
        loadBackgroundBlur();

        // The identity check avoids resetting the default handler each time a fragment is created;
        // once set, java.net connections in the process share its cookies.
        if (CookieHandler.getDefault() != cookieManager) {
            CookieHandler.setDefault(cookieManager);
        }
    }

    /**
     * Used when the context does not implement LiveEndedListener; it only shows a debug toast.
     */
    private static final LiveEndedListener defaultLiveEndedListener = new LiveEndedListener() {
        @Override
        public void onLiveEnded(final Uri thumbUri) {
            Toasts.showDebug("onLiveEnded: default do nothing");
        }
    };

    public void setAudienceListener(AudienceListener audienceListener) {
        this.audienceListener = audienceListener;
    }

    public void setLiveRoomListener(LiveRoomListener liveRoomListener) {
        this.liveRoomListener = liveRoomListener;
    }

    public void setLiveRoomInfo(LiveRoomInfo liveRoomInfo) {
        this.liveRoomInfo = liveRoomInfo;
    }

    public LiveRoomInfo getLiveRoomInfo() {
        return liveRoomInfo;
    }

    /**
     * Fallback when the context does not implement LiveActionCallback. It denies playback and
     * reports points as disabled. getRemainingTime and getDiamondCount return already-failed
     * futures, so callers must handle failure. Every void method does nothing.
     */
    static final LiveActionCallback defaultActionCallback = new LiveActionCallback() {
        @Override
        public ListenableFuture<Boolean> isPlaybackAllowed() {
            return Futures.immediateFuture(false);
        }

        @Override
        public ListenableFuture<Long> getRemainingTime() {
            return Futures.immediateFailedFuture(new RuntimeException("No point"));
        }

        @Override
        public void onSkuSelected(final String skuGuid) {

        }

        @Override
        public void onSkuCleared() {

        }

        @Override
        public void onLookSelected(final String lookGuid) {

        }

        @Override
        public void onStopRequested() {

        }

        @Override
        public void onShareRequested(final String value) {

        }

        @Override
        public void bindFollowButton(final View followLayout, final TextView followText, final TextView followingText, final long userId, final boolean isSupportFollow) {

        }

        @Override
        public ListenableFuture<Boolean> queryPointEnabled() {
            return Futures.immediateFuture(false);
        }

        @Override
        public ListenableFuture<Long> getDiamondCount() {
            return Futures.immediateFailedFuture(new RuntimeException("No point"));
        }

        @Override
        public void requestLogin(final String source) {

        }

        @Override
        public void onRequestDenied(final String source) {

        }

        @Override
        public void showMessage(final String message) {

        }

        @Override
        public void shareLive() {

        }

        @Override
        public void openEarnPoints() {

        }

        @Override
        public void openUrl(final String url) {

        }

        @Override
        public void toggleFollow(final View button, final TextView followText, final View progressView, final long userId, final boolean fromLive) {

        }
    };

    /**
     * Supplied by the hosting context; the default only shows a debug toast.
     */
    public interface ProductClickListener {
        void onProductClicked(View view, String fileName, String pathName);
    }

    /**
     * Host actions for the fragment. The ListenableFuture methods answer queries asynchronously,
     * so callers attach callbacks instead of blocking.
     */
    public interface LiveActionCallback {
        void onSkuCleared();
        ListenableFuture<Boolean> isPlaybackAllowed();
        ListenableFuture<Long> getRemainingTime();
        void onStopRequested();
        void bindFollowButton(View followLayout, TextView followText, TextView followingText, long userId, boolean isSupportFollow);
        void onSkuSelected(String skuGuid);
        void onLookSelected(String lookGuid);
        void onShareRequested(String skuGuid);
        /**
         * Whether the user can earn and spend points; the gift and coin buttons show only then.
         */
        ListenableFuture<Boolean> queryPointEnabled();
        ListenableFuture<Long> getDiamondCount();
        /**
         * Asks the user to sign in before the action named by source ("live_gift", ...).
         */
        void requestLogin(String source);
        void onRequestDenied(String source);
        void showMessage(String message);
        void shareLive();
        void openEarnPoints();
        void openUrl(String url);
        void toggleFollow(View button, TextView followText, View progressView, long userId, boolean fromLive);
    }

    public interface LiveEndedListener {
        void onLiveEnded(Uri thumbUri);
    }

    private static final ProductClickListener defaultProductClickListener = new ProductClickListener() {
        @Override
        public void onProductClicked(final View view, final String itemGuid, final String itemUrl) {
            Toasts.showDebug("onProductClicked: default do nothing");
        }
    };
    /**
     * INVALID means not set; getPlayerProfile replaces it with defaultPlayerProfile.
     */
    private PlayerProfile playerProfile = PlayerProfile.INVALID;
    protected boolean isScreenOff;
    protected AudienceListener audienceListener;
    protected LiveRoomListener liveRoomListener;
    /**
     * Stays UNKNOWN until setUiMode; roomUiMode starts as full screen and only setRoomMode changes
     * it.
     */
    protected UIMode uiMode = UIMode.UNKNOWN;
    protected UIMode roomUiMode = UIMode.LIVE_FULLSCREEN;
    protected BrandFontLoader typefaceLoader;
    protected LiveFreeTextViewHolder freeTextHolder;
    /**
     * An AtomicBoolean because loadLiveInfo sets it on an io thread once brand info has arrived;
     * it is never reset in this class.
     */
    protected AtomicBoolean hasLoadedBrandInfo = new AtomicBoolean(false);
    /**
     * Not assigned in this class. startOrResume, pauseForBackground and releasePlayer dereference
     * it unchecked, so it must exist before the lifecycle methods run with a room set.
     */
    protected LivePlayer livePlayer;

    /**
     * Final, so subclasses change the fallback only through defaultPlayerProfile;
     * setPlayerProfile(INVALID) brings the fallback back.
     */
    protected final PlayerProfile getPlayerProfile() {
        if (playerProfile == PlayerProfile.INVALID) {
            return defaultPlayerProfile();
        } else {
            return playerProfile;
        }
    }


    /**
     * Fallback profile used while no profile has been set.
     */
    protected PlayerProfile defaultPlayerProfile() {
        return PlayerProfile.FULL_SCREEN_DEFAULT;
    }

    public void setPlayerProfile(final PlayerProfile value) {
        playerProfile = value;
    }

    /**
     * Current look and makeup state: setLookInfo writes the look GUID and download URL, and
     * updateMakeup writes the SKU fields. buildCameraIntent copies all of them into the camera
     * intent.
     */
    protected String lookGuid;
    protected String skuGuid;
    protected String skuItemGuid;
    protected String skuType;
    protected String skuSubtype;
    protected String patternGuid;
    protected String subPalette;
    protected String downloadUrl;

    /**
     * Waits for the live info on an io thread, then fetches the brand info with a blocking call.
     * It turns the first result's like images into full URLs, then loads each one as a bitmap on
     * the main thread into the shared CloudFlyingLikeParticle cache. Any failure along the chain
     * sets that cache to null.
     */
    protected void loadLiveInfo(Future<Live.GetLiveInfoResponse> liveInfoFuture) {
        Single
            .fromFuture(liveInfoFuture)
            .subscribeOn(Schedulers.io())
            .map(new Function<Live.GetLiveInfoResponse, Live.BrandInfo>() {
                @Override
                public Live.BrandInfo apply(Live.GetLiveInfoResponse liveInfoResponse) throws Exception {
                    // Written into a static field before the brand lookup, so it is set even when
                    // brandUserId is null.
                    FlyingHeartUnit.brand = liveInfoResponse.type;

                    if (liveInfoResponse.brandUserId != null) {
                        // get() blocks the io thread until the brand info arrives; an exception
                        // from it fails the chain and reaches the error consumer.
                        return NetworkLive.getBrandInfo(liveInfoResponse.brandUserId).get();
                    } else {
                        // Throwing here sends the chain to the error consumer, which nulls the
                        // like-image cache.
                        throw new OnErrorNotImplementedException(new Throwable("brandUserId is null"));
                    }
                }
            })
            .map(new Function<Live.BrandInfo, ArrayList<String>>() {
                @Override
                public ArrayList<String> apply(Live.BrandInfo brandInfo) throws Exception {

                    // Set as soon as brand info exists, even when it holds no like images.
                    hasLoadedBrandInfo.set(true);
                    ArrayList<String> imagesUrl = new ArrayList<>();

                    if (brandInfo.result != null) {

                        // Only the first result's likeInfo is used.
                        Live.BrandInfo.LikeInfo likeInfo = brandInfo.result.get(0).likeInfo;
                        if (likeInfo != null && likeInfo.images != null) {
                            String domain = likeInfo.domain;
                            for (String url : likeInfo.images) {
                                // Plain concatenation with no separator added: domain d and paths
                                // p1 and p2 give d+p1 and d+p2.
                                imagesUrl.add(domain + url);
                            }
                        }
                    }

                    return imagesUrl;
                }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<ArrayList<String>>() {
                @Override
                public void accept(ArrayList<String> list) {
                    // An empty list nulls the shared cache instead of leaving images from an
                    // earlier show.
                    if (CollectionUtils.isEmpty(list)) {
                        CloudFlyingLikeParticle.bitmapCache = null;
                        return;
                    }

                    for (String likeImageUrl : list) {
                        // The activity is checked before each image, so images stop being queued
                        // once the activity fails the check partway through.
                        if (HangupFilters.forActivity(getActivity()).pass()) {
                            Glide.with(AudienceFragment.this)
                                .asBitmap()
                                .load(likeImageUrl)
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                        // Bitmaps are added only when the cache already exists;
                                        // this class never creates it.
                                        if (CloudFlyingLikeParticle.bitmapCache != null) {
                                            CloudFlyingLikeParticle.bitmapCache.add(resource);
                                        }
                                    }
                                });
                        }
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) {
                    // Covers a failed live-info future, a failed brand lookup and a missing
                    // brandUserId alike.
                    CloudFlyingLikeParticle.bitmapCache = null;
                }
            });
    }

    /**
     * Creates the font loader once, rooted at the app's files directory, and reuses it.
     * freeTextHolder must be set before this runs. On failure the holder gets a null typeface,
     * replacing whatever it had.
     */
    protected void loadTypeface(Future<Live.GetLiveInfoResponse> liveInfoFuture) {
        if (HangupFilters.forActivity(getActivity()).pass()) {
            if (typefaceLoader == null) {
                typefaceLoader = new BrandFontLoader(PfCommon.getContext().getFilesDir().getPath());
            }
            typefaceLoader.loadTypeface(liveInfoFuture)
                .subscribe(new Consumer<Typeface>() {
                    @Override
                    public void accept(Typeface typeface) throws Exception {
                        freeTextHolder.setTypeface(typeface);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        freeTextHolder.setTypeface((Typeface) null);
                    }
                });
        }
    }

    protected void loadBackgroundBlur() {
        if (getActivity() == null) {
            return;
        }

        // The blur view belongs to the activity layout; if it is missing, nothing loads.
        ImageView backgroundView = (ImageView) getActivity().findViewById(R.id.background_blur);
        Uri uri = null;
        // The host avatar wins over the argument Uri; a room whose live is null would fail here,
        // so live must be set whenever liveRoomInfo is.
        if (liveRoomInfo != null && liveRoomInfo.live.hostAvatar != null) {
            uri = Uri.parse(liveRoomInfo.live.hostAvatar);
        } else if (defaultAvatarUri != null) {
            uri = defaultAvatarUri;
        }
        if (null != backgroundView && null != uri) {
            Glide.with(this)
                    .load(uri)
                    .apply(new RequestOptions()
                                    .transform(new BlurTransformation(getActivity(), 0.1f, 4))
                    )
                    .into(backgroundView);
        }

    }

    @Override
    public void onPause() {
        Log.d(TAG, getClass().getName() + " Lifecycle: onPause");

        super.onPause();

        if (liveRoomInfo == null) {
            return;
        }

        // From API 24 a paused activity can stay visible in multi-window mode, so only API 23 and
        // below stop playback in onPause; above that onStop does it.
        if (Util.SDK_INT <= 23) {
            pauseForBackground();
        }
        // The network panel is hidden on every pause that has a room, whatever the API level.
        setControlsVisible(false);
    }

    @Override
    public void onStop() {
        Log.d(TAG, getClass().getName() + " Lifecycle: onStop");

        super.onStop();

        if (liveRoomInfo == null) {
            return;
        }

        if (Util.SDK_INT > 23) {
            pauseForBackground();
        }
    }

    @Override
    public void onStart() {
        Log.d(TAG, getClass().getName() + " Lifecycle: onStart");

        super.onStart();

        if (liveRoomInfo == null) {
            return;
        }

        // Pairs with onStop: above API 23 playback starts or resumes when the fragment becomes
        // visible.
        if (Util.SDK_INT > 23) {
            startOrResume();
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, getClass().getName() + " Lifecycle: onResume");

        super.onResume();

        if (liveRoomInfo == null) {
            return;
        }

        // Pairs with onPause for API 23 and below; only this path checks that livePlayer exists.
        if (Util.SDK_INT <= 23 && livePlayer != null) {
            startOrResume();
        }
        // The subclass hook runs on every resume with a room, at any API level.
        onResumeLive();
    }

    protected void onResumeLive() {

    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, getClass().getName() + " Lifecycle: onDestroyView");

        // Both listeners are dropped before the view goes, so clicks or poll callbacks that arrive
        // later find null.
        audienceListener = null;
        liveRoomListener = null;

        super.onDestroyView();

        if (liveRoomInfo == null) {
            return;
        }

        // releasePlayer destroys the player, so startOrResume must not run on this instance after
        // onDestroyView.
        releasePlayer();
    }

    /**
     * Empties the shared cache but keeps it non-null, so a later loadLiveInfo can refill it.
     */
    protected void clearLikeImages() {
        if (CloudFlyingLikeParticle.bitmapCache != null) {
            CloudFlyingLikeParticle.bitmapCache.clear();
        }
    }

    /**
     * An unprepared player, either never started or released by pausePlayback, is restarted
     * through startWatching. A prepared one only gets its video back after pauseForBackground
     * disabled it.
     */
    protected void startOrResume() {
        if (!livePlayer.isPrepared()) {
            startWatching();
        } else {
            livePlayer.setVideoDisabled(false);
        }
    }

    /**
     * FULL_SCREEN_BACKGROUNDED_AUDIO is the only profile with enableBackgroundAudio, so it alone
     * keeps sound in the background; every other profile releases the player.
     */
    protected void pauseForBackground() {
        if (!livePlayer.isPrepared()) {
            return;
        }
        if (!getPlayerProfile().enableBackgroundAudio) {
            pausePlayback();
        } else {
            // keep the audio running while in background
            livePlayer.setVideoDisabled(true);
        }
    }

    /**
     * Releases a prepared player first, then destroys it whether or not it was prepared.
     */
    protected void releasePlayer() {
        pausePlayback();
        livePlayer.destroy();
    }

    public UIMode getUiMode() {
        return uiMode;
    }

    public UIMode getRoomUiMode() {
        return roomUiMode;
    }

    public boolean isCaptionEnabled() {
        return captionEnabled;
    }

    public String getChatBaseUrl() {
        return chatBaseUrl;
    }

    public boolean isShoppingEnabled() {
        return shoppingEnabled;
    }

    public String getProductBaseUrl() {
        return productBaseUrl;
    }

    protected void setLookInfo(HostMessage.Info info) {
        lookGuid = info.lookGUID;
        downloadUrl = info.downloadUrl;
    }

    /**
     * Keeps the makeup whose type equals currentType; if several match, the last one wins. With
     * makeups [lip, eye] and currentType eye, the eye entry's fields are used. If none match, the
     * SKU fields keep their old values while historyInfo still updates. A null or empty list
     * clears everything.
     */
    protected void updateMakeup(HostMessage.Info msg) {
        if (!CollectionUtils.isEmpty(msg.makeups)) {
            historyInfo = msg.toString();
            for (HostMessage.Makeup makeup : msg.makeups) {
                if (makeup.type != null && makeup.type.equals(msg.currentType)) {
                    skuGuid = makeup.skuGuid;
                    skuItemGuid = makeup.skuItemGuid;
                    skuType = makeup.type;
                    skuSubtype = makeup.subtype;
                    patternGuid = makeup.patternGuid;
                    subPalette = makeup.subPalette;
                }
            }
        } else {
            historyInfo = null;
            skuGuid = null;
            skuItemGuid = null;
            skuType = null;
            skuSubtype = null;
            patternGuid = null;
            subPalette = null;
        }
    }

    /**
     * True for null, empty, or the literal "original".
     */
    protected boolean isOriginalSku(String skuGuid) {
        return TextUtils.isEmpty(skuGuid) || "original".equals(skuGuid);
    }

    public void setProductBaseUrl(final String baseUrl) {
        this.productBaseUrl = baseUrl;
    }

    /**
     * Returns null unless a base URL, a signed-in account and the room's live all exist.
     * liveRoomInfo itself must be non-null. The fields are added as query parameters on the base
     * URL.
     */
    protected String buildProductUrl() {
        final UserInfo account = DaltaRex.getAccount().getUserInfo();
        if ((productBaseUrl != null) && (account != null) && (liveRoomInfo.live != null)) {
            final HttpRequest httpRequest = new HttpRequest(productBaseUrl);
            httpRequest.addFormField("liveId", liveRoomInfo.live.liveId);
            httpRequest.addFormField("userId", DaltaRex.getAccount().getUserId());
            httpRequest.addFormField("ap", "YMK");
            httpRequest.addFormField("src", "live");
            httpRequest.addFormField("deviceLocale", Locales.getDefaultLocaleTag());
            httpRequest.addFormField("isPreview", "false");
            return httpRequest.buildUrl();
        }

        return null;
    }

    public boolean isPollAvailable() {
        return pollAvailable;
    }

    public void setPollAvailable(boolean available) {
        pollAvailable = available;
    }

    public String getPollBaseUrl() {
        return pollBaseUrl;
    }

    public void setPollBaseUrl(String pollBaseUrl) {
        this.pollBaseUrl = pollBaseUrl;
    }

    /**
     * Same guard as buildProductUrl, but the user id comes from the UserInfo object; src is added
     * only when it is non-empty.
     */
    protected String buildPollUrl(final String src) {
        final UserInfo account = DaltaRex.getAccount().getUserInfo();
        if ((pollBaseUrl != null) && (account != null) && (liveRoomInfo.live != null)) {
            final HttpRequest httpRequest = new HttpRequest(pollBaseUrl);
            httpRequest.addFormField("liveId", liveRoomInfo.live.liveId);
            httpRequest.addFormField("userId", account.id);
            httpRequest.addFormField("deviceLocale", Locales.getDefaultLocaleTag());
            if (!StringUtils2.isEmpty(src)) {
                httpRequest.addFormField("src", src);
            }
            return httpRequest.buildUrl();
        }

        return null;
    }

    /**
     * A null or empty poll list changes nothing, so an existing adapter keeps its old polls. The
     * first call creates the adapter and a bottom-stacked layout. Later calls replace the data and
     * notify.
     */
    protected void updatePolls(Live.GetLiveInfoResponse response) {
        if (!CollectionUtils.isEmpty(response.polls)) {
            initPollQueryBuilder(response.pollUrl);
            if (pollAdapter == null) {
                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                layoutManager.setStackFromEnd(true);
                pollAdapter = new PollAdapter(getActivity(), liveRoomInfo.live.liveId);
                // removePendingPolls edits response.polls in place, so the response loses its
                // Pending polls too.
                pollAdapter.setPolls(removePendingPolls(response.polls), pollQueryBuilder);
                pollAdapter.setListener(audienceListener);
                pollRecyclerView.setLayoutManager(layoutManager);
                pollRecyclerView.setAdapter(pollAdapter);
            } else {
                pollAdapter.setPolls(removePendingPolls(response.polls), pollQueryBuilder);
                pollAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Removes in place through the iterator and returns the same list: [Started, Pending, Ended]
     * becomes [Started, Ended].
     */
    protected ArrayList<Live.Poll> removePendingPolls(ArrayList<Live.Poll> polls) {
        Iterator<Live.Poll> iterator = polls.iterator();
        while (iterator.hasNext()) {
            if ("Pending".equals(iterator.next().status)) {
                iterator.remove();
            }
        }
        return polls;
    }

    /**
     * Built only once, so a different pollUrl in later responses is ignored.
     */
    private void initPollQueryBuilder(String pollUrl) {
        if (pollQueryBuilder == null) {
            pollQueryBuilder = new PollAdapter.PollParams()
                    .setLiveId(liveRoomInfo.live.liveId)
                    .setUserId(DaltaRex.getAccount().getUserId())
                    .setBaseUrl(pollUrl)
                    .setPlatform("YMK");
        }
    }

    /**
     * Counts Started polls, and among them those marked done, plus Ended polls; Pending polls
     * count toward neither. Only LiveInteractiveFragment instances get an unvoted number, so other
     * subclasses always hide the badge. With 3 Started (1 done) and 2 Ended, the view shows with
     * badge "2".
     */
    protected void updateVoteCount(View view, ArrayList<Live.Poll> polls) {
        if (view == null || CollectionUtils.isEmpty(polls)) {
            return;
        }
        int unvotedCount = 0;
        int startedCount = 0;
        int endedCount = 0;
        int votedCount = 0;
        for (Live.Poll poll : polls) {
            if ("Started".equals(poll.status)) {
                startedCount++;
                if (Defaults.orFalse(poll.done)) {
                    votedCount++;
                }
            } else if ("Ended".equals(poll.status)) {
                endedCount++;
            }
        }
        if (endedCount + startedCount > 0) {
            view.setVisibility(View.VISIBLE);
            view.findViewById(R.id.live_vote_count).setVisibility(View.VISIBLE);
            if (this instanceof LiveInteractiveFragment) {
                unvotedCount = startedCount - votedCount;
            }
            if (unvotedCount == 0) {
                view.findViewById(R.id.live_vote_count).setVisibility(View.GONE);
            } else {
                ((TextView) view.findViewById(R.id.live_vote_count)).setText(String.valueOf(unvotedCount));
            }
        } else {
            view.setVisibility(View.GONE);
            view.findViewById(R.id.live_vote_count).setVisibility(View.GONE);
        }
    }

    /**
     * Adds the caption fragment once; the speech caption goes in as its toString() text.
     * commitAllowingStateLoss lets the add go through after state is saved, at the cost of the add
     * being lost on restore.
     */
    void showCaptionFragment() {
        if (!HangupFilters.forActivity(getActivity()).pass()) {
            return;
        }
        if (captionFragment == null) {
            captionFragment = new CaptionFragment();
            if (speechCaption != null) {
                Bundle args = new Bundle();
                args.putString("ARG_SPEECH_CAPTION", speechCaption.toString());
                captionFragment.setArguments(args);
            }
            getChildFragmentManager().beginTransaction()
                    .add(R.id.caption_fragment, captionFragment)
                    .commitAllowingStateLoss();
        }
    }

    public boolean isOverlayVisible() {
        return overlayVisible;
    }

    /**
     * Releases the player; onScreenOn only clears the flag and does not restart playback.
     */
    public void onScreenOff() {
        Log.d(TAG, getClass().getName() + "Screen Off");
        isScreenOff = true;
        pausePlayback();
    }

    public void onScreenOn() {
        Log.d(TAG, getClass().getName() + "Screen On");
        isScreenOff = false;
    }

    public void onLoadingChanged(final boolean isLoading) {

    }

    /**
     * LivePlayer.Listener callback; here it only logs the state.
     */
    @Override
    public void onStateChanged(final int newState) {
        Log.d(TAG, getClass().getName() + " newState:" + newState);
    }

    public void onFollowChanged(final long userId, final boolean followed) {

    }

    public void onForegroundChanged(final boolean isForeground) {

    }

    public void onBackgroundChanged(final boolean isBackground) {

    }

    public void onLiveReady() {

    }

    protected void onLiveInfoBound(View quizButton, Live.GetLiveInfoResponse response) {

    }

    /**
     * The show's last frame (captureLastFrame: a file, or Uri.EMPTY when none can be taken), which
     * the ended screen and the activity show as the room's cover.
     */
    public Uri getDefaultCover() {
        return captureLastFrame();
    }

    /**
     * The host's back key: true when the fragment took it (closed a panel, left landscape, ...).
     */
    public boolean handleBackPressed() {
        return false;
    }

    /**
     * A live's own session (heartbeat, polling, viewer list): the base keeps none.
     */
    protected void startLiveSession() {
    }

    protected void stopLiveSession() {
    }

    protected void onRefreshViewers() {
    }

    public void onFollowStateChanged(long hostId, boolean followed) {
    }

    public void setAutoRotateEnabled(boolean enabled) {
    }

    public void onReturnToLive() {
    }

    public void onTransitionStart() {
    }

    public void onTransitionEnd() {
    }

    protected void updateViews() {

    }

    public boolean isLandscapeLocked() {
        return false;
    }

    public boolean isPictureInPicture() {
        return false;
    }

    /**
     * Both product-button toggles do nothing while productButton is null.
     */
    public void disableProductButton() {
        if (productButton != null) {
            productButton.setEnabled(false);
        }
    }

    public void enableProductButton() {
        if (productButton != null) {
            productButton.setEnabled(true);
        }
    }

    public void setUiMode(final UIMode uiMode) {
        this.uiMode = uiMode;
    }

    /**
     * Message 0 means the default network-unstable text.
     */
    protected void setControlsVisible(final boolean visible) {
        setControlsVisibleWithMessage(visible, 0);
    }

    /**
     * @param visible    whether to show network unstable panel
     * @param messageRes text to show in the panel
     */
    protected void setControlsVisibleWithMessage(final boolean visible, int messageRes) {
        if (networkUnstablePanel == null) {
            return;
        }

        // In floating-window mode the panel is hidden at once, whatever visible asks for.
        if (uiMode == UIMode.LIVE_FLOATING_WINDOW) {
            // don't show network unstable panel in pip mode
            networkUnstablePanel.setVisibility(View.GONE);
        } else {
            showNetworkUnstable(networkUnstablePanel, visible, messageRes);
        }
    }

    /**
     * Showing is delayed by 1500 ms on the static handler, so stalls shorter than that never
     * reveal the panel. The text is set at once. While a runnable is held, further show requests,
     * including new messages, do nothing. Hiding cancels it, hides the view and stops the
     * animation. The image's drawable must be an AnimationDrawable.
     */
    protected void showNetworkUnstable(final View view, final boolean visible, int messageRes) {
        final ImageView imageView = (ImageView) view.findViewById(R.id.daltarex_network_unstable);
        if (imageView != null) {
            final AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getDrawable();
            if (animationDrawable != null) {
                if (visible) {
                    if (networkUnstableRunnable == null) {
                        networkUnstableRunnable = new Runnable() {
                            public void run() {
                                view.setVisibility(View.VISIBLE);
                                animationDrawable.start();
                            }
                        };

                        // Show at 0 s and hide at 1 s: the runnable is removed and the panel never
                        // appears. Hide at 2 s: it was visible from 1.5 s.
                        mainHandler.postDelayed(networkUnstableRunnable, 1500);
                        TextView textView = (TextView) view.findViewById(R.id.waiting_text);
                        if (textView != null) {
                            textView.setText(messageRes == 0 ? R.string.daltarex_network_unstable : messageRes);
                        }
                    }
                } else {
                    if (networkUnstableRunnable != null) {
                        mainHandler.removeCallbacks(networkUnstableRunnable);
                        networkUnstableRunnable = null;
                    }
                    view.setVisibility(View.GONE);
                    animationDrawable.stop();
                }
            }
        }
    }

    protected ImageView productImageView;
    protected View productButton;
    protected int productVisibility;

    /**
     * Opens the makeup camera with the current look state; clicks do nothing once onDestroyView
     * has cleared liveRoomListener.
     */
    protected View.OnClickListener productClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (liveRoomListener != null) {
                liveRoomListener.openMakeupCamera(buildCameraIntent());
            }
        }
    };

    /**
     * Sponsored-mode intent for a product queried by look: camera mode off, picture-in-picture on,
     * and cart support from the response.
     */
    protected Intent buildProductIntent(QueryProductByLookResponse queryProductByLookResponse) {
        final Intent intent = new Intent();
        intent.putExtra(sponsoredModeExtra, true);
        intent.putExtra(cameraModeExtra, false);
        intent.putExtra(bradLiveExtra, isBradLive);
        intent.putExtra("extra_look_guid", queryProductByLookResponse.lookGuid);
        intent.putExtra("extra_sku_guid", queryProductByLookResponse.skuGuid);
        intent.putExtra("extra_sku_item_guid", queryProductByLookResponse.skuItemGuid);
        intent.putExtra("extra_sku_type", queryProductByLookResponse.skuType);
        intent.putExtra("extra_contain_shopping_cart", queryProductByLookResponse.isAbleToAddToCart);
        intent.putExtra("extra_enable_pip", true);
        return intent;
    }

    /**
     * Extra keys are per-instance finals, not static constants; the receiving screen reads the
     * same strings.
     */
    public final String sponsoredModeExtra = "SponsoredMode";
    public final String cameraModeExtra = "LiveCameraMode";
    public final String mirrorExtra = "LIVE_IS_MIRROR";
    public final String bradLiveExtra = "LIVE_IS_BRAD_LIVE";

    protected boolean isMirrored;

    public void setMirrored(boolean mirrored) {
        isMirrored = mirrored;
    }

    /**
     * Camera-mode intent carrying the mirror flag, the current look and makeup fields, and every
     * SKU GUID in list order: a skuList of 3 gives an array of 3.
     */
    protected Intent buildCameraIntent() {
        final Intent intent = new Intent();
        intent.putExtra(mirrorExtra, isMirrored);
        intent.putExtra(sponsoredModeExtra, false);
        intent.putExtra(cameraModeExtra, true);
        intent.putExtra(bradLiveExtra, isBradLive);
        intent.putExtra("extra_look_guid", lookGuid);
        intent.putExtra("extra_download_url", downloadUrl);
        intent.putExtra("extra_sku_guid", skuGuid);
        intent.putExtra("extra_sku_item_guid", skuItemGuid);
        intent.putExtra("extra_sku_type", skuType);
        intent.putExtra("extra_sku_pattern_guid", patternGuid);
        intent.putExtra("extra_sku_sub_palette", subPalette);
        String[] skus = new String[skuList.size()];
        for (int i = 0; i < skuList.size(); i++) {
            skus[i] = skuList.get(i).skuGUID;
        }
        intent.putExtra("extra_sku_list", skus);
        intent.putExtra("extra_history_sku_list", historyInfo);
        return intent;
    }

    /**
     * An empty currentType returns the look GUID. Otherwise it returns the first makeup whose type
     * matches, which differs from updateMakeup's last match when types repeat. No match gives
     * null.
     */
    protected String findSkuGuid(HostMessage.Info message) {
        if (TextUtils.isEmpty(message.currentType)) {
            return message.lookGUID;
        }
        if (!CollectionUtils.isEmpty(message.makeups)) {
            for (HostMessage.Makeup makeup : message.makeups) {
                if (message.currentType != null && message.currentType.equals(makeup.type)) {
                    return makeup.skuGuid;
                }
            }
        }
        return null;
    }

    /**
     * Hides the button when no SKU GUID resolves or the SKU has no image. On a loaded image,
     * productVisibility becomes VISIBLE, but the button is shown only in full-screen mode with
     * isBradLive, and the stored value stays for later use. Returning false lets Glide still apply
     * the result to the target.
     */
    protected void updateProductImage(HostMessage.Info message) {
        if (message == null || productButton == null || productImageView == null) return;
        final String skuGuid = findSkuGuid(message);
        if (TextUtils.isEmpty(skuGuid)) {
            productVisibility = View.INVISIBLE;
            productButton.setVisibility(View.INVISIBLE);
            return;
        }
        String imageUrl = "";
        if (!CollectionUtils.isEmpty(skuList)) {
            for (Live.Sku sku : skuList) {
                if (skuGuid.equals(sku.skuGUID)) {
                    imageUrl = sku.imageUrl;
                    break;
                }
            }
        }
        if (TextUtils.isEmpty(imageUrl)) {
            productVisibility = View.INVISIBLE;
            productButton.setVisibility(View.INVISIBLE);
            return;
        }
        Glide.with(this)
                .load(imageUrl)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        productVisibility = View.INVISIBLE;
                        productButton.setVisibility(View.INVISIBLE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        productVisibility = View.VISIBLE;
                        if(uiMode == UIMode.LIVE_FULLSCREEN && isBradLive) {
                            productButton.setVisibility(productVisibility);
                        }
                        return false;
                    }
                }).into(productImageView);
    }

    /**
     * Uri.EMPTY when the activity fails the check, there is no player or frame, or saving fails.
     */
    public final Uri captureLastFrame() {
        if (HangupFilters.forActivity(getActivity()).pass() && livePlayer != null) {
            Bitmap bitmap = livePlayer.captureFrame();
            return bitmap == null ? Uri.EMPTY : saveBitmap(bitmap);
        }
        return Uri.EMPTY;
    }

    /**
     * Synchronized because every capture writes the same file. Deleting first means only the
     * latest frame survives. JPEG quality is 90, and any error is logged and gives Uri.EMPTY.
     */
    private synchronized Uri saveBitmap(Bitmap bitmap) {
        FileOutputStream fOut = null;
        try {
            File f = new File(DaltaRex.getCacheDirectory(TAG), "last_frame.jpg");
            f.delete();
            fOut = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
            return Uri.fromFile(f);
        } catch (Throwable t) {
            Log.d(TAG, t + "");
        } finally {
            IO.closeQuietly(fOut);
        }
        return Uri.EMPTY;
    }

    /**
     * Set through setAudienceListener, cleared in onDestroyView, and handed to the poll adapter
     * when it is created.
     */
    public interface AudienceListener {
        void onLaunchIntent(Intent intent);

        /**
         * The user chose to try the show's look on the camera; preloadTryLook is told beforehand,
         * when the show's look is known and its try button shows.
         */
        void onTryLook();

        void preloadTryLook();

        void openUrl(String url);

        void openQuiz(String url);

        void openSurvey(String url);
    }

    public enum UIMode {
        /**
         * mode not specified yet
         */
        UNKNOWN,
        /**
         * Live watching mode in full screen
         */
        LIVE_FULLSCREEN,
        /**
         * Live watching mode in floating window
         */
        LIVE_FLOATING_WINDOW,
        /**
         * Live watching mode for product list
         */
        LIVE_PRODUCT_LIST,
        /**
         * Live watching mode for coin panel
         */
        COIN_PANEL,
    }

    /**
     * animateScaleIn first resets position and scale, then shrinks the panel about its center
     * pivot while moving it up by half the height lost. A height of 1000 at scale 0.8 moves it up
     * 100 px, so its top edge stays in place.
     */
    static class PanelAnimator {
        static void animateScaleIn(View containerPanel, float scale, Animator.AnimatorListener listener) {
            final Rect bound = new Rect();
            containerPanel.getDrawingRect(bound);
            containerPanel.setX(0f);
            containerPanel.setY(0f);
            containerPanel.setScaleX(1.0f);
            containerPanel.setScaleY(1.0f);
            containerPanel.animate()
                    .translationYBy(-bound.height() * (1 - scale) / 2)
                    .scaleY(scale)
                    .scaleX(scale)
                    .setDuration(200)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setListener(listener)
                    .start();
        }

        /**
         * Returns the panel to y 0 and full scale over 200 ms, undoing animateScaleIn.
         */
        static void animateSlideIn(View containerPanel, final Animator.AnimatorListener listener) {
            final Rect rect = new Rect();
            containerPanel.getDrawingRect(rect);

            containerPanel.animate()
                    .y(0f)
                    .scaleY(1.0f)
                    .scaleX(1.0f)
                    .setDuration(200)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setListener(listener)
                    .start();
        }
    }

    /**
     * INVALID is the "not set" marker and is never used for playback; the constructor flags are
     * background audio first, then always-mute.
     */
    public enum PlayerProfile {
        INVALID(false, false),
        /**
         * Embedded profile which is muted all the time
         */
        EMBEDDED(false, true),
        /**
         * Default fullscreen profile
         */
        FULL_SCREEN_DEFAULT(false, false),
        /**
         * Fullscreen profile which keeps the audio playing in background
         */
        FULL_SCREEN_BACKGROUNDED_AUDIO(true, false);

        final boolean enableBackgroundAudio;
        final boolean alwaysMute;

        private PlayerProfile(boolean enableBackgroundAudio, boolean alwaysMute) {
            this.enableBackgroundAudio = enableBackgroundAudio;
            this.alwaysMute = alwaysMute;
        }
    }

    /**
     * An empty action keeps the current mode; "Broadcast_Room_List" selects the product list, and
     * any other value selects full screen.
     */
    public void setRoomMode(String liveAction) {
        if (TextUtils.isEmpty(liveAction)) {
            return;
        }
        if ("Broadcast_Room_List".equals(liveAction)) {
            roomUiMode = UIMode.LIVE_PRODUCT_LIST;
        } else if ("Broadcast_Room".equals(liveAction)) {
            roomUiMode = UIMode.LIVE_FULLSCREEN;
        } else {
            roomUiMode = UIMode.LIVE_FULLSCREEN;
        }
    }

}
