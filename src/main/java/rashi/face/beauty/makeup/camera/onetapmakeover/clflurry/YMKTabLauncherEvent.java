/*
 * Builds a YMK_Tab_Launcher event from one of three launcher operations, passing version "3" and
 * the operation's text to buildVersionParams and the result to addCommonParams.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

public class YMKTabLauncherEvent extends BaseEvent {

    public enum Operation {
        YMK_LAUNCHER_SHOW("ymk_launcher_show"),
        YMK_LAUNCHER("ymk_launcher"),
        YMK_CAMERA("camera");

        final String name;

        Operation(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public YMKTabLauncherEvent(Operation operation) {
        super("YMK_Tab_Launcher");
        addCommonParams(buildVersionParams("3", operation.getName()));
    }
}
