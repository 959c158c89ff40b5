/*
 * Reports a launcher tile click under "TileName", together with the common params.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

/**
 * Event "YMK_Launcher_Tile_Clicks": a launcher tile was clicked, reported under "TileName".
 */
public class YMKLauncherTileClicksEvent extends BaseEvent {
    public enum LauncherTileName {
        LiveMakeup
    }

    public YMKLauncherTileClicksEvent(@NonNull LauncherTileName tileName) {
        super("YMK_Launcher_Tile_Clicks");
        Map<String, String> params = new HashMap<>();
        // Uses the enum constant's own name, so LiveMakeup is sent as "LiveMakeup". Renaming the
        // constant changes the value that is reported.
        params.put("TileName", tileName.name());
        addCommonParams(params);
    }
}
