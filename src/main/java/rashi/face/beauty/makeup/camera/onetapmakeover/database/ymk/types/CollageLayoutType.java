package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.types;

/** The layouts of a collage; NONE asks for any. */
public enum CollageLayoutType {
    NONE,
    PORTRAIT,
    LANDSCAPE,
    SQUARE
}
