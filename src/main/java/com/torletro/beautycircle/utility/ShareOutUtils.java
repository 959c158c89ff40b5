package com.torletro.beautycircle.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.torletro.beautycircle.BaseFbActivity;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.adapter.ShareAdapter;
import com.torletro.beautycircle.model.Event;
import com.torletro.beautycircle.model.network.NetworkService;
import com.renvivel.model.network.account.UserInfo;
import com.pf.common.PfCommon;

/**
 * Shares a user's profile (or other content) to apps outside this one.
 */
public final class ShareOutUtils {
    private ShareOutUtils() {
    }

    /** Hears that the share was handed on. */
    public interface ShareListener {
        void onComplete();
    }

    /** What is shared: its title, text, link and picture, and what shared it (shareSource). */
    public static class ShareInfo {
        public String title;
        public String description;
        public String link;
        public String imageUrl;
        public String shareSource;
        /** What opened the shared page (a banner, a deep link, ...). */
        public String sourceType;
        public ShareListener shareListener;

        /** A beauty buzz event: its text, picture and page. */
        public static ShareInfo from(Event.BeautyBuzzInfo buzzInfo) {
            ShareInfo info = new ShareInfo();
            info.description = buzzInfo.description;
            info.imageUrl = buzzInfo.imgUrl != null ? buzzInfo.imgUrl.toString() : null;
            info.link = buzzInfo.redirectUrl != null ? buzzInfo.redirectUrl.toString() : null;
            return info;
        }

        /** A user's profile: the name, the description, the avatar and the site's page. */
        public static ShareInfo fromUser(UserInfo user, String shareSource) {
            ShareInfo info = new ShareInfo();
            info.shareSource = shareSource;
            if (user != null) {
                info.title = user.displayName;
                info.description = user.description;
                info.imageUrl = user.avatarUrl != null ? user.avatarUrl.toString() : null;
            }
            if (NetworkService.initResponse != null && NetworkService.initResponse.misc != null) {
                info.link = NetworkService.initResponse.misc.bcWebsiteUrl;
            }
            return info;
        }
    }

    /**
     * Offers the share to the apps that send text, under the given title; the listener hears when
     * it was handed on, and onDismiss (null: none) when the choice is over.
     */
    public static void share(Activity activity, ShareInfo info, ShareAdapter.ShareListMode mode, int titleRes,
            DialogInterface.OnDismissListener onDismiss) {
        StringBuilder text = new StringBuilder();
        for (String part : new String[] {info.description, info.link}) {
            if (!TextUtils.isEmpty(part)) {
                text.append(text.length() > 0 ? "\n" : "").append(part);
            }
        }
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, info.title)
                .putExtra(Intent.EXTRA_TEXT, text.toString());
        try {
            activity.startActivity(Intent.createChooser(send, activity.getString(titleRes)));
        } catch (ActivityNotFoundException e) {
            // No app takes the share.
        }
        if (info.shareListener != null) {
            info.shareListener.onComplete();
        }
        if (onDismiss != null) {
            onDismiss.onDismiss(null);
        }
    }

    /** The invite to the app: its title, the invite text and the site's page. */
    public static ShareInfo getInviteShareInfo() {
        ShareInfo info = new ShareInfo();
        info.title = PfCommon.getContext().getString(R.string.bc_invite_title);
        info.description = PfCommon.getContext().getString(R.string.bc_invite_message);
        info.shareSource = "invite";
        if (NetworkService.initResponse != null && NetworkService.initResponse.misc != null) {
            info.link = NetworkService.initResponse.misc.bcWebsiteUrl;
        }
        return info;
    }

    /** Sends the share straight to a target: a text message (contacts) or an e-mail, with the share's link. */
    public static void share(BaseFbActivity activity, ShareInfo info, ShareAdapter.ShareTarget target) {
        String text = (TextUtils.isEmpty(info.description) ? "" : info.description + " ")
                + activity.getShareUrl(info, target.name().toLowerCase(java.util.Locale.US));
        Intent send = target == ShareAdapter.ShareTarget.CONTACTS
                ? new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")).putExtra("sms_body", text)
                : new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).putExtra(Intent.EXTRA_SUBJECT, info.title)
                        .putExtra(Intent.EXTRA_TEXT, text);
        try {
            activity.startActivity(send);
        } catch (ActivityNotFoundException e) {
            // No app sends it.
        }
    }

    /** Sends the share (its text and link) to one app by its package name. */
    public static void shareToPackage(BaseFbActivity activity, ShareInfo info, String packageName) {
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .setPackage(packageName)
                .putExtra(Intent.EXTRA_TEXT, (TextUtils.isEmpty(info.description) ? "" : info.description + " ")
                        + activity.getShareUrl(info, packageName));
        try {
            activity.startActivity(send);
        } catch (ActivityNotFoundException e) {
            // The app is gone.
        }
    }
}
