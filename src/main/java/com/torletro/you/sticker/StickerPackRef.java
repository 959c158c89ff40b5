package com.torletro.you.sticker;

/**
 * A sticker pack the user has, as listed by the server (FriendRequests.listStickerPacks).
 */
public class StickerPackRef {
    private long packId;

    public long getPackId() {
        return packId;
    }
}
