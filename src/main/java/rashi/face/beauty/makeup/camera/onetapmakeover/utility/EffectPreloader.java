package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import android.os.AsyncTask;

import rashi.face.beauty.makeup.camera.onetapmakeover.core.VenusModelLoader;

/**
 * Gets the live makeup's effects ready before the live camera needs them: the engine's model
 * files are extracted and the shared live engine is built, off the main thread.
 */
public final class EffectPreloader {

    private EffectPreloader() {
    }

    public static void preload() {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(VenusModelLoader::getVenus);
    }
}
