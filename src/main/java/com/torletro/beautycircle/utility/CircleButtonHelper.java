/*
 * Wires the follow button of a circle. bind draws the state from circle.isFollowed through
 * FollowButtonHelper.showState. The click reads the account token, sends a follow or unfollow
 * through NetworkCircle and, once the server answers, writes the new flag into the CircleDetail
 * and redraws. That CircleDetail is the shared state: each click reads the flag the last one
 * stored.
 */
package com.torletro.beautycircle.utility;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.CircleDetail;
import com.torletro.beautycircle.model.network.NetworkCircle;
import com.pf.common.utility.PromisedTask;

/**
 * Follow buttons of circles: the button shows whether the viewer follows the circle (selected,
 * "Following"/"Follow"), and a click follows or unfollows it. Without an account the click asks
 * for a sign-in first.
 */
public final class CircleButtonHelper {

    private CircleButtonHelper() {
    }

    /**
     * Draws the current state at once, then sets the button's click listener; the captured circle
     * keeps its flag between clicks.
     */
    public static void bind(final View button, final TextView text, final CircleDetail circle) {
        FollowButtonHelper.showState(button, text, circle.isFollowed);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String token = AccountManager.getAccountToken();
                if (token == null) {
                    // The sign-in page is started from an activity, so the view's context is
                    // unwrapped to one; when none is found the click does nothing.
                    Activity activity = FollowButtonHelper.activityOf(v.getContext());
                    if (activity != null) {
                        // This click only opens the sign-in: all three callback methods are empty,
                        // so the follow is made by a later tap that finds the token.
                        AccountManager.requestAccountToken(activity, new AccountManager.AccountCallback() {
                            @Override
                            public void onSuccess(String accountToken) {
                            }

                            @Override
                            public void onFail() {
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                    }
                    return;
                }
                // A null flag counts as not followed: null or false sends a follow, true sends an
                // unfollow.
                final boolean follow = circle.isFollowed == null || !circle.isFollowed;
                PromisedTask<?, ?, Void> request = follow
                        ? NetworkCircle.followCircle(token, circle.id)
                        : NetworkCircle.unfollowCircle(token, circle.id);
                request.then(new PromisedTask.ResultCallback<Void>() {
                    @Override
                    protected void onDone(Void result) {
                        // Runs only in onDone, so the flag and the button change after the server
                        // took the request; otherwise both keep their old state.
                        circle.isFollowed = follow;
                        FollowButtonHelper.showState(button, text, follow);
                    }
                });
            }
        });
    }
}
