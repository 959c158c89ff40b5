/*
 * Plays a live stream in an embedded player and, unless video-only mode is set, polls the room's
 * info every 60 seconds to update the viewer, like and title fields. onActivityCreated builds the
 * player on the video frame and then starts the session, which creates the single-thread scheduler
 * and runs the first refresh; each refresh reschedules itself until that scheduler is shut down.
 * startOrResume joins the live with up to three timed attempts and connects the message
 * dispatcher. pauseForBackground undoes this by stopping the polling, releasing the dispatcher and
 * leaving the live. Controls are shown only on a player state change from 3 to 2.
 */
package daltarex.pages.live.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;
import com.pf.exoplayer2.ui.LivePlayer;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import daltarex.R;
import daltarex.DaltaRex;
import daltarex.DaltaRexPrefs;
import daltarex.LivePlayers;
import ycl.daltarex.model.Live;
import ycl.daltarex.model.Live.GetLiveInfoResponse;
import ycl.daltarex.model.Live.JoinLiveResponse;
import ycl.daltarex.model.network.NetworkLive;
import ycl.daltarex.pages.live.MessageDispatcher;
import ycl.livecore.utility.LiveUtils;
import app.socket.msg.HostMessage;
import app.socket.msg.SystemMessage;

/**
 * fragment for playing a Live stream in an embedded player
 */
