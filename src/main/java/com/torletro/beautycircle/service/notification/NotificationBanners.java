package com.torletro.beautycircle.service.notification;

import java.util.concurrent.Callable;

public abstract class NotificationBanners {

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
