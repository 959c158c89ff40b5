/*
 * Three-call contract for objects that can be started, stopped and released.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

public interface Lifecycle {
    void start();
    void stop();
    void release();
}
