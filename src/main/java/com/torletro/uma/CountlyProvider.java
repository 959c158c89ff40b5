/*
 * Declares one abstract method by which subclasses supply a CountlySdk instance.
 */
package com.torletro.uma;

public abstract class CountlyProvider {

    protected abstract com.torletro.uma.countly.CountlySdk getCountly();
}
