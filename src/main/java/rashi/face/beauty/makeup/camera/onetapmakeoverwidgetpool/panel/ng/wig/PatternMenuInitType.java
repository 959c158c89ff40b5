/*
 * Six constants marking the kind of wig pattern-menu setup, such as initial load, SKU change or
 * undo/redo.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.wig;

enum PatternMenuInitType {
    INIT,
    INIT_AND_USE_MAKEUP_SETTING,
    CHANGE_SKU,
    UPDATE_UI,
    UNDO_REDO,
    APPLY_INPLACE_DOWNLOAD
}
