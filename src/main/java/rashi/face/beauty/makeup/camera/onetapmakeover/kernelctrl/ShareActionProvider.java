package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;

/**
 * Lists the apps that take a share and sends the photos to one of them. A share sent for a result
 * stays pending until the activity's onActivityResult hands the answer to ShareIntentSender.
 */
public abstract class ShareActionProvider {
    /** The app id this app is registered under with WeChat; empty while none is configured. */
    public static final String WECHAT_APP_ID = "";

    /** The look being shared, set while the share photo dialog is open. */
    public static ShareLookInfo.Builder lookInfoBuilder;

    protected final Activity activity;
    private final String mimeType;

    protected ShareActionProvider(Activity activity, String mimeType) {
        this.activity = activity;
        this.mimeType = mimeType;
    }

    /** The intent the target apps must accept. */
    public Intent getShareIntent() {
        return new Intent(Intent.ACTION_SEND).setType(mimeType);
    }

    /** The apps that accept the intent, each once, in the package manager's order. */
    public List<ShareTarget> getShareTargets(int flags, Intent intent) {
        PackageManager pm = activity.getPackageManager();
        List<ShareTarget> targets = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (ResolveInfo ri : pm.queryIntentActivities(intent, flags)) {
            String key = ri.activityInfo.packageName + "/" + ri.activityInfo.name;
            if (!seen.contains(key)) {
                seen.add(key);
                targets.add(new ShareTarget(ShareActionType.of(ri.activityInfo.packageName),
                        ri.loadLabel(pm), ri.loadIcon(pm),
                        new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name)));
            }
        }
        return targets;
    }

    Future<?> share(ShareTarget target, List<Uri> uris) {
        Intent intent = buildIntent(mimeType, uris);
        intent.setComponent(target.component);
        return new ShareIntentSender(activity).start(intent);
    }

    static Intent buildIntent(String mimeType, List<Uri> uris) {
        Intent intent;
        if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(uris));
        }
        return intent.setType(mimeType).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /** Any file type. */
    public static class GenericShareProvider extends ShareActionProvider {
        public GenericShareProvider(Activity activity) {
            super(activity, "*/*");
        }
    }

    public static class ImageShareProvider extends ShareActionProvider {
        public ImageShareProvider(Activity activity) {
            super(activity, "image/*");
        }
    }

    /**
     * Quick launch offers the known apps only. Those not installed stay in the list, marked so, after
     * the installed ones.
     */
    public static class QuickLaunchShareProvider extends ImageShareProvider {
        public QuickLaunchShareProvider(Activity activity) {
            super(activity);
        }

        @Override
        public List<ShareTarget> getShareTargets(int flags, Intent intent) {
            List<ShareTarget> targets = new ArrayList<>();
            List<ShareActionType> found = new ArrayList<>();
            for (ShareTarget target : super.getShareTargets(flags, intent)) {
                if (target.type != ShareActionType.OTHERS) {
                    targets.add(target);
                    found.add(target.type);
                }
            }
            for (ShareActionType type : ShareActionType.values()) {
                if (type.packagePrefix != null && !found.contains(type)) {
                    targets.add(new ShareTarget(type, type.name(), null, null));
                }
            }
            return targets;
        }
    }

    public static class ShareTarget {
        final ShareActionType type;
        private final CharSequence label;
        private final Drawable icon;
        final ComponentName component;

        ShareTarget(ShareActionType type, CharSequence label, Drawable icon, ComponentName component) {
            this.type = type;
            this.label = label;
            this.icon = icon;
            this.component = component;
        }

        public Drawable getIcon() {
            return icon;
        }

        public CharSequence getLabel() {
            return label;
        }

        public boolean isInstalled() {
            return component != null;
        }

        public Future<?> share(ShareActionProvider provider, List<Uri> uris) {
            return provider.share(this, uris);
        }
    }

    /** Sends a share to one kind of app, through a composer (mail, messages) or an intent. */
    public interface ShareSender {
        Future<?> send(ShareActionType type, List<Uri> uris);
    }

    /**
     * The apps that a share names. The package prefix finds the app among those installed;
     * OTHERS stands for any other app.
     */
    public enum ShareActionType {
        FACEBOOK("com.facebook.katana"),
        TWITTER("com.twitter.android"),
        INSTAGRAM("com.instagram.android"),
        INSTAGRAM_STORIES("com.instagram.android"),
        WECHAT("com.tencent.mm"),
        WECHAT_MOMENT("com.tencent.mm"),
        WEIBO("com.sina.weibo"),
        U(null),
        EMAIL(null),
        MESSAGES(null),
        OTHERS(null);

        final String packagePrefix;

        ShareActionType(String packagePrefix) {
            this.packagePrefix = packagePrefix;
        }

        /** The first type whose app has this package; stories and moments go by their base app. */
        static ShareActionType of(String packageName) {
            String name = packageName.toLowerCase(Locale.US);
            for (ShareActionType type : values()) {
                if (type.packagePrefix != null && name.startsWith(type.packagePrefix)) {
                    return type;
                }
            }
            return OTHERS;
        }

        /** Why this kind of share is unavailable, or null when it can be sent. */
        public String getMessage() {
            return null;
        }

        public Future<?> share(ShareSender sender, List<Uri> uris) {
            return sender.send(this, uris);
        }
    }

    /**
     * Mail and text messages. ShareUtils carries the subject and text as the EMAIL_SUBJECT and
     * EMAIL_CONTENT parameters of the photo's Uri; they are taken off before the Uri is sent.
     */
    public static class ShareComposer implements ShareSender {
        private final Activity activity;

        public ShareComposer(Activity activity) {
            this.activity = activity;
        }

        @Override
        public Future<?> send(ShareActionType type, List<Uri> uris) {
            String subject = null;
            String content = null;
            List<Uri> streams = new ArrayList<>();
            for (Uri uri : uris) {
                if (subject == null) {
                    subject = uri.getQueryParameter("EMAIL_SUBJECT");
                    content = uri.getQueryParameter("EMAIL_CONTENT");
                }
                streams.add(withoutParams(uri));
            }
            Intent intent = buildIntent("image/*", streams);
            if (type == ShareActionType.MESSAGES) {
                intent.putExtra("sms_body", TextUtils.isEmpty(subject) ? content : subject + "\n" + content);
            } else {
                intent.putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, content);
                intent.setType("message/rfc822");
            }
            return new ShareIntentSender(activity).start(intent);
        }

        private static Uri withoutParams(Uri uri) {
            if (uri.getQueryParameter("EMAIL_SUBJECT") == null) {
                return uri;
            }
            Uri.Builder builder = uri.buildUpon().clearQuery();
            for (String name : uri.getQueryParameterNames()) {
                if (!"EMAIL_SUBJECT".equals(name) && !"EMAIL_CONTENT".equals(name)) {
                    for (String value : uri.getQueryParameters(name)) {
                        builder.appendQueryParameter(name, value);
                    }
                }
            }
            return builder.build();
        }
    }

    /**
     * Starts the share in the app of the type. WeChat gets the photo through its own SDK; the others
     * through an intent, sent for a result: the returned future completes when the result comes back
     * (onActivityResult), or fails when no app takes it.
     */
    public static class ShareIntentSender implements ShareSender {
        static final int REQUEST_CODE_SHARE = 0x5a5e;
        private static SettableFuture<Integer> pending;

        private final Activity activity;

        public ShareIntentSender(Activity activity) {
            this.activity = activity;
        }

        /** Takes the result of the share started last; false when the result is not a share's. */
        public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != REQUEST_CODE_SHARE) {
                return false;
            }
            SettableFuture<Integer> done;
            synchronized (ShareIntentSender.class) {
                done = pending;
                pending = null;
            }
            if (done != null) {
                done.set(resultCode);
            }
            return true;
        }

        @Override
        public Future<?> send(ShareActionType type, List<Uri> uris) {
            if (type == ShareActionType.WECHAT || type == ShareActionType.WECHAT_MOMENT) {
                boolean toTimeline = type == ShareActionType.WECHAT_MOMENT;
                for (Uri uri : uris) {
                    String mime = activity.getContentResolver().getType(uri);
                    if (mime != null && mime.startsWith("video/")) {
                        WeChatShareHelper.shareVideo(activity, uri, toTimeline);
                    } else {
                        WeChatShareHelper.shareImage(activity, uri, toTimeline);
                    }
                }
                return Futures.immediateFuture(Activity.RESULT_OK);
            }
            Intent intent = buildIntent("image/*", uris);
            PackageManager pm = activity.getPackageManager();
            for (ResolveInfo ri : pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
                if (type.packagePrefix != null && ri.activityInfo.packageName.toLowerCase(Locale.US).startsWith(type.packagePrefix)) {
                    intent.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
                    break;
                }
            }
            return start(intent);
        }

        Future<?> start(Intent intent) {
            SettableFuture<Integer> done = SettableFuture.create();
            synchronized (ShareIntentSender.class) {
                if (pending != null) {
                    pending.cancel(false);
                }
                pending = done;
            }
            try {
                activity.startActivityForResult(intent, REQUEST_CODE_SHARE);
            } catch (ActivityNotFoundException e) {
                Log.e("ShareActionProvider", "no app takes the share", e);
                synchronized (ShareIntentSender.class) {
                    if (pending == done) {
                        pending = null;
                    }
                }
                done.setException(e);
            }
            return done;
        }
    }

    /** What is known of the look being shared: where the share started and the look's state. */
    public static class ShareLookInfo {
        public enum ShareSource {
        }

        public static class Builder {
            private final ShareSource shareSource;
            private MakeupState makeupState;

            public Builder(ShareSource shareSource) {
                this.shareSource = shareSource;
            }

            public Builder setMakeupState(MakeupState makeupState) {
                this.makeupState = makeupState;
                return this;
            }
        }
    }
}
