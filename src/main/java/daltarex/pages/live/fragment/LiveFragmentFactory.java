/*
 * Builds live-page fragments. create maps an AudienceType to a fragment class and returns a
 * Builder for it; the caller sets options, and build instantiates the class by reflection and
 * writes every option into its argument Bundle. The keys written here are the ones fragments read
 * back, such as ARG_ROOT_ID and ARG_LIVE_ROOM_INFO in BaseLiveFragment.onCreate. A non-zero
 * setRootId is the only option build requires.
 */
package daltarex.pages.live.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pf.common.utility.Log;

import ycl.daltarex.pages.live.LiveRoomInfo;

public class LiveFragmentFactory {

    /**
     * Each of the six types maps to one fragment class. The raw Builder constructor means the
     * class is not checked against AudienceFragment at compile time. A null type throws
     * NullPointerException from the switch.
     */
    public static Builder<AudienceFragment> create(final AudienceType type) {
        switch (type) {
            case LIVE_INTERACTIVE:
                return new Builder(LiveInteractiveFragment.class);
            case REPLAY:
                return new Builder(ReplayFragment.class);
            case EMBEDDED:
                return new Builder(LiveEmbeddedFragment.class);
            case ENDED:
                return new Builder(LiveEndedFragment.class);
            case BANNER:
                return new Builder(PromotionLiveBannerFragment.class);
            case ENDED_WITH_QUIZ:
                return new Builder(LiveEndedWithQuizFragment.class);
            // Reached only by a constant with no case above; each current constant has one.
            default:
                throw new IllegalArgumentException("no such type:" + type.name());
        }
    }

    public enum AudienceType {
        LIVE_INTERACTIVE,
        REPLAY,
        EMBEDDED,
        ENDED,
        BANNER,
        ENDED_WITH_QUIZ;
    }

    /**
     * Unset options keep their defaults of null, 0 or false, and build writes them all to the
     * Bundle whether set or not.
     */
    public static class Builder<T extends Fragment> {
        private final Class<T> fragmentClass;
        private int rootId;
        private LiveRoomInfo liveRoomInfo;
        private Uri defaultCover;
        private Uri defaultAvatar;
        private Uri actionLiveRoom;
        private Uri actionDefault;
        private boolean showVideoOnly;
        private int viewCount;
        private boolean disableLive;
        private boolean liveCard;
        private String quizType;
        private String quizUrl;
        private boolean autoPlay;
        private boolean showPromotion;
        private boolean hideCover;

        /**
         * Private, so instances come only from create.
         */
        private Builder(Class<T> fragmentClass) {
            this.fragmentClass = fragmentClass;
        }

        public Builder<T> setRootId(final int rootId) {
            this.rootId = rootId;
            return this;
        }

        public Builder<T> setLiveRoomInfo(final LiveRoomInfo liveRoomInfo) {
            this.liveRoomInfo = liveRoomInfo;
            return this;
        }

        public Builder<T> setDefaultCover(final Uri defaultCover) {
            this.defaultCover = defaultCover;
            return this;
        }

        public Builder<T> setDefaultAvatar(final Uri defaultAvatar) {
            this.defaultAvatar = defaultAvatar;
            return this;
        }

        public Builder<T> setActionLiveRoom(final Uri actionLiveRoom) {
            this.actionLiveRoom = actionLiveRoom;
            return this;
        }

        public Builder<T> setActionDefault(final Uri actionDefault) {
            this.actionDefault = actionDefault;
            return this;
        }

        public Builder<T> setShowVideoOnly(final boolean showVideoOnly) {
            this.showVideoOnly = showVideoOnly;
            return this;
        }

        public Builder<T> setViewCount(int viewCount) {
            this.viewCount = viewCount;
            return this;
        }

        public Builder<T> setDisableLive(boolean disableLive) {
            this.disableLive = disableLive;
            return this;
        }

        public Builder<T> setLiveCard(boolean liveCard) {
            this.liveCard = liveCard;
            return this;
        }

        public Builder<T> setQuizType(String quizType) {
            this.quizType = quizType;
            return this;
        }

        public Builder<T> setQuizUrl(String quizUrl) {
            this.quizUrl = quizUrl;
            return this;
        }

        /** The room plays as soon as the fragment shows it. */
        public Builder<T> setAutoPlay(boolean autoPlay) {
            this.autoPlay = autoPlay;
            return this;
        }

        /** A banner shows its promotion (the default action) rather than the live room. */
        public Builder<T> setShowPromotion(boolean showPromotion) {
            this.showPromotion = showPromotion;
            return this;
        }

        /** The default cover stays hidden. */
        public Builder<T> setHideCover(boolean hideCover) {
            this.hideCover = hideCover;
            return this;
        }

        /**
         * Throws IllegalArgumentException when rootId is still 0; this check sits outside the try,
         * so it reaches the caller unchanged. newInstance needs an accessible no-argument
         * constructor, and any failure inside the try is logged and rethrown as
         * ExceptionInInitializerError.
         */
        public T build() {
            if (rootId == 0) {
                throw new IllegalArgumentException("id is 0!");
            }
            try {
                final T fragment = fragmentClass.newInstance();
                final Bundle bundle = new Bundle();
                bundle.putInt("ARG_ROOT_ID", rootId);
                // Room info is stored as its toString() text, which BaseLiveFragment parses back
                // with LiveRoomInfo.fromJson, so toString has to produce what fromJson reads.
                if (liveRoomInfo != null) {
                    bundle.putString("ARG_LIVE_ROOM_INFO", liveRoomInfo.toString());
                }
                // Null Uris and strings are stored as null values, so these keys are always
                // present in the Bundle.
                bundle.putParcelable("ARG_DEFAULT_COVER", defaultCover);
                bundle.putParcelable("ARG_DEFAULT_AVATAR", defaultAvatar);
                bundle.putParcelable("ARG_ACTION_LIVE_ROOM", actionLiveRoom);
                bundle.putParcelable("ARG_ACTION_DEFAULT", actionDefault);
                bundle.putBoolean("ARG_SHOW_VIDEO_ONLY", showVideoOnly);
                bundle.putInt("ARG_VIEW_COUNT", viewCount);
                bundle.putBoolean("ARG_DISABLE_LIVE", disableLive);
                bundle.putBoolean("ARG_LIVE_CARD", liveCard);
                bundle.putString("ARG_QUIZ_TYPE", quizType);
                bundle.putString("ARG_QUIZ_URL", quizUrl);
                bundle.putBoolean("ARG_AUTO_PLAY", autoPlay);
                bundle.putBoolean("ARG_SHOW_PROMOTION", showPromotion);
                bundle.putBoolean("ARG_HIDE_COVER", hideCover);
                fragment.setArguments(bundle);
                return fragment;
            } catch (Throwable e) {
                Log.e("LiveFragmentFactory", "", e);
                throw new ExceptionInInitializerError("");
            }
        }

    }
}
