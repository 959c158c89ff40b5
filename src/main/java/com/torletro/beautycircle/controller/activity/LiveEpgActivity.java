/*
 * Shows one of three live-stream screens: past streams, the programme guide (EPG) or the video
 * wall. The mode and a private channel id come from the intent. Each screen is placed in the main
 * panel by a callback on an already-finished future, attached on the main thread and wrapped in a
 * hang-up filter for this activity. The EPG and past-stream screens first ask the server for a
 * list, and the reply decides which fragment is shown. If the intent names a last mode, the first
 * back press returns to that screen instead of leaving.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.controller.clflurry.ShowListEvent;
import com.torletro.beautycircle.controller.clflurry.VideoWallLog;
import com.torletro.beautycircle.controller.fragment.LiveEpgFragment;
import com.torletro.beautycircle.controller.fragment.LiveVideoWallFragment;
import com.torletro.beautycircle.controller.fragment.PastStreamingFragment;
import com.torletro.beautycircle.utility.LiveConst;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;

import ui.dialogs.AlertDialog;

import ycl.daltarex.model.Live;
import ycl.livecore.utility.LiveUtils;

public class LiveEpgActivity extends BaseActivity {
    /**
     * 0 when the intent has no private channel; every fragment receives it through buildArguments.
     */
    private long privateChannel = 0;
    private LiveConst.LiveEpgMode epgMode;
    private LiveConst.LiveEpgMode lastMode;
    /**
     * True while a back press should return to lastMode; it is cleared after one use.
     */
    private boolean hasLastMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.daltarex_activity_past_streaming);
        initTopBar();
        handleIntent(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void handleIntent(Intent intent) {
        // Reads from getIntent() rather than the parameter; onNewIntent calls setIntent first, so
        // both refer to the same intent.
        this.privateChannel = getIntent().getLongExtra("LiveIntentKey_private_channel", 0);

        // With no mode extra, the video wall is shown.
        if (intent.getSerializableExtra("LiveIntentKey_epg_mode") != null) {
            epgMode = (LiveConst.LiveEpgMode) intent.getSerializableExtra("LiveIntentKey_epg_mode");

            switch (epgMode) {
                case PastStreaming:
                    showPastStreaming();
                    break;
                case Epg:
                    showEpg();
                    break;
                case VideoWall:
                    showVideoWall();
                    break;
            }
        } else {
            showVideoWall();
        }

        // The last mode is read after the current screen has been started; a null value turns off
        // the special back behaviour.
        lastMode = (LiveConst.LiveEpgMode) intent.getSerializableExtra("LiveIntentKey_last_mode");
        hasLastMode = lastMode != null;
    }

    @Override
    protected boolean handleBackPressed() {
        // epgMode is only set by handleIntent, so after a back press to another screen it still
        // holds the mode from the intent.
        if (epgMode == LiveConst.LiveEpgMode.Epg) {
            new ShowListEvent("back");
        }

        // For example, launched in Epg with last mode VideoWall: the first back shows the video
        // wall and consumes the press, and the second back goes to the base class.
        if (hasLastMode) {
            switch (lastMode) {
                case PastStreaming:
                    showPastStreaming();
                    break;
                case Epg:
                    showEpg();
                    break;
                case VideoWall:
                    showVideoWall();
                    break;
            }
            hasLastMode = false;
            return true;
        } else
            return super.handleBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, handleIntent would read privateChannel from the old intent.
        setIntent(intent);
        handleIntent(intent);
    }

    public void showEpg() {
        new ShowListEvent("show");
        // Requests today's lives for this private channel, with an empty id list and the flag set
        // to false.
        LiveUtils.listTodayLives(new ArrayList<Long>(), false, this.privateChannel).then(new PromisedTask.ResultCallback() {
            @Override
            protected void onDone(Object result) {
                handleResponse((Live.ListLiveResponse) result);
            }

            @Override
            protected void onError(int error) {
                // A failed request shows the network error view instead of a fragment.
                LiveEpgActivity.this.showNetworkError(true);
            }

            protected void handleResponse(final Live.ListLiveResponse result) {
                // A non-empty result shows the guide; an empty one falls through to the
                // empty-result branch below.
                if (result != null && !CollectionUtils.isEmpty(result.results)) {
                    HangupFilters.HangupFilter hangupFilter = HangupFilters.forActivity(LiveEpgActivity.this);
                    // The future is already complete; attaching the callback on CallingThread.MAIN
                    // moves the fragment transaction onto the main thread, and the hang-up filter
                    // is tied to this activity.
                    FutureUtils.attachOn(Futures.immediateFuture(null), HangupFilters.wrapCallback(hangupFilter, new FutureCallback<Object>() {
                        @Override
                        public void onSuccess(Object o) {
                            LiveEpgFragment fragment = new LiveEpgFragment();
                            fragment.setArguments(buildArguments());
                            getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.fragment_main_panel, fragment)
                                    .commit();
                        }

                        @Override
                        public void onFailure(Throwable e) {
                            // A callback failure is reported through the same network error path,
                            // using -Integer.MAX_VALUE as the code.
                            onError(-Integer.MAX_VALUE);
                        }
                    }), CallingThread.MAIN);
                } else {
                    HangupFilters.HangupFilter hangupFilter = HangupFilters.forActivity(LiveEpgActivity.this);
                    FutureUtils.attachOn(Futures.immediateFuture(null), HangupFilters.wrapCallback(hangupFilter, new FutureCallback<Object>() {
                        @Override
                        public void onSuccess(Object o) {
                            Fragment fragment = null;
                            // With no results, the public feed (channel 0) falls back to past
                            // streams and a private channel keeps the guide; in both cases the
                            // fragment is told to show its no-recent-video state.
                            if (LiveEpgActivity.this.privateChannel == 0) {
                                fragment = new PastStreamingFragment();
                            } else {
                                fragment = new LiveEpgFragment();
                            }
                            Bundle args = buildArguments();
                            args.putBoolean("show_no_recent_video", true);
                            fragment.setArguments(args);
                            getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.fragment_main_panel, fragment)
                                    .commit();
                        }

                        @Override
                        public void onFailure(Throwable e) {
                            onError(-Integer.MAX_VALUE);
                        }
                    }), CallingThread.MAIN);
                }
            }
        });
    }

    /**
     * Holds only the private channel id; fragments get nothing else from the intent.
     */
    private Bundle buildArguments() {
        Bundle args = new Bundle();
        args.putLong("private_channel", this.privateChannel);
        return args;
    }

    private void showPastStreaming() {
        // Requests ended lives for the private channel, with an empty id list and the numeric
        // arguments as given.
        LiveUtils.listEndedLives(new ArrayList<Long>(), 20L, 0L, this.privateChannel).then(new PromisedTask.ResultCallback() {
            @Override
            protected void onDone(Object result) {
                handleResponse((Live.ListLiveResponse) result);
            }

            @Override
            protected void onError(int error) {
                // On error, a dialog offers a leave button that runs handleBackPressed, which may
                // open lastMode instead of leaving.
                new AlertDialog.StyledBuilder(LiveEpgActivity.this).useNoTitleStyle().setPositiveButton(R.string.bc_dialog_button_leave, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LiveEpgActivity.this.handleBackPressed();
                    }
                }).setTitleRes(R.string.bc_error_network_off).show();
            }

            // The list in the response is not read here; a reply of any kind shows the past-stream
            // fragment, which gets only the channel id.
            protected void handleResponse(Live.ListLiveResponse result) {
                HangupFilters.HangupFilter hangupFilter = HangupFilters.forActivity(LiveEpgActivity.this);
                FutureUtils.attachOn(Futures.immediateFuture(null), HangupFilters.wrapCallback(hangupFilter, new FutureCallback<Object>() {
                    @Override
                    public void onSuccess(Object o) {
                        Fragment fragment = new PastStreamingFragment();
                        fragment.setArguments(buildArguments());
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.fragment_main_panel, fragment)
                                .commit();
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        onError(-Integer.MAX_VALUE);
                        Log.e("LiveEpgActivity", "", e);
                    }
                }), CallingThread.MAIN);
            }
        });
    }

    private void showVideoWall() {
        new VideoWallLog("show");
        HangupFilters.HangupFilter hangupFilter = HangupFilters.forActivity(LiveEpgActivity.this);
        FutureUtils.attachOn(Futures.immediateFuture(null), HangupFilters.wrapCallback(hangupFilter, new FutureCallback<Object>() {
            @Override
            public void onSuccess(Object o) {
                // The top bar panel is hidden for the public feed (channel 0) and shown for a
                // private channel.
                findViewById(R.id.fragment_topbar_panel).setVisibility(privateChannel == 0 ? View.GONE : View.VISIBLE);
                Fragment fragment = new LiveVideoWallFragment();
                fragment.setArguments(buildArguments());
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_main_panel, fragment)
                        .commit();
            }

            @Override
            public void onFailure(Throwable e) {
            }
        }), CallingThread.MAIN);
    }
}
