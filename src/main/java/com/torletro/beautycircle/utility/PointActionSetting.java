package com.torletro.beautycircle.utility;

/**
 * The actions of the user that earn points: liking and creating posts, following a user, sharing
 * a post out of the app and opening the app (once a day).
 */
public enum PointActionSetting {
    LikePost,
    FollowUser,
    CreatePost,
    ShareToOther,
    OpenApp;

    /** The name the action is kept under. */
    public String getCodeName() {
        return name();
    }
}
