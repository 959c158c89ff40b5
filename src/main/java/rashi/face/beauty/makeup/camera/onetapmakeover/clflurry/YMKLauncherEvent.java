package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import androidx.annotation.NonNull;

import java.util.Map;

/**
 * Event "YMK_Launcher": a tile or button of the launcher was used.
 */
public final class YMKLauncherEvent {
    private YMKLauncherEvent() {
    }

    public enum TileType {
        CAM("cam"),
        BACK("back");

        private final String name;

        TileType(String name) {
            this.name = name;
        }
    }

    public enum Operation {
        CLICK("click");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    /**
     * How the session came to the launcher: the session source of the common event params.
     */
    public static final class Source {
        private Source() {
        }

        public static void addSourceParam(@NonNull Map<String, String> params) {
            BaseEvent.addSessionSource(params);
        }
    }

    public static final class LauncherEventBuilder extends BaseEvent {
        public LauncherEventBuilder(@NonNull TileType tileType, @NonNull Operation operation) {
            super("YMK_Launcher", "3");
            Map<String, String> params = buildOperationMap(operation.name);
            params.put("tile", tileType.name);
            Source.addSourceParam(params);
            addParams(params);
        }
    }
}
