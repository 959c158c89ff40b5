/*
 * Kinds of entries a look list can show, including original, divider and placeholder rows.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.paging;

public enum LookType {
    ORIGINAL,
    BUILT_IN,
    DOWNLOADED,
    SHOP,
    VIDEO_CONSULTATION,
    PLACEHOLDER,
    PREMIUM,
    MAKEUP_COLLECTION,
    DIVIDER,
}
