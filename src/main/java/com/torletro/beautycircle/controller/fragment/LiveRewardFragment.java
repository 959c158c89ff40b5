/*
 * Shows the signed-in user's live-stream reward history and lets them claim a reward by tapping
 * it. Once the activity is created, it builds the adapter, requests the redeem logs (server time
 * first, then a signed query) and wires up the list. The loaded logs are kept in redeemLogs in the
 * same order as the adapter's items, so a tap position indexes both. Claiming fetches the server
 * time again, posts the claim and stores the returned log at that position. It then shows the
 * coupon code in a dialog whose OK button refreshes the row.
 */
package com.torletro.beautycircle.controller.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.controller.adapter.LiveRewardAdapter;
import com.torletro.beautycircle.controller.clflurry.RedeemListEvent;
import com.torletro.beautycircle.model.network.NetworkCredit;
import com.torletro.beautycircle.model.network.TileNetwork;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.SocialActions;
import com.torletro.beautycircle.view.widgetpool.common.PostContentTextView;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.renvivel.model.network.account.Credit;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.Defaults;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.List;

import ui.dialogs.AlertDialog;
import ycl.livecore.utility.ItemClickSupport;

public class LiveRewardFragment extends PageableListViewFragment {
    private LiveRewardAdapter rewardAdapter;
    private PostContentTextView descriptionView;
    /**
     * Logs in adapter order; this stays null until the first successful load, and claimed entries
     * are replaced in place.
     */
    private List<Credit.RedeemLog> redeemLogs;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onCreateView, so descriptionView exists; the adapter is created before
        // the load so that the load callback has somewhere to put its items.
        setupAdapter();
        loadRedeemLogs();
        setupRecyclerView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.daltarex_fragment_reward, container, false);
        descriptionView = (PostContentTextView)rootView.findViewById(R.id.live_reward_instruction);

        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            activity.getTopBar().setButtons(Integer.MIN_VALUE, TopBarFragment.ButtonStyle.BACK, 0, 0);
            activity.setTopBarTitle(R.string.bc_live_reward_title);
        }
        return rootView;
    }

    /**
     * No-op: the logs are loaded once, from onActivityCreated.
     */
    @Override
    public void refreshPage() {
    }

    private void setupAdapter() {
        rewardAdapter = new LiveRewardAdapter(getActivity());
    }

    /**
     * Finds the list in the activity's view hierarchy rather than in rootView, so it needs an
     * attached activity and returns quietly without one.
     */
    private void setupRecyclerView() {
        if (getActivity() == null) {
            return;
        }
        RecyclerView recyclerView = (RecyclerView) getActivity().findViewById(R.id.live_reward_recyclerview);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(rewardAdapter);

        ItemClickSupport itemClickEvent = new ItemClickSupport(recyclerView);
        itemClickEvent.setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, final int position, View view) {
                new RedeemListEvent("gift_card");

                // Without a token or user id the tap is ignored and no claim is sent.
                final String token = AccountManager.getAccountToken();
                final Long userId = AccountManager.getUserId();
                if (token == null || userId == null) {
                    return;
                }
                final Credit.RedeemLog redeemLog = redeemLogs.get(position);

                // The claim is stamped with the server's clock, parsed from its string reply; a
                // non-numeric reply makes Long.valueOf throw inside this callback.
                TileNetwork.getServerTime().then(new PromisedTask.ResultCallback<String>() {
                    @Override
                    protected void onDone(String serverTime) {
                        long timestamp = Long.valueOf(serverTime);
                        NetworkCredit.claimRedeemLog(token, Defaults.orEmpty(redeemLog.logId), timestamp, userId).then(new PromisedTask.ResultCallback<Credit.RedeemLog>() {
                            @Override
                            protected void onDone(final Credit.RedeemLog redeemLogResult) {
                                // A reply without redeemInfo has no coupon code to show, so it is
                                // failed with the empty-response code instead of being stored.
                                if (redeemLogResult == null || redeemLogResult.redeemInfo == null) {
                                    fail(NetTask.ErrorCode.EMPTY_RESPONSE.getCode());
                                    return;
                                }
                                // Keeps redeemLogs in step with the server even when the dialog
                                // below is skipped.
                                redeemLogs.set(position, redeemLogResult);

                                // If the activity is gone no dialog appears, and the adapter row
                                // is left with its old log.
                                if (HangupFilters.isActivityAlive(getActivity())) {
                                    String title = getString(R.string.bc_live_reward_offer_claimed);
                                    String msg = getString(R.string.bc_live_reward_your_coupon_is, redeemLogResult.redeemInfo.code);
                                    new AlertDialog.StyledBuilder(getActivity())
                                            .setTitle(title)
                                            .setPositiveButton(R.string.bc_dialog_button_ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The row is updated only when OK is pressed, using
                                                    // the same position as the tap.
                                                    final LiveRewardAdapter.RewardItem rewardItem = rewardAdapter.getItemAt(position);
                                                    rewardItem.setRedeemLog(redeemLogResult);
                                                    rewardAdapter.notifyDataSetChanged();
                                                }
                                            })
                                            .setMessage(msg).show();
                                }
                            }
                            @Override
                            protected void onError(int errorCode) {
                                super.onError(errorCode);
                                // Claim failures are only logged; the user sees no message here.
                                Log.e("LiveRewardFragment", "Credit.claimRedLog errorCode:" + errorCode);
                            }
                        });
                    }
                });
            }
        });
    }

    private void loadRedeemLogs() {
        // Failures, including the no-account case, are only written to the debug log, and the list
        // stays empty.
        FutureUtils.attach(requestRedeemLogs(), new FutureCallback<Credit.RedeemLogResponse>() {
            @Override
            public void onSuccess(Credit.RedeemLogResponse result) {
                onLogsLoaded(result);
            }

            @Override
            public void onFailure(Throwable t) {
                Log.d("LiveRewardFragment", "", t);
            }

            public void onLogsLoaded(Credit.RedeemLogResponse redeemLogResponse) {
                // requestRedeemLogs never completes with null, so this check only guards the
                // callback itself.
                if (redeemLogResponse != null) {
                    if(redeemLogResponse.descPage!=null) {
                        // descPage is rendered as HTML into the instruction text above the list.
                        descriptionView.setTextViewHTML(redeemLogResponse.descPage);
                    }
                    // The items are built from this same list in order, which keeps redeemLogs and
                    // the adapter aligned by position.
                    redeemLogs = redeemLogResponse.logs;
                    List<LiveRewardAdapter.RewardItem> rewardItems = new ArrayList<>();
                    for (Credit.RedeemLog redeemLog : redeemLogs) {
                        LiveRewardAdapter.RewardItem rewardItem = new LiveRewardAdapter.RewardItem(redeemLog);
                        // Each log gets the first logType whose codeName equals its type. For type
                        // "A" and codeNames B, A, A, the second entry is used. A log with no type
                        // or no match keeps no log type.
                        if (redeemLog.type != null && redeemLogResponse.logType != null) {
                            for (Credit.LogType logType : redeemLogResponse.logType) {
                                if (redeemLog.type.equals(logType.codeName)) {
                                    rewardItem.setLogType(logType);
                                    break;
                                }
                            }
                        }
                        rewardItems.add(rewardItem);
                    }
                    rewardAdapter.setItems(rewardItems);
                }
            }
        });
    }

    /**
     * Fetches the server time, then queries the redeem logs with a signed timestamp.
     */
    private ListenableFuture<Credit.RedeemLogResponse> requestRedeemLogs() {
        // The returned future is completed from the PromisedTask callbacks, turning each failure
        // into an exception that the caller's onFailure receives.
        final SettableFuture<Credit.RedeemLogResponse> future = SettableFuture.create();
        final String token = AccountManager.getAccountToken();
        final Long userId = AccountManager.getUserId();
        if (token == null || userId == null) {
            // Fails at once, before any network call, when no account is signed in.
            future.setException(new NullPointerException("token/userId"));
            return future;
        }

        TileNetwork.getServerTime().then(new PromisedTask.ResultCallback<String>() {
            @Override
            protected void onDone(String serverTime) {
                long timestamp = Long.valueOf(serverTime);
                // The query is authenticated by a signature over the server timestamp and user id,
                // computed by SocialActions.
                String signature = SocialActions.signTimestampUser(timestamp, userId);
                NetworkCredit.queryRedeemLog(token, timestamp, signature).then(new PromisedTask.ResultCallback<Credit.RedeemLogResponse>() {
                    @Override
                    protected void onDone(Credit.RedeemLogResponse redeemLogResponse) {
                        // A null response fails the future, so onFailure of the caller runs.
                        if (redeemLogResponse != null) {
                            future.set(redeemLogResponse);
                        } else {
                            future.setException(new RuntimeException("empty redeem log response"));
                        }
                    }

                    @Override
                    protected void onError(int errorCode) {
                        super.onError(errorCode);
                        // Both error paths keep the numeric code in the exception message so that
                        // it reaches the log.
                        future.setException(new RuntimeException("queryRedeemLog errorCode:" + errorCode));
                    }
                });
            }

            @Override
            protected void onError(int errorCode) {
                super.onError(errorCode);
                future.setException(new RuntimeException("getServerTime errorCode:" + errorCode));
            }
        });

        return future;
    }
}
