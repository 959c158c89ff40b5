package com.torletro.you.sticker;

import java.util.Comparator;

/**
 * A sticker pack the user has, as listed by the server (FriendRequests.listStickerPacks).
 */
public class StickerPackRef {
    private long packId;
    /** The pack's place among the user's packs. */
    private int order;
    /** Whether the user shows the pack in the sticker panel. */
    private boolean shown;

    public long getPackId() {
        return packId;
    }

    public boolean isShown() {
        return shown;
    }

    /**
     * In the order the user keeps the packs.
     */
    public static class ByOrder implements Comparator<StickerPackRef> {
        @Override
        public int compare(StickerPackRef first, StickerPackRef second) {
            return Integer.compare(first.order, second.order);
        }
    }
}
