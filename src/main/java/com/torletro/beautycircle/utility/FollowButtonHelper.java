/*
 * One click handler, built by the private createFollowClickListener, serves every follow button
 * for users: setupFollowButton, the public overload and Binder all go through it, and
 * CircleButtonHelper reuses showState and activityOf. The handler picks follow or unfollow from
 * the UserInfo's isFollowed flag. On success it writes the new flag into that same UserInfo,
 * redraws the button if it has one, broadcasts through RefreshManager.followChange and then calls
 * the listener. Without a token it only starts a sign-in.
 */
package com.torletro.beautycircle.utility;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.renvivel.model.network.account.UserInfo;
import com.pf.common.utility.PromisedTask;

/**
 * Follow buttons: the button shows whether the user is followed (selected, "Following"/"Follow"),
 * and a click follows or unfollows. Without an account the click asks for a sign-in first and
 * then lets the listener repeat the click.
 */
public final class FollowButtonHelper {

    private FollowButtonHelper() {
    }

    /** Hears the result of a follow click. */
    public abstract static class FollowActionListener {
        /**
         * Called after the server took the change; the UserInfo passed in already holds the new
         * flag.
         */
        public abstract void onFollowChanged(UserInfo userInfo, boolean isFollowed);

        /** The sign-in that the click asked for has ended well: the click can be made again. */
        public void onLoginSuccess() {
        }
    }

    /** Hears that a follow button was clicked. */
    public interface FollowListener {
        void onFollowClick();
    }

    /**
     * Draws the state first, then installs a handler bound to this button and text, so a success
     * redraws them.
     */
    public static void setupFollowButton(View button, TextView text, UserInfo user, FollowActionListener listener) {
        showState(button, text, user.isFollowed);
        button.setOnClickListener(createFollowClickListener(user, button, text, listener));
    }

    /**
     * With no button or text, a success updates the UserInfo, sends the broadcast and calls the
     * listener, but redraws nothing.
     */
    public static View.OnClickListener createFollowClickListener(UserInfo user, FollowActionListener listener) {
        return createFollowClickListener(user, null, null, listener);
    }

    private static View.OnClickListener createFollowClickListener(final UserInfo user, final View button, final TextView text, final FollowActionListener listener) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String token = AccountManager.getAccountToken();
                if (token == null) {
                    Activity activity = activityOf(v.getContext());
                    if (activity != null) {
                        // Only onSuccess acts, so the listener can repeat the click, which will
                        // now find the token; failure or cancel changes nothing.
                        AccountManager.requestAccountToken(activity, new AccountManager.AccountCallback() {
                            @Override
                            public void onSuccess(String accountToken) {
                                if (listener != null) {
                                    listener.onLoginSuccess();
                                }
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
                // Null counts as not followed: null or false sends a follow, true an unfollow.
                final boolean follow = user.isFollowed == null || !user.isFollowed;
                PromisedTask<?, ?, Void> request = follow
                        ? SocialActions.followUser(token, user.id, true)
                        : NetworkUser.unfollowUser(token, user.id);
                request.then(new PromisedTask.ResultCallback<Void>() {
                    @Override
                    protected void onDone(Void result) {
                        user.isFollowed = follow;
                        if (button != null) {
                            showState(button, text, follow);
                        }
                        // The broadcast carries followFlag and userId so that other screens
                        // showing this user can update; it goes out before the listener hears.
                        Bundle data = new Bundle();
                        data.putBoolean("followFlag", follow);
                        data.putLong("userId", user.id);
                        RefreshManager.followChange.notifyListeners(data);
                        if (listener != null) {
                            listener.onFollowChanged(user, follow);
                        }
                    }
                });
            }
        };
    }

    /**
     * A null flag shows as not followed. A null text leaves the label alone and changes only the
     * selected state.
     */
    static void showState(View button, TextView text, Boolean isFollowed) {
        boolean followed = isFollowed != null && isFollowed;
        button.setSelected(followed);
        if (text != null) {
            text.setText(followed ? R.string.bc_following : R.string.bc_plus_follow);
        }
    }

    /**
     * Unwraps ContextWrapper layers until one is an Activity; reaching a context that is no
     * wrapper ends the walk with null.
     */
    static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** Binds a follow button to a user, telling the listener of each click. */
    public static class Binder {
        private final View button;
        private final TextView text;
        private final UserInfo user;
        private FollowListener listener;

        public Binder(View button, TextView text, UserInfo user) {
            this.button = button;
            this.text = text;
            this.user = user;
        }

        public Binder setListener(FollowListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The handler is built with no FollowActionListener, so a success changes only the button,
         * the UserInfo and the broadcast.
         */
        public void bind() {
            showState(button, text, user.isFollowed);
            final View.OnClickListener follow = createFollowClickListener(user, button, text, null);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener hears of every click before the handler runs, including clicks
                    // that only lead to a sign-in.
                    if (listener != null) {
                        listener.onFollowClick();
                    }
                    follow.onClick(v);
                }
            });
        }
    }
}
