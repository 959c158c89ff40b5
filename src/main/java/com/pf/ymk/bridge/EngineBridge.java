/*
 * Declares four effect-engine calls keyed by an int effect type and provides a single
 * implementation. EngineBridgeBase stores a LiveVenus delegate set once at construction, and its
 * static create method always returns a NativeEngineBridge, which forwards every call with
 * unchanged arguments and returns the delegate's result.
 */
package com.pf.ymk.bridge;

import com.pf.ymk.engine.ValueHolder;

import java.nio.ByteBuffer;

import rashi.face.beauty.makeup.camera.onetapmakeover.core.LiveVenus;

public interface EngineBridge {

    boolean isSupported(int effectType);

    boolean applyEffect(int effectType, String effectName, boolean emotion, ValueHolder listParams, ValueHolder numberParams);

    boolean processFrame(int effectType, ByteBuffer buffer, int width, int height, ValueHolder holder);

    boolean isEnabled(int effectType);

    abstract class EngineBridgeBase implements EngineBridge {
        /**
         * Package-private and final, so the subclass reaches it directly and it cannot be replaced
         * after construction.
         */
        final LiveVenus delegate;

        EngineBridgeBase(LiveVenus instance) {
            this.delegate = instance;
        }

        /**
         * A null instance is accepted here and only fails, with a NullPointerException, on the
         * first forwarded call.
         */
        public static EngineBridge create(LiveVenus instance) {
            return new NativeEngineBridge(instance);
        }
    }

    final class NativeEngineBridge extends EngineBridgeBase {
        NativeEngineBridge(LiveVenus instance) {
            super(instance);
        }

        @Override
        public boolean applyEffect(int effectType, String effectName, boolean emotion, ValueHolder listParams, ValueHolder numberParams) {
            return this.delegate.applyEffect(effectType, effectName, emotion, listParams, numberParams);
        }

        @Override
        public boolean processFrame(int effectType, ByteBuffer buffer, int width, int height, ValueHolder holder) {
            return this.delegate.processFrame(effectType, buffer, width, height, holder);
        }

        @Override
        public boolean isSupported(int effectType) {
            return this.delegate.isSupported(effectType);
        }

        @Override
        public boolean isEnabled(int effectType) {
            return this.delegate.isEnabled(effectType);
        }
    }
}