public class LiveEmbeddedFragment extends AudienceFragment implements LivePlayer.Listener,
        MessageDispatcher.HostMessageListener {
    /**
     * From ARG_SHOW_VIDEO_ONLY; when true the info container is hidden and no info polling starts.
     */
    private boolean showVideoOnly;
    private TextView viewerCountView;
    private TextView likeCountView;
    private TextView titleView;
    /**
     * Previous playback state, starting at 0, compared in onStateChanged to detect the change from
     * 3 to 2.
     */
    private int lastPlayerState;
    /**
     * Static, so one counter is shared by every instance; each join run resets it to 1 and each
     * failed attempt raises it, reaching 4 when all three attempts fail.
     */
    private static volatile int joinAttempts = 1;
    /**
     * Single-thread scheduler for the 60-second info refresh. It is created when the live session starts
     * and shut down when the player pauses for the background.
     */
    private ScheduledExecutorService refreshExecutor;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            showVideoOnly = getArguments().getBoolean("ARG_SHOW_VIDEO_ONLY", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.daltarex_fragment_live_embedded, container, false);
        viewerCountView = (TextView)view.findViewById(R.id.viewer_count);
        likeCountView = (TextView)view.findViewById(R.id.like_count);
        titleView = (TextView) view.findViewById(R.id.live_title);
        // Hides the whole info container in video-only mode.
        view.findViewById(R.id.daltarex_embedded_info_container).setVisibility(showVideoOnly ? View.GONE : View.VISIBLE);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Null when the fragment has no view or the layout lacks the frame; then no player is
        // created here, but the session still starts.
        final AspectRatioFrameLayout videoFrame = getView() != null ? (AspectRatioFrameLayout)getView().findViewById(R.id.video_frame) : null;
        if (videoFrame != null) {
            livePlayer = LivePlayer.create(getActivity(), videoFrame, this, false, LivePlayers.getPlayerLogger());
            livePlayer.attachControls(getView().findViewById(R.id.status_view),
                DaltaRexPrefs.isDeveloperShowPlayerStatusView());
            livePlayer.setCropMode(LivePlayer.CropMode.TV_WALL_TRANSLATE_MODE);
        } else {
            Log.wtf("LiveEmbeddedFragment", new RuntimeException("No AspectRatioFrameLayout View for Live player"));
        }
        startLiveSession();
    }

    /**
     * Callback that ignores both success and failure.
     */
    private final FutureCallback emptyCallback = new FutureCallback() {
        @Override
        public void onSuccess(@Nullable Object result) { }

        @Override
        public void onFailure(@NonNull Throwable t) { }
    };

    @Override
    public void onLoadError(IOException error, int errorCount) {
        // Example: errorCount 2 does nothing; from 3 on, an already completed future is attached
        // to emptyCallback on the main thread.
        if (errorCount >= 3) {
            FutureUtils.attachOn(Futures.immediateFuture(null), emptyCallback, CallingThread.MAIN);
        }
    }

    @Override
    protected PlayerProfile defaultPlayerProfile() {
        return PlayerProfile.EMBEDDED;
    }

    @Override
    public void onStateChanged(int playbackState) {
        super.onStateChanged(playbackState);
        // Example: previous state 3 and new state 2 shows the controls; 2 followed by 2, or 3
        // followed by 4, hides them.
        if (lastPlayerState == 3 &&
            playbackState == 2) {
            setControlsVisible(true);
        } else {
            setControlsVisible(false);
        }
        // Stored after the check so the next call compares against this state.
        this.lastPlayerState = playbackState;
    }

    @Override
    protected void startLiveSession() {
        super.startLiveSession();

        // pauseForBackground shuts the executor down, so a session started again gets a fresh one;
        // otherwise scheduleRefresh would find it shut down and polling would never restart.
        if (refreshExecutor == null || refreshExecutor.isShutdown()) {
            refreshExecutor = Executors.newScheduledThreadPool(1);
        }

        if(!showVideoOnly) {
            refreshLiveInfo();
        }
    }

    @Override
    protected void pauseForBackground() {
        super.pauseForBackground();
        // Ends the refresh loop: scheduleRefresh checks isShutdown before queuing the next run. A
        // run already queued may still fire once; it then finds its executor shut down and does
        // nothing.
        if (refreshExecutor != null) {
            refreshExecutor.shutdown();
        }

        MessageDispatcher.getInstance().release();
        // Leaves the live that startOrResume joined, as the room's fragment does when it is hidden.
        NetworkLive.leaveLive(DaltaRex.getAccount().getToken(), liveRoomInfo.live.liveId);
    }

    /**
     * Null views or missing counts leave the current text alone; the title is set even when the
     * response's title is null.
     */
    private void updateLiveInfo(Live.GetLiveInfoResponse response) {
        if (viewerCountView != null && response.currentViewers != null) {
            viewerCountView.setText(LiveUtils.formatCount(response.currentViewers));
        }

        if (likeCountView != null &&  response.totalHearts != null) {
            likeCountView.setText(LiveUtils.formatCount(response.totalHearts));
        }

        if (titleView != null) {
            titleView.setText(response.title);
        }
    }

    /**
     * The executor is captured now, so this refresh chain stays bound to it and stops once it is
     * shut down, even if startLiveSession has since created a new one.
     */
    private void refreshLiveInfo() {
        final ScheduledExecutorService executor = refreshExecutor;
        FutureCallback<GetLiveInfoResponse> cb = new FutureCallback<GetLiveInfoResponse>() {
            @Override
            public void onSuccess(@Nullable GetLiveInfoResponse liveInfo) {
                handleResponse(liveInfo);
            }

            public void handleResponse (GetLiveInfoResponse liveInfo) {
                // A null response or video-only mode skips the UI update but still schedules the
                // next refresh.
                if (liveInfo != null && !showVideoOnly) {
                    updateLiveInfo(liveInfo);
                }
                scheduleRefresh();
            }

            @Override
            public void onFailure(Throwable t) {
                // Failures also reschedule, so one failed request does not end the polling.
                scheduleRefresh();
            }

            private  void scheduleRefresh() {
                if (!executor.isShutdown()) {
                    executor.schedule(new Runnable() {
                        @Override
                        public void run() {
                            if (!executor.isShutdown()) {
                                refreshLiveInfo();
                            }
                        }
                    }, 60L, TimeUnit.SECONDS);
                }
            }
        };

        ListenableFuture f;
        // While stopped, no request is sent: the failed future goes to onFailure, which
        // reschedules, so the loop keeps ticking every 60 seconds until the executor is shut down.
        if (isStopped()) {
            f = Futures.immediateFailedFuture(new RuntimeException(""));
        } else {
            final SettableFuture<GetLiveInfoResponse> future = SettableFuture.create();
            f = future;
            // Bridges the network task's callbacks into a SettableFuture so the result can be
            // consumed as a ListenableFuture.
            NetworkLive.getLiveInfo(liveRoomInfo.live.liveId)
              .then(new PromisedTask.ResultCallback<GetLiveInfoResponse>() {
                  @Override
                  protected void onDone(GetLiveInfoResponse getLiveInfoResponse) {
                      deliver(getLiveInfoResponse);
                  }

                  protected void deliver(GetLiveInfoResponse getLiveInfoResponse) {
                      future.set(getLiveInfoResponse);
                  }

                  @Override
                  protected void onError(int errorCode) {
                      super.onError(errorCode);
                      // The error code is wrapped in an exception, so it reaches cb.onFailure and
                      // the next refresh is still scheduled.
                      future.setException(new RuntimeException("error code:" + errorCode));
                  }
              });
        }

        // cb is wrapped with a filter built from the activity and delivered on the main thread,
        // where the views are touched.
        FutureUtils.attachOn(f, HangupFilters.wrapCallback(HangupFilters.forActivity(getActivity()), cb), CallingThread.MAIN);
    }

    @Override
    protected void startOrResume() {
        super.startOrResume();
        // Each start or resume joins the live again; pauseForBackground leaves it.
        joinLive();

    }

    private void joinLive() {
        final MessageDispatcher dispatcher = MessageDispatcher.getInstance();
        // Releasing first drops any earlier binding before the dispatcher is bound to the current
        // activity, with this fragment as host listener.
        dispatcher.release();
        dispatcher.bindActivity(getActivity());
        dispatcher.setHostListener(this);

        // Captured for the success callback, which passes it to connect as a string.
        final long liveId  = liveRoomInfo.live.liveId;
        ListenableFuture<Live.JoinLiveResponse> f =joinLiveFuture();

        final FutureCallback<Live.JoinLiveResponse> cb = new FutureCallback<Live.JoinLiveResponse>() {
            @Override
            public void onSuccess(@Nullable Live.JoinLiveResponse joinLiveResponse) {
                handleResponse(joinLiveResponse);
            }

            public void handleResponse(Live.JoinLiveResponse joinLiveResponse) {
                dispatcher.connect(String.valueOf(liveId), joinLiveResponse);
            }

            @Override
            public void onFailure(@NonNull Throwable t) {
                // A failed join is only logged; nothing retries beyond the attempts in
                // joinLiveFuture.
                Log.d("LiveEmbeddedFragment", "", t);
            }
        };

        FutureUtils.attach(f, cb);
    }

    /**
     * Runs the join in a PromisedTask and exposes its outcome as a future: onDone sets the
     * response and onError sets an exception carrying the error code.
     */
    private ListenableFuture<JoinLiveResponse> joinLiveFuture() {
        final SettableFuture<JoinLiveResponse> future = SettableFuture.create();
        new PromisedTask<
                Void,
                Void,
                JoinLiveResponse>() {

            // Retries recursively. Example: attempt 1 waits up to 3000 ms, attempt 2 up to 6000 ms
            // and attempt 3 up to 9000 ms, so three failures can take up to 18 seconds before the
            // counter reaches 4. Any throwable, including a timeout, counts as a failed attempt.
            JoinLiveResponse attemptJoin() {
                if (joinAttempts > 3) {
                    // Gives up once three attempts have failed.
                    fail(-Integer.MAX_VALUE);
                    return null;
                }
                try {
                    JoinLiveResponse joinLiveResponse = NetworkLive.joinLive(DaltaRex.getAccount().getToken(),
                      liveRoomInfo.live.liveId).get(joinAttempts * 3000L, TimeUnit.MILLISECONDS)
                      /** 3S, 6S, 9S, fail*/;
                    return joinLiveResponse;
                } catch (Throwable t) {
                    Log.d("LiveEmbeddedFragment", "joinLive " + joinAttempts + ": ", t);
                    ++joinAttempts;
                    return attemptJoin();
                }
            }

            @Override
            protected JoinLiveResponse run(Void param) {
                // The counter is static and outlives each run, so it is reset before the first
                // attempt.
                joinAttempts = 1;
                return attemptJoin();
            }
        }.execute(null).then(new PromisedTask.ResultCallback<JoinLiveResponse>() {
            @Override
            protected void onDone(JoinLiveResponse liveResponse) {
                deliver(liveResponse);
            }

            protected void deliver(JoinLiveResponse liveResponse) {
                future.set(liveResponse);
            }

            @Override
            protected void onError(int errorCode) {
                // The error code becomes the exception that cb.onFailure in joinLive logs.
                future.setException(new RuntimeException("errorCode:" + errorCode));
            }
        });

        return future;
    }

    /**
     * Buffer and render events from the player need no handling here.
     */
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

    @Override
    public void onVideoRendered() {

    }

    @Override
    public void onSystemMessage(SystemMessage message) {
        // PAUSE and STOP both hide the controls; all other actions are ignored.
        switch (MessageDispatcher.SystemMessageAction.fromAction(message.action)) {
            case PAUSE:
            case STOP:
                setControlsVisible(false);
                break;
            default:
                break;
        }
    }

    /**
     * Host messages are ignored, although joinLive registers this fragment as the dispatcher's
     * host listener.
     */
    @Override
    public void onHostMessage(HostMessage m) {
    }
}
