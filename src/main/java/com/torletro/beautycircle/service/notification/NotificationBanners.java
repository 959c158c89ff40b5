package com.torletro.beautycircle.service.notification;

import java.util.concurrent.Callable;

public abstract class NotificationBanners {

    /** The live the banner tells of; null until one is set. */
    protected BannerInfo info;

    public NotificationBanners setInfo(BannerInfo info) {
        this.info = info;
        return this;
    }

    /** Shows the banner of the set live over the screen. */
    public abstract void show();

    public abstract void hide();

    /**
     * All fields are final. The shown caller ignores the value onClick returns.
     */
    public static class BannerInfo {
        public final long liveId;
        public final String hostAvatar;
        public final String hostName;
        public final String buttonText;
        public final Callable onClick;
        /**
         * Package-private, so only code in this package creates banners.
         */
        BannerInfo(long liveId, String hostAvatar, String hostName, String buttonText, Callable<?> onClick) {
            this.liveId = liveId;
            this.hostAvatar = hostAvatar;
            this.hostName = hostName;
            this.buttonText = buttonText;
            this.onClick = onClick;
        }
    }
}
