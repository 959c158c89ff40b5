/*
 * Shows a promotional banner that embeds a live stream or a replay, using a card layout or a
 * banner layout. When the activity is created it looks up its views and sets a placeholder or
 * remote image behind the video area. It then creates the player and, if no live id is bound yet,
 * fetches the launcher banner list. From that list it binds a randomly picked started, promoted
 * stream, or failing that a random non-started entry that has a replay URL, with a computed start
 * offset. Player state callbacks swap the player and cover views, seek once to that offset and
 * start a background face-detection loop that shifts the video vertically. Visibility changes
 * re-query the bound live and pause, resume or restart playback.
 */
package daltarex.pages.live.fragment;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.util.Util;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.cache.BitmapCache;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureUtils;
import com.pf.common.io.IO;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DateUtils2;
import com.pf.common.utility.Defaults;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;
import com.pf.common.PfCommon;
import com.pf.exoplayer2.ui.LivePlayer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import w.PfImageView;

import daltarex.DaltaRex;
import daltarex.DaltaRexPrefs;
import daltarex.R;
import daltarex.LivePlayers;
import ycl.daltarex.model.Live;
import ycl.daltarex.model.network.Key;
import ycl.daltarex.model.network.NetworkLive;
import ycl.daltarex.model.network.NetworkManager;
import ycl.daltarex.pages.live.LiveRoomInfo;
import ycl.livecore.utility.LivePreviewImageManager;

/**
 * Works with the inherited livePlayer and liveRoomInfo fields. liveRoomInfo is replaced whenever a
 * live or replay entry is bound, and most playback paths do nothing until it carries a non-zero
 * live id.
 */
public class PromotionLiveBannerFragment extends AudienceFragment {

    private static final String TAG = "PromotionLiveBannerFragment";

    /**
     * A "res" scheme with the drawable id as its path, so imageCache.create() below recognises it
     * and decodes it as a resource rather than through the content resolver.
     */
    private static final Uri placeholderUri = new Uri.Builder()
            .scheme("res")
            .path(String.valueOf(R.drawable.img_ycl_launcher_girl_201707))
            .build();
    /**
     * Shared by every decode in imageCache.
     */
    private static final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    static {
        // A sample size of 2 halves each dimension, so a 1080x1920 source decodes to 540x960, a
        // quarter of the pixels.
        decodeOptions.inSampleSize = 2;
    }
    /**
     * Cache keyed by Uri, with the size passed as given. create() decodes "res" URIs by resource
     * id and all other URIs through the content resolver, and returns null after logging any
     * failure.
     */
    private final BitmapCache<Uri> imageCache = new BitmapCache<Uri>(4 * 1024, "PromotionLiveBannerFragment") {
        @Override
        protected Bitmap create(Uri key) {
            Closeable closeable = null;
            if ("res".equals(key.getScheme())) {
                // res:/<id>
                try {
                    // substring(1) drops the leading slash of the path, so "/123" becomes "123". A
                    // non-numeric path throws and is caught below, so the result is null.
                    return BitmapFactory.decodeResource(DaltaRex.getAppContext().getResources(),
                            Integer.valueOf(key.getPath().substring(1)), decodeOptions);
                } catch (Throwable e) {
                    Log.d(TAG, "Unable to open content: " + key, e);
                }
            } else {
                try {
                    closeable = DaltaRex.getAppContext().getContentResolver().openInputStream(key);
                    return BitmapFactory.decodeStream((InputStream) closeable, null, decodeOptions);
                } catch (Throwable e) {
                    Log.d(ImageView.class.getSimpleName(), "Unable to open content: " + key, e);
                } finally {
                    // Runs whether decoding succeeded or threw; closeable is still null if
                    // openInputStream itself failed.
                    IO.closeQuietly(closeable);
                }
            }
            return null;
        }
    };
    private boolean disableLive;
    private boolean liveCard;

