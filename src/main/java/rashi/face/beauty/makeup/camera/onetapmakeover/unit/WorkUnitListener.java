/*
 * A unit of work that its caller can apply or cancel.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit;

public interface WorkUnitListener {
    void apply();
    void cancel();
}
