/*
 * Custom View that accepts a preference and detection results but stores, draws and does nothing
 * with either.
 */
package w.faceme;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class FaceView extends View {

    /**
     * Only the attribute-set constructors exist, so this view needs an AttributeSet.
     */
    public FaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setFaceMePreference(FacePreference preference) {
    }

    public void onFacesDetected(int faceId, int numFaces, FaceResult faceResult) {
    }

}
