package com.pf.makeupcam.camera;

import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.torletro.clgpuimage.CLStickerLiveFilter;

import rashi.face.beauty.makeup.camera.onetapmakeover.core.LiveVenus;

/**
 * The live filter's engine side that a fun sticker's decoders and its face distortion helper share:
 * the Venus instance that decodes the stickers and loads the distortion models, the live filter they
 * feed, the sticker filter the decoded frames are drawn on, the number of tracked faces, and the
 * locks they take.
 */
final class FilterEngine {
    final LiveVenus context;
    final LiveVenus modelEngine;
    final CLMakeupLiveFilter liveFilter;
    final CLStickerLiveFilter renderer;
    final int faceCount;
    /** Held while a decoded sticker frame is drawn. */
    final Object lock = new Object();
    /** Held while the live filter takes the faces' distortion switches. */
    final Object filterLock = new Object();

    FilterEngine(LiveVenus venus, CLMakeupLiveFilter liveFilter, CLStickerLiveFilter renderer, int faceCount) {
        this.context = venus;
        this.modelEngine = venus;
        this.liveFilter = liveFilter;
        this.renderer = renderer;
        this.faceCount = faceCount;
    }
}
