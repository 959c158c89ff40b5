package com.google.android.ads.gms.internal.ads;

/**
 * One step of the ads engine's mixing over a shared state (tv): it reads the input bytes and
 * writes the output bytes.
 */
interface tp {
    void a(byte[] input, byte[] output);
}
