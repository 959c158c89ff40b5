/*
 * Subclass of AdInitParamProvider that adds no members of its own.
 */
package com.torletro.beautycircle.utility;

public class DefaultCallback extends AdInitParamProvider {
}
