package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.types;

/** The order the server lists contents in; the constant's name is sent. */
public enum OrderType {
    NEWEST,
    POPULAR,
    ORDER
}
