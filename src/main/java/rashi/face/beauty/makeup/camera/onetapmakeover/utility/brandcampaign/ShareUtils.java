/*
 * Sends an image, with optional subject and text, to a chosen sharing app. share switches on the
 * ShareParams target. EMAIL and MESSAGES fold subject and content into the image Uri for a
 * ShareComposer, and TWITTER and both INSTAGRAM targets build a direct ACTION_SEND intent. The
 * remaining targets hand the image Uri to the matching ShareActionType through a
 * ShareIntentSender. The intent-based paths first search PackageManager for an activity whose
 * package starts with the target's package name and open that package's store page when none is
 * found. FACEBOOK_ME and U stop with a toast when their action type reports a message.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility.brandcampaign;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.google.common.collect.ImmutableMap;
import com.pf.common.utility.Log;
import com.pf.common.utility.UriUtils;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.ShareActionProvider;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ActionUrlHelper;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationLogger;

public class ShareUtils {
    /**
     * Action types absent from this map resolve to NONE through getTarget.
     */
    private static final Map<ShareActionProvider.ShareActionType, Target> TARGETS = ImmutableMap.<ShareActionProvider.ShareActionType, Target>builder()
            .put(ShareActionProvider.ShareActionType.FACEBOOK, Target.FACEBOOK_ME)
            .put(ShareActionProvider.ShareActionType.TWITTER, Target.TWITTER)
            .put(ShareActionProvider.ShareActionType.INSTAGRAM, Target.INSTAGRAM)
            .put(ShareActionProvider.ShareActionType.INSTAGRAM_STORIES, Target.INSTAGRAM_STORIES)
            .put(ShareActionProvider.ShareActionType.WECHAT, Target.WECHAT)
            .put(ShareActionProvider.ShareActionType.WECHAT_MOMENT, Target.WECHAT_MOMENT)
            .put(ShareActionProvider.ShareActionType.EMAIL, Target.EMAIL)
            .put(ShareActionProvider.ShareActionType.MESSAGES, Target.MESSAGES)
            .put(ShareActionProvider.ShareActionType.WEIBO, Target.WEIBO)
            .put(ShareActionProvider.ShareActionType.U, Target.U)
            .put(ShareActionProvider.ShareActionType.OTHERS, Target.NONE)
            .build();

    public enum Target {
        FACEBOOK_ME("com.facebook.katana"), TWITTER("com.twitter.android"), INSTAGRAM("com.instagram.android"),
        INSTAGRAM_STORIES("com.instagram.android"),
        WECHAT("com.tencent.mm"), WECHAT_MOMENT("com.tencent.mm"), WEIBO("com.sina.weibo"), EMAIL("com.android.email"), MESSAGES("com.android.mms"),U("xxxxxxxxxxxxxxxxxx"), NONE("");

        /**
         * Serves both as a lowercase prefix matched against installed package names and as the id
         * in the store link. Pairs such as INSTAGRAM and INSTAGRAM_STORIES share one package, so
         * both resolve to the same installed app.
         */
        private final String packageName;

        Target(String packageName) {
            this.packageName = packageName;
        }
    }

    public static Target getTarget(ShareActionProvider.ShareActionType type) {
        Target ret = TARGETS.get(type);
        return (ret == null) ? Target.NONE : ret;
    }

    /**
     * Built only through Builder; subject and content default to empty strings and the image to an
     * empty Uri when the builder is not given them.
     */
    public static class ShareParams {
        private final Target target;
        private final Uri imageUri;
        private String subject = "";
        private String content = "";

        private ShareParams(Builder builder) {
            target = builder.target;
            subject = builder.subject;
            content = builder.content;
            imageUri = builder.imageUri;
        }

        public static class Builder {
            /**
             * Has no default, and share switches on it, so setTarget must be called before the
             * params are shared.
             */
            private Target target;
            private String subject = "";
            private String content = "";
            private Uri imageUri = new Uri.Builder().build();

            public Builder setTarget(Target target) {
                this.target = target;
                return this;
            }

            public Builder setSubject(String subject) {
                this.subject = subject;
                return this;
            }

            public Builder setContent(String content) {
                this.content = content;
                return this;
            }

            public Builder setImageUri(Uri imageUri) {
                this.imageUri = imageUri;
                return this;
            }

            public ShareParams build() {
                return new ShareParams(this);
            }
        }
    }

    /**
     * NONE and any target without a case fall to the default branch, and nothing is sent.
     */
    public static void share(Activity activity, ShareParams shareParams) {
        switch (shareParams.target) {
            case FACEBOOK_ME:
                ShareUtils.shareByFacebook(activity, shareParams);
                break;
            case TWITTER:
            case INSTAGRAM:
            case INSTAGRAM_STORIES:
                shareByIntent(activity, shareParams);
                break;
            case WECHAT:
            case WECHAT_MOMENT:
                shareByWeChat(activity, shareParams);
                break;
            case WEIBO:
                shareByWeibo(activity, shareParams);
                break;
            case EMAIL:
                shareByEmail(activity, shareParams);
                break;
            case MESSAGES:
                shareByMessages(activity, shareParams);
                break;
            case U:
                shareByU(activity, shareParams);
                break;
            default:
                break;
        }
    }

    /**
     * Subject and content travel as query parameters on the image Uri, which the EMAIL share
     * action receives as its only item.
     */
    private static void shareByEmail(Activity activity, ShareParams shareParams) {
        ShareActionProvider.ShareComposer shareComposer = new ShareActionProvider.ShareComposer(activity);
        Uri uri = withEmailParams(shareParams.imageUri, shareParams.subject, shareParams.content);
        ShareActionProvider.ShareActionType.EMAIL.share(shareComposer, Collections.singletonList(uri));
    }

    /**
     * MESSAGES receives the same EMAIL_SUBJECT and EMAIL_CONTENT parameters as the email path.
     */
    private static void shareByMessages(Activity activity, ShareParams shareParams) {
        ShareActionProvider.ShareComposer shareComposer = new ShareActionProvider.ShareComposer(activity);
        Uri uri = withEmailParams(shareParams.imageUri, shareParams.subject, shareParams.content);
        ShareActionProvider.ShareActionType.MESSAGES.share(shareComposer, Collections.singletonList(uri));
    }

    private static Uri withEmailParams(Uri uri, String subject, String content) {
        if (uri.getQueryParameter("EMAIL_SUBJECT") == null) {
            return uri.buildUpon()
                    .appendQueryParameter("EMAIL_SUBJECT", subject)
                    .appendQueryParameter("EMAIL_CONTENT", content)
                    .build();
        } else {
            return uri;
        }
    }

    private static void shareByWeChat(Activity activity, ShareParams shareParams) {
        // This intent serves only as the probe for findTargetApp; the send itself goes through the
        // ShareActionType, and the intent is not started.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("image/*");

        ResolveInfo ri = findTargetApp(intent, shareParams);
        if (ri == null) { // WeChat app was not installed, go download page.
            openMarket(activity, shareParams);
            return;
        }

        ShareActionProvider.ShareIntentSender shareIntentSender = new ShareActionProvider.ShareIntentSender(activity);
        switch (shareParams.target) {
            case WECHAT:
                ShareActionProvider.ShareActionType.WECHAT.share(shareIntentSender, Collections.singletonList(shareParams.imageUri));
                break;
            case WECHAT_MOMENT:
            // share routes only WECHAT and WECHAT_MOMENT here, so this branch in practice handles
            // WECHAT_MOMENT.
            default:
                ShareActionProvider.ShareActionType.WECHAT_MOMENT.share(shareIntentSender, Collections.singletonList(shareParams.imageUri));
                break;
        }
    }

    private static void shareByWeibo(Activity activity, ShareParams shareParams) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("image/*");
        ResolveInfo ri = findTargetApp(intent, shareParams);
        if (ri == null) { // Weibo app was not installed, go download page.
            openMarket(activity, shareParams);
            return;
        }
        ShareActionProvider.ShareIntentSender shareIntentSender = new ShareActionProvider.ShareIntentSender(activity);

        ShareActionProvider.ShareActionType.WEIBO.share(shareIntentSender, Collections.singletonList(shareParams.imageUri));
    }

    private static void shareByFacebook(Activity activity, ShareParams shareParams) {

        // A non-empty message from the FACEBOOK action type blocks sharing: the message is shown
        // as a toast and nothing is sent. The cast requires the caller to be a
        // BaseFragmentActivity.
        if(!TextUtils.isEmpty(ShareActionProvider.ShareActionType.FACEBOOK.getMessage())){
            ((BaseFragmentActivity)activity).showToast(ShareActionProvider.ShareActionType.FACEBOOK.getMessage());
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        ResolveInfo ri = findTargetApp(intent, shareParams);
        if (ri == null) { // Facebook app was not installed, go download page.
            openMarket(activity, shareParams);
            return;
        }
        ShareActionProvider.ShareIntentSender shareIntentSender = new ShareActionProvider.ShareIntentSender(activity);

        ShareActionProvider.ShareActionType.FACEBOOK.share(shareIntentSender, Collections.singletonList(shareParams.imageUri));
    }

    private static void shareByU(Activity activity, ShareParams shareParams) {

        // Same gate as the FACEBOOK_ME path, using the U action type's message.
        if(!TextUtils.isEmpty(ShareActionProvider.ShareActionType.U.getMessage())){
            ((BaseFragmentActivity)activity).showToast(ShareActionProvider.ShareActionType.U.getMessage());
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        ResolveInfo ri = findTargetApp(intent, shareParams);
        if (ri == null) { // Target app was not installed, go download page.
            openMarket(activity, shareParams);
            return;
        }
        ShareActionProvider.ShareIntentSender shareIntentSender = new ShareActionProvider.ShareIntentSender(activity);

        ShareActionProvider.ShareActionType.U.share(shareIntentSender, Collections.singletonList(shareParams.imageUri));
    }

    private static void shareByIntent(Activity activity, ShareParams shareParams) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Unlike the other paths, this one starts the intent itself. It carries the content as
        // text and the image as a Uri converted by UriUtils, and grants read permission so the
        // receiving app can open the image. The subject is not included.
        intent.putExtra(Intent.EXTRA_TEXT, shareParams.content);
        intent.putExtra(Intent.EXTRA_STREAM, UriUtils.toShareableUri(shareParams.imageUri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("image/*");
        ResolveInfo ri = findTargetApp(intent, shareParams);
        if (ri != null) {
            // Pinning the package skips the system chooser and opens the matched app directly.
            intent.setPackage(ri.activityInfo.packageName);
            activity.startActivity(intent);
        } else {
            openMarket(activity, shareParams);
        }
    }

    private static ResolveInfo findTargetApp(Intent intent, ShareParams shareParams) {
        PackageManager pm = Globals.getAppContext().getPackageManager();
        // MATCH_DEFAULT_ONLY limits results to activities that accept CATEGORY_DEFAULT.
        List<ResolveInfo> ris = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo ri : ris) {
            // Package names are lowercased with Locale.US, so the comparison does not depend on
            // the device locale. The first match in PackageManager's order wins, and null is
            // returned when there is none.
            if (ri.activityInfo.packageName.toLowerCase(Locale.US).startsWith(shareParams.target.packageName)) {
                return ri;
            }
        }
        return null;
    }

    private static void openMarket(Activity activity, ShareParams shareParams) {
        String actionUrl = "market://details?id=" + shareParams.target.packageName;
        try {
            ActionUrlHelper.startActivityByActionUrl(actionUrl, activity, new Intent());
        } catch (Throwable e) {
            Log.d("ShareUtils", "ActionUrlHelper.startActivityByActionUrl failed", e);
            ConsultationLogger.logInfoWithError("ShareUtils", "ActionUrlHelper.startActivityByActionUrl failed", e);
            ActionUrlHelper.showMessageDialog(activity, R.string.Message_Dialog_unsupported_deeplink, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
    }
}
