/*
 * Opens busy sessions, either for a state id and category or by default.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit;

public interface SessionProvider {
    BusySession openSession(long stateId, int category);

    BusySession openDefaultSession();
}
