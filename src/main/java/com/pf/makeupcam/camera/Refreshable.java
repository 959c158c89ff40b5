/*
 * Contract for objects that can be told to refresh through one no-argument call.
 */
package com.pf.makeupcam.camera;

public interface Refreshable
{
	void refresh();
}
