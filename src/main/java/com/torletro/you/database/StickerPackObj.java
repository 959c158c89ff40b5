package com.torletro.you.database;

/**
 * A sticker pack as the server describes it (FriendRequests.getStickerPackInfo).
 */
public class StickerPackObj {
    public long packId;
}
