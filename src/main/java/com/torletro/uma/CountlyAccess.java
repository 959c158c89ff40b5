/*
 * Returns the shared CountlySdk instance held by its InstanceHolder.
 */
package com.torletro.uma;

final class CountlyAccess {

    static com.torletro.uma.countly.CountlySdk getCountly() {
        return com.torletro.uma.countly.CountlySdk.InstanceHolder.get();
    }
}
