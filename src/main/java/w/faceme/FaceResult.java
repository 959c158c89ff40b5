/*
 * Stateless final type passed to FaceView.onFacesDetected.
 */
package w.faceme;

public final class FaceResult {
}
