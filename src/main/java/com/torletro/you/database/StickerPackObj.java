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

    public long getPackId() {
        return packId;
    }

    public String getName() {
        return name;
    }

    public boolean isDownloaded() {
        return downloaded;
    }
}
