/*
 * Sends a notice page view that adds no parameters of its own.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

public class NoticePageView extends BaseEvent {

    public NoticePageView() {
        super("YMK_PageView_Notice");
    }
}
