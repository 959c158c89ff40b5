/*
 * Plain data holder pairing, for each of four neighbours (lighter, darker, warmer, cooler), an int
 * item index with a float delta-E value. The empty constructor leaves indices at 0 and deltas at
 * 0.0, so an unset result cannot be told apart from one pointing at item 0.
 */
package com.pf.ymk.shade;

import jni.annotation.NativeStruct;

import com.google.common.base.MoreObjects;

@NativeStruct
public class NeighborShadeResult {
    public int lighter_item_index;
    public int darker_item_index;
    public int warmer_item_index;
    public int cooler_item_index;
    public float lighter_item_delta_e;
    public float darker_item_delta_e;
    public float warmer_item_delta_e;
    public float cooler_item_delta_e;

    public NeighborShadeResult() {
    }

    @Override
    public String toString() {
        // Lists all eight fields in declaration order under the class name.
        return MoreObjects.toStringHelper("NeighborShadeResult")
                .add("lighter_item_index", lighter_item_index)
                .add("darker_item_index", darker_item_index)
                .add("warmer_item_index", warmer_item_index)
                .add("cooler_item_index", cooler_item_index)
                .add("lighter_item_delta_e", lighter_item_delta_e)
                .add("darker_item_delta_e", darker_item_delta_e)
                .add("warmer_item_delta_e", warmer_item_delta_e)
                .add("cooler_item_delta_e", cooler_item_delta_e)
                .toString();
    }
}
