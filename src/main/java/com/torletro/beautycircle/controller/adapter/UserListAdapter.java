/*
 * Binds user accounts to list rows, each showing an icon, a display name, an optional luxury
 * ribbon and a follow toggle. getView fills or clears each recycled row. updateFollowState keeps
 * the follow button's selected state in step and raises an analytics event when a click turns
 * following on. Which event is raised depends on the list type from setUserListType, the public
 * regionCode, and the post-list adapter from setListener, which supplies the loaded count.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.clflurry.BrandFollowEvent;
import com.torletro.beautycircle.controller.clflurry.EditorialFollowEvent;
import com.torletro.beautycircle.controller.clflurry.LooksalonPageViewEvent;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.FollowButtonHelper;
import com.torletro.beautycircle.view.widgetpool.common.CheckableLinearLayout;
import com.renvivel.model.network.account.UserInfo;

public class UserListAdapter extends ArrayAdapter<UserInfo> {
    protected Activity activity;
    private CheckableLinearLayout.CheckChangeListener checkListener;

    /**
     * Supplies getLastLoadedCount for editorial and brand follow events; while it is unset, those
     * events are skipped.
     */
    private ProfilePostListAdapter listener;
    /**
     * A value of "YMK" or "YCN" sends follow events to the page-view event instead of the brand
     * event.
     */
    public String regionCode;
    private NetworkUser.UserListType userListType;
    private boolean hideFollow;

    public UserListAdapter(Activity activity, int resource, int textViewResourceId) {
        super(activity, resource, textViewResourceId);
        this.activity = activity;
    }

    public void setListener(ProfilePostListAdapter listener) {
        this.listener = listener;
    }

    public void setUserListType(NetworkUser.UserListType userListType) {
        this.userListType = userListType;
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        final UserInfo user = getItem(position);
        final ImageView image = (ImageView) view.findViewById(R.id.bc_publications_image);
        final TextView name = (TextView) view.findViewById(R.id.bc_publications_name);
        final ImageView follow = (ImageView) view.findViewById(R.id.bc_publications_follow);
        // Rows are recycled, so a missing user or an id of 0 must wipe the tag, image, name,
        // ribbon and follow listener. Otherwise the previous occupant's data and click action
        // would stay on the row.
        if (user == null || user.id == 0) {
            // No user for this row. Clean this row's UI.
            view.setTag(null);
            image.setImageDrawable(null);
            name.setText("");
            View luxuryRibbion = view.findViewById(R.id.luxury_ribbon);
            if (luxuryRibbion != null) {
                luxuryRibbion.setVisibility(View.GONE);
            }
            if (!hideFollow) {
                updateFollowState(follow, null, false, 0);
                follow.setOnClickListener(null);
            }
        } else {
            // Fill out this row's UI.
            view.setTag(user);
            image.setImageURI(user.iconUrl);
            name.setText(user.displayName);

            View luxuryRibbion = view.findViewById(R.id.luxury_ribbon);
            UserInfo.MoreInfo moreInfo = user.getMoreInfo();
            if (luxuryRibbion != null) {
                // The ribbon shows only for a LUXURY brand type, and only while the follow button
                // is not hidden. Layouts that lack the ribbon view are tolerated.
                if (moreInfo != null && "LUXURY".equals(moreInfo.brandType) && !hideFollow) {
                    luxuryRibbion.setVisibility(View.VISIBLE);
                } else {
                    luxuryRibbion.setVisibility(View.GONE);
                }
            }

            if (hideFollow) {
                follow.setVisibility(View.GONE);
            } else {
                follow.setVisibility(View.VISIBLE);
                // isClicked is false here, so binding a row only shows the state and never raises
                // a follow event.
                updateFollowState(follow, user.isFollowed, false, user.id);
                follow.setOnClickListener(FollowButtonHelper.createFollowClickListener(user, new FollowButtonHelper.FollowActionListener() {
                    @Override
                    public void onFollowChanged(UserInfo info, boolean isFollowed) {
                        updateFollowState(follow, isFollowed, true, user.id);
                    }

                    @Override
                    public void onLoginSuccess() {
                        // Repeats the follow action once login succeeds.
                        follow.performClick();
                    }
                }));
            }
        }
        if (view instanceof CheckableLinearLayout) {
            ((CheckableLinearLayout) view).setOnCheckChangeListener(checkListener);
        }
        return view;
    }


    private void updateFollowState(ImageView follow, Boolean isFollowed, boolean isClicked, long targetUserId) {
        // An event fires only when a click leaves the user followed; unfollowing and plain binding
        // raise nothing. The checks run in order, so a BRAND list with regionCode "YCN" yields the
        // page-view event, not a brand event.
        if (isFollowed != null && isFollowed && isClicked) {
            if (userListType != null) {
                    if (userListType == NetworkUser.UserListType.EDITORIAL && listener != null) {
                        new EditorialFollowEvent("follow", listener.getLastLoadedCount());
                    } else if ("YMK".equals(regionCode) || "YCN".equals(regionCode)) {
                        new LooksalonPageViewEvent("brand_follow", regionCode, 0, false, targetUserId);
                    } else if (userListType == NetworkUser.UserListType.BRAND && listener != null){
                        new BrandFollowEvent("follow", listener.getLastLoadedCount());
                    }
                }
        }

        // A null state hides the button entirely, as for empty rows; otherwise its selected state
        // mirrors whether the user is followed.
        if (isFollowed != null) {
            follow.setSelected(isFollowed);
            follow.setVisibility(View.VISIBLE);
        } else {
            follow.setVisibility(View.GONE);
        }
    }
}
