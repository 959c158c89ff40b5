package com.torletro.you.database;

import com.torletro.you.sticker.StickerObj;

import java.util.List;

/**
 * A sticker pack as the server describes it (FriendRequests.getStickerPackInfo).
 */
public class StickerPackObj {
    public long packId;
    public String name;
    /** The pack's cover image (LoadImageUtils.loadPackImage). */
    public String imageUrl;
    /** The pack's stickers, as pack.info gives them. */
    public List<StickerObj> stickers;
    /** Whether the pack shows in the sticker panel. */
    public boolean shown;

    public long getPackId() {
        return packId;
    }

    public String getName() {
        return name;
    }

    /** Whether the pack's stickers are at hand (pack.info gave them). */
    public boolean isDownloaded() {
        return stickers != null && !stickers.isEmpty();
    }

    public boolean isShown() {
        return shown;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }
}
