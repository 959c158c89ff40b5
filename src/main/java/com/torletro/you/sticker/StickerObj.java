package com.torletro.you.sticker;

/**
 * One sticker of a pack; a sticker view carries it as its tag (StickerPagerAdapter).
 */
public class StickerObj {
    public long stickerId;
    public long packId;
    /** Where the sticker's image is loaded from (LoadImageUtils.loadStickerImage). */
    public String url;
}
