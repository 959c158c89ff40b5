package com.torletro.you.sticker;

/**
 * The adapter of a sticker grid, kept with the grid in StickerViewHolder.
 */
class StickerAdapter {
}
