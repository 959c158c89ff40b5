package com.torletro.beautycircle.utility.post;

import android.net.Uri;
import android.text.TextUtils;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.PostBase;
import com.torletro.beautycircle.utility.AccountManager;
import com.pf.common.PfCommon;
import com.pf.common.android.PackageUtils;

/**
 * What the post lists and the post page ask of a post: its kind (live show, replay, photo post,
 * premium look), its circle, its link, and whether trying its look needs a sign-in.
 */
public final class PostPageHelper {

    private static final String LIVE = "LIVE";
    private static final String LIVE_ENDED = "Ended";

    private PostPageHelper() {
    }

    private static boolean hasLiveTag(Post post) {
        return post != null && LIVE.equals(post.postType) && post.tags != null && post.tags.liveTag != null;
    }

    /** A live show's post. */
    public static boolean isLivePost(Post post) {
        return post != null && LIVE.equals(post.postType);
    }

    /** A live show that has not ended. */
    public static boolean isLive(Post post) {
        return hasLiveTag(post) && !LIVE_ENDED.equals(post.tags.liveTag.status);
    }

    /** An ended live show that can be watched again. */
    public static boolean isLiveReplay(Post post) {
        return hasLiveTag(post) && LIVE_ENDED.equals(post.tags.liveTag.status) && post.tags.liveTag.replayUrl != null;
    }

    /** A post of pictures: no live show and no video. */
    public static boolean isPhotoPost(Post post) {
        return post != null && !isLivePost(post) && post.getMediaUri() == null;
    }

    public static boolean hasImages(Post post) {
        return post != null && post.attachments != null && post.attachments.hasAnyPhoto();
    }

    /** A look that its creator marked premium. */
    public static boolean isPremium(Post post) {
        return post != null && post.tags != null && post.tags.meta != null && Boolean.TRUE.equals(post.tags.meta.premLook);
    }

    /** Whether the post page can show the post: it needs the post's id. */
    public static boolean isSupported(Post post) {
        return post != null && post.postId != null;
    }

    /** The name of the first circle the post is in, or null. */
    public static String getCircleName(Post post) {
        if (post == null || post.circles == null || post.circles.isEmpty() || post.circles.get(0) == null) {
            return null;
        }
        return post.circles.get(0).circleName;
    }

    /** The app's link to a post ("ybc://post/<id>"). */
    public static String buildPostUrl(Long postId) {
        if (postId == null) {
            return null;
        }
        return PfCommon.getContext().getString(R.string.bc_scheme) + "://"
                + PfCommon.getContext().getString(R.string.bc_host_post) + "/" + postId;
    }

    /** A link that tries a look on the camera or in the editor. */
    public static boolean isTryLookUri(String uri) {
        return uri != null && (uri.contains("action_getShareLook") || uri.contains("action/tryMKCollection"));
    }

    /**
     * Trying a look needs a signed-in user when the look is a file the server hands out per user:
     * a look attachment of a creator who is a known user type.
     */
    public static boolean needsRegisterToTry(String creatorUserType, PostBase.PostAttachments attachments) {
        if (AccountManager.getAccountToken() != null || attachments == null || attachments.files == null) {
            return false;
        }
        if (TextUtils.isEmpty(creatorUserType) || "Unknown".equals(creatorUserType)) {
            return false;
        }
        for (PostBase.PostAttachmentFile file : attachments.files) {
            if (file != null && "look".equalsIgnoreCase(file.fileType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Links of the sister apps (ymk://, ycp://, ...) that this app can open itself are turned into
     * links of this app's own scheme; any other link stays as it is.
     */
    public static final class UriConverter {
        private static final String[] SISTER_SCHEMES = {"ymk", "ycp", "ycn", "ycf"};

        private UriConverter() {
        }

        public static Uri convert(Uri uri) {
            if (uri == null || uri.getScheme() == null) {
                return uri;
            }
            String own = PackageUtils.getFlavorShortName();
            for (String scheme : SISTER_SCHEMES) {
                if (scheme.equalsIgnoreCase(uri.getScheme()) && !TextUtils.isEmpty(own)) {
                    return uri.buildUpon().scheme(own).build();
                }
            }
            return uri;
        }
    }
}
