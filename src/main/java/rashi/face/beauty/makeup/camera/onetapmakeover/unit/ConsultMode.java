package rashi.face.beauty.makeup.camera.onetapmakeover.unit;

/**
 * Where the one-to-one consult screen stands: IN_CALL once both sides are joined and the consult
 * views are shown.
 */
public enum ConsultMode {
    IN_CALL
}
