package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel;

/**
 * A feature panel of the editor that applies its own edit (the wig panel). Nothing asks a panel
 * for more through this type, so it declares nothing.
 */
public interface EditingPanel {
}
