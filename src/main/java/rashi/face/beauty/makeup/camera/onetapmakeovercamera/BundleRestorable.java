/*
 * Declares one callback for restoring state from a saved Bundle.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera;

import android.os.Bundle;

public abstract interface BundleRestorable
{
  public abstract void restoreState(Bundle savedInstanceState);
}
