package com.torletro.you.database;

/**
 * A sticker pack as the server describes it (FriendRequests.getStickerPackInfo).
 */
public class StickerPackObj {
    public long packId;
    public String name;
    /** The pack's cover image (LoadImageUtils.loadPackImage). */
    public String imageUrl;
    public boolean downloaded;
    /** Whether the pack shows in the sticker panel. */
    public boolean shown;

    public long getPackId() {
        return packId;
    }

    public String getName() {
        return name;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public boolean isShown() {
        return shown;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }
}
