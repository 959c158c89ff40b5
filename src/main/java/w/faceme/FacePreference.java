/*
 * Face settings; the constructor accepts a Context but keeps nothing.
 */
package w.faceme;

import android.content.Context;

public final class FacePreference {

    public FacePreference(Context context) {
    }
}
