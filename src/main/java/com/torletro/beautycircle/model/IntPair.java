/*
 * Mutable holder for two int values, with public fields set directly.
 */
package com.torletro.beautycircle.model;

public class IntPair {
    public int firstValue;
    public int secondValue;

    public IntPair(int firstValue, int secondValue) {
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }
}
