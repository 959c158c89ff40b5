package com.torletro.you.sticker;

import android.view.View;

import com.torletro.you.database.StickerPackObj;

/**
 * One page of the sticker pager: the pack it shows (by id; "-999" is the page that is not a pack) and
 * its view.
 */
public class StickerPage {
    private final String id;
    private final StickerPackObj stickerPack;
    private final View view;

    public StickerPage(String id, StickerPackObj stickerPack, View view) {
        this.id = id;
        this.stickerPack = stickerPack;
        this.view = view;
    }

    public String getId() {
        return id;
    }

    public StickerPackObj getStickerPack() {
        return stickerPack;
    }

    public View getView() {
        return view;
    }

    /** Whether the other page shows the same pack. */
    public boolean matches(StickerPage other) {
        return other != null && id.equals(other.id);
    }
}
