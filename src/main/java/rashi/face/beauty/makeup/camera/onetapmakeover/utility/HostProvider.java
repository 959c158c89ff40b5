/*
 * Declares one method through which an implementer supplies its ActivityLifecycleHost.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityLifecycleHost;

public interface HostProvider {
    ActivityLifecycleHost getHost();
}
