/*
 * Builds the "YMK_Sharing_Looks" analytics event at version "3". Static setters record the face
 * photo, the chosen photo and whether the title changed, and later constructors read these values.
 * The one-argument constructor covers plain operations. The three-argument constructor adds the
 * chosen photo, category, title flag and tag count.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import java.util.HashMap;
import java.util.Map;

public class YMKShareLooksEvent extends BaseEvent {
    public static enum Operation {
        SHOW("show"),
        SHARE("share"),
        POST_TITLE("post_title"),
        CATEGORY("category"),
        ADD_TAGS("add_tags");

        private final String name;

        Operation(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public static enum Face_Photo {
        User_Photo("user_photo"),
        Built_In_Photo("built_in_photo");

        private final String name;

        Face_Photo(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * This static value lasts across events until setFacePhoto replaces it, and it starts as
     * User_Photo.
     */
    private static Face_Photo facePhoto = Face_Photo.User_Photo;

    /**
     * Starts as "user_photo"; setChosenPhoto may replace it with any string.
     */
    private static String chosenPhoto = Face_Photo.User_Photo.getName();
    private static boolean changeTitle = false;

    public static void setFacePhoto(Face_Photo p) {
        facePhoto = p;
    }

    public static void setChosenPhoto(String chosenPhoto) {
        YMKShareLooksEvent.chosenPhoto = chosenPhoto;
    }

    public static void setChangeTitle(boolean change) {
        changeTitle = change;
    }

    public YMKShareLooksEvent(String operation) {
        super("YMK_Sharing_Looks");
        Map<String, String> params = new HashMap<String, String>();
        params.put("operation", operation);
        // face_photo is added only when the operation string equals "show". operation must be
        // non-null, since equals is called on it.
        if (operation.equals(Operation.SHOW.getName())) {
            params.put("face_photo", facePhoto.getName());
        }
        params.put("ver", "3");
        addCommonParams(params);
    }

    public YMKShareLooksEvent(String operation, String category, int tagsNum) {
        super("YMK_Sharing_Looks");
        Map<String, String> params = new HashMap<String, String>();
        // The result of this comparison is not used.
        facePhoto.equals(chosenPhoto);
        params.put("operation", operation);
        params.put("chosen_photo", chosenPhoto);
        params.put("category", category);
        // Reads the static flag, so the value reflects the last setChangeTitle call, or "no" if it
        // was never called.
        params.put("change_title", (changeTitle ? "yes" : "no"));
        params.put("ver", "3");
        // The int becomes its decimal string; for example, 3 tags gives "3".
        params.put("tags_num", "" + tagsNum);
        addCommonParams(params);
    }

}
