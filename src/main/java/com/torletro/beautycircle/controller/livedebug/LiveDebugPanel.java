/*
 * Developer-only panel that wires switches and buttons inside a supplied root view to debug
 * preferences, live-stream launches, an embedded player and a purchase prompt. Construction binds
 * every view at once, so the root view must already hold all the referenced IDs. Each button opens
 * a modal built through SimpleMessageDialog and stored in the shared dialog field, and the OK
 * handlers read input from that field at click time, so they see whichever dialog was built last.
 * Live-id actions fetch live info asynchronously, then either launch another activity or swap a
 * fragment built by fetchLiveFragment into the player container, opening the EPG on a zero id or a
 * failed fetch.
 */
package com.torletro.beautycircle.controller.livedebug;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.activity.LiveReplayActivity;
import com.torletro.beautycircle.utility.LiveIntentUtils;
import com.torletro.beautycircle.utility.iab.ChinaIapStub;
import com.google.android.exoplayer2.util.Util;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.renvivel.billing.BillingCallbacks;
import com.pf.common.PfCommon;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.Toasts;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import daltarex.DaltaRex;
import daltarex.DaltaRexPrefs;
import daltarex.dialogs.SimpleMessageDialog;
import ycl.daltarex.model.Live;
import ycl.daltarex.model.network.NetworkLive;
import ycl.daltarex.pages.live.LiveRoomInfo;
import daltarex.pages.live.fragment.LiveFragmentFactory;
import ycl.livecore.utility.LivePreviewImageManager;

public class LiveDebugPanel {

    private final Activity activity;
    private final View rootView;
    private final FragmentManager fragmentManager;

    /**
     * Most recently built dialog. Every method that shows a dialog replaces it, and the button
     * listeners read its input text or spinner position when clicked rather than capturing a
     * dialog of their own.
     */
    private SimpleMessageDialog dialog;
    /**
     * Shared dismiss-only button, with a null listener, reused as the first button of the input
     * and log dialogs; showPurchaseDialog builds its own local variant instead.
     */
    private final SimpleMessageDialog.ButtonConfig cancelButton = new SimpleMessageDialog.ButtonConfig("CANCEL", null, true, SimpleMessageDialog.ButtonConfig.colorTextB);
    /**
     * Billing helper created from the activity at construction and exposed through getBilling;
     * only its not-supported dialog is used in this class.
     */
    final ChinaIapStub billing;
    private TextView statusText;
    /**
     * Holds the fragment last placed into the player container by loadLivePlayer; each successful
     * load replaces it.
     */
    private Fragment playerFragment;

    /**
     * Any null argument is rejected up front with IllegalArgumentException, since the views and
     * listeners set up here and the later fragment swaps depend on all three.
     */
    public LiveDebugPanel(Activity activity, View rootView, FragmentManager fragmentManager) {
        if (activity == null || rootView == null ||
                fragmentManager == null) {
            throw new IllegalArgumentException("Illegal Argument");
        }
        this.activity = activity;
        this.rootView = rootView;
        this.fragmentManager = fragmentManager;
        this.billing = new ChinaIapStub(activity);

        bindViews();
    }

