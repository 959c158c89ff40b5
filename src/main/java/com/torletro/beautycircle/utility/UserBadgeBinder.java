package com.torletro.beautycircle.utility;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.renvivel.model.network.account.UserInfo;

public class UserBadgeBinder {
    /*
     * Bind user badges.
     *
     * @param user
     * @param nameView
     * @param badgeView
     * @return boolean, true - binding successfully.
     */
    public static boolean bindUserBadges(UserInfo user, TextView nameView, ImageView badgeView) {
        int badgeBeauty = 0;
        int badgeMember = 0;
        boolean isBound = false;
        if (badgeView != null) {
            if (user != null && user.userType != null) {
                badgeBeauty = NetworkUser.getBadgeIcon(user.userType, user.userSubType, user.starOfWeek);
                badgeMember = NetworkUser.getMemberBadgeIcon(user.userType, user.starOfWeek);
                if (badgeBeauty == 0) {
                    badgeView.setVisibility(View.GONE);
                    isBound = false;
                } else {
                    badgeView.setVisibility(View.VISIBLE);
                    badgeView.setImageResource(badgeBeauty);
                    isBound = true;
                }
                // The member badge check runs last and may replace the image. A nonzero beauty
                // icon alone sets the image and isBound true, and a zero member icon keeps it shown.
                if (badgeMember == 0) {
                    badgeView.setVisibility(isBound ? View.VISIBLE : View.GONE);
                } else {
                    badgeView.setVisibility(View.VISIBLE);
                    badgeView.setImageResource(badgeMember);
                    isBound = true;
                }
            } else {
                badgeView.setVisibility(View.GONE);
                isBound = false;
            }
        }
        // The good badge overrides both earlier results, even when userType was null, and leaves
        // the return value unchanged.
        if (badgeView != null && user != null && NetworkUser.hasGoodBadge(user.userType)) {
            badgeView.setVisibility(View.VISIBLE);
            badgeView.setImageResource(R.drawable.bc_ico_good);
        }
        return isBound;
    }
}
