/*
 * Declares no members, so implementing it adds no behavior.
 */
package com.pf.common.io;

public interface Marker {

}