    /**
     * Looks up each control by ID and attaches its listener. A missing ID makes findViewById
     * return null and the call that follows throws, so the layout must include every one of them.
     */
    private void bindViews() {
        statusText = (TextView) rootView.findViewById(R.id.static_text_touch);
        statusText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadLivePlayer();
            }
        });

        SwitchCompat playerLogSw = (SwitchCompat) rootView.findViewById(R.id.live_player_log_switch);
        // setChecked runs before the listener is attached, so restoring the saved value does not
        // fire a write back to the preference; the other three switches follow the same order.
        playerLogSw.setChecked(DaltaRexPrefs.isDeveloperDumpLivePlayerLog());
        playerLogSw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DaltaRexPrefs.setDeveloperDumpLivePlayerLog(isChecked);
            }
        });

        SwitchCompat messageLogSw = (SwitchCompat) rootView.findViewById(R.id.live_message_log_switch);
        messageLogSw.setChecked(DaltaRexPrefs.isDeveloperDumpMessageLog());
        messageLogSw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DaltaRexPrefs.setDeveloperDumpMessageLog(isChecked);
            }
        });

        SwitchCompat statusViewSw = (SwitchCompat) rootView.findViewById(R.id.live_status_view_switch);
        statusViewSw.setChecked(DaltaRexPrefs.isDeveloperShowPlayerStatusView());
        statusViewSw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DaltaRexPrefs.setDeveloperShowPlayerStatusView(isChecked);
            }
        });

        SwitchCompat showTrainingLive = (SwitchCompat) rootView.findViewById(R.id.live_show_training_switch);
        showTrainingLive.setChecked(DaltaRexPrefs.isDeveloperShowTrainingLive());
        showTrainingLive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DaltaRexPrefs.setDeveloperShowTrainingLive(isChecked);
            }
        });

        rootView.findViewById(R.id.test_fullscreen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLiveById();
            }
        });

        TextView openLogText = (TextView) rootView.findViewById(R.id.open_log);
        openLogText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<File> logFiles = new ArrayList<>();
                List<String> logNames = new ArrayList<>();
                // Only regular files directly inside the log directory are listed. listFiles
                // returns null when the path is missing or not a directory, which leaves the list
                // empty and shows the toast.
                File file = new File(DaltaRex.getLogDirectory());
                final File[] files = file.listFiles();
                if (files != null) {
                    for (File f : files) {
                        if (f.isFile()) {
                            logFiles.add(f);
                            logNames.add(f.getName());
                        }
                    }
                }

                if (logFiles.isEmpty()) {
                    Toasts.showDebug("No debug log!");
                    return;
                }

                // Both lists are reversed the same way so a spinner index still maps to the
                // matching file; for example, a listing of a, b, c becomes c, b, a in both lists.
                Collections.reverse(logFiles);
                Collections.reverse(logNames);
                SimpleMessageDialog.ButtonConfig openButton = new SimpleMessageDialog.ButtonConfig("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent viewIntent =
                                    new Intent(Intent.ACTION_VIEW);
                            // The spinner's selected position indexes logFiles, which is in the
                            // same order as the names shown. Any failure to resolve a viewer, such
                            // as ActivityNotFoundException, falls into the catch and shows a
                            // toast.
                            viewIntent.setDataAndType(Uri.fromFile(logFiles.get(dialog.getSelectedSpinnerPosition())), "text/plain");
                            activity.startActivity(viewIntent);

                        } catch (Throwable t) {
                            Toasts.showDebug("No App to open log!");
                        }
                    }
                }, true, SimpleMessageDialog.ButtonConfig.colorTextB);

                // The field is assigned before show so the OK listener above reads the spinner
                // position from this dialog.
                dialog = new SimpleMessageDialog.Builder(activity, false).setLayout(SimpleMessageDialog.LayoutType.LAYOUT_TYPE_VERTICAL_BUTTON).setFirstButton(cancelButton)
                        .setSecondButton(openButton).setSpinnerItems(logNames).build();
                dialog.show();

            }
        });

        rootView.findViewById(R.id.enter_video_wall_large_item_count).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showItemCountDialog();
            }
        });

        rootView.findViewById(R.id.iab_purchase_flow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPurchaseDialog();
            }
        });

        rootView.findViewById(R.id.enter_video_wall_test_case).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVideoWallCaseDialog();
            }
        });

    }

    /**
     * Prompts for input through showDialog and launches either a direct URL player or a live or
     * replay screen, depending on the entered text.
     */
    private <T extends Context> void openLiveById() {
        SimpleMessageDialog.ButtonConfig okButton = new SimpleMessageDialog.ButtonConfig("OK", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String text = dialog.getInputText();
                    // Text beginning with http skips the server lookup. A LiveRoomInfo with an
                    // empty live response and a content type inferred from the URL by ExoPlayer is
                    // serialized with toString and passed as an intent extra to
                    // LiveReplayActivity.
                    if (text.startsWith("http")) {
                        Intents.Launcher builder = Intents.Launcher.from(activity).setTarget(LiveReplayActivity.class);
                        builder.getIntent().putExtra("BaseLiveFragment_KEY_LIVE_ROOM_INFO", new LiveRoomInfo.LiveRoomInfoBuilder()
                                .setLive(new Live.GetLiveInfoResponse())
                                .setContentUrl(text)
                                .setContentType(Util.inferContentType(text))
                                .build().toString());
                        builder.start();
                    } else {
                        // A non-numeric entry throws NumberFormatException here, which the outer
                        // catch only logs, so nothing is launched.
                        long liveId = Long.parseLong(dialog.getInputText());
                        // Zero is treated as invalid and redirects to the EPG instead of fetching.
                        if (liveId == 0) {
                            Toasts.showDebug("Invalid liveId!");
                            LiveIntentUtils.openEpg(activity);
                            return;
                        }
                        FutureUtils.attach(LiveIntentUtils.fetchLiveInfo(liveId), new FutureCallback<Live.GetLiveInfoResponse>() {
                            @Override
                            public void onSuccess(Live.GetLiveInfoResponse live) {
                                handleLive(live);
                            }

                            public void handleLive(Live.GetLiveInfoResponse live) {
                                // Ended lives open the replay screen; every other status opens the
                                // live screen.
                                if (NetworkLive.Status.fromValue(live.status) == NetworkLive.Status.Ended) {
                                    LiveIntentUtils.replayIntentBuilder(activity)
                                            .setLiveInfo(live)
                                            .launch();
                                } else {
                                    LiveIntentUtils.liveIntentBuilder(activity)
                                            .setLiveInfo(live)
                                            .launch();
                                }
                            }

                            @Override
                            public void onFailure(Throwable e) {
                                Log.e("LiveVideoCardViewHolder", e + "");
                                LiveIntentUtils.openEpg(activity);
                            }
                        });
                    }

                } catch (Throwable t) {
                    Log.e("LiveVideoCardViewHolder", t + "");
                }
            }
        }, true, SimpleMessageDialog.ButtonConfig.colorTextB);
        showDialog(cancelButton, okButton);
    }

    /**
     * Prompts for a live id, embeds a player fragment for it in this panel's layout, and
     * separately loads a preview image for the same id.
     */
    private void loadLivePlayer() {
        SimpleMessageDialog.ButtonConfig okButton = new SimpleMessageDialog.ButtonConfig("OK", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    long liveId = Long.parseLong(dialog.getInputText());
                    if (liveId == 0) {
                        Toasts.showDebug("Invalid liveId!");
                        LiveIntentUtils.openEpg(activity);
                        return;
                    }
                    // fetchLiveFragment resolves only for Started or Ended lives with a non-empty
                    // URL. Any other outcome reaches onFailure, which toasts the exception message
                    // and opens the EPG.
                    FutureUtils.attach(fetchLiveFragment(liveId), new FutureCallback<Fragment>() {
                        @Override
                        public void onSuccess(Fragment fragment) {
                            handleFragment(fragment);
                        }

                        // Clears the status prompt and replaces whatever fragment is in the player
                        // container with the new one. commit schedules the transaction rather than
                        // applying it immediately.
                        public void handleFragment(Fragment fragment) {
                            statusText.setText("");
                            playerFragment = fragment;
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.replace(R.id.live_player_fragment, playerFragment);
                            fragmentTransaction.commit();
                        }

                        @Override
                        public void onFailure(Throwable e) {
                            Toasts.showDebug(e.getMessage());
                            LiveIntentUtils.openEpg(activity);
                        }
                    });
                    // A second, independent info request for the same id drives the preview image.
                    // It does not wait for the fragment request, so either may finish first.
                    NetworkLive.getLiveInfo(liveId).then(new PromisedTask.ResultCallback<Live.GetLiveInfoResponse>() {
                        @Override
                        protected void onDone(Live.GetLiveInfoResponse serverResp) {
                            handleLive(serverResp);
                        }

                        protected void handleLive(final Live.GetLiveInfoResponse live) {
                            // The view lookup and image load are posted to the main thread instead
                            // of running on whatever thread delivers the callback.
                            PfCommon.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    ImageView preview = (ImageView) rootView.findViewById(R.id.live_preview_anim);
                                    // The preview is loaded only when the layout has the image
                                    // view and the response carries at least one snapshot; a null
                                    // response or an empty snapshot list leaves the view
                                    // untouched.
                                    if (preview != null && live != null && live.snapshots != null && !live.snapshots.isEmpty()) {
                                        LivePreviewImageManager.loadPreview(liveId, preview);
                                    }
                                }
                            });

                        }

                    });
                } catch (Throwable t) {
                    Log.e("LiveVideoCardViewHolder", t + "");
                }
            }
        }, true, SimpleMessageDialog.ButtonConfig.colorTextB);
        showDialog(cancelButton, okButton);
    }

    /**
     * Builds and shows the numeric-id prompt shared by both live actions, prefilled with a default
     * id. It is stored in the dialog field so the OK handlers can read the entered text.
     */
    private void showDialog(SimpleMessageDialog.ButtonConfig cancelButton, SimpleMessageDialog.ButtonConfig okButton) {
        dialog = new SimpleMessageDialog.Builder(activity, false).setLayout(SimpleMessageDialog.LayoutType.LAYOUT_TYPE_VERTICAL_BUTTON)
                .setInputText(true, "221")
                .setFirstButton(cancelButton)
                .setSecondButton(okButton)
                .setMessage("Enter liveId", SimpleMessageDialog.ButtonConfig.colorTextA)
                .build();
        dialog.show();
    }

    /**
     * Bridges the callback-based PromisedTask request to a Guava ListenableFuture. The
     * SettableFuture is returned immediately and completed later from onDone or onError.
     */
    private ListenableFuture<Fragment> fetchLiveFragment(final long liveId) {
        final SettableFuture<Fragment> future = SettableFuture.create();
        NetworkLive.getLiveInfo(liveId).then(new PromisedTask.ResultCallback<Live.GetLiveInfoResponse>() {
            @Override
            protected void onDone(Live.GetLiveInfoResponse serverResp) {
                handleLive(serverResp);
            }

            protected void handleLive(Live.GetLiveInfoResponse live) {
                NetworkLive.Status status = NetworkLive.Status.fromValue(live.status);
                // Only Started and Ended lives yield a playable URL; any other status fails the
                // future with an "Invalid status" exception.
                if (status == NetworkLive.Status.Started || status == NetworkLive.Status.Ended) {
                    String fullLiveUrl = null;
                    // For a running live the secure pull URL wins and the plain one is the
                    // fallback; for example, an empty pullUrlSecure with a set pullUrl gives
                    // pullUrl. For an ended live the replay URL is used.
                    if (NetworkLive.Status.fromValue(live.status) == NetworkLive.Status.Started) {
                        // Live
                        if (TextUtils.isEmpty(live.pullUrlSecure)) {
                            fullLiveUrl = live.pullUrl;
                        } else {
                            fullLiveUrl = live.pullUrlSecure;
                        }
                    } else if (NetworkLive.Status.fromValue(live.status) == NetworkLive.Status.Ended) {
                        // Replay
                        fullLiveUrl = live.replayUrl;
                    }

                    // An empty chosen URL, such as an ended live without a replayUrl, fails the
                    // future instead of building a player with nothing to play.
                    if (!TextUtils.isEmpty(fullLiveUrl)) {
                        Fragment fragment = LiveFragmentFactory.create(LiveFragmentFactory.AudienceType.EMBEDDED)
                                .setRootId(R.id.live_embedded_fragment_container)
                                .setLiveRoomInfo(new LiveRoomInfo.LiveRoomInfoBuilder()
                                        .setLive(live)
                                        .setContentUrl(fullLiveUrl)
                                        .setContentType(3)
                                        .build())
                                .build();
                        // The fragment is built with R.id.live_embedded_fragment_container as its
                        // root id, which is a different ID from the player container the caller
                        // places it in.
                        future.set(fragment);
                    } else {
                        future.setException(new IllegalStateException("Invalid url, status:" + status));
                    }
                } else {
                    future.setException(new IllegalStateException("Invalid status:" + status));
                }
            }

            // Network errors surface as an IllegalStateException carrying the numeric code, so
            // callers see them through the same onFailure path as status and URL problems.
            @Override
            protected void onError(int error) {
                super.onError(error);
                future.setException(new IllegalStateException("error code:" + error));
            }

        });
        return future;
    }

    /**
     * Prompts for a video wall test case name, prefilled with A.
     */
    private void showVideoWallCaseDialog() {
        SimpleMessageDialog.ButtonConfig okButton = new SimpleMessageDialog.ButtonConfig("OK", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String type = dialog.getInputText();
                    // The text is stored as typed, with no check against the values named in the
                    // message, and the large item count is reset to 0 whenever a case is set.
                    DaltaRexPrefs.setDeveloperVideoWallTestCase(type);
                    DaltaRexPrefs.setDeveloperVideoWallLargeItemCount(0);
                } catch (Throwable t) {
                    // If either write throws, both preferences are reset, leaving no test case and
                    // a count of 0.
                    DaltaRexPrefs.setDeveloperVideoWallTestCase("");
                    DaltaRexPrefs.setDeveloperVideoWallLargeItemCount(0);
                    Log.e("LiveVideoCardViewHolder", t + "");
                }
            }
        }, true, SimpleMessageDialog.ButtonConfig.colorTextB);

        dialog = new SimpleMessageDialog.Builder(activity, false).setLayout(SimpleMessageDialog.LayoutType.LAYOUT_TYPE_VERTICAL_BUTTON)
                .setInputText(true, "A")
                .setFirstButton(cancelButton)
                .setSecondButton(okButton)
                .setMessage("Set live video wall testing case! Can be either \"A\" or \"B\".", SimpleMessageDialog.ButtonConfig.colorTextA)
                .build();
        dialog.show();
    }

    /**
     * Prompts for the video wall large item count, prefilled with 1.
     */
    private void showItemCountDialog() {
        SimpleMessageDialog.ButtonConfig okButton = new SimpleMessageDialog.ButtonConfig("OK", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int count = Integer.parseInt(dialog.getInputText());
                    // Only positive values are kept. For example, "5" stores 5, while "0" or "-3"
                    // store 0.
                    if (count > 0) {
                        DaltaRexPrefs.setDeveloperVideoWallLargeItemCount(count);
                    } else {
                        DaltaRexPrefs.setDeveloperVideoWallLargeItemCount(0);

                    }
                } catch (Throwable t) {
                    // Unparseable input such as "abc" or an empty field throws
                    // NumberFormatException and also stores 0.
                    DaltaRexPrefs.setDeveloperVideoWallLargeItemCount(0);
                    Log.e("LiveVideoCardViewHolder", t + "");
                }
            }
        }, true, SimpleMessageDialog.ButtonConfig.colorTextB);

        dialog = new SimpleMessageDialog.Builder(activity, false).setLayout(SimpleMessageDialog.LayoutType.LAYOUT_TYPE_VERTICAL_BUTTON)
                .setInputText(true, "1")
                .setFirstButton(cancelButton)
                .setSecondButton(okButton)
                .setMessage("Set live video wall large item count", SimpleMessageDialog.ButtonConfig.colorTextA)
                .build();
        dialog.show();
    }
    /**
     * Shows a confirmation whose Purchase button opens the billing helper's not-supported dialog
     * for a fixed product id with an empty callback. No purchase call is made from this panel.
     */
    private void showPurchaseDialog() {
        // This local button shadows the shared cancel field and differs from it in label and text
        // color.
        SimpleMessageDialog.ButtonConfig cancelButton = new SimpleMessageDialog.ButtonConfig("Cancel", null, true, SimpleMessageDialog.ButtonConfig.colorTextC);
        SimpleMessageDialog.ButtonConfig okButton = new SimpleMessageDialog.ButtonConfig("Purchase", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                billing.showNotSupportedDialog(activity, "ymk_coin_package_tier1",
                        new BillingCallbacks.PurchaseCallback() {
                        });
            }
        }, true, SimpleMessageDialog.ButtonConfig.colorTextB);

        dialog = new SimpleMessageDialog.Builder(activity, false).setLayout(SimpleMessageDialog.LayoutType.LAYOUT_TYPE_VERTICAL_BUTTON)
                .setFirstButton(cancelButton)
                .setSecondButton(okButton)
                .setMessage("Are you sure to purchase the coins for 0.99 USD?", SimpleMessageDialog.ButtonConfig.colorTextA)
                .build();
        dialog.show();
    }

    /**
     * Exposes the billing helper created in the constructor.
     */
    public ChinaIapStub getBilling() {
        return billing;
    }
}