    /**
     * Starts true and is updated in setUserVisibleHint before anything else; the detection loop
     * stops while it is false.
     */
    private boolean userVisible = true;
    /**
     * Holds the last value passed to onStateChanged; the code treats 2 as buffering, 3 as ready
     * and 4 as ended.
     */
    private int playbackState = 1;
    /**
     * Set true once a banner list has been handled and false again in finishLoad. While it is
     * true, becoming visible does not fetch the list again.
     */
    private boolean responseLoaded;
    /**
     * Sizes the video area whenever the root view's height changes. The first pass at a new height
     * hides the area and sets new layout params, which triggers another layout. That pass sees an
     * unchanged height and shows the area, so the video is never visible at a stale size.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (!isVisible()) {
                return;
            }
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoArea.getLayoutParams();

            if (getView() != null) {
                int currentHeight = getView().getMeasuredHeight();
                int currentWidth = getView().getMeasuredWidth();

                if (lastViewHeight != currentHeight) {
                    videoArea.setVisibility(View.INVISIBLE);
                    lastViewHeight = currentHeight;
                    int dp106 = (int) getResources().getDimension(R.dimen.f106dp);
                    int t14 = (int) getResources().getDimension(R.dimen.t14dp);
                    if (liveCard) {
                        params.height = currentHeight;
                        params.width = currentWidth;
                    } else {
                        // Banner layout leaves room for the f106dp block plus two t14dp gaps. For
                        // example, a 1000 px view with f106dp = 300 px and t14dp = 40 px gives a
                        // height of 620 and a width of 465.
                        params.height = currentHeight - (dp106 + (t14 * 2));
                        // width:height = 3:4
                        params.width = (int) (params.height * 0.75);
                    }
                    videoArea.setLayoutParams(params);
                } else {
                    videoArea.setVisibility(View.VISIBLE);
                }
            }
        }
    };
    /**
     * Stays Long.MIN_VALUE unless a replay is prepared. While it does, the "progress <
     * liveDurationMs" test in playTapped is false, so 0 is saved for live streams.
     */
    private long liveDurationMs = Long.MIN_VALUE;
    private final long invalidPosition = -1;
    /**
     * invalidPosition (-1) means no seek is pending; onStateChanged consumes any other value once.
     */
    private long replayStartMs = invalidPosition;
    private View liveTag;
    private View replayTag;
    private PfImageView avatarView;
    private TextView hostTitleView;
    private TextView casterNameView;
    private TextView titleView;
    /**
     * Counts scheduled detection passes; capped at maxDetectRuns, and forced to the cap after an
     * exception.
     */
    private int detectRuns;
    /**
     * Counts passes that found a face, capped at maxFaceCount; it also weights the running average
     * in updateFaceOffset.
     */
    private int faceCount;
    private FaceDetector.Face[] faces;
    private FaceDetector faceDetector;
    private final BannerImageLoader bannerLoader = new BannerImageLoader(this);
    private final FutureCallback<Object> noopCallback = new FutureCallback<Object>() {
        @Override
        public void onFailure(Throwable e) {

        }

        @Override
        public void onSuccess(Object result) {

        }
    };
    /**
     * True while a detection pass is scheduled or running. startFaceDetection posts nothing while
     * it is set, so the loop is never posted twice. All detection fields are read and written
     * under detectLock.
     */
    private boolean detecting;
    private Handler detectHandler;
    private final int detectIntervalMs = 1000;
    private final int maxFaceCount = 10;
    private final int maxDetectRuns = 20;
    private final Object detectLock = new Object();
    private HandlerThread detectThread;
    /**
     * Running average of the vertical translation applied to the video; it is zero or negative, so
     * the video only moves up.
     */
    private int smoothedOffset;
    // Looks for a face in captured frames and shifts the video so that it stays in view.
    private final Runnable detectRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (detectLock) {
                try {
                    // Ends the loop when the fragment is hidden, enough faces were found, the run
                    // budget is spent or the player is not prepared. Clearing detecting lets
                    // startFaceDetection post again later if runs remain.
                    if (!userVisible || faceCount >= maxFaceCount || detectRuns >= maxDetectRuns
                            || !livePlayer.isPrepared()) {
                        detecting = false;
                        return;
                    }
                    detecting = true;
                    long startMs = System.currentTimeMillis();
                    int numberOfFace = 0;
                    Bitmap frame = livePlayer.captureFrame();
                    if (frame != null && livePlayer.getVideoWidth() != 0) {
                        if (faces == null) {
                            faces = new FaceDetector.Face[1];
                            // Created once, sized from the video at the first captured frame and
                            // limited to one face; FaceDetector needs bitmaps with these exact
                            // dimensions.
                            faceDetector = new FaceDetector(livePlayer.getVideoWidth(), livePlayer.getVideoHeight(), 1);
                        }
                        // FaceDetector only accepts RGB_565 bitmaps, so each captured frame is
                        // converted into a copy; only that copy is recycled below.
                        Bitmap faceBmp = frame.copy(Bitmap.Config.RGB_565, false);
                        if (faceBmp != null) {
                            numberOfFace = faceDetector.findFaces(faceBmp, faces);
                            if (numberOfFace > 0) {
                                updateFaceOffset(faces[0]);
                                // The offset is computed on the detection thread, but the
                                // translation must be animated on the main thread. It is skipped
                                // if the activity has gone.
                                PfCommon.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!HangupFilters.forActivity(getActivity()).pass()) {
                                            return;
                                        }
                                        livePlayer.animateTranslationY(smoothedOffset);
                                    }
                                });
                            }
                            faceBmp.recycle();
                        }
                    }
                    // After the early return above, this effectively increments faceCount for each
                    // pass that found at least one face.
                    if (faceCount < maxFaceCount && detectRuns < maxDetectRuns && numberOfFace > 0) {
                        faceCount++;
                    }
                    long endMs = System.currentTimeMillis();
                    // Subtracts the time this pass took so passes start about every second; for
                    // example, a 300 ms pass posts the next one 700 ms later. A pass longer than a
                    // second gives a negative delay, and the next pass runs without waiting.
                    detectHandler.postDelayed(this, detectIntervalMs - (endMs - startMs));
                    detectRuns++;
                } catch (Exception e) {
                    Log.e(TAG, "faceDetect exception", e);
                    // Forcing detectRuns to the cap stops this loop, and startFaceDetection will
                    // not restart it.
                    detectRuns = maxDetectRuns;
                }
            }
        }
    };
    private ImageView bannerCover;
    private View videoArea;
    private LivePreviewView previewView;
    private View videoFrame;
    private View playerView;
    private View previewCover;
    private Uri defaultCoverUri;
    /**
     * Height seen by the previous layout pass; 0 until the first pass, so the first pass always
     * resizes.
     */
    private int lastViewHeight;
    private ReplayFragment.ReplayProgressStore progressStore;

    /**
     * Reads the layout mode and cover from the arguments and starts the remote banner preload. A
     * local default cover is decoded into the cache now so onActivityCreated can read it
     * synchronously. liveCard must be set here, before onCreateView picks the layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            disableLive = getArguments().getBoolean("ARG_DISABLE_LIVE", false);
            liveCard = getArguments().getBoolean("ARG_LIVE_CARD", false);
            bannerLoader.preload(liveCard);
            defaultCoverUri = getArguments().getParcelable("ARG_DEFAULT_COVER");
            if (isLocalUri(defaultCoverUri)) {
                imageCache.get(defaultCoverUri);
            }
        }
        // Created only once per fragment instance, even if onCreate runs again.
        if (progressStore == null) {
            progressStore = new ReplayFragment.ReplayProgressStore(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                liveCard ? R.layout.daltarex_fragment_live_card : R.layout.daltarex_fragment_live_promotion_banner,
                container,
                false);
        // Paired with the removal in onDestroyView so the listener does not outlive the view.
        view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        return view;
    }

    @Override
    public void onDestroyView() {
        if (getView() != null) {
            getView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        super.onDestroyView();
    }

    /**
     * Stores where a replay should resume, then performs a click on the root view so the root
     * view's own click handling runs. The position is kept only if it is below the replay length.
     * For example, with a 600000 ms replay at 120000 ms it saves 120000; for a live stream it
     * saves 0. Any throwable is logged and swallowed.
     */
    private void playTapped() {
        try {
            View view = getView();
            if (view != null) {
                if (progressStore != null && liveRoomInfo != null && liveRoomInfo.live != null) {
                    long progress = 0;
                    if (livePlayer != null && livePlayer.createDebugHelper() != null) {
                        progress = livePlayer.createDebugHelper().getCurrentPosition();
                    }
                    progressStore.saveStartPosition(liveRoomInfo.live.liveId, progress < liveDurationMs ? progress : 0);
                }
                view.performClick();
            }
        } catch (Throwable e) {
            Log.d(TAG, "" + e);
        }
    }

    /**
     * Saves the larger of the current position and replayStartMs. If the start seek is still
     * pending, for example position 0 and replayStartMs 300000, the computed offset 300000 is
     * kept. After the seek is consumed, replayStartMs is -1, so the current position wins.
     */
    public void saveReplayProgress() {
        if (progressStore != null && liveRoomInfo != null && liveRoomInfo.live != null) {
            long progress = 0;
            if (livePlayer != null && livePlayer.createDebugHelper() != null) {
                progress = livePlayer.createDebugHelper().getCurrentPosition();
            }
            progressStore.saveStartPosition(liveRoomInfo.live.liveId, progress > replayStartMs ? progress : replayStartMs);
        }
    }

    /**
     * Only content: and file: URIs count as local, and null does not. Other schemes are left to
     * ImageView.setImageURI in onActivityCreated.
     */
    private static boolean isLocalUri(Uri uri) {
        return uri != null && (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) || ContentResolver.SCHEME_FILE.equals(uri.getScheme()));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Everything below needs the inflated view; without it no player is created.
        View view = getView();
        if (view == null) {
            return;
        }
        liveTag = view.findViewById(R.id.core_player_live_tag);
        replayTag = view.findViewById(R.id.core_player_replay_tag);
        bannerCover = (ImageView) view.findViewById(R.id.banner_cover);
        casterNameView = (TextView) view.findViewById(R.id.live_caster_name);
        titleView = (TextView) view.findViewById(R.id.live_title);
        avatarView = (PfImageView) view.findViewById(R.id.avatar);
        hostTitleView = (TextView) view.findViewById(R.id.hostTitle);

        // A local cover was decoded and cached in onCreate. getIfNotRecycled guards against using
        // a bitmap the cache has already recycled.
        if (isLocalUri(defaultCoverUri)) {
            Bitmap bitmap = imageCache.getIfNotRecycled(defaultCoverUri);
            bannerCover.setImageBitmap(bitmap);
        } else {
            bannerCover.setImageURI(defaultCoverUri);
        }

        videoArea = view.findViewById(R.id.live_video_area);
        if (videoArea != null && !disableLive) {
            // resolveDrawable returns a drawable only if Glide delivered it before into()
            // returned. Otherwise it returns null and the local placeholder is used, which the
            // Glide callback may replace later.
            if (bannerLoader.resolveDrawable(liveCard) == null) {
                if (liveCard) {
                    Bitmap bitmap = imageCache.get(placeholderUri);
                    // Crops a 1.78:1 band starting 20% down the image. For a 1000x1500 bitmap the
                    // band is 1000x561, covering rows 300 to 860.
                    double videoRatio = 1.78;
                    double height =  bitmap.getWidth() / videoRatio;
                    Bitmap bitmap2 = Bitmap.createBitmap(bitmap, 0, (int) (bitmap.getHeight() * 0.2), bitmap.getWidth(), (int) height);
                    videoArea.setBackground(new BitmapDrawable(DaltaRex.getAppContext().getResources(), bitmap2));
                } else {
                    videoArea.setBackground(new BitmapDrawable(DaltaRex.getAppContext().getResources(), imageCache.get(placeholderUri)));
                }
            }
            // The preview gets its own mutable copy of the background, so clearing the video
            // area's background in onVideoRendered does not blank the preview.
            if (videoArea.getBackground().getConstantState() != null) {
                previewView = new LivePreviewView(
                        (ImageView) view.findViewById(R.id.live_preview),
                        videoArea.getBackground().getConstantState().newDrawable().mutate(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playTapped();
                    }
                });
            }
        }
        videoFrame = view.findViewById(R.id.video_frame);
        if (videoFrame != null) {
            videoFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playTapped();
                }
            });
        }

        // videoFrame is cast to AspectRatioFrameLayout, so the video_frame view in both layouts
        // must be of that type.
        livePlayer = LivePlayer.create(
                getActivity(),
                (AspectRatioFrameLayout) videoFrame,
                this,
                false,
                LivePlayers.getPlayerLogger());

        // The status view is passed the developer preference for showing player status.
        livePlayer.attachControls(
                view.findViewById(R.id.status_view),
                DaltaRexPrefs.isDeveloperShowPlayerStatusView());

        if (liveCard) {
            livePlayer.setCropMode(LivePlayer.CropMode.LIVE_CARD_MODE);
        }

        playerView = view.findViewById(R.id.live_player_view);
        previewCover = view.findViewById(R.id.live_preview_cover);
        if (previewCover != null) {
            previewCover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playTapped();
                }
            });
        }

        // The banner list is fetched only when live is enabled and no live id has been bound yet.
        if (!disableLive && !hasLiveId()) {
            loadBannerLive();
        }
    }

    private void loadBannerLive() {
        NetworkLive
                .listLauncherBanner()
                .then(new PromisedTask.ResultCallback<Live.ListLauncherBannerResponse>() {

                    // A sentinel that can never be a list index.
                    private final int noIndex = -100;
                    private final List<Integer> bannerIndices = new ArrayList<Integer>();
                    private final Random random = new Random();

                    @Override
                    protected void onDone(Live.ListLauncherBannerResponse response) {
                        // Drops the response if the activity has gone, leaving responseLoaded
                        // false so a later visible hint fetches again.
                        if (!HangupFilters.forActivity(getActivity()).pass()) {
                            return;
                        }
                        Log.d(TAG, "");
                        int pickIndex = noIndex;
                        if (response.results != null) {
                            pickIndex = pickBannerIndex(response.results);
                        }
                        // Both tags are cleared first so exactly one of them is visible
                        // afterwards, or none: a card never shows the replay tag.
                        responseLoaded = true;
                        liveTag.setVisibility(View.GONE);
                        replayTag.setVisibility(View.GONE);
                        // Banner promotion
                        if (pickIndex != noIndex) {
                            // A started, promoted stream gets no start offset, so replayStartMs
                            // and liveDurationMs keep their current values.
                            liveTag.setVisibility(View.VISIBLE);
                            bindLiveInfo(response.results.get(pickIndex));
                        } else {
                            if (!liveCard) {
                                replayTag.setVisibility(View.VISIBLE);
                            }
                            if (!CollectionUtils.isEmpty(response.results)) {
                                // no live started, select replay randomly.
                                Iterator<Live.GetLiveInfoResponse> iterator = response.results.iterator();
                                while (iterator.hasNext()) {
                                    Live.GetLiveInfoResponse next = iterator.next();
                                    NetworkLive.Status status = NetworkLive.Status.fromValue(next.status);
                                    if (status == NetworkLive.Status.Started) {
                                        iterator.remove();
                                    }
                                }
                                int index = (int) (Math.random() * response.results.size());
                                Live.GetLiveInfoResponse replay = response.results.isEmpty() ? null : response.results.get(index);
                                if (replay != null && !TextUtils.isEmpty(replay.replayUrl)) {
                                    bindReplayInfo(replay);
                                    prepareReplay(replay);
                                } else {
                                    // leave loading.
                                    onError(-2147483645);
                                }
                            }
                        }
                        // Only cards load a preview image for the bound live. A failed preview
                        // load is treated like "not ready", so either way applyBanner runs and
                        // playback starts. If the results were null or empty, nothing was bound,
                        // applyBanner(false) runs, and startWatching returns without a live id.
                        if (liveCard && hasLiveId()) {
                            FutureUtils.attach(previewView.loadPreview(liveRoomInfo.live.liveId), new FutureCallback<Boolean>() {
                                @Override
                                public void onSuccess(Boolean result) {
                                    onPreviewReady(result);
                                }

                                public void onPreviewReady(Boolean isReady) {
                                    applyBanner(isReady);
                                }

                                @Override
                                public void onFailure(Throwable t) {
                                    applyBanner(false);
                                }
                            });
                        } else {
                            applyBanner(false);
                        }
                    }

                    // Starts the replay at the time elapsed since the live ended, wrapped by the
                    // replay length, so the start point advances with wall-clock time. A result in
                    // the first 15 minutes is pushed 15 minutes later, wrapped again, and the
                    // larger value is kept. For example, with a 3600000 ms replay, 65 minutes
                    // after the end the remainder is 300000; 1200000 is larger, so it is used.
                    private void prepareReplay(Live.GetLiveInfoResponse replay) {
                        try {
                            Date end = DateUtils2.parse(replay.endTime, "yyyy-MM-dd'T'HH:mm:ss'Z'");
                            Date now = new Date();
                            liveDurationMs = Defaults.orZero(replay.duration) * 1000L;
                            // A null or zero duration makes the divisor zero, so the remainder
                            // throws ArithmeticException. The catch below then leaves
                            // replayStartMs unchanged, as it does for an unparsable end time.
                            int mod = (int) ((now.getTime() - end.getTime()) % liveDurationMs);
                            if (mod < 15 * 60 * 1000) {
                                // drop 15min
                                mod = Math.max(mod, (int) ((mod + 15 * 60 * 1000) % liveDurationMs));
                            }
                            replayStartMs = (mod);
                        } catch (Exception e) {

                        }
                    }

                    // Runs for request failures as well as the explicit call above; it resets
                    // responseLoaded and pauses after the usual handling.
                    @Override
                    protected void onError(int result) {
                        super.onError(result);
                        finishLoad();
                    }

                    // Collects the indices of every entry that is started and promoted, then picks
                    // one uniformly. For example, if entries 0 and 2 qualify, nextInt(2) returns 0
                    // or 1, which maps to index 0 or 2. Returns noIndex when none qualify.
                    private int pickBannerIndex(List<Live.GetLiveInfoResponse> responses) {
                        bannerIndices.clear();
                        int index = 0;
                        for (Live.GetLiveInfoResponse response : responses) {
                            NetworkLive.Status status = NetworkLive.Status.fromValue(response.status);
                            if (status == NetworkLive.Status.Started && Defaults.orFalse(response.isBannerPromote)) {
                                bannerIndices.add(index);
                            }
                            index++;
                        }
                        if (CollectionUtils.isEmpty(bannerIndices)) {
                            return noIndex;
                        } else {
                            int pick = random.nextInt(bannerIndices.size());
                            return bannerIndices.get(pick);
                        }
                    }

                    // When the preview is ready it is shown and the cover is hidden until the
                    // player renders. Otherwise the preview is hidden. Playback is requested in
                    // both cases.
                    private void applyBanner(boolean isReady) {
                        if (!HangupFilters.forActivity(getActivity()).pass()) {
                            return;
                        }
                        Log.d(TAG, "" + isReady);
                        if (isReady) {
                            previewView.show();
                            previewCover.setVisibility(View.INVISIBLE);
                        } else {
                            previewView.hide();
                        }
                        startWatching();
                    }

                    // Clearing responseLoaded makes the next visible hint fetch the list again.
                    // pausePlayback also switches back to the cover.
                    private void finishLoad() {
                        if (!HangupFilters.forActivity(getActivity()).pass()) {
                            return;
                        }
                        Log.d(TAG, "");
                        responseLoaded = false;
                        pausePlayback();
                    }
                });
    }

    /**
     * Prefers the secure pull URL and keeps the plain one as the fallback. The content type is
     * inferred from whichever URL is played. The live id is stored as the video frame's tag.
     */
    private void bindLiveInfo(Live.GetLiveInfoResponse response) {
        if (!HangupFilters.forActivity(getActivity()).pass()) {
            return;
        }
        casterNameView.setText(response.hostName);
        titleView.setText(response.title);

        String pullUrl;
        if (TextUtils.isEmpty(response.pullUrlSecure)) {
            pullUrl = response.pullUrl;
        } else {
            pullUrl = response.pullUrlSecure;
        }
        liveRoomInfo = new LiveRoomInfo.LiveRoomInfoBuilder()
                .setLive(response)
                .setContentFallbackUrl(response.pullUrl)
                .setContentUrl(pullUrl)
                .setContentType(Util.inferContentType(pullUrl))
                .build();
        if (getView() != null) {
            getView().findViewById(R.id.video_frame).setTag(response.liveId);
        }
    }

    /**
     * Cards also show the host avatar, when the response has one, and the formatted host title.
     * The replay URL is bound with no fallback URL.
     */
    private void bindReplayInfo(Live.GetLiveInfoResponse response) {
        if (!HangupFilters.forActivity(getActivity()).pass()) {
            return;
        }
        casterNameView.setText(response.hostName);
        titleView.setText(response.title);

        if (liveCard) {
            //=== Avatar ===
            if (response.hostAvatar != null) {
                avatarView.setImageURI(Uri.parse(response.hostAvatar));
                avatarView.setVisibility(View.VISIBLE);
            }
            //=== Host's Title ===
            String titleFormat = getResources().getString(R.string.daltarex_host_was_replay);
            String hostName = Defaults.orEmpty(response.hostName);
            // The HTML-escaped host name is inserted into the replay string, and the result is
            // rendered as HTML.
            String titleHtml = String.format(Locale.US, titleFormat, TextUtils.htmlEncode(hostName));
            CharSequence text = Html.fromHtml(titleHtml);
            hostTitleView.setText(text);
            hostTitleView.setVisibility(View.VISIBLE);
        }

        liveRoomInfo = new LiveRoomInfo.LiveRoomInfoBuilder()
                .setLive(response)
                .setContentUrl(response.replayUrl)
                .setContentType(Util.inferContentType(response.replayUrl))
                .build();
        if (getView() != null) {
            getView().findViewById(R.id.video_frame).setTag(response.liveId);
        }
    }

    @Override
    public void onLoadError(IOException error, int errorCount) {
        if (errorCount >= 3) {
            FutureUtils.attachOn(Futures.<Void>immediateFuture(null), noopCallback, CallingThread.MAIN);
        }
    }

    /**
     * While buffering, controls are shown only if the preview image is not covering the video;
     * every other state hides them. The new state is stored last, so the handlers below compare
     * against the previous value.
     */
    @Override
    public void onStateChanged(int playbackState) {
        super.onStateChanged(playbackState);
        // 2: buffering
        if (playbackState == 2) {
            setControlsVisible(!previewView.isShown());
        } else {
            setControlsVisible(false);
        }
        // 3: ready
        if (playbackState == 3) {
            showLivePlaying(true);
            if (replayStartMs != invalidPosition) {
                // Seeks once to the computed replay offset and then clears it, so later
                // transitions back to ready, such as after buffering, do not jump back.
                livePlayer.createDebugHelper().seekTo((int) replayStartMs);
                replayStartMs = invalidPosition;
            }
            startFaceDetection();
        // 4: ended
        } else if (playbackState == 4) {
            // When playback ends, the saved position is dropped and the player rewinds. Because
            // playbackState becomes 4, isReplayAvailable returns false and visibility changes
            // pause instead of restarting.
            if (liveRoomInfo != null && liveRoomInfo.live != null) {
                if (progressStore != null) {
                    progressStore.clearStartPosition(liveRoomInfo.live.liveId);
                }
                livePlayer.createDebugHelper().seekTo(0);
            }
        }
        this.playbackState = playbackState;
    }

    /**
     * Runs only on Lollipop and later. The first call creates the detection thread and its
     * handler. Later calls restart the loop only while runs remain. Both branches require that no
     * pass is already scheduled, so a repeated ready state does not double the loop.
     */
    private void startFaceDetection() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            synchronized (detectLock) {
                if (detectRuns == 0 && !detecting) {
                    if (detectThread == null) {
                        detectThread = new HandlerThread("detectFace");
                        detectThread.start();
                        detectHandler = new Handler(detectThread.getLooper());
                    }
                    detectHandler.postDelayed(detectRunnable, detectIntervalMs);
                    detecting = true;
                } else if (detectRuns < maxDetectRuns && !detecting) {
                    detectHandler.postDelayed(detectRunnable, detectIntervalMs);
                    detecting = true;
                }
            }
        }
    }

    /**
     * Maps the face midpoint from video pixels to view pixels using the width ratio, then
     * subtracts f101dp. A positive result becomes an upward (negative) translation and a negative
     * one becomes 0. It is then averaged with the earlier offsets, weighted by faceCount. For
     * example, video width 720, frame width 1080, midpoint y 400 gives 600; minus 303 px gives
     * 297, so the offset is -297. With faceCount 1 and a previous value of -200, (-200 - 297) / 2
     * is -248.
     */
    private void updateFaceOffset(FaceDetector.Face face) {
        PointF middle = new PointF();
        face.getMidPoint(middle);
        int offset = (int) (middle.y * videoFrame.getMeasuredWidth() / livePlayer.getVideoWidth())
                - DisplayUtils.getDimensionPixelSize(R.dimen.f101dp);
        if (offset < 0) {
            offset = 0;
        } else {
            offset *= -1;
        }
        smoothedOffset = (smoothedOffset * faceCount + offset) / (faceCount + 1);
    }

    /**
     * Once the first frame is on screen, the placeholder background and preview image are removed
     * so the video shows through.
     */
    @Override
    public void onVideoRendered() {
        Log.d(TAG, "onRenderedFirstFrame");
        if (videoArea != null) {
            videoArea.setBackground(null);
            if (previewView != null) {
                previewView.hide();
            }
        }
    }

    /**
     * Used on Android N and later. Hiding pauses playback and puts the preview back. Showing
     * re-queries the live and restarts playback from scratch if it is still playable, or pauses if
     * it is not. Callers must ensure a live id is bound, because liveRoomInfo.live is read
     * directly.
     */
    private void refreshOnVisible(final boolean visible) {
        if (!visible) {
            pausePlayback();
            if (previewView != null) {
                previewView.show();
            }
            return;
        }
        final long liveId = liveRoomInfo.live.liveId;
        NetworkLive.getLiveInfo(liveId).then(new PromisedTask.ResultCallback<Live.GetLiveInfoResponse>() {
            @Override
            protected void onDone(Live.GetLiveInfoResponse response) {
                handleResponse(response);
            }

            protected void handleResponse(Live.GetLiveInfoResponse response) {
                if (!HangupFilters.forActivity(getActivity()).pass()) {
                    // The activity has gone, so the cover is shown and nothing is restarted.
                    showLivePlaying(false);
                    return;
                }
                if (isReplayAvailable(response) ||
                        ((NetworkLive.Status.fromValue(response.status) == NetworkLive.Status.Started) && Defaults.orFalse(response.isBannerPromote))) {
                    // reload preview
                    Log.d(TAG, "re-startPlayer:" + liveId);
                    pausePlayback();
                    startWatching();
                } else {
                    // live ended and no replay available.
                    pausePlayback();
                }
            }
        });
    }

    /**
     * Used before Android N. It pauses or resumes a prepared player in place, but only when its
     * last state was ready. An unprepared player is restarted only when becoming visible; hiding
     * an unprepared player does nothing.
     */
    private void resumeOrRestart(final boolean visible) {
        final long liveId = liveRoomInfo.live.liveId;
        NetworkLive.getLiveInfo(liveId).then(new PromisedTask.ResultCallback<Live.GetLiveInfoResponse>() {
            @Override
            protected void onDone(Live.GetLiveInfoResponse response) {
                handleResponse(response);
            }

            protected void handleResponse(Live.GetLiveInfoResponse response) {
                if (!HangupFilters.forActivity(getActivity()).pass()) {
                    showLivePlaying(false);
                    return;
                }
                if (isReplayAvailable(response) ||
                        ((NetworkLive.Status.fromValue(response.status) == NetworkLive.Status.Started) && Defaults.orFalse(response.isBannerPromote))) {
                    if (livePlayer.isPrepared()) {
                        if (playbackState == 3) {
                            if (visible) {
                                Log.d(TAG, "setUserVisibleHint resumePlayer");
                                livePlayer.resume();
                            } else {
                                Log.d(TAG, "setUserVisibleHint pausePlayer");
                                livePlayer.pause();
                            }
                        }
                    } else {
                        if (visible) {
                            Log.d(TAG, "re-startWatching:" + liveId);
                            pausePlayback();
                            startWatching();
                        }
                    }
                } else {
                    // live ended and no replay available.
                    pausePlayback();
                }
            }
        });

    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        Log.d(TAG, "setUserVisibleHint:" + visible);
        // Stored before anything else so the detection loop stops as soon as the fragment is
        // hidden.
        userVisible = visible;
        super.setUserVisibleHint(visible);
        if (!isAdded()) {
            return;
        }
        // The list is fetched only when live is enabled, no live id is bound, the fragment is
        // becoming visible and no list has been handled yet. In every other case a bound player is
        // refreshed or resumed; without one, the cover is shown.
        if (disableLive || hasLiveId() || !visible || responseLoaded) {
            if (livePlayer != null && hasLiveId()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    refreshOnVisible(visible);
                } else {
                    resumeOrRestart(visible);
                }
            } else {
                showLivePlaying(false);
            }
        } else {
            showLivePlaying(false);
            loadBannerLive();
        }
    }

    /**
     * Posts to the main thread so it can be called from any thread. Stopping also retries the
     * banner preload, unless live is disabled, in case the remote image was not ready before.
     */
    private void showLivePlaying(final boolean playing) {
        Log.d(TAG, "showLivePlayingView:" + playing);
        PfCommon.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (playing) {
                    playerView.setVisibility(View.VISIBLE);
                    previewCover.setVisibility(View.INVISIBLE);
                } else {
                    playerView.setVisibility(View.INVISIBLE);
                    previewCover.setVisibility(View.VISIBLE);
                    if (!disableLive) {
                        bannerLoader.preload(liveCard);
                    }
                }
            }
        });
    }

    /**
     * A replay counts as available only if it has a URL and playback has not ended; playbackState
     * 4 blocks a restart after a replay finishes.
     */
    private boolean isReplayAvailable(Live.GetLiveInfoResponse response) {
        return response != null
                && (!TextUtils.isEmpty(response.replayUrl))
                && playbackState != 4;
    }

    @Override
    protected void startWatching() {
        // The base class is asked to watch only when a live id is bound.
        if (!hasLiveId()) {
            return;
        }
        super.startWatching();
    }

    @Override
    protected PlayerProfile defaultPlayerProfile() {
        return PlayerProfile.EMBEDDED;
    }

    @Override
    protected void pausePlayback() {
        // The cover is shown even when no live id is bound, so the view state is reset in every
        // case.
        showLivePlaying(false);

        if (!hasLiveId()) {
            return;
        }
        super.pausePlayback();
    }

    @Override
    public void onBufferHigh() {

    }

    @Override
    public void onBufferLow() {

    }

    @Override
    public void onBufferReconnect() {

    }

    @Override
    public void onBufferNormal() {

    }

    /**
     * Stops further passes and quits the detection thread. removeCallbacks does not interrupt a
     * pass that is already running.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        imageCache.evictAll();
        if (detectHandler != null) {
            detectHandler.removeCallbacks(detectRunnable);
        }
        if (detectThread != null) {
            detectThread.quit();
        }
    }

    /**
     * A live id of 0 is treated as unbound.
     */
    private boolean hasLiveId() {
        return liveRoomInfo != null
                && liveRoomInfo.live != null
                && liveRoomInfo.live.liveId != 0;
    }

    /**
     * Loads the remote launcher banner image into the owner's video area. The fragment is held
     * only through a WeakReference, so a pending Glide request does not keep it reachable.
     */
    private static final class BannerImageLoader {
        private final WeakReference<PromotionLiveBannerFragment> ownerRef;
        /**
         * Set while a request is in flight. launcherGirlUrl reports nothing until it clears, so
         * repeated preload calls do not start duplicate requests.
         */
        private boolean loading;

        /**
         * Used when the owner has been collected, so loadRemote returns before calling Glide.
         */
        private final HangupFilters.HangupFilter neverPass = new HangupFilters.HangupFilter() {
            @Override
            public boolean pass() {
                return false;
            }
        };

        BannerImageLoader(PromotionLiveBannerFragment owner) {
            this.ownerRef = new WeakReference<PromotionLiveBannerFragment>(owner);
        }

        void preload(boolean liveCard) {
            resolveDrawable(liveCard);
        }

        /**
         * Returns null when there is no URL, when a load is already in flight, or when the image
         * has not arrived by the time the request is issued.
         */
        Drawable resolveDrawable(boolean liveCard) {
            Optional<String> launcherGirlUrl = launcherGirlUrl();
            if (launcherGirlUrl.isPresent()) {
                return loadRemote(launcherGirlUrl.get(), liveCard);
            } else {
                return null;
            }
        }

        /**
         * Reads the banner URL from the init response; it is absent when there is no init
         * response, a load is in progress or the URL is empty.
         */
        private Optional<String> launcherGirlUrl() {
            Key.Init.Response initResponse = NetworkManager.initResponse;
            if (initResponse == null || loading) {
                return Optional.absent();
            }
            String launcherGirlImg = initResponse.misc.banner.launcherGirlImg;
            if (TextUtils.isEmpty(launcherGirlImg)) {
                return Optional.absent();
            } else {
                return Optional.of(launcherGirlImg);
            }
        }

        /**
         * drawable[0] is filled only if Glide calls onResourceReady before into() returns;
         * otherwise this returns null. The image is then applied to the video area later by the
         * callback.
         */
        private Drawable loadRemote(String url, final boolean liveCard) {
            PromotionLiveBannerFragment owner = ownerRef.get();
            if (!hangupFor(owner).pass()) {
                return null;
            }
            loading = true;

            final Drawable[] drawable = new Drawable[1];

            Glide.with(owner)
                    .load(Uri.parse(url))
                    .into(new com.bumptech.glide.request.target.SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable resource, com.bumptech.glide.request.transition.Transition<? super Drawable> glideAnimation) {
                            try {
                                PromotionLiveBannerFragment owner = ownerRef.get();
                                // Same 1.78:1 crop, 20% from the top, as the card placeholder in
                                // onActivityCreated. A non-bitmap resource throws here, and the
                                // throwable is caught below.
                                if (liveCard) {
                                    Bitmap bitmap = ((BitmapDrawable) resource).getBitmap();
                                    double videoRatio = 1.78;
                                    double height =  bitmap.getWidth() / videoRatio;
                                    Bitmap bitmap2 = Bitmap.createBitmap(bitmap, 0, (int) (bitmap.getHeight() * 0.2), bitmap.getWidth(), (int) height);
                                    resource = new BitmapDrawable(DaltaRex.getAppContext().getResources(), bitmap2);
                                }
                                drawable[0] = resource;
                                // The background is applied only if the owner is still alive and
                                // its fragment and activity checks pass. A collected owner gets
                                // neverPass, so the short-circuit prevents dereferencing it.
                                if (hangupFor(owner).pass() && owner.videoArea != null) {
                                    owner.videoArea.setBackground(resource);
                                }
                            } catch (Throwable e) {
                                Log.e(TAG, "" + e);
                            } finally {
                                // Cleared on success and on every thrown error, so the next
                                // preload can try again.
                                loading = false;
                            }
                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            loading = false;
                        }
                    });
            return drawable[0];
        }

        /**
         * Passes only when both the fragment and its activity checks pass.
         */
        private HangupFilters.HangupFilter hangupFor(Fragment fragment) {
            if (fragment != null) {
                return HangupFilters.allOf(
                        HangupFilters.forFragment(fragment),
                        HangupFilters.forActivity(fragment.getActivity()));
            } else {
                return neverPass;
            }
        }
    }

    /**
     * Wraps the optional live_preview ImageView. Every method is a no-op, returns false or returns
     * a failed future when the layout has no such view.
     */
    private static final class LivePreviewView {
        private final ImageView imageView;

        LivePreviewView(ImageView imageView, Drawable background, View.OnClickListener clickListener) {
            this.imageView = imageView;
            if (this.imageView != null) {
                imageView.setOnClickListener(clickListener);
                imageView.setBackground(background);
            }
        }

        boolean isShown() {
            return imageView != null && imageView.getVisibility() == View.VISIBLE;
        }

        /**
         * A missing view yields a failed future, so loadBannerLive's onFailure path runs
         * applyBanner(false).
         */
        ListenableFuture<Boolean> loadPreview(long liveId) {
            if (imageView == null) {
                return Futures.immediateFailedFuture(new RuntimeException("no target ImageView"));
            }
            double videoRatio = 1.78;
            return LivePreviewImageManager.loadPreview(liveId, imageView, videoRatio);
        }

        void show() {
            if (imageView == null) return;
            imageView.setVisibility(View.VISIBLE);
        }

        void hide() {
            if (imageView == null) return;
            // GONE rather than INVISIBLE. isShown checks only for VISIBLE, so it returns false
            // after this call.
            imageView.setVisibility(View.GONE);
        }
    }
}
