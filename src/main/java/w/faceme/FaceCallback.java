/*
 * Callback type with no methods, so implementing it needs no code.
 */
package w.faceme;

public interface FaceCallback {
}
