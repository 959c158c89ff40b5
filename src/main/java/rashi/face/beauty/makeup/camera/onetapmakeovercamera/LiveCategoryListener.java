/*
 * Supplies the live categories to show and receives the one the user selects.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera;

import java.util.List;

public interface LiveCategoryListener {
    List<LiveCategoryCtrl.LiveCategory> getLiveCategories();
    void selectCategory(LiveCategoryCtrl.LiveCategory selectItem);
}
